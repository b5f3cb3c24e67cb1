/*
 * Looks up a place name for a coordinate pair over HTTP with the shared OkHttp client and parses
 * the JSON reply into a city, state, country name and country code. It saves these values with the
 * coordinates and a timestamp to the "prayer_time_by_example" preferences. The listener gets "" at
 * once for a null context and "" on a network failure. Otherwise it gets the cleaned city name
 * after the response is closed. Callbacks other than the null-context one run on an OkHttp worker
 * thread, not the caller's.
 */
package app.helpers;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirovio.alquran.App;
import com.prirovio.alquran.interfaces.GetCityViaHttpInterface;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Same lookup as CityTimezoneIpv6Loader without the offset. A successful save always turns
 * usingTimezoneFromAPIV2 off.
 */
public class CityHttpLoader {
    public void loadCityViaHttp(Context context, final double lat, final double lng, final GetCityViaHttpInterface listener) {
        if(context==null){
            listener.onCityViaHttpLoaded("");
            return;
        }
        // The string goes through AppUtils.expandUrl before use, and the coordinates are appended
        // in Java's default double formatting.
        String url = "tppas!reb!barelbar/data/rgc!?lltyLang!=ms&ltd!=" + lat + "&lngt!=" +lng ;
        // FORCE_NETWORK skips OkHttp's response cache, so every call asks the server for the
        // current position.
        final Request request = new Request.Builder().url(AppUtils.expandUrl(url)).get().cacheControl(CacheControl.FORCE_NETWORK).build();
        OkHttpClient client = HttpClientHolder.getClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call ex, IOException e) {
                listener.onCityViaHttpLoaded("");
                ex.cancel();
            }

            @Override
            public void onResponse(Call ex, Response response) throws IOException {
                String cityName = "";
                if (response.isSuccessful() && response.body() != null) {
                    String responseJson = response.body().string();
                    JSONObject jO = null;
                    String stateName = "";
                    String countryName = "";
                    String countryCode = "";
                    String locality = "";
                    String city = "";
                    String principalSubdivision = "";
                    try {
                        jO = new JSONObject(responseJson);
                        // Each getString throws JSONException on a missing key, which skips the
                        // whole save and leaves cityName as "".
                        locality = jO.getString("locality");
                        city = jO.getString("city");
                        principalSubdivision = jO.getString("principalSubdivision");
                        try {
                            JSONObject objLocalityInfo = jO.getJSONObject("localityInfo");
                            JSONArray objAdministrative = objLocalityInfo.getJSONArray("administrative");
                            // With at least three administrative entries A, B, C, the name of C
                            // replaces the top-level principalSubdivision. A missing localityInfo
                            // block is only logged and keeps the top-level value.
                            if (objAdministrative.length() > 2) {
                                principalSubdivision = objAdministrative.getJSONObject(2).getString("name");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        countryName = jO.getString("countryName");
                        countryCode = jO.getString("countryCode");

                        SharedPreferences prefs = Objects.requireNonNull(context).getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
                        // Read only after the response parses, not before the request as in
                        // CityTimezoneIpv6Loader.
                        String oldCountryCode = prefs.getString("countryCode","");


                        if(TextUtils.isEmpty(city)){
                            city = "";
                        }
                        cityName = city;
                        // The name falls back from locality to city to principalSubdivision.
                        // Locality "" with city "Ipoh" gives "Ipoh", and both empty with
                        // subdivision "Perak" give "Perak".
                        if(TextUtils.isEmpty(locality)){
                            locality = city;
                        }
                        cityName = locality;
                        // stateName stays "" unless a non-empty subdivision was found.
                        if(!TextUtils.isEmpty(principalSubdivision)){
                            stateName = principalSubdivision;
                        }
                        if(TextUtils.isEmpty(locality) && !TextUtils.isEmpty(principalSubdivision)){
                            locality = principalSubdivision;
                        }
                        cityName = locality;
                        if(TextUtils.isEmpty(countryName)){
                            countryName = "";
                        }
                        if(TextUtils.isEmpty(countryCode)){
                            countryCode = "";
                        }
                        // strip Indonesian administrative prefixes
                        if(!TextUtils.isEmpty(locality) && !TextUtils.isEmpty(countryCode) && countryCode.equals("ID")){
                            // "Kecamatan Cibinong" becomes "Cibinong", "Kabupaten Bogor" becomes
                            // "Kab. Bogor" and "Kota Bandung" becomes "Bandung". The state loses a
                            // leading "Provinsi ", "Province " or "Wilayah ".
                            locality = locality.replaceAll("Kecamatan ","");
                            cityName = locality;
                            locality = locality.replaceAll("Kabupaten ","Kab. ");
                            cityName = locality;
                            locality = locality.replaceAll("Kota ","");
                            cityName = locality;
                            stateName = stateName.replaceAll("Provinsi ","").replaceAll("Province ","").replaceAll("Wilayah ","");
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("latitude", String.valueOf(lat));
                        editor.putString("longitude", String.valueOf(lng));
                        // The stored city is the cleaned locality, the same value later handed to
                        // the listener.
                        editor.putString("cityName", locality);
                        editor.putString("subStateName", stateName);
                        editor.putString("countryName", countryName);
                        editor.putString("countryCode", countryCode);
                        editor.putLong("lastUpdateLocation", System.currentTimeMillis());

                        // The offset stored by CityTimezoneIpv6Loader stays in place but is switched
                        // off.
                        editor.putBoolean("usingTimezoneFromAPIV2",false);
                        editor.apply();

                        // An empty code never calls the hook. Any other code that differs from the
                        // previously stored one does, including a first save over the "" default.
                        // apply has already updated the in-memory preferences, so the hook sees
                        // the new values.
                        if (!countryCode.isEmpty() && !countryCode.equals(oldCountryCode)){
                            App.onCountryCodeChanged(context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                try {
                    // The body has already been read into a string, so closing here releases the
                    // connection before the listener runs.
                    response.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // cityName is "" whenever the response was unsuccessful, had no body or failed to
                // parse.
                listener.onCityViaHttpLoaded(cityName);
            }

        });

    }
}

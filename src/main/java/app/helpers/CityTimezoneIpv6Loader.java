/*
 * Looks up a place for a latitude and longitude with an asynchronous OkHttp GET. It parses the
 * JSON reply into city, region, country and UTC offset, saves them through one SharedPreferences
 * editor, and reports the chosen city name to a callback. loadCityAndTimezone reads the stored
 * country code first and then enqueues the call. onFailure or onResponse runs later on an OkHttp
 * worker thread, not on the caller's thread. A changed country code triggers
 * App.onCountryCodeChanged after the new values are applied.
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
import com.prirovio.alquran.interfaces.GetCityAndTimezoneViaHttpIPV6Interface;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Resolves the city and UTC offset for the given coordinates over HTTP. Stores both in the
 * "prayer_time_by_example" preferences and passes the city name to the listener.
 */
public class CityTimezoneIpv6Loader {
    /**
     * The listener receives an empty string when the context is null, when the request fails, or
     * when no city could be read from the response.
     */
    public void loadCityAndTimezone(Context context, final double lat, final double lng, final GetCityAndTimezoneViaHttpIPV6Interface listener){
        // A null context returns at once, before any request is made, so no preferences are
        // touched.
        if(context==null){
            listener.onCityAndTimezoneViaHttpIPV6Loaded("");
            return;
        }
        final String oldCountryCode;
        // Read before the request so that, after the new code is saved, a change of country can be
        // detected.
        oldCountryCode = Objects.requireNonNull(context).getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE).getString("countryCode","");
        // The editor is created here and captured by the callback. All later puts, in either
        // outcome, go to this one editor and take effect only on apply().
        final SharedPreferences.Editor editor = Objects.requireNonNull(context).getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE).edit();
        String url = "tppas!jspan!/data/rgwt!?lltyLang!=ms&ltd!=" + lat + "&lngt!=" +lng + "&knc!=f802891efc724982aa46903143ca8041";
        // The coordinates are appended before decoding, so they go through AppUtils.expandUrl
        // together with the literal.
        url =  AppUtils.expandUrl(url);
        // FORCE_NETWORK bypasses OkHttp's response cache, so every call asks the server afresh.
        Request request = new Request.Builder().url(url).get().cacheControl(CacheControl.FORCE_NETWORK).build();
        OkHttpClient client = HttpClientHolder.getClient();
        Call call = client.newCall(request);
        // loadCityAndTimezone returns before either callback runs, so callers must wait for the
        // listener rather than read the preferences right after the call.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call ex, IOException e) {
                // A failed request turns usingTimezoneFromAPIV2 off and leaves the stored
                // timezoneFromAPIV2 as it was.
                editor.putBoolean("usingTimezoneFromAPIV2", false);
                // apply() comes before the listener call, so the turned-off flag is already
                // visible to the listener.
                editor.apply();
                listener.onCityAndTimezoneViaHttpIPV6Loaded("");
                ex.cancel();
            }
            @Override
            public void onResponse(Call ex, Response response) throws IOException {
                // This stays empty when the HTTP status is not successful or the body is null. In
                // that case nothing is saved and usingTimezoneFromAPIV2 keeps its old value,
                // unlike onFailure, which turns it off.
                String cityName = "";
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body once. An IOException while reading is thrown
                    // out of onResponse before any parsing or saving.
                    String responseJson = response.body().string();
                    JSONObject jO = null;
                    String timezoneResponse = "";
                    String stateName = "";
                    String countryName = "";
                    String countryCode = "";
                    String locality = "";
                    String city = "";
                    String principalSubdivision = "";
                    try {
                        jO = new JSONObject(responseJson);
                        // getString throws when a key is missing, which skips all saving below;
                        // only localityInfo may be absent.
                        locality = jO.getString("locality");
                        city = jO.getString("city");
                        principalSubdivision = jO.getString("principalSubdivision");
                        try {
                            JSONObject objLocalityInfo = jO.getJSONObject("localityInfo");
                            JSONArray objAdministrative = objLocalityInfo.getJSONArray("administrative");
                            // When the administrative list has a third entry, its name replaces
                            // the top-level principalSubdivision. A missing localityInfo keeps the
                            // top-level value.
                            if (objAdministrative.length() > 2) {
                                principalSubdivision = objAdministrative.getJSONObject(2).getString("name");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        countryName = jO.getString("countryName");
                        countryCode = jO.getString("countryCode");
                        if(TextUtils.isEmpty(city)){
                            city = "";
                        }
                        // Only the last assignment to cityName counts. It always ends equal to
                        // locality: locality, else city, else principalSubdivision.
                        cityName = city;
                        // Example: locality "" with city "Depok" gives the cityName "Depok". Both
                        // empty with principalSubdivision "Jawa Barat" gives "Jawa Barat".
                        if(TextUtils.isEmpty(locality)){
                            locality = city;
                        }
                        cityName = locality;
                        // stateName stays "" when principalSubdivision is empty.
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
                            locality = locality.replaceAll("Kecamatan ","");
                            cityName = locality;
                            locality = locality.replaceAll("Kabupaten ","Kab. ");
                            cityName = locality;
                            locality = locality.replaceAll("Kota ","");
                            cityName = locality;
                            stateName = stateName.replaceAll("Provinsi ","").replaceAll("Province ","").replaceAll("Wilayah ","");
                        }

                        // These puts share one editor with the catch blocks below. If timeZone or
                        // utcOffset is missing, the catch still applies the location values, with
                        // the flag off.
                        editor.putString("latitude", String.valueOf(lat));
                        editor.putString("longitude", String.valueOf(lng));
                        // cityName is stored from locality, which by now equals the cityName
                        // passed to the listener.
                        editor.putString("cityName", locality);
                        editor.putString("subStateName", stateName);
                        editor.putString("countryName", countryName);
                        editor.putString("countryCode", countryCode);
                        // Stores the time in milliseconds since the epoch, from the device clock,
                        // marking when this location was saved.
                        editor.putLong("lastUpdateLocation", System.currentTimeMillis());

                        JSONObject timezone = jO.getJSONObject("timeZone");
                        if (timezone != null) {
                            timezoneResponse = timezone.getString("utcOffset");
                            if (timezoneResponse != null) {
                                // Examples through the replacements below: "-03:30" gives -3.5,
                                // "+05:45" gives 5.75, and "+07:00" gives 7.0, because ".00"
                                // matches none of the replacements.
                                double timeZoneFromAPIV2 = 0.0;
                                try {
                                    // turns an offset such as "+05:30" into decimal hours (5.5)
                                    timeZoneFromAPIV2 = Double.parseDouble(timezoneResponse.replace("+", "").replace(":", ".").replace(";", ".").replace(",", ".").replace(".30", ".50").replace(".3", ".5").replace(".45", ".75"));
                                    editor.putBoolean("usingTimezoneFromAPIV2", true);
                                    // The offset is stored as text from String.valueOf, for
                                    // example "5.5", so readers must parse it back as a double.
                                    editor.putString("timezoneFromAPIV2", String.valueOf(timeZoneFromAPIV2));
                                }catch (NumberFormatException e){
                                    editor.putBoolean("usingTimezoneFromAPIV2", false);
                                }catch (Exception e){
                                    editor.putBoolean("usingTimezoneFromAPIV2", false);
                                }
                            } else {
                                editor.putBoolean("usingTimezoneFromAPIV2", false);
                            }
                        }else {
                            editor.putBoolean("usingTimezoneFromAPIV2", false);
                        }
                        // apply() changes the in-memory preferences at once and writes to disk
                        // later, so later readers in this process already see the new values.
                        editor.apply();
                        // Compares against the code read before the request. A code that is now
                        // empty also counts as a change, unlike in CityHttpLoader.
                        if (countryCode!=null && !countryCode.equals(oldCountryCode)){
                            App.onCountryCodeChanged(context);
                        }

                    } catch (JSONException e) {
                        editor.putBoolean("usingTimezoneFromAPIV2", false);
                        editor.apply();
                    }catch (Exception e){
                        editor.putBoolean("usingTimezoneFromAPIV2", false);
                        editor.apply();
                    }
                }
                // Closing releases the connection back to OkHttp. It happens whether or not the
                // body was read and parsed.
                try {
                    response.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // On the success path this runs after the editor's apply(), so a listener that
                // reads the preferences sees the new values.
                listener.onCityAndTimezoneViaHttpIPV6Loaded(cityName);
            }

        });

    }
}

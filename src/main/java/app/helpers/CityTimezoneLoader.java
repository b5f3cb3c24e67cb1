/*
 * Reverse-geocodes a latitude/longitude pair over HTTP, saves the resolved city, province, country
 * and UTC offset in the "prayer_time_by_example" preferences, and hands a display name to a
 * callback. loadCityAndTimezone builds the request and enqueues it on the shared OkHttp client,
 * then returns at once. The anonymous Callback runs later on an OkHttp background thread, so the
 * interface is notified off the main thread. Both callback methods write through one preferences
 * editor and set the "usingTimezoneFromAPIV2" flag. The country code read before the request is
 * compared afterward to decide whether App.onCountryCodeChanged runs.
 */
package app.helpers;

import config.ServerConfig;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirovio.alquran.App;
import com.prirovio.alquran.interfaces.GetCityAndTimezoneViaHttpInterface;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Holds no fields, so each call gets its own preferences editor and captured state.
 */
public class CityTimezoneLoader {

    /**
     * The callback must not be null, because even the null-context path calls it. The result
     * arrives asynchronously, after this method has returned.
     */
    public void loadCityAndTimezone(
            final Context context,
            final double latitudeInput,
            final double longitudeInput,
            final GetCityAndTimezoneViaHttpInterface callback
    ) {

        // Without a context there are no preferences to read, so the caller gets "" at once and
        // nothing is stored.
        if (context == null) {

            callback.onCityAndTimezoneViaHttpLoaded("");
            return;
        }

        final SharedPreferences preferencesLocal = context.
                getSharedPreferences(
                        "prayer_time_by_example",
                        Context.MODE_PRIVATE
                );

        // Read before the request so the response handler can tell whether the country changed.
        // Its "" default means the first lookup that returns a non-empty code counts as a change.
        String countryCodePreviousStr = preferencesLocal.
                getString(
                        "countryCode",
                        ""
                );

        // Shared by onFailure and onResponse, and captured by both. Nothing queued on it persists
        // until apply() is called.
        final SharedPreferences.Editor editorLocal =
                preferencesLocal.edit();

        // Coordinates are appended with Java's default double text, so -6.2 becomes "-6.2". The
        // string is passed through AppUtils.expandUrl and then ServerConfig.geocoderUrl before
        // use.
        String urlStr =
                AppUtils.expandUrl(
                        "tppas!reb!barelbar" +
                                "/data/rgwt!?lltyLang!=ms&" +
                                "ltd!=" +
                                latitudeInput +
                                "&lngt!=" +
                                longitudeInput +
                                "&knc!=f802891efc724982aa46903143ca8041"
                );

        urlStr = ServerConfig.geocoderUrl(urlStr);

        // FORCE_NETWORK skips OkHttp's cache, so each lookup goes to the server rather than
        // reusing a stored reply.
        Request request = new Request.Builder()
                .url(urlStr)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        HttpClientHolder
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {

                    // A network failure leaves the stored place names as they were, clears only
                    // the API timezone flag, and reports "".
                    @Override
                    public void onFailure(Call call, IOException e) {

                        editorLocal.putBoolean(
                                "usingTimezoneFromAPIV2",
                                false
                        );
                        editorLocal.apply();

                        callback.onCityAndTimezoneViaHttpLoaded("");

                        call.cancel();

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // Only a successful response with a body is parsed. Otherwise result stays
                        // "", nothing is stored, and the callback still runs below.
                        boolean isSuccessful = response.isSuccessful();
                        String result = "";

                        if (isSuccessful && response.body() != null) {

                            String bodyStr = response.body().string();

                            try {

                                // getString and getJSONObject throw JSONException when a key is
                                // missing, which jumps to the outer catch. Any names already
                                // queued on the editor by then are still applied there, together
                                // with the flag set to false.
                                JSONObject responseJSONObject =
                                        new JSONObject(bodyStr);

                                String localityNameStr =
                                        responseJSONObject.getString("locality");

                                String cityAlternateNameStr =
                                        responseJSONObject.getString("city");

                                String provinceNameStr =
                                        responseJSONObject.getString("principalSubdivision");

                                // The administrative list is optional. If it is missing or
                                // malformed, the province stays as principalSubdivision.
                                try {

                                    JSONObject localityInfo =
                                            responseJSONObject
                                                    .getJSONObject("localityInfo");
                                    JSONArray administrativeArray =
                                            localityInfo
                                                    .getJSONArray("administrative");

                                    // Index 2 is the third entry, read only when the array has at
                                    // least three. For example, with a length of 3 its name
                                    // replaces principalSubdivision.
                                    if (administrativeArray.length() > 2) {

                                        JSONObject lvl2admin =
                                                administrativeArray
                                                        .getJSONObject(2);
                                        provinceNameStr =
                                                lvl2admin.getString("name");

                                    }
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }

                                String countryNameStr =
                                        responseJSONObject.getString("countryName");

                                String countryCodeStr =
                                        responseJSONObject.getString("countryCode");

                                // Precedence is locality, then city, then province, because each
                                // later non-empty assignment overwrites the earlier one. With city
                                // "X" and locality "", the name is X; with locality "Y", it
                                // becomes Y.
                                String cityNameStr = "";

                                if (!TextUtils.isEmpty(cityAlternateNameStr)) {

                                    cityNameStr = cityAlternateNameStr;
                                    result = cityNameStr;

                                }
                                if (!TextUtils.isEmpty(localityNameStr)) {

                                    cityNameStr = localityNameStr;
                                    result = cityNameStr;

                                }

                                String provinceNameClearedStr = "";

                                if (!TextUtils.isEmpty(provinceNameStr)) {

                                    provinceNameClearedStr = provinceNameStr;

                                }
                                // The province becomes the city name only when both locality and
                                // city were empty.
                                if (!TextUtils.isEmpty(cityNameStr)) ;

                                else if (!TextUtils.isEmpty(provinceNameStr)) {

                                    cityNameStr = provinceNameStr;
                                    result = cityNameStr;

                                }
                                // TextUtils.isEmpty also treats null as empty, so both values are
                                // "" at worst from here on.
                                if (TextUtils.isEmpty(countryNameStr)) {

                                    countryNameStr = "";
                                }
                                if (TextUtils.isEmpty(countryCodeStr)) {

                                    countryCodeStr = "";
                                }
                                if (!TextUtils.isEmpty(cityNameStr) &&
                                        !TextUtils.isEmpty(countryCodeStr)) {

                                    // The prefix cleanup runs only for country code "ID".
                                    // replaceAll treats these keywords as regexes, but they
                                    // contain no metacharacters, so each match is removed
                                    // literally wherever it appears. For example, "Kabupaten
                                    // Bogor" becomes "Kab. Bogor", "Kota Bandung" becomes
                                    // "Bandung", and "Provinsi Jawa Barat" becomes "Jawa Barat".
                                    if (countryCodeStr.equals("ID")) {

                                        String keywordKecamatanStr = "Kecamatan ";
                                        cityNameStr = cityNameStr.replaceAll(keywordKecamatanStr, "");

                                        result = cityNameStr;
                                        String keywordKabupatenStr = "Kabupaten ";
                                        cityNameStr = cityNameStr.replaceAll(keywordKabupatenStr, "Kab. ");

                                        result = cityNameStr;
                                        String keywordKotaStr = "Kota ";
                                        cityNameStr = cityNameStr.replaceAll(keywordKotaStr, "");

                                        result = cityNameStr;
                                        String keywordProvinsiStr = "Provinsi ";
                                        provinceNameClearedStr =
                                                provinceNameClearedStr.replaceAll(keywordProvinsiStr,
                                                "");
                                        String keywordProvinceStr = "Province ";
                                        provinceNameClearedStr =
                                                provinceNameClearedStr.replaceAll(keywordProvinceStr,
                                                "");
                                        String keywordWilayahStr = "Wilayah ";
                                        provinceNameClearedStr =
                                                provinceNameClearedStr.replaceAll(keywordWilayahStr,
                                                "");
                                    }
                                }

                                // Coordinates are stored as strings, and lastUpdateLocation as
                                // epoch milliseconds. These are only queued until apply() runs.
                                editorLocal.putString(
                                        "latitude",
                                        String.valueOf(latitudeInput)
                                );
                                editorLocal.putString(
                                        "longitude",
                                        String.valueOf(longitudeInput)
                                );
                                editorLocal.putString(
                                        "cityName",
                                        cityNameStr
                                );
                                editorLocal.putString(
                                        "subStateName",
                                        provinceNameClearedStr
                                );
                                editorLocal.putString(
                                        "countryName",
                                        countryNameStr
                                );
                                editorLocal.putString(
                                        "countryCode",
                                        countryCodeStr
                                );
                                editorLocal.putLong(
                                        "lastUpdateLocation",
                                        System.currentTimeMillis()
                                );

                                JSONObject timeZoneJSONObject =
                                        responseJSONObject.getJSONObject("timeZone");

                                if (timeZoneJSONObject != null) {

                                    String utcOffsetStr =
                                            timeZoneJSONObject.getString("utcOffset");

                                    if (utcOffsetStr != null) {

                                        // A parse failure lands in the catch blocks, which clear
                                        // the flag but keep the queued names. For example,
                                        // "-03:30" gives -3.5 and "+05:45" gives 5.75.
                                        try {

                                            // Turns an offset such as "+05:30" into decimal hours (5.5)
                                            double timezoneDouble =
                                                    Double.parseDouble(utcOffsetStr
                                                            .replace("+", "")
                                                            .replace(":", ".")
                                                            .replace(";", ".")
                                                            .replace(",", ".")
                                                            .replace(".30", ".50")
                                                            .replace(".3", ".5")
                                                            .replace(".45", ".75"));

                                            editorLocal.putBoolean(
                                                    "usingTimezoneFromAPIV2",
                                                    true
                                            );
                                            editorLocal.putString(
                                                    "timezoneFromAPIV2",
                                                    String.valueOf(timezoneDouble)
                                            );

                                        } catch (NumberFormatException e) {

                                            result = cityNameStr;
                                            editorLocal.putBoolean(
                                                    "usingTimezoneFromAPIV2",
                                                    false
                                            );

                                        } catch (Exception e) {

                                            result = cityNameStr;
                                            editorLocal.putBoolean(
                                                    "usingTimezoneFromAPIV2",
                                                    false
                                            );

                                        }
                                    } else {

                                        editorLocal.putBoolean(
                                                "usingTimezoneFromAPIV2",
                                                false
                                        );

                                    }
                                } else {

                                    editorLocal.putBoolean(
                                            "usingTimezoneFromAPIV2",
                                            false
                                    );

                                }

                                // Writes the names, timestamp, flag and offset in one batch.
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background.
                                editorLocal.apply();

                                // This runs after apply(), so code reacting to the change already
                                // sees the new countryCode. If the code is unchanged, including ""
                                // both before and after, nothing is triggered.
                                if (countryCodeStr != null) {

                                    if (!countryCodeStr.equals(countryCodePreviousStr)) {

                                        App.onCountryCodeChanged(context);

                                    }
                                }

                            } catch (Exception e) {

                                // result keeps the last city name resolved before the failure
                                editorLocal.putBoolean(
                                        "usingTimezoneFromAPIV2",
                                        false
                                );
                                editorLocal.apply();

                            }

                        }

                        // The response is closed on every path that reaches here, releasing the
                        // connection. A failure while closing is only logged.
                        try {

                            response.close();

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        // Receives the resolved city name, or "" when the response failed or no
                        // name was resolved before an error.
                        callback.onCityAndTimezoneViaHttpLoaded(result);

                        call.cancel();

                    }
                });

    }

}

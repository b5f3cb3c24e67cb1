/*
 * Reverse-geocodes a coordinate pair with the platform Geocoder, keeps only the first match and
 * derives a city, sub-state, country name and country code from it. These values, the coordinates
 * and a timestamp are written to the "prayer_time_by_example" preferences, and a changed country
 * code is reported through App.onCountryCodeChanged. The lookup blocks the calling thread. The
 * method returns the city name, or "" when no address is found or any exception is caught.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.prirovio.alquran.App;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class CityGeocoder {

    public static String reverseGeocodeCity(Context context, final double lat, final double lng) {
        try{
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            // Out-of-range coordinates or a failed lookup end in the catch blocks below; an empty
            // list falls through to the final "" return.
            addresses = geocoder.getFromLocation(lat,lng,1);
            if (addresses.size() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
                String oldCountryCode = prefs.getString("countryCode","");

                String cityName;
                if (addresses.get(0).getLocality() != null) {
                    cityName = addresses.get(0).getLocality();
                } else {
                    // If the feature name is also null, the equals call below throws and the
                    // method returns "".
                    cityName = (addresses.get(0).getFeatureName());
                }
                String subStateName = addresses.get(0).getSubAdminArea();
                String statename = addresses.get(0).getAdminArea();
                String countryname = addresses.get(0).getCountryName();
                String countrycode = addresses.get(0).getCountryCode();
                if (subStateName==null || subStateName.equals("")){
                    // A null or empty sub-admin area falls back to the admin area.
                    subStateName = statename;
                }
                // For example, locality "Singapore" with country "Singapore" stores countryName
                // "".
                if (cityName.equals(countryname)){
                    countryname = "";
                }

                SharedPreferences.Editor editor = prefs.edit();
                // strip Indonesian administrative prefixes
                if(!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(countrycode) && countrycode.equals("ID")){
                    cityName = cityName.replaceAll("Kecamatan ","");
                    if(!TextUtils.isEmpty(subStateName)){
                        // For example, "Kabupaten Bogor" becomes "Kab. Bogor" and "Kota Bandung"
                        // becomes "Bandung".
                        subStateName = subStateName.replaceAll("Kabupaten ","Kab. ").replaceAll("Kota ","").replaceAll("Kota ","").replaceAll("Provinsi ","").replaceAll("Province ","").replaceAll("Wilayah ","");
                    }
                }
                editor.putString("latitude", String.valueOf(lat));
                editor.putString("longitude", String.valueOf(lng));
                editor.putString("cityName", cityName);
                editor.putString("subStateName", subStateName == null ? "" : subStateName);
                editor.putString("countryName", countryname == null ? "" : countryname);
                editor.putString("countryCode", countrycode == null ? "" : countrycode);
                editor.putLong("lastUpdateLocation", System.currentTimeMillis());

                editor.putBoolean("usingTimezoneFromAPIV2",false);
                editor.apply();

                // oldCountryCode was read before this save, so any change calls the hook,
                // including the first save over the "" default, while a null code never does.
                // apply updates the in-memory preferences at once, so the hook already sees the
                // new values.
                if (countrycode!=null && !countrycode.equals(oldCountryCode)){
                    App.onCountryCodeChanged(context);
                }

                return cityName;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}

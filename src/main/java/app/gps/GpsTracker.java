package app.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.prirovio.alquran.interfaces.GPSTrackerInterface;

/**
 * A location helper built with new and an outside Context. It is not started as a bound service;
 * onBind returns null.
 */
public class GpsTracker extends Service implements LocationListener {
    // متغیرهای عمومی
    private final Context context;           // کانتکست اپلیکیشن
    boolean isGPSEnabled = false;     // GPS فعال است؟
    boolean isNetworkEnabled = false; // شبکه فعال است؟
    boolean canGetLocation = false;   // امکان گرفتن موقعیت وجود دارد؟
    Location location;                // موقعیت فعلی
    double latitude = 0.0;           // عرض جغرافیایی
    double longitude = 0.0;          // طول جغرافیایی
    private final GPSTrackerInterface mGPSTrackerInterface; // واسط برگشت داده‌ها
    // حداقل فاصله برای ارسال آپدیت‌ها به متر (10 متر)
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10.0F;

    // حداقل زمان برای ارسال آپدیت‌ها (1 دقیقه)
    private static final long MIN_TIME_BW_UPDATES = 60000;

    // متغیر مدیریت موقعیت‌یابی
    protected LocationManager locationManager;

    // سازنده کلاس
    public GpsTracker(Context context, GPSTrackerInterface callback) {
        // The callback is assigned before getLocation, because getLocation registers this object
        // as a listener, and onLocationChanged uses the callback.
        this.context = context;
        this.mGPSTrackerInterface = callback;
        getLocation(); // شروع به دریافت موقعیت
    }

    // بررسی امکان گرفتن موقعیت
    public boolean isTracking() {
        // This is true once any provider was enabled during getLocation, until stopUsingGps. It
        // does not mean a fix exists.
        return canGetLocation;
    }
    public Location getLocation() {
        // Only ACCESS_FINE_LOCATION is checked. Without it nothing is registered, canGetLocation
        // stays false, and the current location, possibly null, is returned.
        try {
            // بررسی مجوز دسترسی به موقعیت مکانی
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // اگر مجوز نداریم، کاری نمی‌کنیم
            } else {
                // دریافت سرویس موقعیت‌یابی
                locationManager = (LocationManager) context
                        .getSystemService(LOCATION_SERVICE);

                // بررسی وضعیت GPS
                if (locationManager != null) {
                    isGPSEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }

                // اگر هیچ کدام فعال نیستند
                if (!isGPSEnabled && !isNetworkEnabled) {
                    // دستگاه نمی‌تواند موقعیت را دریافت کند
                } else {
                    this.canGetLocation = true;

                    // اگر موقعیت‌یابی شبکه فعال است
                    if (isNetworkEnabled) {
                        // The network provider goes first. Updates are asked for at most once a
                        // minute and after at least 10 metres.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                    // اگر GPS فعال است و هنوز موقعیت نداریم
                    if (isGPSEnabled) {
                        // GPS updates are registered only when the network gave no last known fix,
                        // so a cached network fix means no GPS listener.
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    // latitude and longitude change only here, from last known
                                    // fixes. onLocationChanged updates location but not these
                                    // fields.
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                }
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every failure is printed and swallowed, so callers see only a possibly null return.
            e.printStackTrace();
        }
        // This may be null when permission is missing, both providers are off, or no provider has
        // a cached fix.
        return location;
    }

    // توقف موقعیت‌یابی
    public void stopUsingGps() {
        if (locationManager != null) {
            // Removes every update registered for this listener, whether network or GPS.
            locationManager.removeUpdates(GpsTracker.this);
        }
        canGetLocation = false;
        stopSelf(); // توقف سرویس
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped. Each real fix replaces location and is passed on to the
        // callback.
        if(location!=null) {
            this.location = location; // ذخیره موقعیت جدید
            mGPSTrackerInterface.onGPSTrackerLocationChanged(location); // ارسال موقعیت به اکتیویتی
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}

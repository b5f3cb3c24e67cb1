/*
 * Shows today's prayer times by reading the location and calculation settings stored in
 * prayerPrefs, listing one row per prayer, and scheduling a WorkManager adzan notice for each
 * remaining prayer in NOTICE_PRAYERS. The location button first checks or asks for fine-location
 * permission. It then starts a GpsTracker and sends the first fix to onGPSTrackerLocationChanged.
 * That method names the place on a background thread and returns to onLocationStored on the UI
 * thread. onLocationStored redraws the screen and both widgets from the preferences rather than
 * from the fix itself, so whatever location is stored there at that moment is what is shown.
 */
package com.prirovio.alquran;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prirovio.alquran.interfaces.GPSTrackerInterface;
import com.prirovio.alquran.worker.WorkerNotifAdzan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.gps.GpsTracker;
import app.helpers.CityGeocoder;
import app.helpers.CityTimezoneLoader;
import app.prayer.PrayerTime;
import app.util.HijriDateUtils;
import util.PrayerTimeCalculator;

/**
 * Today's prayer times for the stored location, with the Hijri date. The location button finds
 * the place by GPS and names it with the platform geocoder, or the web lookup where that has no
 * address; the times, the widgets and the adzan notices then follow the new place.
 */
public class ActivityPTime extends ActivityBase implements GPSTrackerInterface {

    /** The prayers that get an adzan notice, as indexes of the calculator's list. */
    private static final int[] NOTICE_PRAYERS = {1, 3, 4, 5, 6};

    /**
     * Holds the prayer settings and the stored location; every number in it is text, read through
     * App.getIntPref and App.getDoublePref.
     */
    private SharedPreferences prayerPrefs;
    private TextView locationText;
    private TextView hijriText;
    private LinearLayout timesLayout;
    /**
     * At most one tracker is kept; every path that replaces it or leaves the screen calls
     * stopUsingGps on the old one first.
     */
    private GpsTracker gpsTracker;
    /**
     * Created as a field initialiser because registerForActivityResult must run before the
     * activity starts; the answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen(R.layout.activity_ptime);
        prayerPrefs = getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
        locationText = findViewById(R.id.ptime_location);
        hijriText = findViewById(R.id.ptime_hijri);
        timesLayout = findViewById(R.id.ptime_times);
        findViewById(R.id.ptime_find_location).setOnClickListener(v -> findLocation());
        findViewById(R.id.ptime_info).setOnClickListener(v -> startActivity(new Intent(this, ActivityInfoSholat.class)));
        // The first draw also schedules today's notices, so opening the screen is enough to
        // refresh them.
        showTimes();
    }

    private void findLocation() {
        // With permission already granted, tracking starts at once; otherwise the system dialog is
        // shown and tracking waits for its answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracking();
        } else {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void onPermissionResult(boolean granted) {
        if (granted) {
            startTracking();
        } else {
            App.showToast(this, getString(R.string.location_permission_needed));
        }
    }

    private void startTracking() {
        // Pressing the button again must not leave an earlier tracker listening alongside the new
        // one.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGps();
        }
        gpsTracker = new GpsTracker(this, this);
        Location location = gpsTracker.getLocation();
        // A fix available at once is used directly; with none, a tracker that is still tracking
        // may report later through the same callback, and the user is told only when it is not.
        if (location != null) {
            onGPSTrackerLocationChanged(location);
        } else if (!gpsTracker.isTracking()) {
            App.showToast(this, getString(R.string.location_unavailable));
        }
    }

    /** Names the place off the main thread (the geocoder blocks), then shows its times. */
    @Override
    public void onGPSTrackerLocationChanged(Location location) {
        // The coordinates are read here on the calling thread, so the worker thread only needs the
        // two doubles.
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        new Thread(() -> {
            String city = CityGeocoder.reverseGeocodeCity(this, lat, lng);
            // An empty result means the platform geocoder found no address for these coordinates.
            if (city.isEmpty()) {
                // The platform geocoder knows no address here: the web lookup names the place.
                new CityTimezoneLoader().loadCityAndTimezone(this, lat, lng, found -> runOnUiThread(this::onLocationStored));
            } else {
                runOnUiThread(this::onLocationStored);
            }
        }).start();
    }

    private void onLocationStored() {
        // One fix is enough, so GPS stops before the redraw.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGps();
        }
        showTimes();
        // Both widget sizes are refreshed so they match the new place as soon as it is stored.
        App.refreshWidget(this, WidgetPTimeSmall.class);
        App.refreshWidget(this, WidgetPTimeBig.class);
    }

    private ArrayList<PrayerTime> todaysTimes() {
        // The defaults are method 0, juristic 0, time format 0 and high-latitude rule 3; an unset
        // location reads as 0.0, 0.0, which is why showTimes checks isPrayerTimeSet before it
        // calls this.
        PrayerTimeCalculator calculator = new PrayerTimeCalculator(App.getIntPref(prayerPrefs, "typeCalcNew", 0),
                App.getIntPref(prayerPrefs, "typeJuristic", 0), App.getIntPref(prayerPrefs, "typeTimeFormat", 0),
                App.getIntPref(prayerPrefs, "typeAdjustHighLat", 3));
        return calculator.getPrayerTimes(this, prayerPrefs, Calendar.getInstance(),
                App.getDoublePref(prayerPrefs, "latitude", 0.0), App.getDoublePref(prayerPrefs, "longitude", 0.0));
    }

    private void showTimes() {
        // Rows are cleared first so that a redraw after a location change doesn't append to the
        // old list.
        timesLayout.removeAllViews();
        // The Hijri date is set before the early return, so it shows even while no location is
        // stored.
        hijriText.setText(HijriDateUtils.getHijriDate(prayerPrefs, getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE)));
        if (!App.isPrayerTimeSet(this)) {
            locationText.setText(R.string.location_not_set);
            return;
        }
        String city = prayerPrefs.getString("cityName", "");
        // With no city name, the raw stored text "latitude, longitude" is shown, e.g. "-6.2,
        // 106.8".
        locationText.setText(city.isEmpty() ? prayerPrefs.getString("latitude", "") + ", " + prayerPrefs.getString("longitude", "") : city);
        int format = App.getIntPref(prayerPrefs, "typeTimeFormat", 0);
        ArrayList<PrayerTime> times = todaysTimes();
        for (PrayerTime time : times) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.row_prayer_time, timesLayout, false);
            row.setText(time.getName() + "  " + time.formatAt(format));
            timesLayout.addView(row);
        }
        // Runs on every redraw, so each location change reschedules the notices for the new times.
        scheduleAdzan(times);
    }

    /** An adzan notice for each of today's prayers still to come. */
    private void scheduleAdzan(ArrayList<PrayerTime> times) {
        Calendar now = Calendar.getInstance();
        // Fractional hours with seconds, e.g. 13:30:45 gives 13 + 0.5 + 0.0125 = 13.5125.
        double nowHours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.SECOND) / 3600.0;
        WorkManager workManager = WorkManager.getInstance(this);
        // Each value indexes today's list, which must therefore hold at least seven entries.
        for (int index : NOTICE_PRAYERS) {
            PrayerTime time = times.get(index);
            // Seconds are ignored here, e.g. 15:12 gives 15.2.
            double at = time.getHours() + time.getMinutes() / 60.0;
            // Prayers already passed, or due this instant, get no notice; only today's remaining
            // prayers are scheduled.
            if (at <= nowHours) {
                continue;
            }
            Data input = new Data.Builder().putInt("id", index).putString("title", time.getName())
                    .putString("desc", prayerPrefs.getString("cityName", "")).putInt("prayerHour", time.getHours())
                    .putInt("prayerMinute", time.getMinutes()).build();
            // Delay example: (15.2 − 13.5125) × 3600000 = 6075000 ms, about 101 minutes from now.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WorkerNotifAdzan.class)
                    .setInitialDelay((long) ((at - nowHours) * 3600000), TimeUnit.MILLISECONDS)
                    .setInputData(input).addTag("adzan").build();
            // The unique name per prayer index, used with REPLACE, makes a redraw swap the pending
            // notice instead of adding a second one.
            workManager.enqueueUniqueWork("adzan_" + index, ExistingWorkPolicy.REPLACE, request);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so no further fixes arrive for a destroyed screen.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGps();
        }
        super.onDestroy();
    }
}

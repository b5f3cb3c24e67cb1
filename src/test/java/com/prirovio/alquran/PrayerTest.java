/*
 * Drives the prayer-time feature end to end under Robolectric. A faked network location fix feeds
 * the prayer screen, which stores its results in the "prayer_time_by_example" preferences. The
 * home-screen widgets and their redraw worker then read those results back. Other tests run the
 * adzan worker through to its posted notification, check that the info page falls back to a
 * bundled asset when the remote page fails, and compare PrayerTimeCalculator output with a
 * published timetable. Order matters in several tests: the location must be found and stored
 * before widgets are created.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prirovio.alquran.worker.WorkerNotifAdzan;
import com.prirovio.alquran.worker.WorkerWidgetBig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.prayer.PrayerTime;
import util.PrayerTimeCalculator;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest {

    /**
     * The preference file where the prayer code keeps what it found; tests poll it to know when
     * the screen has saved, and read it to check the saved values.
     */
    private static SharedPreferences prayerPrefs() {
        return Host.app().getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
    }

    /** The device is at the given place: its location provider has a fix there. */
    private static void deviceAt(double lat, double lng, String geocodedCity) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // Enabling the network provider, giving it a last-known fix and granting fine location
        // lets the screen read a position at once, with no live update to wait for.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ArrayList<Address> addresses = new ArrayList<>();
        // With a null city the geocoder is given an empty list, so any place name the screen later
        // shows does not come from a geocoded locality.
        if (geocodedCity != null) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(geocodedCity);
            address.setAdminArea("Selangor");
            address.setCountryName("Malaysia");
            address.setCountryCode("MY");
            addresses.add(address);
        }
        shadowOf(new Geocoder(Host.app())).setFromLocation(addresses);
    }

    /**
     * Follows the user's path from home to the prayer screen and taps "find location". It then
     * waits until the times list has at least one row, which shows the lookup has finished.
     */
    private static ActivityPTime findLocation() throws Exception {
        ActivityHome home = Host.launch().get();
        home.findViewById(R.id.open_prayer_time).performClick();
        ActivityPTime screen = (ActivityPTime) Host.openNext(home).get();
        screen.findViewById(R.id.ptime_find_location).performClick();
        Host.idleUntil(() -> ((LinearLayout) screen.findViewById(R.id.ptime_times)).getChildCount() > 0);
        return screen;
    }

    @Test
    public void thePrayerScreenNamesTheGpsPlaceAndShowsTheDaysTimes() throws Exception {
        deviceAt(3.15, 101.70, null);
        ActivityPTime screen = findLocation();
        // The place name can arrive after the times, so it gets its own wait before the assert.
        Host.idleUntil(() -> ((TextView) screen.findViewById(R.id.ptime_location)).getText().toString().equals("Kuala Lumpur"));
        assertEquals("Kuala Lumpur", ((TextView) screen.findViewById(R.id.ptime_location)).getText().toString());
        // For this location the stored offset is the string "8.0".
        assertEquals("8.0", prayerPrefs().getString("timezoneFromAPIV2", ""));
        LinearLayout times = screen.findViewById(R.id.ptime_times);
        // The times list has seven rows, and row 1 begins with "Subuh"; row 0 is not checked here.
        assertEquals(7, times.getChildCount());
        assertTrue(((TextView) times.getChildAt(1)).getText().toString().startsWith("Subuh"));
        assertFalse(((TextView) screen.findViewById(R.id.ptime_hijri)).getText().toString().isEmpty());
        screen.findViewById(R.id.ptime_info).performClick();
        assertEquals(ActivityInfoSholat.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWidgetsShowThePlaceTheTimesAndTheDateAndOpenThePrayerScreen() throws Exception {
        deviceAt(3.1390, 101.6869, null);
        findLocation();
        // Widgets render from the stored preferences, so they are created only after cityName has
        // been saved; created earlier, they would show the old place.
        Host.idleUntil(() -> prayerPrefs().getString("cityName", "").equals("Kuala Lumpur"));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        int big = widgets.createWidget(WidgetPTimeBig.class, R.layout.layout_widget_big);
        View bigView = widgets.getViewFor(big);
        assertTrue(((TextView) bigView.findViewById(R.id.textLocation)).getText().toString().startsWith("Kuala Lumpur"));
        assertTrue(((TextView) bigView.findViewById(R.id.textDate)).getText().toString().endsWith("H"));
        // Recomputes today's times for the same coordinates and formats them the same way, so
        // widget text must match: index 1 is fajr, 2 sunrise and 6 isha.
        ArrayList<PrayerTime> today = new PrayerTimeCalculator(0, 0, 0, 3).getPrayerTimes(Host.app(), prayerPrefs(), Calendar.getInstance(), 3.1390, 101.6869);
        assertEquals(today.get(1).formatAt(0), ((TextView) bigView.findViewById(R.id.fajrTimeBig)).getText().toString());
        assertEquals(today.get(6).formatAt(0), ((TextView) bigView.findViewById(R.id.ishaTimeBig)).getText().toString());

        int small = widgets.createWidget(WidgetPTimeSmall.class, R.layout.d_widget_ptime_small);
        View smallView = widgets.getViewFor(small);
        assertEquals(today.get(2).formatAt(0), ((TextView) smallView.findViewById(R.id.tv_sunrise_prayertime_widgetsmall)).getText().toString());
        assertEquals(today.get(6).formatAt(0), ((TextView) smallView.findViewById(R.id.tv_isha_prayertime_widgetsmall)).getText().toString());
        // Tapping the small widget's root view starts ActivityPTime.
        smallView.findViewById(R.id.l_widgetsmall).performClick();
        assertEquals(ActivityPTime.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // the periodic worker redraws them with what is stored now
        prayerPrefs().edit().putString("cityName", "Klang").commit();
        WorkManager work = WorkManager.getInstance(Host.app());
        OneTimeWorkRequest redraw = OneTimeWorkRequest.from(WorkerWidgetBig.class);
        work.enqueue(redraw);
        // The widget view is fetched again on every poll because the redraw replaces it; the
        // earlier bigView would still hold the old text.
        Host.idleUntil(() -> ((TextView) widgets.getViewFor(big).findViewById(R.id.textLocation)).getText().toString().startsWith("Klang"));
        assertTrue(((TextView) widgets.getViewFor(big).findViewById(R.id.textLocation)).getText().toString().startsWith("Klang"));
    }

    @Test
    public void theAdzanWorkerPostsTheNoticeForItsPrayer() throws Exception {
        Host.launch();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The input data carries the notification id, title, description, hour and minute. Hour 19
        // and minute 26 become "19:26" ahead of the description "Shah Alam", and the notification
        // is posted under id 5.
        OneTimeWorkRequest adzan = new OneTimeWorkRequest.Builder(WorkerNotifAdzan.class).setInputData(new androidx.work.Data.Builder()
                .putInt("id", 5).putString("title", "Maghrib").putString("desc", "Shah Alam").putInt("prayerHour", 19).putInt("prayerMinute", 26).build()).build();
        WorkManager.getInstance(Host.app()).enqueue(adzan);
        // The worker hands off to a started service, so the test waits for that start and runs the
        // service; the notification exists only after that.
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(5);
        assertEquals("Maghrib", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("19:26 Shah Alam", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theInfoPageFallsBackToTheShippedPageOffline() throws Exception {
        Host.launch();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the info screen loads the bundled light page directly instead of
        // the remote one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityInfoSholat info = Robolectric.buildActivity(ActivityInfoSholat.class).setup().get();
        assertEquals("file:///android_asset/html/sholat_light.html", shadowOf((android.webkit.WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Builds a WebResourceRequest from a dynamic proxy. getUrl returns the parsed URL and every
     * other method returns the mainFrame flag, which is how isForMainFrame answers.
     */
    private static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(PrayerTest.class.getClassLoader(),
                new Class<?>[]{android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? android.net.Uri.parse(url) : mainFrame);
    }

    @Test
    public void theInfoPageFallsBackOnlyWhenThePageItselfFailsAndNotAfterItCloses() throws Exception {
        Host.launch();
        org.robolectric.android.controller.ActivityController<ActivityInfoSholat> info = Robolectric.buildActivity(ActivityInfoSholat.class).setup();
        android.webkit.WebView web = info.get().findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // When online, the first load is a page under ServerConfig's base URL.
        assertTrue(page.startsWith(config.ServerConfig.getBaseUrl()));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        android.webkit.WebResourceError lost = new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "lost"; }
        };
        // A failed script and a 404 favicon are not main-frame requests, so the web view must keep
        // the remote page.
        client.onPageStarted(web, page, null);
        client.onReceivedError(web, request(page + "/script.js", false), lost);
        client.onReceivedHttpError(web, request(page + "/favicon.ico", false), new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // closed before the seven-second timeout: nothing loads into it afterwards
        info.pause().stop().destroy();
        // Idling eight seconds runs past the seven-second timer; the destroyed screen must not
        // load the fallback from it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // Only an error on the main frame, here HTTP 500 for the page itself, switches the web
        // view to the bundled asset.
        client.onReceivedHttpError(web, request(page, true), new android.webkit.WebResourceResponse("text/plain", "utf-8", 500, "Error", null, null));
        assertEquals("file:///android_asset/html/sholat_light.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void timesMatchThePublishedTimetableAndFollowTheSettings() {
        // Midday in Riyadh time keeps the calendar day the same for Makkah.
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("Asia/Riyadh"));
        day.clear();
        day.set(2024, Calendar.MARCH, 11, 12, 0);
        // Makkah, 11 March 2024 (Umm al-Qura timetable): 05:18, 06:33, 12:30, 15:54, 18:28
        ArrayList<PrayerTime> makkah = new PrayerTimeCalculator(4, 0, 0, 3).getPrayerTimes(null, null, day, 21.4225, 39.8262);
        // The published times as decimal hours: 05:18 is 5.3, 06:33 is 6.55, 12:30 is 12.5, 15:54
        // is 15.9 and 18:28 is about 18.467. Each must match within 2/60, that is two minutes.
        double[] published = {5 + 18 / 60.0, 6 + 33 / 60.0, 12.5, 15.9, 18 + 28 / 60.0};
        // Result indices 1 to 5 are fajr, sunrise, dhuhr, asr and maghrib, in timetable order.
        int[] index = {1, 2, 3, 4, 5};
        for (int i = 0; i < published.length; i++) {
            assertEquals(makkah.get(index[i]).getName(), published[i], makkah.get(index[i]).getValue(), 2 / 60.0);
        }
        // Umm al-Qura's isha is 90 minutes after maghrib; JAKIM's fajr angle is deeper
        assertEquals(makkah.get(5).getValue() + 1.5, makkah.get(6).getValue(), 1 / 60.0);
        // Changing the first argument from 4 to 0 gives an earlier fajr, while dhuhr stays the
        // same to within 1e-9.
        ArrayList<PrayerTime> jakim = new PrayerTimeCalculator(0, 0, 0, 3).getPrayerTimes(null, null, day, 21.4225, 39.8262);
        assertTrue(jakim.get(1).getValue() < makkah.get(1).getValue());
        assertEquals(jakim.get(3).getValue(), makkah.get(3).getValue(), 1e-9);
        // A second argument of 1 moves asr more than half an hour later, far enough that its
        // formatted text also differs.
        ArrayList<PrayerTime> hanafi = new PrayerTimeCalculator(4, 1, 0, 3).getPrayerTimes(null, null, day, 21.4225, 39.8262);
        assertTrue(hanafi.get(4).getValue() > makkah.get(4).getValue() + 0.5);
        assertNotEquals(hanafi.get(4).formatAt(0), makkah.get(4).formatAt(0));
    }
}

/*
 * Draws a home screen widget with today's prayer times, location and Hijri date, and keeps it
 * refreshed. onUpdate builds the views with buildRemoteViews for each widget id and makes sure a
 * single periodic WorkManager job, tagged and named w_reload_widget_v1, runs WorkerWidgetBig every
 * 90 minutes. buildRemoteViews reads the location, calculation settings and coordinates from the
 * prayer_time_by_example preferences, computes the times through PrayerTimeCalculator and colours
 * the widget for the system night or day mode. Until prayer times are set, it shows a please-open
 * panel instead. onEnabled and onDisabled flip the widgetActive preference and start or cancel the
 * periodic job, each time guarded by hasPendingUpdate.
 */
package com.prirovio.alquran;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirovio.alquran.worker.WorkerWidgetBig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.prayer.PrayerTime;

import app.util.HijriDateUtils;
import util.PrayerTimeCalculator;

public class WidgetPTimeBig extends AppWidgetProvider {

    /**
     * Enqueues the refresh job only when hasPendingUpdate finds none running or enqueued; the KEEP
     * policy would also leave an existing job with the same unique name untouched.
     */
    private void scheduleWidgetUpdate(Context context) {
        if (!hasPendingUpdate(context)) {
            try {
                // The tag and the unique work name are the same string, which is what lets
                // hasPendingUpdate and cancelWidgetUpdate find this job by its tag.
                PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(WorkerWidgetBig.class, 90, TimeUnit.MINUTES).addTag("w_reload_widget_v1").build();
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("w_reload_widget_v1", ExistingPeriodicWorkPolicy.KEEP, work);
            } catch (IllegalStateException e) {
                // Scheduling errors are only printed, so a failed enqueue never stops the widget
                // from being drawn.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one RemoteViews from the big widget layout and chooses the tap target together with
     * the panel: ActivityPTime when prayer times are set, ActivityHome otherwise.
     */
    private RemoteViews buildRemoteViews(Context context) {
        Context appContext = context.getApplicationContext();
        RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.layout_widget_big);

        // 0 = night mode, 1 = day mode
        int mode = 1;
        try {
            // Night mode comes from the uiMode bits of the application configuration; if reading
            // them throws, mode keeps its day value 1.
            if ((appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                mode = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent;

        // The prayer time panel appears only after App.isPrayerTimeSet reports the times as
        // configured; otherwise the please-open branch below runs.
        if (App.isPrayerTimeSet(context)) {
            intent = new Intent(appContext, ActivityPTime.class);

            remoteViews.setViewVisibility(R.id.layoutPlsOpen, View.GONE);
            remoteViews.setViewVisibility(R.id.layoutPTime, View.VISIBLE);

            SharedPreferences prefsPrayerTime = appContext.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
            SharedPreferences prefsRemoteConfig = appContext.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);

            String userCity = prefsPrayerTime.getString("cityName", "");
            String subStateName = prefsPrayerTime.getString("subStateName", "");
            String countryName = prefsPrayerTime.getString("countryName", "");

            // Location label rule: an empty city shows Loading..., and a city over 11 chars is
            // shown alone. Otherwise a state name of at most 9 chars that differs from the city is
            // appended, or else the country if it is non-empty. For example, a 6-char city whose
            // state name equals it gets the country appended instead.
            if (!userCity.equals("")) {
                if (userCity.length() <= 11) {
                    if (!subStateName.equals("")) {
                        if (subStateName.length() <= 9) {
                            if (!userCity.equals(subStateName)) {
                                userCity += " - " + subStateName;
                            } else {
                                if (!countryName.equals("")) {
                                    userCity += " - " + countryName;
                                }
                            }
                        } else {
                            if (!countryName.equals("")) {
                                userCity += " - " + countryName;
                            }
                        }
                    } else {
                        if (!countryName.equals("")) {
                            userCity += " - " + countryName;
                        }
                    }
                }
            } else {
                userCity = "Loading...";
            }

            // The calculator is configured from the typeCalcNew, typeJuristic, typeTimeFormat and
            // typeAdjustHighLat preferences, which default to 0, 0, 0 and 3.
            PrayerTimeCalculator prayers = new PrayerTimeCalculator(App.getIntPref(prefsPrayerTime, "typeCalcNew", 0), App.getIntPref(prefsPrayerTime, "typeJuristic", 0), App.getIntPref(prefsPrayerTime, "typeTimeFormat", 0), App.getIntPref(prefsPrayerTime, "typeAdjustHighLat", 3));

            double longitude = App.getDoublePref(prefsPrayerTime, "longitude", 0.00);
            // Unset coordinates fall back to 0.0, so until a location is saved the times are
            // computed for latitude and longitude zero.
            double latitude = App.getDoublePref(prefsPrayerTime, "latitude", 0.00);

            Calendar cDate = Calendar.getInstance(Locale.ENGLISH);
            // Entries are read by position below (1, 3, 4, 5 and 6), so the returned list must
            // hold at least seven items for this method to run.
            ArrayList<PrayerTime> prayerTimes = prayers.getPrayerTimes(appContext, prefsPrayerTime, cDate, latitude, longitude);

            String hijriDate = HijriDateUtils.getHijriDate(prefsPrayerTime, prefsRemoteConfig);

            // The hour and minute of entry 5 set the moment the Hijri date switches to tomorrow.
            PrayerTime lastPTime = prayerTimes.get(5);

            int hrLast = lastPTime.getHours();
            int minLast = lastPTime.getMinutes();

            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
            int minuteNow = calendar.get(Calendar.MINUTE);

            // after maghrib the Hijri date moves to the next day
            if ((hourNow == hrLast && minuteNow > minLast) || (hourNow > hrLast)) {
                // The check compares whole minutes: with entry 5 at 18:05, 18:05 keeps today's
                // date, while 18:06 or any hour from 19 on uses getHijriDateTomorrow.
                hijriDate = HijriDateUtils.getHijriDateTomorrow(prefsPrayerTime, prefsRemoteConfig);
            }

            // The same typeTimeFormat value given to the calculator formats each time here and
            // picks the text size further down.
            int typeTimeFormat = App.getIntPref(prefsPrayerTime, "typeTimeFormat", 0);
            String fajT = prayerTimes.get(1).formatAt(typeTimeFormat);
            String dhuT = prayerTimes.get(3).formatAt(typeTimeFormat);
            String asrT = prayerTimes.get(4).formatAt(typeTimeFormat);
            String maghT = prayerTimes.get(5).formatAt(typeTimeFormat);
            String ishaT = prayerTimes.get(6).formatAt(typeTimeFormat);

            remoteViews.setViewVisibility(R.id.layoutPlsOpen, View.GONE);
            remoteViews.setViewVisibility(R.id.layoutPTime, View.VISIBLE);

            remoteViews.setTextViewText(R.id.textLocation, userCity);
            remoteViews.setTextViewText(R.id.textDate, hijriDate);

            remoteViews.setTextViewText(R.id.fajrTimeBig, fajT);
            remoteViews.setTextViewText(R.id.dhuhrTimeBig, dhuT);
            remoteViews.setTextViewText(R.id.asrTimeBig, asrT);
            remoteViews.setTextViewText(R.id.maghribTimeBig, maghT);
            remoteViews.setTextViewText(R.id.ishaTimeBig, ishaT);

            // Mode 1 (day) uses bg_gradient_blue_2 with the Dark colour resources, and mode 0
            // (night) uses bg_gradient_blue with the Light ones. Prayer names and times take the
            // icon colour, while location and date take the plain one.
            if (mode != 0) {
                remoteViews.setInt(R.id.layoutWidget, "setBackgroundResource", R.drawable.bg_gradient_blue_2);

                remoteViews.setTextColor(R.id.textLocation, App.getColorCompat(appContext, R.color.txtPTWidgetDark));
                remoteViews.setTextColor(R.id.textDate, App.getColorCompat(appContext, R.color.txtPTWidgetDark));

                remoteViews.setTextColor(R.id.fajrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.dhuhrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.asrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.maghribName, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.ishaName, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));

                remoteViews.setTextColor(R.id.fajrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.dhuhrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.asrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.maghribTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
                remoteViews.setTextColor(R.id.ishaTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
            } else {
                remoteViews.setInt(R.id.layoutWidget, "setBackgroundResource", R.drawable.bg_gradient_blue);

                remoteViews.setTextColor(R.id.textLocation, App.getColorCompat(appContext, R.color.txtPTWidgetLight));
                remoteViews.setTextColor(R.id.textDate, App.getColorCompat(appContext, R.color.txtPTWidgetLight));

                remoteViews.setTextColor(R.id.fajrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.dhuhrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.asrName, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.maghribName, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.ishaName, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));

                remoteViews.setTextColor(R.id.fajrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.dhuhrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.asrTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.maghribTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
                remoteViews.setTextColor(R.id.ishaTimeBig, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
            }

            // Format 0 gets 13sp time text, and every other format value gets 12sp.
            if (typeTimeFormat == 0) {
                remoteViews.setTextViewTextSize(R.id.fajrTimeBig, TypedValue.COMPLEX_UNIT_SP, 13);
                remoteViews.setTextViewTextSize(R.id.dhuhrTimeBig, TypedValue.COMPLEX_UNIT_SP, 13);
                remoteViews.setTextViewTextSize(R.id.asrTimeBig, TypedValue.COMPLEX_UNIT_SP, 13);
                remoteViews.setTextViewTextSize(R.id.maghribTimeBig, TypedValue.COMPLEX_UNIT_SP, 13);
                remoteViews.setTextViewTextSize(R.id.ishaTimeBig, TypedValue.COMPLEX_UNIT_SP, 13);
            } else {
                remoteViews.setTextViewTextSize(R.id.fajrTimeBig, TypedValue.COMPLEX_UNIT_SP, 12);
                remoteViews.setTextViewTextSize(R.id.dhuhrTimeBig, TypedValue.COMPLEX_UNIT_SP, 12);
                remoteViews.setTextViewTextSize(R.id.asrTimeBig, TypedValue.COMPLEX_UNIT_SP, 12);
                remoteViews.setTextViewTextSize(R.id.maghribTimeBig, TypedValue.COMPLEX_UNIT_SP, 12);
                remoteViews.setTextViewTextSize(R.id.ishaTimeBig, TypedValue.COMPLEX_UNIT_SP, 12);
            }
        } else {
            // Without prayer times only textPlsOpen and the background are themed, and a tap opens
            // ActivityHome.
            intent = new Intent(appContext, ActivityHome.class);

            remoteViews.setViewVisibility(R.id.layoutPlsOpen, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layoutPTime, View.GONE);

            if (mode != 0) {
                remoteViews.setInt(R.id.layoutWidget, "setBackgroundResource", R.drawable.bg_gradient_blue_2);
                remoteViews.setTextColor(R.id.textPlsOpen, App.getColorCompat(appContext, R.color.txtIconPTWidgetDark));
            } else {
                remoteViews.setInt(R.id.layoutWidget, "setBackgroundResource", R.drawable.bg_gradient_blue);
                remoteViews.setTextColor(R.id.textPlsOpen, App.getColorCompat(appContext, R.color.txtIconPTWidgetLight));
            }
        }

        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // used there and FLAG_UPDATE_CURRENT on older versions; both targets share request code 0.
        PendingIntent pi = PendingIntent.getActivity(appContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // The click is attached to the root layoutWidget, so a tap anywhere on the widget opens
        // the chosen activity.
        remoteViews.setOnClickPendingIntent(R.id.layoutWidget, pi);

        return remoteViews;
    }

    /**
     * Blocks on the WorkManager future until the work list for the tag is available, then returns
     * true if any entry is RUNNING or ENQUEUED. Any exception is printed and counts as no pending
     * work, which lets scheduleWidgetUpdate go on and enqueue.
     */
    private boolean hasPendingUpdate(Context context) {
        try {
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosByTag("w_reload_widget_v1").get();

            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels by tag only when a running or enqueued job exists; errors from the cancel are
     * printed and ignored.
     */
    private void cancelWidgetUpdate(Context context) {
        if (hasPendingUpdate(context)) {
            try {
                WorkManager.getInstance(context).cancelAllWorkByTag("w_reload_widget_v1");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records in prayer_time_by_example whether an instance of this widget is placed; apply writes
     * the change asynchronously.
     */
    private void setWidgetActive(Context context, boolean isActive) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefsPrayerTime = appContext.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefsPrayerTime.edit();
        edit.putBoolean("widgetActive", isActive);
        edit.apply();
    }

    /**
     * Removing a single instance needs no extra work here, and the refresh job keeps running until
     * onDisabled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed: it marks the widget inactive and stops the periodic
     * refresh.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        setWidgetActive(context, false);
        cancelWidgetUpdate(context);
    }

    /**
     * Runs when the first instance is placed: it marks the widget active and starts the refresh
     * job.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        setWidgetActive(context, true);
        scheduleWidgetUpdate(context);
    }

    /**
     * The base receiver dispatches widget broadcasts to onUpdate, onEnabled, onDisabled and
     * onDeleted, so this override adds no behaviour of its own.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Every id receives a freshly built but identical RemoteViews, and then the refresh job is
     * ensured; scheduleWidgetUpdate does nothing while a job is already pending.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = buildRemoteViews(context);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        scheduleWidgetUpdate(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

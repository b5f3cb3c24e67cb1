/*
 * Runs a home-screen app widget that shows the day's prayer times for a stored location and
 * schedules a periodic WorkManager job for it. On each update, buildRemoteViews reads location and
 * calculation settings from the "prayer_time_by_example" preferences, computes the times with
 * PrayerTimeCalculator and fills a RemoteViews themed for night or day mode. Without a prayer-time
 * setup it shows a fallback view instead. onEnabled and onDisabled record in the same preferences
 * whether the widget is active, and start or cancel the reload job, which the three job helpers
 * find by one shared name and tag.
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
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirovio.alquran.worker.WorkerWidgetSmall;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.prayer.PrayerTime;

import util.PrayerTimeCalculator;

public class WidgetPTimeSmall extends AppWidgetProvider {

    /**
     * Schedules WorkerWidgetSmall every 90 minutes unless a job with the reload tag is already
     * enqueued or running. KEEP leaves existing work with the same unique name untouched, so a
     * false result from isReloadScheduled does not create a second job. Failures are only logged,
     * so the widget still updates without the periodic job.
     */
    private void enqueueReloadWork(Context context) {
        if (!isReloadScheduled(context)) {
            try {
                PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WorkerWidgetSmall.class, 90L, TimeUnit.MINUTES)
                        .addTag("w_reload_widget_small_v1")
                        .build();

                // The unique work name and the tag are the same string, and isReloadScheduled and
                // cancelReloadWork look the job up by that tag, so all three uses must change
                // together.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                        "w_reload_widget_small_v1",
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest
                );
            } catch (IllegalStateException | NullPointerException | SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the full widget content from the current preferences and the current time. onUpdate
     * calls it once per widget id, so every instance shows the same data. A tap opens
     * ActivityPTime when prayer time is set up, and ActivityHome otherwise.
     */
    private RemoteViews buildRemoteViews(Context context) {
        Context appCtx = context.getApplicationContext();
        RemoteViews remoteViews = new RemoteViews(appCtx.getPackageName(), R.layout.d_widget_ptime_small);

        int typeTheme; // light = 1, dark = 0

        try {
            // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES selects the dark theme,
            // while NIGHT_NO and undefined fall to light. Any failure while reading the
            // configuration also falls back to light.
            switch (appCtx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    typeTheme = 0;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                default:
                    typeTheme = 1;
                    break;
            }
        } catch (Exception e) {
            typeTheme = 1;
            e.printStackTrace();
        }

        Intent iActivity;

        if (App.isPrayerTimeSet(context)) {
            iActivity = new Intent(appCtx, ActivityPTime.class);

            remoteViews.setViewVisibility(R.id.view_noprayertime_widgetsmall, View.GONE);
            remoteViews.setViewVisibility(R.id.l_prayertime_widgetsmall, View.VISIBLE);

            SharedPreferences sharedPrefs = appCtx.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);

            String cityNameOut, cityName, subStateName, countryName;

            cityName = sharedPrefs.getString("cityName", "");
            subStateName = sharedPrefs.getString("subStateName", "");
            countryName = sharedPrefs.getString("countryName", "");
            cityNameOut = cityName;

            // Adds a second name only when the city has at most 11 characters. It uses the
            // sub-state if that is non-empty, at most 9 characters long and different from the
            // city, and otherwise the country if that is non-empty. For example, a 7-character
            // city with a 10-character sub-state becomes "city - country", and a 12-character city
            // stays alone. An empty city shows "Loading..." instead.
            if (!cityName.equals("")) {
                if (cityName.length() <= 11) {
                    if (!subStateName.equals("")) {
                        if (subStateName.length() <= 9) {
                            if (!cityName.equals(subStateName)) {
                                cityNameOut = cityName + " - " + subStateName;
                            } else {
                                if (!countryName.equals("")) {
                                    cityNameOut = cityName + " - " + countryName;
                                }
                            }
                        } else {
                            if (!countryName.equals("")) {
                                cityNameOut = cityName + " - " + countryName;
                            }
                        }
                    } else {
                        if (!countryName.equals("")) {
                            cityNameOut = cityName + " - " + countryName;
                        }
                    }
                }
            } else {
                cityNameOut = "Loading...";
            }

            // Calculation settings default to 0 when unset, except typeAdjustHighLat, which
            // defaults to 3. They are read on every build, so a settings change appears at the
            // next update.
            PrayerTimeCalculator pCal = new PrayerTimeCalculator(
                    App.getIntPref(sharedPrefs, "typeCalcNew", 0),
                    App.getIntPref(sharedPrefs, "typeJuristic", 0),
                    App.getIntPref(sharedPrefs, "typeTimeFormat", 0),
                    App.getIntPref(sharedPrefs, "typeAdjustHighLat", 3)
            );

            // Missing coordinates are passed on as 0.0 rather than stopping the build here.
            double dLatitude = App.getDoublePref(sharedPrefs, "latitude", 0.0);
            double dLongitude = App.getDoublePref(sharedPrefs, "longitude", 0.0);

            // Times are computed for the moment of this build, so the displayed values stay as
            // they are until the widget is rebuilt.
            ArrayList<PrayerTime> prayerTime = pCal.getPrayerTimes(
                    appCtx,
                    sharedPrefs,
                    Calendar.getInstance(Locale.ENGLISH),
                    dLatitude,
                    dLongitude
            );

            // This is the same setting handed to the calculator above; it drives both the time
            // formatting and the font size chosen below.
            int typeTimeFormat = App.getIntPref(sharedPrefs, "typeTimeFormat", 0);

            CharSequence stFajr, stDuhur, stAshr, stIsha, stSunrise;
            // The indexes must match the order of the list PrayerTimeCalculator returns, and that list
            // needs at least 7 entries. A shorter list throws IndexOutOfBoundsException, which is
            // not caught here, so onUpdate fails.
            stFajr = prayerTime.get(1).formatAt(typeTimeFormat);
            stDuhur = prayerTime.get(3).formatAt(typeTimeFormat);
            stAshr = prayerTime.get(4).formatAt(typeTimeFormat);
            stIsha = prayerTime.get(6).formatAt(typeTimeFormat);
            stSunrise = prayerTime.get(2).formatAt(typeTimeFormat);

            remoteViews.setViewVisibility(R.id.view_noprayertime_widgetsmall, View.GONE);
            remoteViews.setViewVisibility(R.id.l_prayertime_widgetsmall, View.VISIBLE);

            remoteViews.setTextViewText(R.id.tv_city_prayertime_widgetsmall, cityNameOut);
            remoteViews.setTextViewText(R.id.tv_fajr_prayertime_widgetsmall, stFajr);
            remoteViews.setTextViewText(R.id.tv_duhur_prayertime_widgetsmall, stDuhur);
            remoteViews.setTextViewText(R.id.tv_ashr_prayertime_widgetsmall, stAshr);
            remoteViews.setTextViewText(R.id.tv_isha_prayertime_widgetsmall, stIsha);
            remoteViews.setTextViewText(R.id.tv_sunrise_prayertime_widgetsmall, stSunrise);

            // Both theme branches set the same views. A view added to the layout must be coloured
            // in both branches, or it keeps its layout colour in one theme.
            if (typeTheme != 0) {
                remoteViews.setInt(R.id.l_widgetsmall, "setBackgroundResource", R.drawable.dw_widgetsmall_light);
                remoteViews.setImageViewResource(R.id.iv_widgetsmall, R.drawable.ic_mosque_gray_24dp);

                remoteViews.setTextColor(R.id.tv_city_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWprimaryLight));
                remoteViews.setTextColor(R.id.tv_smalldash, App.getColorCompat(appCtx, R.color.textColorWprimaryLight));

                remoteViews.setTextColor(R.id.tv_time_fajr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_time_duhur_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_time_ashr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_time_isha_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_time_sunrise_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));

                remoteViews.setTextColor(R.id.tv_fajr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_duhur_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_ashr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_isha_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
                remoteViews.setTextColor(R.id.tv_sunrise_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
            } else {
                remoteViews.setInt(R.id.l_widgetsmall, "setBackgroundResource", R.drawable.dw_widgetsmall_dark);
                remoteViews.setImageViewResource(R.id.iv_widgetsmall, R.drawable.ic_mosque_gray_dark_24dp);

                remoteViews.setTextColor(R.id.tv_city_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWprimaryDark));
                remoteViews.setTextColor(R.id.tv_smalldash, App.getColorCompat(appCtx, R.color.textColorWprimaryDark));

                remoteViews.setTextColor(R.id.tv_time_fajr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_time_duhur_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_time_ashr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_time_isha_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_time_sunrise_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));

                remoteViews.setTextColor(R.id.tv_fajr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_duhur_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_ashr_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_isha_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
                remoteViews.setTextColor(R.id.tv_sunrise_prayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
            }

            // Size unit 2 is TypedValue.COMPLEX_UNIT_SP: time format 0 uses 13sp and every other
            // format uses 12sp.
            if (typeTimeFormat == 0) {
                remoteViews.setTextViewTextSize(R.id.tv_fajr_prayertime_widgetsmall, 2, 13);
                remoteViews.setTextViewTextSize(R.id.tv_duhur_prayertime_widgetsmall, 2, 13);
                remoteViews.setTextViewTextSize(R.id.tv_ashr_prayertime_widgetsmall, 2, 13);
                remoteViews.setTextViewTextSize(R.id.tv_isha_prayertime_widgetsmall, 2, 13);
                remoteViews.setTextViewTextSize(R.id.tv_sunrise_prayertime_widgetsmall, 2, 13);
            } else {
                remoteViews.setTextViewTextSize(R.id.tv_fajr_prayertime_widgetsmall, 2, 12);
                remoteViews.setTextViewTextSize(R.id.tv_duhur_prayertime_widgetsmall, 2, 12);
                remoteViews.setTextViewTextSize(R.id.tv_ashr_prayertime_widgetsmall, 2, 12);
                remoteViews.setTextViewTextSize(R.id.tv_isha_prayertime_widgetsmall, 2, 12);
                remoteViews.setTextViewTextSize(R.id.tv_sunrise_prayertime_widgetsmall, 2, 12);
            }
        } else {
            // Without a prayer-time setup, the time panel is hidden and only the fallback view's
            // text colour and the background follow the theme.
            iActivity = new Intent(appCtx, ActivityHome.class);

            remoteViews.setViewVisibility(R.id.view_noprayertime_widgetsmall, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.l_prayertime_widgetsmall, View.GONE);

            if (typeTheme != 0) {
                remoteViews.setInt(R.id.l_widgetsmall, "setBackgroundResource", R.drawable.dw_widgetsmall_light);
                remoteViews.setTextColor(R.id.tv_noprayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryLight));
            } else {
                remoteViews.setInt(R.id.l_widgetsmall, "setBackgroundResource", R.drawable.dw_widgetsmall_dark);
                remoteViews.setTextColor(R.id.tv_noprayertime_widgetsmall, App.getColorCompat(appCtx, R.color.textColorWsecondaryDark));
            }
        }

        // The layout root is the tap target. From Android 12 a PendingIntent must declare its
        // mutability, so FLAG_IMMUTABLE is used there and older versions get FLAG_UPDATE_CURRENT.
        remoteViews.setOnClickPendingIntent(
                R.id.l_widgetsmall,
                PendingIntent.getActivity(
                        appCtx,
                        0,
                        iActivity,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        return remoteViews;
    }

    /**
     * Reports whether any job with the reload tag is RUNNING or ENQUEUED. Succeeded, failed,
     * cancelled or blocked jobs count as not scheduled. get() blocks the calling thread until
     * WorkManager answers, and any exception, including interruption, yields false.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isReloadScheduled(Context context) {
        try {
            List<WorkInfo> workInfoList = WorkManager.getInstance(context)
                    .getWorkInfosByTag("w_reload_widget_small_v1").get();

            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();

                if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException | NullPointerException | SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels by tag only when a job was found scheduled, so if the check itself fails, nothing is
     * cancelled.
     */
    private void cancelReloadWork(Context context) {
        if (isReloadScheduled(context)) {
            try {
                WorkManager.getInstance(context).cancelAllWorkByTag("w_reload_widget_small_v1");
            } catch (IllegalStateException | NullPointerException | SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores under "widgetSmallActive" whether an instance of this widget exists. apply() writes
     * to disk in the background, so the call returns before the value is persisted.
     */
    private void setWidgetActive(Context context, boolean active) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences sharedPrefs = appCtx.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("widgetSmallActive", active);
        editor.apply();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance of this widget is removed: it clears the active flag, then
     * cancels the reload job.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        setWidgetActive(context, false);
        cancelReloadWork(context);
    }

    /**
     * Runs when the first instance is placed: it marks the widget active and schedules the reload
     * job.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        setWidgetActive(context, true);
        enqueueReloadWork(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base onReceive dispatches widget broadcasts to onUpdate, onEnabled, onDisabled and
        // onDeleted, so dropping this call would silence all of them.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // A fresh RemoteViews is built for each id, and updateAppWidget replaces that instance's
        // whole previous content.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = buildRemoteViews(context);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Scheduling is re-checked after every update, not only in onEnabled, so the reload job is
        // enqueued again whenever none is enqueued or running.
        enqueueReloadWork(context);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

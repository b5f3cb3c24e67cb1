/*
 * Computes seven daily times from solar declination and the equation of time, evaluated at a
 * Julian day adjusted for longitude. compute() refines every time in two passes, shifts the
 * results from solar to zone time, optionally clamps fajr and isha at high latitudes, and finally
 * sets imsak from fajr. getPrayerTimes supplies the Julian day and time zone and wraps the hours
 * in PrayerTime objects. The instance holds only the method, the asr rule and the high-latitude
 * rule, so one instance can serve many dates and places.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import app.prayer.PrayerTime;

/**
 * The day's prayer times from the sun's position for a place: in the list's order 0 imsak, 1
 * fajr, 2 sunrise, 3 dhuhr, 4 asr, 5 maghrib, 6 isha, as fractional hours of local time.
 */
public class PrayerTimeCalculator {

    /** Fajr and isha sun depression angles by calculation method; an isha of 90 or more means minutes after maghrib. */
    private static final double[][] METHODS = {
            {20, 18},    // 0 JAKIM / Kemenag / MUIS
            {18, 17},    // 1 Muslim World League
            {15, 15},    // 2 ISNA
            {19.5, 17.5}, // 3 Egyptian General Authority of Survey
            {18.5, 90},  // 4 Umm al-Qura, Makkah
            {18, 18}};   // 5 University of Islamic Sciences, Karachi
    /**
     * Labels in the same order as the computed times.
     */
    private static final String[] NAMES = {"Imsak", "Subuh", "Syuruk", "Zohor", "Asar", "Maghrib", "Isyak"};
    /**
     * Imsak is placed this many minutes before fajr.
     */
    private static final double IMSAK_MINUTES = 10;

    private final int calcMethod;
    private final int juristic;
    private final int highLatitude;

    /**
     * @param calcMethod   index into the method table (unknown values use 0)
     * @param juristic     asr: 0 Shafi'i (shadow once the object's length), 1 Hanafi (twice)
     * @param timeFormat   how callers show the times (PrayerTime.formatAt); the times do not depend on it
     * @param highLatitude fajr / isha at high latitudes: 0 none, 1 middle of the night, 2 one seventh, 3 angle-based
     */
    public PrayerTimeCalculator(int calcMethod, int juristic, int timeFormat, int highLatitude) {
        // An out-of-range method, such as -1 or 6, falls back to row 0.
        this.calcMethod = calcMethod >= 0 && calcMethod < METHODS.length ? calcMethod : 0;
        this.juristic = juristic;
        this.highLatitude = highLatitude;
    }

    /**
     * The times for the calendar's day; the time zone is the one the location lookup stored
     * ("timezoneFromAPIV2") when it is in use, else the calendar's own.
     */
    public ArrayList<PrayerTime> getPrayerTimes(Context context, SharedPreferences prefs, Calendar date, double latitude, double longitude) {
        // The zone offset at that instant, including daylight saving, in hours: 28800000 ms
        // divided by 3600000 gives 8.0.
        double timeZone = date.getTimeZone().getOffset(date.getTimeInMillis()) / 3600000.0;
        if (prefs != null && prefs.getBoolean("usingTimezoneFromAPIV2", false)) {
            try {
                // The calendar's offset is the getString default, and a value that does not parse
                // keeps the calendar's offset.
                timeZone = Double.parseDouble(prefs.getString("timezoneFromAPIV2", String.valueOf(timeZone)));
            } catch (NumberFormatException ignored) {
            }
        }
        // Subtracting longitude / 360 moves the day's start to local solar time; longitude 90
        // subtracts a quarter day.
        double[] times = compute(julianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)) - longitude / 360.0,
                latitude, longitude, timeZone);
        ArrayList<PrayerTime> list = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            list.add(new PrayerTime(i, NAMES[i], times[i]));
        }
        return list;
    }

    private static double julianDay(int year, int month, int day) {
        // January and February are handled as months 13 and 14 of the previous year, so February
        // becomes month 14 of year - 1.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        // b is the Gregorian calendar correction derived from the century a.
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** The sun's declination (degrees) and the equation of time (hours) at a Julian day. */
    private static double[] sunPosition(double jd) {
        // Angles are in degrees, normalized to 0..360 with fixAngle; dividing by 15 converts
        // degrees to hours.
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double l = fixAngle(q + 1.915 * sin(g) + 0.020 * sin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15.0;
        double declination = Math.toDegrees(Math.asin(sin(e) * sin(l)));
        // The equation of time is q in hours minus the right ascension, after the right ascension
        // is wrapped to 0..24.
        double equation = q / 15.0 - fixHour(ra);
        return new double[]{declination, equation};
    }

    private static double midDay(double jd, double dayPortion) {
        // Solar noon is 12 minus the equation of time, wrapped to 0..24.
        return fixHour(12 - sunPosition(jd + dayPortion)[1]);
    }

    /** When the sun is at an angle below the horizon, before (ccw) or after noon. */
    private static double sunAngleTime(double jd, double angle, double dayPortion, double latitude, boolean beforeNoon) {
        double declination = sunPosition(jd + dayPortion)[0];
        double noon = midDay(jd, dayPortion);
        // cosT is the cosine of the hour angle at which the sun sits at the given depression.
        // Clamping it to [-1, 1] keeps acos from returning NaN when the angle is never reached.
        double cosT = (-sin(angle) - sin(declination) * sin(latitude)) / (cos(declination) * cos(latitude));
        double t = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosT)))) / 15.0;
        // Example: cosT 0 gives 90 degrees, which is 6 hours, so the time falls 6 hours before or
        // after noon.
        return noon + (beforeNoon ? -t : t);
    }

    private static boolean isUndefined(double jd, double angle, double dayPortion, double latitude) {
        double declination = sunPosition(jd + dayPortion)[0];
        double cosT = (-sin(angle) - sin(declination) * sin(latitude)) / (cos(declination) * cos(latitude));
        // The same formula without the clamp. |cosT| > 1 means the sun does not reach that angle
        // on that day at that latitude.
        return Math.abs(cosT) > 1;
    }

    private double asrTime(double jd, double dayPortion, double latitude) {
        double declination = sunPosition(jd + dayPortion)[0];
        double factor = juristic == 1 ? 2 : 1;
        // The angle is negated because sunAngleTime takes a depression below the horizon, so asr
        // is a height above it. Example: when latitude equals declination the tangent is 0, giving
        // atan(1) = 45 degrees for factor 1 and about 26.57 degrees for factor 2.
        double angle = -Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(latitude - declination))))));
        return sunAngleTime(jd, angle, dayPortion, latitude, false);
    }

    private double[] compute(double jd, double latitude, double longitude, double timeZone) {
        double[] method = METHODS[calcMethod];
        // first guesses of each time as a fraction of the day, then one refinement
        double[] t = {5, 5, 6, 12, 13, 18, 18};
        // Pass one evaluates the sun at the guessed hours; pass two reuses the first results as
        // day fractions for a closer sun position. Index 0 is not computed here.
        for (int pass = 0; pass < 2; pass++) {
            double[] p = new double[7];
            for (int i = 0; i < 7; i++) {
                p[i] = t[i] / 24.0;
            }
            t[1] = sunAngleTime(jd, method[0], p[1], latitude, true);
            // Sunrise and maghrib use the same 0.833 angle, before and after noon.
            t[2] = sunAngleTime(jd, 0.833, p[2], latitude, true);
            t[3] = midDay(jd, p[3]);
            t[4] = asrTime(jd, p[4], latitude);
            t[5] = sunAngleTime(jd, 0.833, p[5], latitude, false);
            // An isha value of 90 gives maghrib plus 1.5 hours, without any angle.
            t[6] = method[1] >= 90 ? t[5] + method[1] / 60.0 : sunAngleTime(jd, method[1], p[6], latitude, false);
        }
        // Times so far are in solar time at longitude 0. Example: zone 8 and longitude 101.7 give
        // a shift of 8 - 6.78 = 1.22 hours. Index 0 is skipped because it is set afterwards.
        double shift = timeZone - longitude / 15.0;
        for (int i = 1; i < 7; i++) {
            t[i] += shift;
        }
        adjustHighLatitude(t, method, jd, latitude);
        // Set after the high-latitude adjustment, so imsak always follows the final fajr.
        t[0] = t[1] - IMSAK_MINUTES / 60.0;
        return t;
    }

    /** Keeps fajr and isha within a share of the night where the sun's angle is not reached or lies too far. */
    private void adjustHighLatitude(double[] t, double[] method, double jd, double latitude) {
        if (highLatitude == 0) {
            return;
        }
        // The night runs from maghrib to sunrise, wrapped past midnight. Sunrise 7.2 and maghrib
        // 19.4 give -12.2, which wraps to 11.8 hours.
        double night = fixHour(t[2] - t[5]);
        double fajrPortion = nightPortion(method[0]) * night;
        boolean fajrUndefined = isUndefined(jd, method[0], t[1] / 24.0, latitude);
        // Fajr is moved when its angle is never reached or when it falls further before sunrise
        // than the allowed share.
        if (fajrUndefined || fixHour(t[2] - t[1]) > fajrPortion) {
            t[1] = t[2] - fajrPortion;
        }
        // An isha counted in minutes after maghrib is left as is.
        if (method[1] < 90) {
            double ishaPortion = nightPortion(method[1]) * night;
            boolean ishaUndefined = isUndefined(jd, method[1], t[6] / 24.0, latitude);
            if (ishaUndefined || fixHour(t[6] - t[5]) > ishaPortion) {
                t[6] = t[5] + ishaPortion;
            }
        }
    }

    private double nightPortion(double angle) {
        switch (highLatitude) {
            case 1:
                return 0.5;
            case 2:
                return 1 / 7.0;
            default:
                // Rule 3, and any other value that is not 0, 1 or 2, uses angle / 60. Example: 18
                // gives 0.3 of an 11.8-hour night, which is 3.54 hours.
                return angle / 60.0;
        }
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double fixAngle(double a) {
        return a - 360.0 * Math.floor(a / 360.0);
    }

    private static double fixHour(double a) {
        return a - 24.0 * Math.floor(a / 24.0);
    }
}

/*
 * Turns a sunset moment into the tabular Hijri date (16-based leap years, default time zone) with
 * no visibility adjustment, and formats it as day, month name and year with an H suffix. The first
 * overload does the conversion and passes the parsed numbers to the second, which only looks up
 * the name.
 */
package com.prirovio.alquran.utils.hijrijoda;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.IslamicChronology;

public final class HijriWujudulConverter {

    public static String formatHijriDate(Calendar waktuMaghrib, boolean shortMonthName) {
        try {
            IslamicChronology chronHijri = IslamicChronology.getInstance(DateTimeZone.getDefault(), IslamicChronology.LEAP_YEAR_16_BASED);

            DateTime now = new DateTime(waktuMaghrib);
            DateTime newDate = now.withChronology(chronHijri);

            String temp[] = newDate.toString("d M yyyy").split(" ");

            int day = Integer.parseInt(temp[0]);
            int month = Integer.parseInt(temp[1]);
            int year = Integer.parseInt(temp[2]);

            return formatHijriDate(day, month, year, shortMonthName);

        } catch (Exception e) {
            // Any failure in conversion or parsing returns an empty string.
            return "";
        }
    }

    /**
     * "day monthName yearH" for a Hijri date whose month counts from 1.
     */
    public static String formatHijriDate(int day, int month, int year, boolean shortMonthName) {
        String englishFullName[] = {"", "Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jumadil Awal", "Jumadil Akhir", "Rajab", "Sya'ban", "Ramadan", "Syawal", "DzulKaidah", "DzulHijjah"};
        String englishShortName[] = {"", "Muharram", "Safar", "Rab Awal", "Rab Akhir", "Jum Awal", "Jum Akhir", "Rajab", "Sya'ban", "Ramadan", "Syawal", "DzulKaidah", "DzulHijjah"};
        String arraySelect[];

        if (shortMonthName) {
            arraySelect = englishShortName;
        } else {
            arraySelect = englishFullName;
        }

        // The month must lie in 1 to 12; 0 gives a blank name, and any other value throws, which
        // this overload does not catch.
        return day + " " + arraySelect[month] + " " + year + "H";
    }
}

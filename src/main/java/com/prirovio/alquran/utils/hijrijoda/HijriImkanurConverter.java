/*
 * Reads a sunset moment as a tabular Hijri date (16-based leap years, default time zone) and
 * applies the MABIMS crescent rule to it. checkImkanurRukyat inspects the month before the current
 * one: if that month had 29 days, its 29th goes to MabimsValidator as a Gregorian date, and a
 * failed sighting gives -1, otherwise 0. formatHijriDate shifts the moment by a day offset and
 * writes day, month name and year.
 */
package com.prirovio.alquran.utils.hijrijoda;

import com.prirovio.alquran.utils.hijrijoda.imkanur.MabimsValidator;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

public final class HijriImkanurConverter {

    public static int checkImkanurRukyat(Calendar waktuMaghrib) {
        try {
            IslamicChronology chronHijri = IslamicChronology.getInstance(DateTimeZone.getDefault(), IslamicChronology.LEAP_YEAR_16_BASED);

            DateTime now = new DateTime(waktuMaghrib);
            DateTime oldHijri = now.withChronology(chronHijri);
            DateTime firstDayOfMonth = oldHijri.withMillis(oldHijri.getChronology().dayOfMonth().set(oldHijri.getMillis(), 1));

            // Setting day 1 and then stepping back one day gives the previous month's last day,
            // whose number is 29 or 30.
            DateTime lastDayOfMonth = firstDayOfMonth.withMillis(firstDayOfMonth.getChronology().days().subtract(firstDayOfMonth.getMillis(), 1));

            int lastHijriDay = lastDayOfMonth.withChronology(chronHijri).getChronology().dayOfMonth().get(lastDayOfMonth.getMillis());
            if (lastHijriDay == 29) {
                DateTime gregorianDay = lastDayOfMonth.withChronology(ISOChronology.getInstance());
                boolean mabimsApprove = MabimsValidator.isHilalVisible(gregorianDay.getYear(),
                        gregorianDay.getMonthOfYear(), gregorianDay.getDayOfMonth());
                if (!mabimsApprove) return -1;
            }
        } catch (Exception e) {
        }
        // Any exception falls through to 0, the same result as no correction.
        return 0;
    }

    public static String formatHijriDate(Calendar waktuMaghrib, int daysOffset, boolean shortMonthName) {
        String englishFullName[] = {"", "Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jumadil Awal", "Jumadil Akhir", "Rajab", "Sya'ban", "Ramadan", "Syawal", "DzulKaidah", "DzulHijjah"};
        String englishShortName[] = {"", "Muharram", "Safar", "Rab Awal", "Rab Akhir", "Jum Awal", "Jum Akhir", "Rajab", "Sya'ban", "Ramadan", "Syawal", "DzulKaidah", "DzulHijjah"};
        String arraySelect[];

        if (shortMonthName) {
            arraySelect = englishShortName;
        } else {
            arraySelect = englishFullName;
        }

        try {
            IslamicChronology chronHijri = IslamicChronology.getInstance(DateTimeZone.getDefault(), IslamicChronology.LEAP_YEAR_16_BASED);

            DateTime now = new DateTime(waktuMaghrib);
            DateTime oldHijri = now.withChronology(chronHijri);
            int oldMonth = oldHijri.getChronology().monthOfYear().get(oldHijri.getMillis());

            DateTime newDate;
            if (daysOffset != 0) {
                // The offset is applied before the Hijri conversion, so day, month and year all
                // follow the shifted instant.
                newDate = now.withMillis(now.getChronology().days().add(now.getMillis(), daysOffset));
            } else {
                newDate = now;
            }

            // Months count from 1, so slot 0 of each name array is blank.
            String temp[] = newDate.withChronology(chronHijri).toString("d M yyyy").split(" ");

            int day = Integer.parseInt(temp[0]);
            int month = Integer.parseInt(temp[1]);
            int year = Integer.parseInt(temp[2]);

            // Example: a sunset on 1 Ramadan with offset -1 lands on 29 Sya'ban; the month moved
            // from 9 to 8, so the day is shown as 30, making Sya'ban a full month.
            if (daysOffset == -1 && day == 29 && oldMonth != month) {
                day = 30;
            }

            return day + " " + arraySelect[month] + " " + year + "H";

        } catch (Exception e) {
            return "";
        }
    }
}

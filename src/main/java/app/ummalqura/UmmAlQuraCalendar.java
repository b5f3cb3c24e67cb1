/*
 * Converts a Gregorian Calendar's instant to an Umm al-Qura Hijri date with the UmmalquraCalendar
 * library. It then formats the date through HijriWujudulConverter, so both calendars print alike.
 */
package app.ummalqura;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.prirovio.alquran.utils.hijrijoda.HijriWujudulConverter;

import java.util.Calendar;

/**
 * The Umm al-Qura calendar's date for a day, in the same text form as the arithmetic calendar.
 */
public final class UmmAlQuraCalendar {

    private static String format(Calendar calendar, boolean shortMonthName) {
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        hijri.setTime(calendar.getTime());
        // Calendar.MONTH counts from 0, so the first Hijri month arrives as 0 and is passed as 1.
        return HijriWujudulConverter.formatHijriDate(hijri.get(Calendar.DAY_OF_MONTH),
                hijri.get(Calendar.MONTH) + 1, hijri.get(Calendar.YEAR), shortMonthName);
    }

    /** "1 Rab Awal 1446H" */
    public static String format(Calendar calendar) {
        return format(calendar, true);
    }

    /** "1 Rabiul Awal 1446H" */
    public static String formatLong(Calendar calendar) {
        return format(calendar, false);
    }
}

/*
 * Robolectric tests of small text helpers: a numeric input filter, prayer-time formatting,
 * relative date text, and zip-name and word utilities.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import app.helpers.TimeTextFormatter;
import app.prayer.PrayerTime;
import app.util.AppUtils;
import app.util.NumberRangeFilter;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void numberRangeFilterChecksTheTextAfterTheEdit() {
        // The filter follows the InputFilter contract, where null keeps the edit and an empty
        // string drops it. dstart and dend give the replaced part of dest, here 0..1 (the whole
        // "7") and then 1..1 (after it). Text that is not a number is dropped too, as the "x" case
        // shows.
        NumberRangeFilter filter = new NumberRangeFilter(1, 7);
        SpannedString dest = new SpannedString("7");
        // "3" typed over the selected "7" gives 3, in range
        assertNull(filter.filter("3", 0, 1, dest, 0, 1));
        // "3" typed after the "7" gives 73, out of range
        assertEquals("", filter.filter("3", 0, 1, dest, 1, 1));
        assertEquals("", filter.filter("x", 0, 1, new SpannedString(""), 0, 0));
    }

    @Test
    public void prayerTimeRoundsToTheMinuteInEachFormat() {
        // The last argument is hours as a decimal. 5.999 h is 5 h 59.94 min, which rounds up to
        // 06:00. 13.5 h is 01:30 pm in format 1. 24 h plus 5 min wraps to 12:05am in format 2.
        // Format 3 gives null.
        PrayerTime almostSix = new PrayerTime(1, "Subuh", 5.999);
        assertEquals("06:00", almostSix.formatAt(0));
        assertEquals("01:30 pm", new PrayerTime(3, "Zohor", 13.5).formatAt(1));
        assertEquals("12:05am", new PrayerTime(6, "Isyak", 24.0 + 5 / 60.0).formatAt(2));
        assertNull(almostSix.formatAt(3));
    }

    @Test
    public void relativeDateTimeShowsMidnightAsZeroHours() {
        // A time on the current day shows only the hour and minute, with midnight as 00 rather
        // than 12. Any other day adds day, short month and year before the time.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 5);
        assertEquals("00:05", TimeTextFormatter.formatRelativeDateTime(today.getTimeInMillis()));
        Calendar other = Calendar.getInstance();
        other.set(2020, Calendar.JANUARY, 2, 0, 5);
        assertEquals("02 Jan 2020 00:05", TimeTextFormatter.formatRelativeDateTime(other.getTimeInMillis()));
    }

    @Test
    public void zipNamesAndWordsAreNormalised() {
        // 12 is padded to three digits before .zip, and splitting " a  b " ignores the outer and
        // doubled spaces and yields two words.
        assertEquals("012.zip", AppUtils.formatZipName(12));
        assertEquals("007", AppUtils.formatThreeDigits(7));
        assertEquals(2, AppUtils.splitWords(" a  b ").length);
    }
}

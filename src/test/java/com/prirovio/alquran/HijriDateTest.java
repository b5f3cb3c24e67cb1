/*
 * Plain JUnit checks of Hijri date conversion on fixed days: HijriWujudulConverter formatting,
 * MabimsValidator's crescent test for a given evening, and HijriImkanurConverter's visibility
 * check and its day offset. The at helper builds each GregorianCalendar from a month counted from
 * 1.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirovio.alquran.utils.hijrijoda.HijriImkanurConverter;
import com.prirovio.alquran.utils.hijrijoda.HijriWujudulConverter;
import com.prirovio.alquran.utils.hijrijoda.imkanur.MabimsValidator;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class HijriDateTest {

    private static Calendar at(int year, int month, int day, int hour) {
        // Calendar months count from 0, so March is passed as 3 and becomes 2. Minutes are fixed
        // at 0.
        return new GregorianCalendar(year, month - 1, day, hour, 0);
    }

    @Test
    public void jodaConverterGivesTheHijriDateOfAKnownDay() {
        // Noon on 11 March 2024 is expected to format as 1 Ramadan 1445H with the wujudul
        // converter.
        assertEquals("1 Ramadan 1445H", HijriWujudulConverter.formatHijriDate(at(2024, 3, 11, 12), false));
    }

    @Test
    public void mabimsRejectsTheEveningBeforeRamadan1445AndAcceptsTheOneBeforeSyawal() {
        // Indonesia began Ramadan 1445 on 12 March 2024: the crescent of 10 March was too low.
        assertFalse(MabimsValidator.isHilalVisible(2024, 3, 10));
        // Syawal 1445 began on 10 April 2024 after a visible crescent on the 9th.
        assertTrue(MabimsValidator.isHilalVisible(2024, 4, 9));
    }

    @Test
    public void imkanurCorrectionMovesAMonthStartAfterAFailedCheck() {
        // The check at 18:00 on 11 March 2024 is expected to return -1. The offset passed to
        // formatHijriDate moves the shown day: -1 gives the last day of the month before, and +1
        // gives 2 Ramadan.
        assertEquals(-1, HijriImkanurConverter.checkImkanurRukyat(at(2024, 3, 11, 18)));
        // A one-day step back from 1 Ramadan shows the 30th of the month before.
        assertEquals("30 Sya'ban 1445H", HijriImkanurConverter.formatHijriDate(at(2024, 3, 11, 12), -1, false));
        assertEquals("2 Ramadan 1445H", HijriImkanurConverter.formatHijriDate(at(2024, 3, 11, 12), 1, false));
    }
}

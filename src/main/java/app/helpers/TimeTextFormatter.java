/*
 * Turns hour and minute pairs into 12-hour or 24-hour clock text, and turns timestamps into
 * time-only or full date strings. Each method is a separate static helper, and they share no
 * state.
 */
package app.helpers;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class TimeTextFormatter {

    public static String formatTwelveHourWithSpace(
            int hourInput,
            int minuteInput
    ) {

        // Hours 12–23 are pm. The formula maps 0 to 12, 13 to 1 and 12 to 12, so (13, 5) gives
        // "01:05 pm".
        String amOrPm = (hourInput >= 12) ? " pm" : " am";

        int hourDisplay = (hourInput + 11) % 12 + 1;

        // Only minutes 0–9 get a leading zero. Negative minutes fall into the unpadded branch.
        return (minuteInput < 0 || minuteInput > 9) ? hourDisplay >= 0 && hourDisplay <= 9
                ? "0" + hourDisplay + ":" + minuteInput + amOrPm
                : hourDisplay + ":" + minuteInput + amOrPm
                :
                hourDisplay >= 0 && hourDisplay <= 9
                        ? "0" + hourDisplay + ":0" +
                        minuteInput + amOrPm
                        : hourDisplay + ":0" + minuteInput + amOrPm;
    }

    public static String formatTwelveHourCompact(
            int hourInput,
            int minuteInput
    ) {

        // Same rules as the spaced version, but with no space before the suffix, so (0, 0) gives
        // "12:00am".
        String amOrPm = (hourInput >= 12) ? "pm" : "am";

        int hour12h = (hourInput + 11) % 12 + 1;

        return (minuteInput < 0 || minuteInput > 9) ? hour12h >= 0 && hour12h <= 9
                ? "0" + hour12h + ":" + minuteInput + amOrPm
                : hour12h + ":" + minuteInput + amOrPm
                : hour12h >= 0 && hour12h <= 9
                ? "0" + hour12h + ":0" + minuteInput + amOrPm
                : hour12h + ":0" + minuteInput + amOrPm;
    }

    public static String formatTwentyFourHour(int hour, int minute) {
        // Pads hour and minute separately when they are 0–9, so (7, 5) gives "07:05" and (13, 45)
        // gives "13:45".
        return hour >= 0 && hour <= 9 ? "0" + hour + ":" + (minute >= 0 && minute <= 9
                ? "0" + minute : minute) : (minute >= 0 && minute <= 9
                ? hour + ":0" + minute : hour + ":" + minute);
    }

    public static String formatRelativeDateTime(long timestampMili) {

        Date inputDate = new Date(timestampMili);
        Date currentDate = new Date();

        Calendar inputCal = new GregorianCalendar(Locale.getDefault());
        inputCal.setTime(inputDate);

        int yearInput  = inputCal.get(Calendar.YEAR);
        int monthInput = inputCal.get(Calendar.MONTH) + 1;
        int dayInput   = inputCal.get(Calendar.DAY_OF_MONTH);

        Calendar currentCal = new GregorianCalendar(Locale.getDefault());
        currentCal.setTime(currentDate);

        int yearCurrent  = currentCal.get(Calendar.YEAR);
        int monthCurrent = currentCal.get(Calendar.MONTH) + 1;
        int dayCurrent   = currentCal.get(Calendar.DAY_OF_MONTH);

        // Compares the calendar dates in the device's default time zone. A time from earlier today
        // shows only "HH:mm", and any other day adds the date.
        if (yearInput == yearCurrent &&
                monthInput == monthCurrent &&
                dayInput == dayCurrent    ) {

            return DateFormat.format("HH:mm", inputDate).toString();

        } else {

            return DateFormat.format("dd MMM yyyy HH:mm", inputDate).toString();
        }
    }
}

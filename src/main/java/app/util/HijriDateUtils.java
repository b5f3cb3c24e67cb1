/*
 * Formats the current day as a Hijri date string after shifting it by a user adjustment plus a
 * second offset stored for each calculation method. The method code picks UmmAlQuraCalendar or
 * HijriWujudulConverter. The shift is applied with Calendar.add on DAY_OF_YEAR, so it rolls across
 * month and year ends.
 */
package app.util;

import android.content.SharedPreferences;

import app.ummalqura.UmmAlQuraCalendar;

import com.prirovio.alquran.App;
import com.prirovio.alquran.utils.hijrijoda.HijriWujudulConverter;

import java.util.Calendar;
import java.util.Locale;

public abstract class HijriDateUtils
{

	/**
	 * Today's Hijri date shifted by adjustHijrCal plus the remote offset of the chosen method;
	 * hijriCalc 0 uses UmmAlQuraCalendar, anything else HijriWujudulConverter.
	 */
	public static String getHijriDate(SharedPreferences options, SharedPreferences prefs){

		// Passes 1 as the fallback, which selects the HijriWujudulConverter branch.
		int calc = App.getIntPref(options, "hijriCalc", 1);

		int offset = options.getInt("adjustHijrCal",0);

		// These two keys are read from prefs, not options, and only the one matching calc is used.
		int offsetUmm = prefs.getInt("adjustHijrRemoteUmm",0);
		int offsetJoda = prefs.getInt("adjustHijrRemoteJoda",0);

		int rOffset = 0;
		if(calc != 0){
			rOffset = offsetJoda;
		}else{
			rOffset = offsetUmm;
		}


		// Starts from the current time in the default time zone.
		Calendar utc = Calendar.getInstance(Locale.ENGLISH);

		// For example, adjustHijrCal -1 with a method offset of 2 moves the date forward one day.
		utc.add(Calendar.DAY_OF_YEAR, rOffset + offset);

		String hijri = "";

		if(calc == 0){
			hijri = UmmAlQuraCalendar.format(utc);
		}else{
			// Passes true here, where getHijriDateOffset passes false.
			hijri = HijriWujudulConverter.formatHijriDate(utc, true);
		}

		return hijri;
	}

	/**
	 * Adds the user's offset and the remote offset of the chosen calendar, and uses the long format.
	 */
	public static String getHijriDateOffset(int offsetCal, int offsetUmm, int offsetJoda, int calc){

		Calendar utc = Calendar.getInstance(Locale.ENGLISH);

		// For example, offsetCal 1, offsetUmm 1 and offsetJoda 5 give +2 days with calc 0 and +6
		// days with calc 2.
		utc.add(Calendar.DAY_OF_YEAR, offsetCal + (calc == 0 ? offsetUmm : offsetJoda));

		String hijri = "";

		if(calc == 0){
			hijri = UmmAlQuraCalendar.formatLong(utc);
		}else{
			hijri = HijriWujudulConverter.formatHijriDate(utc, false);
		}

		return hijri;
	}

	/**
	 * Same lookup as getHijriDate, one day later; with both offsets at 0 it formats tomorrow.
	 */
	public static String getHijriDateTomorrow(SharedPreferences options, SharedPreferences prefs){

		int calc = App.getIntPref(options, "hijriCalc", 1);

		int adjust = options.getInt("adjustHijrCal",0);

		int offsetUmm = prefs.getInt("adjustHijrRemoteUmm",0);
		int offsetJoda = prefs.getInt("adjustHijrRemoteJoda",0);

		int rOffset = 0;
		if(calc != 0){
			rOffset = offsetJoda;
		}else{
			rOffset = offsetUmm;
		}


		Calendar utc = Calendar.getInstance(Locale.ENGLISH);

		// The extra day is added in the same add call as both offsets, so it also rolls over month
		// and year ends.
		utc.add(Calendar.DAY_OF_YEAR, adjust + rOffset + 1);

		String hijri = "";

		if(calc == 0){
			hijri = UmmAlQuraCalendar.format(utc);
		}else{
			hijri = HijriWujudulConverter.formatHijriDate(utc, true);
		}

		return hijri;
	}

}

/*
 * Tests whether the new crescent meets the MABIMS limits on a Gregorian date, at one fixed
 * southern latitude. The date becomes a noon Julian Day, and the sunrise equation turns that into
 * the evening's sunset instant. Short series then give the Sun's and Moon's positions at that
 * instant. The Moon's altitude and its longitude gap from the Sun are checked against the limits.
 */
package com.prirovio.alquran.utils.hijrijoda.imkanur;

public class MabimsValidator {

    public static boolean isHilalVisible(int year, int month, int day) {

        double LATITUDE = -6.945372;   // minus = Lintang Selatan

        // 1. Julian Day (tengah hari) untuk tanggal yang diberikan
        if (month <= 2) {
            // January and February count as months 13 and 14 of the prior year; these changes stay
            // local to the method.
            year--;
            month += 12;
        }
        double century = Math.floor(year / 100.0);
        double gregorianCorrection = Math.floor(century / 4.0) + (2.0 - century);
        year += 4716;
        double yearDays = Math.floor(year * 365.25);
        // Worked case: 1 January 2000 becomes year 1999, month 13, with correction 4 - 17 = -13.
        // That gives 428 + 2452653 + 1 - 13 - 1524.5 + 0.5 = 2451545.0, which is noon of that day.
        double julianDay = Math.floor((month + 1) * 30.6001) + yearDays + day + gregorianCorrection - 1524.5 + 0.5;

        // 2. Waktu Matahari terbenam (Maghrib)
        double meanSolarNoon = 2.451544705352514E06 + Math.round(julianDay - 2.451545E06 - 0.0009 + 0.2955474861111111);
        double sunMeanAnomaly = ((meanSolarNoon - 2.451545E06) * 0.98560028 + 357.5291) % 360.0;
        double anomalyRad = Math.toRadians(sunMeanAnomaly);
        double centerTerm = Math.sin(anomalyRad) * 1.9148;
        double centerTerms = Math.sin(anomalyRad * 2.0) * 0.02 + centerTerm;
        double eclipticLongRad = Math.toRadians((Math.sin(anomalyRad * 3.0) * 0.0003 + centerTerms + sunMeanAnomaly + 180.0 + 102.9372) % 360.0);
        double sinEclipticLong = Math.sin(eclipticLongRad);
        double sunDecl = Math.asin(Math.sin(Math.toRadians(23.44)) * sinEclipticLong);
        // -0.833 degrees is the usual altitude of the Sun's centre at sunset, allowing for
        // refraction and the disc's radius.
        double sinSunsetAltitude = Math.sin(Math.toRadians(-0.833));
        double sinLat = Math.sin(Math.toRadians(LATITUDE));
        double hourAngleNumerator = sinSunsetAltitude - Math.sin(sunDecl) * sinLat;
        double cosLat = Math.cos(Math.toRadians(LATITUDE));
        // Outside -1..1, acos would give NaN, so the next step falls back to noon. Otherwise the
        // sunset Julian Day is the transit plus the hour angle as a fraction of a day, counted
        // from noon of 1 January 2000.
        double cosHourAngle = hourAngleNumerator / (Math.cos(sunDecl) * cosLat);

        // Jika Matahari tidak terbenam, dipakai tengah hari
        double daysSinceJ2000 = (!(cosHourAngle < -1.0) && !(cosHourAngle > 1.0)
                ? Math.toDegrees(Math.acos(cosHourAngle)) / 360.0
                + (Math.sin(anomalyRad) * 0.0053 + meanSolarNoon - Math.sin(eclipticLongRad * 2.0) * 0.0069) : julianDay) - 2.451545E06;

        // 3. Bujur Matahari
        double T = daysSinceJ2000 / 36525.0;
        // T is in Julian centuries; the longitudes below are not reduced to 0..360, which the
        // sines and the elongation step tolerate.
        double sunMeanLong = 36000.7698 * T + 280.4665;
        double sunAnomaly = 35999.0503 * T + 357.5291;
        double centerCoef = 1.9146 - 0.004817 * T - 1.4e-05 * T * T;
        double sunCenter = Math.sin(Math.toRadians(sunAnomaly)) * centerCoef;
        double sunCenterTerms = Math.sin(Math.toRadians(2.0 * sunAnomaly)) * (0.019993 - 0.000101 * T) + sunCenter;
        double sunLongitude = Math.sin(Math.toRadians(sunAnomaly * 3.0)) * 0.00029 + sunCenterTerms + sunMeanLong - 0.00569
                - Math.sin(Math.toRadians(125.04 - 1934.136 * T)) * 0.00478;

        // 4. Posisi Bulan (bujur, lintang, asensio rekta, deklinasi)
        double moonLongitude = Math.sin(Math.toRadians(477198.8676 * T + 134.963)) * 6.289 + (481267.8813 * T + 218.316);
        // Each of the Moon's coordinates keeps only one periodic term, so its position is
        // approximate.
        double moonLatitude = Math.sin(Math.toRadians(T * 483202.0175 + 93.272)) * 5.128;
        double obliquity = 23.439 - daysSinceJ2000 * 4e-07;
        double sinMoonLong = Math.sin(Math.toRadians(moonLongitude));
        double raNumerator = Math.cos(Math.toRadians(obliquity)) * sinMoonLong;
        double tanMoonLat = Math.tan(Math.toRadians(moonLatitude));
        double moonRA = Math.toDegrees(Math.atan2(raNumerator - Math.sin(Math.toRadians(obliquity)) * tanMoonLat,
                Math.cos(Math.toRadians(moonLongitude))));
        double sinMoonLat = Math.sin(Math.toRadians(moonLatitude));
        double declTerm = Math.cos(Math.toRadians(obliquity)) * sinMoonLat;
        double cosMoonLat = Math.cos(Math.toRadians(moonLatitude));
        double declFactor = Math.sin(Math.toRadians(obliquity)) * cosMoonLat;
        double moonDecl = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(moonLongitude)) * declFactor + declTerm));

        // 5. Sudut Waktu Bulan (Hour Angle) dan Altitude
        double hourAngle = (360.98564736629 * daysSinceJ2000 + 280.46061837 + 106.397095) % 360.0 - moonRA;
        double moonHourAngle = hourAngle < 0.0 ? hourAngle + 360.0 : hourAngle;
        double sinMoonDecl = Math.sin(Math.toRadians(moonDecl));
        double altitudeTerm = Math.sin(Math.toRadians(LATITUDE)) * sinMoonDecl;
        double cosMoonDecl = Math.cos(Math.toRadians(moonDecl));
        double altitudeFactor = Math.cos(Math.toRadians(LATITUDE)) * cosMoonDecl;
        double moonAltitude = Math.toDegrees(Math.asin(Math.cos(Math.toRadians(moonHourAngle)) * altitudeFactor + altitudeTerm));

        // 6. Elongasi: selisih bujur bulan dan matahari
        double longitudeGap = Math.abs((moonLongitude - sunLongitude + 360.0) % 360.0);
        double elongation = longitudeGap > 180.0 ? 360.0 - longitudeGap : longitudeGap;

        SimpleAstronomyLib.MoonCalcResult result = new SimpleAstronomyLib.MoonCalcResult(moonAltitude, elongation);

        // *** LOGIKA IMKANUR RUKYAT (MABIMS) ***
        // 1. Tinggi Bulan saat Matahari Terbenam (TBTM): Minimal 3 Derajat
        // 2. Sudut Elongasi: Minimal 6.4 Derajat
        return result.altitude >= 3.0 && result.elongation >= 6.4;
    }
}

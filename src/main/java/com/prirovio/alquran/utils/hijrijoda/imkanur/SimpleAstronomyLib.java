package com.prirovio.alquran.utils.hijrijoda.imkanur;

/**
 * Holds only a result type, whose altitude and elongation fields are public and mutable.
 */
public class SimpleAstronomyLib {

    /**
     * Helper class to return multiple astronomical values from a single calculation
     */
    public static class MoonCalcResult {
        public double altitude;
        public double elongation;

        public MoonCalcResult(double altitude, double elongation) {
            this.altitude = altitude;
            this.elongation = elongation;
        }
    }
}

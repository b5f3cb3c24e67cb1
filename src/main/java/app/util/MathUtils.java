/*
 * Wraps an hour count into one day, so -1.5 becomes 22.5 and 25 becomes 1.
 */
package app.util;

public final class MathUtils
{

	/**
	 * Brings an hour value into the range 0 (inclusive) to 24 (exclusive).
	 */
	public static double normalizeHours(double hours)
	{
		return hours - 24.0 * Math.floor(hours / 24.0);
	}
}

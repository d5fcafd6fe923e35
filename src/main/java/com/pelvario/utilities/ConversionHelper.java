package com.pelvario.utilities;

/**
 * Helper to perform many conversions that will be useful inside the app
 * 
 */
public class ConversionHelper {
	/**
	 * Gets the time difference between the current time and the initial time
	 * given.
	 * 
	 * @param initial
	 *            - initial time
	 * @return The time difference in days, hours and minutes between the
	 *         current time and the initial time.
	 */
	public static int[] getTimeEllapsedSince(long initial) {
		// Whole elapsed minutes, with seconds truncated. For example, 93,784,000 ms gives 1563
		// min, which is 1 day, 2 h and 3 min. A future initial time yields negative parts.
		long diff = (System.currentTimeMillis() - initial) / 1000 / 60;

		long minutes = diff % 60;
		diff /= 60;
		long hour = diff % 24;
		diff /= 24;
		long days = diff;

		return new int[] { (int) days, (int) hour, (int) minutes };
	}

	/**
	 * Gets the days, hours and minutes that fit into the initial time given.
	 * 
	 * @param initial
	 *            time in milliseconds
	 * @return Array of integers with the days, hours and minutes that fit into
	 *         the initial time given
	 */
	public static int[] getTime(long initial) {
		long diff = initial / 1000 / 60;

		long minutes = diff % 60;
		diff /= 60;
		long hour = diff % 24;
		diff /= 24;
		long days = diff;

		return new int[] { (int) days, (int) hour, (int) minutes };
	}

	/**
	 * Converts days to milliseconds
	 * 
	 * @param number
	 *            - number of days desired to convert
	 * @return number of milliseconds for that number of days
	 */
	public static long dayToMillis(int number) {
		// The long literal makes the multiplication 64-bit. For example, 30 days is 2,592,000,000
		// ms, which exceeds the int range.
		return number * 86400000L;
	}

	/**
	 * Rounds a number
	 * 
	 * @param num
	 * @param decimalPlace
	 * @return double - rounded number
	 */
	public static double round(double num, int decimalPlace) {
		// For example, round(3.14159, 2) scales to 314.159, rounds to 314 and divides back to
		// 3.14.
		return Math.round(Math.pow(10, decimalPlace) * num)
				/ Math.pow(10, decimalPlace);
	}
}

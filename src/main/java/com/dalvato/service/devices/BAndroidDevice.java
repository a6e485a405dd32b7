package com.dalvato.service.devices;

import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for controlling and coordinating access to funcitonality that has
 * been altered or customized for a {@link Build#MANUFACTURER} and
 * {@link Build#MODEL}.
 * 
 */
public abstract class BAndroidDevice {

	/**
	 * Provides access to {@link Build#MANUFACTURER}, used on Android API 5
	 * and above.
	 */
	public static class BAndroidDevice20 {

		/**
		 * Gets the manufacturer name.
		 * 
		 * @return The manufacturer name.
		 */
		public static String getDeviceManufacturer() {
			// Reached only when SDK is at least ECLAIR, where Build.MANUFACTURER exists.
			return Build.MANUFACTURER.toLowerCase();
		}
	}

	/**
	 * String representing a date format. The format specifies the use of four
	 * digits to represent the year, two digits to represent the month using
	 * numbers, two digits to represent the numerical day of the month.
	 */
	private static final String FORMAT_SHORT = "yyyy-MM-dd";

	/**
	 * Debug tag.
	 */
	private static final String TAG = "BAndroidDevice - ";

	/**
	 * Create retrieves the manufacturer name based on the current Android API
	 * value.
	 * 
	 * @return The manufacturer name.
	 */
	public static String getDeviceManufacturer() {
		// Build.VERSION.SDK is a string, and parseInt throws NumberFormatException if it is not
		// numeric. Below ECLAIR (API 5) Build.BRAND stands in for the manufacturer, e.g. SDK "4"
		// returns BRAND in lower case.
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? getDeviceManufacturer20()
				: getDeviceManufacturer15();
	}

	/**
	 * Create retrieves the manufacturer name based on the current Android API
	 * value.
	 * <p>
	 * The value returned is in lower case.
	 * </p>
	 * 
	 * @return The manufacturer (company/vendor) name.
	 */
	private static String getDeviceManufacturer15() {
		return Build.BRAND.toLowerCase();
	}

	/**
	 * Retrieves the manufacturer name through {@link BAndroidDevice20}.
	 * 
	 * @return The manufacturer name.
	 */
	private static String getDeviceManufacturer20() {
		return BAndroidDevice20.getDeviceManufacturer();
	}

	/**
	 * Create retrieves the device model name based on the current Android API
	 * value.
	 * 
	 * @return The device model name.
	 */
	public static String getDeviceModel() {
		// Both branches return Build.MODEL in lower case; the split only mirrors the manufacturer
		// lookup.
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? getDeviceModel20()
				: getDeviceModel15();
	}

	/**
	 * Create retrieves the device model name based on the current Android API
	 * value.
	 * <p>
	 * The value returned is in lower case.
	 * </p>
	 * 
	 * @return The device model name.
	 */
	private static String getDeviceModel15() {
		return Build.MODEL.toLowerCase();
	}

	/**
	 * Create retrieves the device model name based on the current Android API
	 * value.
	 * <p>
	 * The value returned is in lower case.
	 * </p>
	 * 
	 * @return The device model name.
	 */
	private static String getDeviceModel20() {
		return Build.MODEL.toLowerCase();
	}

	/**
	 * SimpleDateFormat keeps state while formatting and parsing, so one instance per device object
	 * must not be used by several threads at once. It uses the default locale and time zone, so
	 * dates are read and written at local midnight.
	 */
	final private SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT_SHORT);

	/**
	 * Default constructor.
	 * 
	 */
	public BAndroidDevice() {
	}

	/**
	 * Create formats a date and time to a date format.
	 * <p>
	 * Example: {@link #FORMAT_SHORT}
	 * </p>
	 * 
	 * @param a_Time
	 *            The number of milliseconds since January 1, 1970, 00:00:00
	 *            GMT.
	 * @return The formatted date.
	 */
	protected String birthdayToDateFormat(final long a_Time) {
		// Formatted in the default time zone, so one instant can give a different day on phones in
		// different zones.
		return mFormat.format(new Date(a_Time));
	}

	/**
	 * Create parses a date string in the format {@link #FORMAT_SHORT} for
	 * example 2010-01-22 and convert it to an epoch unit.
	 * 
	 * @param a_Birthday
	 *            The date to parse.
	 * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 *         {@link Date#getTime()}
	 */
	protected long birthdayFromDateTimeFormat(final String a_Birthday) {
		// Unparseable input returns 0, the same value as the epoch instant itself.
		long r_d = 0;
		try {
			// The default lenient parsing rolls over out-of-range fields, e.g. "2010-13-01" gives
			// 2011-01-01. Text after a valid date is ignored, so "2010-01-22T10:00" parses as
			// 2010-01-22.
			final Date d = mFormat.parse(a_Birthday);
			r_d = d.getTime();
		} catch (final ParseException ex) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "error parsing birthday");
			}
		}
		return r_d;
	}

	/**
	 * Verify that this device supports camera display orientation update.
	 * 
	 * @return True if the device support display orientation update.
	 */
	public boolean supportCameraDisplayOrientation() {
		// FROYO is API 8.
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO;
	}

}

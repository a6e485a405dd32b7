package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.ISyncDBLogger;

/**
 * Logs under the "PHONEBACKUP_SRV" tag. The instance methods always log. The static helpers check
 * the AppConfig flags and add a "SYNC - " prefix.
 */
public class AndroidDBLogger implements ISyncDBLogger {
	public boolean isDebugMode() {
		return isInDebugMode();
	}

	public boolean isTraceMode() {
		return isInTraceMode();
	}

	public void logD(String aText) {
		Log.d("PHONEBACKUP_SRV", aText);
	}

	public void logD(String aText, Throwable aThrowable) {
		Log.d("PHONEBACKUP_SRV", aText, aThrowable);
	}

	public void logE(String aText) {
		Log.e("PHONEBACKUP_SRV", aText);
	}

	public void logE(String aText, Throwable aThrowable) {
		Log.e("PHONEBACKUP_SRV", aText, aThrowable);
	}

	public void logW(String aText) {
		Log.w("PHONEBACKUP_SRV", aText);
	}
	
	public static boolean isInDebugMode() {
		return AppConfig.DEBUG;
	}

	public static boolean isInInfoMode() {
		return true;
	}
	
	public static boolean isInWarnMode() {
		return true;
	}
	
	public static boolean isInTraceMode() {
		return AppConfig.VERBOSE;
	}
	
	/**
	 * Debug : use this if you want to print debug traces.
	 * @param aString
	 */
	public static void debug(String aString) {
		// A null string is dropped rather than logged as "SYNC - null".
		if (isInDebugMode() && aString != null) {
			Log.d("PHONEBACKUP_SRV", "SYNC - " + aString);
		}
	}
	
	/**
	 * Debug : use this if you want to print debug traces.
	 * @param aThrowable
	 */
	public static void debug(Throwable aThrowable) {
		if (isInDebugMode() && aThrowable != null) {
			Log.d("PHONEBACKUP_SRV", "SYNC - ", aThrowable);
		}
	}

	/**
	 * Info : use this if you want to print trace into logs.
	 * @param aString
	 */
	public static void info(String aString) {
		// Info goes to the debug level and only in debug mode. isInInfoMode is not checked.
		if (isInDebugMode()) {
			Log.d("PHONEBACKUP_SRV", "SYNC - " + aString);
		}
	}
	
	/**
	 * Warn : use this if you want to print warnings into logs.
	 * @param aString
	 */
	public static void warn(String aString) {
		// isInWarnMode always returns true, so whether a warning appears depends on debug mode
		// alone.
		if (isInWarnMode() && isInDebugMode()) {
			Log.w("PHONEBACKUP_SRV", "SYNC - " + aString);
		}
	}

	/**
	 * Error : use this if you want to print errors into logs.
	 * @param aString
	 */
	public static void error(String aString) {
		// The only static helper that logs whatever the mode.
		Log.e("PHONEBACKUP_SRV", "SYNC - " + aString);
	}
	
	/**
	 * error : use this if you want to print exceptions into logs.
	 * @param aString
	 * @param aThrowable
	 */
	public static void error(String aString, Throwable aThrowable) {
		// Unlike error(String), nothing is logged outside debug mode or when the throwable is
		// null.
		if (isInDebugMode() && aThrowable != null) {
			Log.e("PHONEBACKUP_SRV", "SYNC - " + aString, aThrowable);
		}
	}
	
	/**
	 * error : use this if you want to print errors into logs.
	 * @param aThrowable
	 */
	public static void error(Throwable aThrowable) {
		if (isInDebugMode() && aThrowable != null) {
			Log.e("PHONEBACKUP_SRV", "SYNC", aThrowable);
		}
	}
}

package com.dalvato.utils;

/**
 * Logging of the sync engine: hands each message to the ISyncDBLogger given to init(). Nothing is
 * logged before init(); debug output only when the logger is in debug mode.
 */
public class BSyncDBLogger {

    private static ISyncDBLogger sLogger;

    public static void init(ISyncDBLogger a_Logger) {
        sLogger = a_Logger;
    }

    public static boolean isInDebugMode() {
        ISyncDBLogger logger = sLogger;
        return logger != null && logger.isDebugMode();
    }

    public static void debug(String a_Text) {
        if (isInDebugMode() && a_Text != null) {
            sLogger.logD(a_Text);
        }
    }

    public static void debug(Throwable a_Throwable) {
        if (isInDebugMode() && a_Throwable != null) {
            sLogger.logD("", a_Throwable);
        }
    }

    public static void error(String a_Text) {
        ISyncDBLogger logger = sLogger;
        if (logger != null) {
            logger.logE(a_Text);
        }
    }

    public static void error(Throwable a_Throwable) {
        error("", a_Throwable);
    }

    public static void error(String a_Text, Throwable a_Throwable) {
        ISyncDBLogger logger = sLogger;
        if (logger != null) {
            logger.logE(a_Text, a_Throwable);
        }
    }
}

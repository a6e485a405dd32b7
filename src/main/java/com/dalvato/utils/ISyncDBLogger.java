package com.dalvato.utils;

/**
 * Log output of the sync engine (AndroidDBLogger on Android), installed with BSyncDBLogger.init.
 */
public interface ISyncDBLogger {
    public boolean isDebugMode();

    public boolean isTraceMode();

    public void logD(String a_Text);

    public void logD(String a_Text, Throwable a_Throwable);

    public void logE(String a_Text);

    public void logE(String a_Text, Throwable a_Throwable);

    public void logW(String a_Text);
}

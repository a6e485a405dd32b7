package com.vallevel.phonebackup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

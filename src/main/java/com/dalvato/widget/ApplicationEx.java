/*
 * Loads the contact account parser configuration once at process start and serves it through
 * getContactAccountParserConfig. That getter also builds and loads the configuration lazily if the
 * field is still null. The excluded-accounts getter always returns null, so its callers must
 * handle null.
 */
package com.dalvato.widget;

import android.app.Application;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

/**
 * {@code Application} extended class for configuration
 */
public class ApplicationEx extends Application {
    /** To compose logs */
    private static final String TAG = "ApplicationEx - ";

    private ContactAccountParserConfig mContactAccountConfig;
    private ContactAccountParserConfig mExcludedContactAccountConfig;

    @Override
    public void onCreate() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate:");
        }

        mContactAccountConfig = new ContactAccountParserConfig();
        mContactAccountConfig.loadAndParse(this);
    }

    @Override
    public void onTerminate() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onTerminate:");
        }
    }

    /**
     * @return the configuration for contacts account list, created and loaded if not yet done
     */
    public ContactAccountParserConfig getContactAccountParserConfig() {
        // Covers calls made before onCreate has filled the field.
        if (mContactAccountConfig == null) {
            mContactAccountConfig = new ContactAccountParserConfig();
            mContactAccountConfig.loadAndParse(this);
        }
        return mContactAccountConfig;
    }

    public ContactAccountParserConfig getExcludedContactAccountParserConfig() {
        return null;
    }
}

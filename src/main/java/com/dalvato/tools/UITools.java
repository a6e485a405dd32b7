/*
 * Applies an activity's enter and exit transition animations by calling
 * Activity.overridePendingTransition through reflection, only on API level 5 or higher.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.reflect.Method;

public class UITools {

    /**
     * Tag for logs.
     */
    private static final String TAG = "UITools - ";

    public static void overrideTransition(final Activity a_Activity, final int enter, final int exit) {
        // A null activity does nothing; it is logged only in debug builds.
        if (a_Activity == null) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "overrideTransition FAILED no context defined ");
            }

        } else {
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. Any reflection
            // failure is printed and swallowed, leaving the default transition in place.
            if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
                try {
                    Class<?> c = Class.forName("android.app.Activity");
                    Method myMethod;
                    myMethod = c.getDeclaredMethod("overridePendingTransition", int.class, int.class);
                    myMethod.invoke(a_Activity, enter, exit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Stand-in for the Crashlytics crash-report service (not served): the calls the app makes are
 * written to the log instead of being sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }
}

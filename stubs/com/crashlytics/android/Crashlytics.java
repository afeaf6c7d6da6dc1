package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: writes the exceptions it receives to the log (tag "Crashlytics"),
 * nothing more.
 */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}

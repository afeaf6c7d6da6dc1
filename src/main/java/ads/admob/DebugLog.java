package ads.admob;

import android.util.Log;

/**
 * Writes the plug-in's start-up steps to logcat.
 */
public class DebugLog {
    public static void log(String message) {
        // Logged at debug level under the tag AdsDebug.
        Log.d("AdsDebug", message);
    }
}

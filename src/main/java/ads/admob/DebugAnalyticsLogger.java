/*
 * Sends three of the logger calls to Logcat at debug level under one fixed tag, formatted as
 * event=value. logUserProperty keeps the inherited no-op.
 */
package ads.admob;

import android.os.Bundle;
import android.util.Log;

public class DebugAnalyticsLogger extends AnalyticsLogger {
    @Override
    public void logProperty(String event, String value) {
        Log.d("DebugFireBase", event + "=" + value);
    }

    @Override
    public void logPropertyPair(String event, String key, String value) {
        Log.d("DebugFireBase", event + "=" + key + "," + value);
    }

    @Override
    public void logEvent(String event, Bundle bundle) {
        Log.d("DebugFireBase", event + "=" + bundle);
    }
}

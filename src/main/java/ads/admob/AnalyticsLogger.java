/*
 * Base logger whose four methods do nothing, so subclasses override only the calls they want
 * handled.
 */
package ads.admob;

import android.os.Bundle;

public abstract class AnalyticsLogger {
    public void logProperty(String event, String value) {
    }

    public void logPropertyPair(String event, String key, String value) {
    }

    public void logUserProperty(String event, String value) {
    }

    public void logEvent(String event, Bundle bundle) {
    }
}

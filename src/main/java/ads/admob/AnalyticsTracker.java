/*
 * Forwards app events to Firebase Analytics after cleaning their names and values. One tracker is
 * kept in a static field, and each log method fetches the lazily created FirebaseAnalytics client
 * before logging. Event and key names pass through sanitizeEventName, and string values pass
 * through truncateValue, which limits them to 100 characters. Each call wraps its data in a Bundle
 * and logs it under the cleaned event name.
 */
package ads.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker extends AnalyticsLogger {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;
    private Context context;

    public AnalyticsTracker(Context context){
        this.context = context;
    }
    public static AnalyticsTracker getInstance(Context context){
        if(instance == null){
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }
    /**
     * Creates the client on first use. If creation throws, the exception is swallowed and the
     * field stays null, so the next call tries again.
     */
    private FirebaseAnalytics getAnalytics(){
        if(analytics == null){
            try{
                analytics = FirebaseAnalytics.getInstance(context);
            }catch(Exception e){

            }
        }
        return analytics;
    }

    @Override
    public void logProperty(String eventType, String eventProperty) {
        FirebaseAnalytics realLogger = instance.getAnalytics();
        Bundle bundle  = new Bundle();
        // A single property is sent under the fixed parameter key "action".
        bundle.putString("action", truncateValue(eventProperty));
        realLogger.logEvent(sanitizeEventName(eventType), bundle);
    }

    @Override
    public void logPropertyPair(String eventType, String eventKey, String eventValue) {
        FirebaseAnalytics realLogger = instance.getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString(sanitizeEventName(eventKey), truncateValue(eventValue));
        realLogger.logEvent(sanitizeEventName(eventType), bundle);
    }

    @Override
    public void logEvent(String key, Bundle bundle) {
        FirebaseAnalytics realLogger = instance.getAnalytics();
        realLogger.logEvent(sanitizeEventName(key), bundle);
    }

    @Override
    public void logUserProperty(String name, String value) {
        FirebaseAnalytics realLogger = instance.getAnalytics();
        // The user property name and value are passed through without sanitizing or truncating.
        realLogger.setUserProperty(name, value);
    }

    /**
     * Null and empty values come back unchanged; longer strings keep their first 100 characters.
     */
    private String truncateValue(String value) {
        if (!TextUtils.isEmpty(value) && value.length() > 100) {
            value = value.substring(0, 100);
        }
        return value;
    }

    /**
     * Makes a name start with a letter, fit in 40 characters and contain only letters, digits and
     * underscores. Example: "2nd-step" is prefixed to "K2nd-step", then '-' is replaced, giving
     * "K2nd_step". The cut to 40 counts the added K. Null or empty input is returned as is.
     */
    private String sanitizeEventName(String value) {
        if (!TextUtils.isEmpty(value)) {
            char firstChar = value.charAt(0);

            if (!Character.isLetter(firstChar)) {
                value = "K" + value;
            }

            if (value.length() > 40) {
                value = value.substring(0, 40);
            }

            for (int i = 0; i < value.length(); i++) {
                if (!Character.isLetterOrDigit(value.charAt(i)) && value.charAt(i) != '_') {
                    // replace swaps every occurrence of this character at once; the length does
                    // not change, so the loop index stays valid.
                    value = value.replace(value.charAt(i), '_');
                }
            }
        }
        return value;
    }
}

package ads.admob;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class PrefsHelper {
    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        // The application context holds no activity. Every instance reads the same file.
        prefs = context.getApplicationContext().getSharedPreferences("photo_vault", Context.MODE_PRIVATE);
    }

    /**
     * A light wrapper each time; the system keeps the preferences file itself cached.
     */
    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and disk later, so a get right after sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

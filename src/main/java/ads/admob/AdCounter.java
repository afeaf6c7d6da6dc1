/*
 * Keeps a date string and a count side by side in one preferences file. The count only counts
 * while its date equals today, so the first increment on a new day reads 0 and writes 1.
 */
package ads.admob;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's number of shown full-screen ads, kept in SharedPreferences; a new local date starts
 * again from 0.
 */
public class AdCounter {
    private static final String PREFS = "ad_counter";

    public static int getCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return today().equals(sp.getString("date", "")) ? sp.getInt("count", 0) : 0;
    }

    public static void increment(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("date", today())
                .putInt("count", getCount(context) + 1)
                .commit();
    }

    /**
     * The locale is fixed so the stored date key keeps the same digits whatever the device
     * language.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}

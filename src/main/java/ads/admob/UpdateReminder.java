/*
 * Tracks a notification reminder's state in the update_config SharedPreferences file.
 * syncUpdateState should run before shouldShowNotification: it records when the current update id
 * started, and it clears the per-day counters on a new id or a new calendar day.
 * shouldShowNotification then checks the rule against those stored values and AdCounter.
 * recordNotificationShown bumps the daily count and stamps the time.
 */
package ads.admob;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public class UpdateReminder {
    // Resets the reminder counters when a new update id arrives or the day changes.
    public static void syncUpdateState(Context context, AdConfig.AdRule adRule) {
        SharedPreferences sp = context.getSharedPreferences("update_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Calendar currentCal = Calendar.getInstance();

        // Calendar months are zero-based, hence the +1; the padded year-month-day string changes
        // once per local day and is compared as text.
        String currentDate = String.format(Locale.US, "%04d%02d%02d",
                currentCal.get(Calendar.YEAR),
                currentCal.get(Calendar.MONTH) + 1,
                currentCal.get(Calendar.DAY_OF_MONTH));

        int lastUpdateId = sp.getInt("update_id", 0);
        String lastDate = sp.getString("last_date", "");

        // The stored id defaults to 0, so a rule with updateId 0 on first run matches and only the
        // daily branch runs, which leaves update_start_time unset.
        if (adRule.updateId != lastUpdateId) {
            editor.putInt("update_id", adRule.updateId);
            editor.putLong("update_start_time", System.currentTimeMillis());
            editor.putString("last_date", currentDate);
            editor.putLong("last_notification_time", 0);
            editor.putLong("last_dialog_time", 0);
            editor.putInt("last_notification_daily_count", 0);
            editor.putInt("last_dialog_daily_count", 0);
            editor.commit();
        } else {
            if (!lastDate.equals(currentDate)) {
                editor.putString("last_date", currentDate);
                editor.putLong("last_notification_time", 0);
                editor.putLong("last_dialog_time", 0);
                editor.putInt("last_notification_daily_count", 0);
                editor.putInt("last_dialog_daily_count", 0);
                editor.commit();
            }
        }
    }

    public static boolean shouldShowNotification(Context context, AdConfig.AdRule adRule) {
        SharedPreferences sp = context.getSharedPreferences("update_config", Context.MODE_PRIVATE);
        int dailyCount = sp.getInt("last_notification_daily_count", 0);
        long lastTime = sp.getLong("last_notification_time", 0);
        // update_start_time defaults to 0 if syncUpdateState never stored it; the validity check
        // below then fails and the method returns false.
        long updateStartTime = sp.getLong("update_start_time", 0);
        Calendar cal = Calendar.getInstance();

        if (adRule.enabled != 1) return false;
        if (cal.get(Calendar.HOUR_OF_DAY) < adRule.startHour) return false;
        if (dailyCount >= adRule.maxDailyCount) return false;
        // Example: minIntervalSeconds 3600 requires 3,600,000 ms since the last notification, and
        // a reset lastTime of 0 passes this check.
        if (System.currentTimeMillis() - lastTime < adRule.minIntervalSeconds * 1000) return false;
        // validDays is widened to long before multiplying, so 30 days gives 2,592,000,000 ms
        // without int overflow.
        if (System.currentTimeMillis() - updateStartTime > (long) adRule.validDays * 24 * 60 * 60 * 1000) {
            return false;
        }
        if (AdCounter.getCount(context) >= adRule.maxDailyShows) return false;
        return true;
    }

    /**
     * Read-modify-write of the daily count, committed synchronously together with the current time
     * used by the interval check.
     */
    public static void recordNotificationShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("update_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("last_notification_daily_count", sp.getInt("last_notification_daily_count", 0) + 1);
        editor.putLong("last_notification_time", System.currentTimeMillis());
        editor.commit();
    }
}

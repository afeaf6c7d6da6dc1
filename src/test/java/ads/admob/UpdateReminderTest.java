/*
 * Exercises the static UpdateReminder against its "update_config" preferences. syncUpdateState
 * stores the rule's update id and start time and resets the daily counters on a new day or a new
 * id. shouldShowNotification applies the rule's switch, start hour, validity days, minimum
 * interval and daily count, plus the number of full-screen ads shown today.
 * recordNotificationShown counts a reminder that was shown. The helper ago backdates a stored time
 * so interval and validity limits can be crossed without waiting.
 */
package ads.admob;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateReminderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences sp() {
        return ctx.getSharedPreferences("update_config", Context.MODE_PRIVATE);
    }

    private void ago(String key, long ms) {
        // commit writes synchronously, so the very next read sees the backdated value.
        sp().edit().putLong(key, System.currentTimeMillis() - ms).commit();
    }

    /**
     * The base rule allows 2 reminders a day at least 60 s apart, for 7 days after the update
     * starts, and only while fewer than 2 full-screen ads have been shown today.
     */
    private static AdConfig.AdRule rule(int updateId) {
        AdConfig.AdRule r = new AdConfig.AdRule();
        r.updateId = updateId;
        r.enabled = 1;
        r.maxDailyCount = 2;
        r.minIntervalSeconds = 60;
        r.validDays = 7;
        r.maxDailyShows = 2;
        return r;
    }

    @Test
    public void remindsWithinIntervalAndDailyCountThenResetsOnNewDayOrUpdate() {
        AdConfig.AdRule r = rule(5);
        UpdateReminder.syncUpdateState(ctx, r);
        assertTrue(UpdateReminder.shouldShowNotification(ctx, r));
        UpdateReminder.recordNotificationShown(ctx);
        assertFalse("within minIntervalSeconds", UpdateReminder.shouldShowNotification(ctx, r));
        // 61000 ms puts the last reminder one second past the 60 s interval.
        ago("last_notification_time", 61000);
        assertTrue(UpdateReminder.shouldShowNotification(ctx, r));
        UpdateReminder.recordNotificationShown(ctx);
        ago("last_notification_time", 61000);
        // The interval has passed again, but 2 reminders are already recorded, which equals
        // maxDailyCount 2.
        assertFalse("maxDailyCount reached", UpdateReminder.shouldShowNotification(ctx, r));

        // Same update on a new day: daily counters reset, the validity window is kept.
        ago("update_start_time", 3600000);
        long start = sp().getLong("update_start_time", 0);
        // A stored last date in the past makes the next sync treat today as a new day.
        sp().edit().putString("last_date", "20000101").commit();
        UpdateReminder.syncUpdateState(ctx, r);
        assertEquals(0, sp().getInt("last_notification_daily_count", -1));
        assertEquals(start, sp().getLong("update_start_time", 0));
        assertTrue(UpdateReminder.shouldShowNotification(ctx, r));

        // A new update id restarts the window and the counters.
        UpdateReminder.recordNotificationShown(ctx);
        // rule(6) carries a different id than the stored 5, which counts as a new update.
        UpdateReminder.syncUpdateState(ctx, rule(6));
        assertEquals(6, sp().getInt("update_id", 0));
        assertEquals(0, sp().getInt("last_notification_daily_count", -1));
        // The earlier start was backdated an hour, so a freshly stored start time is larger.
        assertTrue(sp().getLong("update_start_time", 0) > start);
    }

    @Test
    public void refusesWhenOffBeforeStartHourAfterValidDaysOrAfterManyAdsToday() {
        AdConfig.AdRule r = rule(1);
        UpdateReminder.syncUpdateState(ctx, r);
        r.enabled = 0;
        assertFalse(UpdateReminder.shouldShowNotification(ctx, r));
        r.enabled = 1;
        // No hour of the day reaches 24, so the rule never passes the start-hour check.
        r.startHour = 24;
        assertFalse(UpdateReminder.shouldShowNotification(ctx, r));
        r.startHour = 0;
        // Eight days since the start exceeds validDays 7.
        ago("update_start_time", 8L * 24 * 3600 * 1000);
        assertFalse("validDays passed", UpdateReminder.shouldShowNotification(ctx, r));
        ago("update_start_time", 0);
        assertTrue(UpdateReminder.shouldShowNotification(ctx, r));

        // Today's shown full-screen ads count against maxDailyShows; another day's do not.
        AdCounter.increment(ctx);
        AdCounter.increment(ctx);
        // Two ads shown today equals maxDailyShows 2, so the reminder is refused.
        assertEquals(2, AdCounter.getCount(ctx));
        assertFalse(UpdateReminder.shouldShowNotification(ctx, r));
        // Moving the counter's stored date to a past day makes getCount report 0, which lifts the
        // limit.
        ctx.getSharedPreferences("ad_counter", Context.MODE_PRIVATE).edit().putString("date", "20000101").commit();
        assertEquals(0, AdCounter.getCount(ctx));
        assertTrue(UpdateReminder.shouldShowNotification(ctx, r));
    }
}

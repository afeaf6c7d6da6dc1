/*
 * Checks two things. First, event names, keys and values are rewritten and cut to length before
 * reaching the analytics log. Second, DefaultTaskExecutor runs work on a background thread and
 * posts results back to the main looper. Output is read back through Robolectric's ShadowLog, and
 * the executor test uses a latch and a manual looper idle to see each thread switch.
 */
package ads.admob;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Ads.reset();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Takes the newest message for the tag; it throws if nothing has been logged under that
        // tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    @Test
    public void eventNamesAreSanitisedAndValuesCut() {
        // AdManager.logEvent goes to the tracker as a property pair.
        AdManager.getInstance(app).logEvent("1 a-b", "k y", repeat('v', 150));
        // Worked case: "1 a-b" becomes "K1_a_b", with the space and hyphen turned into underscores
        // and a K put before the leading digit. The key "k y" becomes "k_y", and the 150-character
        // value is cut to 100.
        assertEquals("event K1_a_b Bundle[{k_y=" + repeat('v', 100) + "}]", lastLog("FirebaseAnalytics"));
        AnalyticsTracker.getInstance(app).logProperty(repeat('e', 45), "点击");
        // A 45-character event name is cut to 40; the value goes under the key "action", and
        // non-ASCII text passes through unchanged.
        assertEquals("event " + repeat('e', 40) + " Bundle[{action=点击}]", lastLog("FirebaseAnalytics"));

        new DebugAnalyticsLogger().logPropertyPair("e", "k", "v");
        // The debug logger writes the pair as "event=key,value".
        assertEquals("e=k,v", lastLog("DebugFireBase"));
    }

    @Test
    public void executorRunsWorkOffTheMainThreadAndPostsBack() throws Exception {
        final DefaultTaskExecutor executor = new DefaultTaskExecutor();
        final List<Boolean> onMain = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // Test code runs on the main thread, which gives the baseline for the checks below.
        assertTrue(executor.isMainThread());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onMain.add(executor.isMainThread());
                executor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        onMain.add(executor.isMainThread());
                    }
                });
                done.countDown();
            }
        });
        // Waits up to 5 seconds for the background runnable; the latch is released after
        // postToMain has queued its work.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The posted runnable has not run yet, because the main looper has not been idled.
        assertEquals(1, onMain.size());
        assertFalse(onMain.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, onMain.size());
        // After the idle the posted work has run, and it ran on the main thread.
        assertTrue(onMain.get(1));
    }
}

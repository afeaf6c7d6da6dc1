/*
 * Checks AdManager's per-id error cooldown through the AdMob full-screen placement. An id whose
 * load failed is held back. A loaded ad whose id later fails elsewhere is held back too. Once
 * every configured id is held back, requests stop going out. Setting errorCooldown to zero makes
 * the holds lapse at once, so the loaded ad becomes showable again and requests resume from the
 * first id.
 */
package ads.admob;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Nulls the singletons and clears injected load errors, so each test starts from a fresh
        // AdManager and an empty config.
        Ads.reset();
    }

    @Test
    public void failedIdIsHeldBackForErrorCooldownAndRequestsPauseWhileAllIdsAre() throws Exception {
        AdManager am = AdManager.getInstance(app);
        // The recorder has to replace the listener before getAdMobManager first builds the AdMob
        // manager.
        List<String> events = Ads.record(am).events;
        am.getConfig().fullGroups = Ads.groups("f1", "f2");
        am.getConfig().settings.maxFullCount = 2;
        Ads.fail("f1");
        AdMobManager m = am.getAdMobManager();
        assertSame(m, AdManager.getInstance(app).getAdMobManager());
        m.setFullEnabled(true);
        m.requestFull();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(am.isAdIdBlocked("f1"));
        // Freeze info exists only for ids that have loaded an ad; f1 only failed, so it has none.
        assertNull("never loaded", am.getFreezeInfo("f1"));
        assertTrue(am.getFreezeInfo("f2").freezeInterval < 5);
        assertTrue(m.hasFull());

        // The same id failing elsewhere holds back its loaded ad; with every id held back,
        // requests pause.
        am.recordLoadResult("f2", false);
        assertFalse(m.hasFull());
        assertTrue(am.isRequestDisabled());
        events.clear();
        m.requestFull();
        // Both f1 and f2 are held back, so requestFull sends nothing at all, not even a request
        // for f1.
        assertTrue(events.isEmpty());

        am.getConfig().settings.errorCooldown = 0;
        assertTrue(m.hasFull());
        assertFalse(am.isRequestDisabled());
        m.requestFull();
        // Requests start again from the first id, f1; f2's slot is still filled by its loaded ad.
        assertEquals(asList("onAdRequested FULL f1"), events);
    }
}

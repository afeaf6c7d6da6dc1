/*
 * Checks the Unity full-screen manager under Robolectric: readiness comes from the SDK's reports,
 * a show produces the expected listener events and raises the day's count, and without a game id
 * the manager stays off. setUp configures one full group on placement u1 and one video group on
 * v1, and records the events that the AdManager singleton emits. initialized() then starts the
 * manager, has the stub SDK report both placements ready and drains the main looper so those
 * posted reports reach the recorder.
 */
package ads.admob;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityAdManagerTest {
    private Activity activity;
    private AdConfig config;
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        Ads.reset();
        // The stub SDK keeps a show error per placement, so the one the last test sets on u1 is
        // cleared here.
        UnityAds.setShowError("u1", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = AdManager.getInstance(activity).getConfig();
        // This is the recorder's own list. Tests compare it against expected event strings and
        // clear it to look only at what follows.
        events = Ads.record(AdManager.getInstance(activity)).events;
        // An enabled switch and a non-empty game id are what init looks at; the last test shows
        // that an empty id keeps the manager uninitialized.
        config.unityConfig.enabled = 1;
        config.unityConfig.gameId = "game";
        config.fullGroups = Ads.groups("u1");
        config.videoGroups = Ads.groups("v1");
    }

    private UnityAdManager initialized() {
        UnityAdManager m = AdManager.getInstance(activity).getUnityAdManager();
        m.init(activity);
        assertTrue(m.isInitialized());
        // Init alone does not make an ad ready; only the SDK's ready report below does.
        assertFalse(m.hasReadyAd());
        UnityAds.reportReady("u1");
        UnityAds.reportReady("v1");
        // Ready reports arrive as posts to the main looper, so idling it delivers them before the
        // manager is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    @Test
    public void fullGetsReadyFromTheSdkAndShowsWithCallbacksAndCount() {
        UnityAdManager m = initialized();
        assertTrue(m.hasReadyAd() && m.isAdReady(0) && m.isAdReady(0, 0));
        assertEquals(asList("onAdLoaded FULL 0", "onAdLoadedId FULL u1",
                "onAdLoaded VIDEO 0", "onAdLoadedId VIDEO v1"), events);
        events.clear();
        m.showAd("home");
        // Display callbacks are posted as well and need the looper drained before the events are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Unity reports the start of the display as onAdOpened.
        assertEquals(asList("onAdOpened FULL 0", "onAdCompleted FULL 0"), events);
        // One completed show raises the day's count from 0 to 1, and the shown placement no longer
        // counts as ready.
        assertEquals(1, AdCounter.getCount(activity));
        assertFalse(m.isAdReady(0));
    }

    @Test
    public void fullReadinessFollowsTheFullSwitchNotTheVideoOne() {
        // Full readiness follows fullAdConfig.enabled alone: turning video off leaves full ready,
        // and turning full off leaves nothing ready. Calling initialized() twice re-inits the same
        // singleton manager.
        config.videoAdConfig.enabled = 0;
        assertTrue(initialized().isAdReady(0));
        config.videoAdConfig.enabled = 1;
        config.fullAdConfig.enabled = 0;
        assertFalse(initialized().hasReadyAd());
    }

    @Test
    public void rewardCallbackHearsTheFinishOfAVideoPlacement() {
        // Both groups now use placement u1, so finishing the show counts as a finished video and
        // reaches onRewarded rather than onSkipped.
        config.videoGroups = Ads.groups("u1");
        UnityAdManager m = initialized();
        final List<String> got = new ArrayList<>();
        m.setAdResultCallback(new AdResultCallback() {
            @Override public void onRewarded() { got.add("rewarded"); }
            @Override public void onSkipped() { got.add("skipped"); }
        });
        m.showAd("home");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("rewarded"), got);
    }

    @Test
    public void showErrorIsReportedAndUnityWithoutGameIdStaysOff() {
        // With a show error on u1 the expected sequence is an onAdError tagged VIDEO, then only
        // onAdCompleted FULL, with the count left at 0.
        UnityAds.setShowError("u1", UnityAds.UnityAdsError.SHOW_ERROR);
        UnityAdManager m = initialized();
        events.clear();
        m.showAd(0, "home");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.get(0).startsWith("onAdError VIDEO 0"));
        assertEquals(asList("onAdCompleted FULL 0"), events.subList(1, events.size()));
        assertEquals(0, AdCounter.getCount(activity));

        config.unityConfig.gameId = "";
        // A new manager rather than the singleton, so the emptied game id is read at this init.
        UnityAdManager off = new UnityAdManager();
        off.init(activity);
        assertFalse(off.isInitialized());
        assertFalse(off.hasReadyAd());
    }
}

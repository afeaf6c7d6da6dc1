/*
 * Drives the AdMob manager through each placement on Robolectric. The tests cover full, banner,
 * banner-native, native banner, native and native full, plus the rules that pick the next id, time
 * out pending requests, cap loaded counts and pause after failed rounds. Each test takes its
 * config and a recorded event list from a freshly reset AdManager. It then enables a placement,
 * requests it and idles the main looper so the asynchronous load callbacks run. Events read
 * "method placement args", where the number after the placement is the group index.
 */
package ads.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.activity.AdmobAdActivity;
import com.bestgo.adsplugin.ads.activity.LoadingActivity;
import com.bestgo.adsplugin.views.NativeAdContainer;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdConfig config;
    private Ads.Recorder rec;
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        Ads.reset();
        config = AdManager.getInstance(app).getConfig();
        // Installed before manager() first creates the AdMob manager, so that manager reports to
        // the recorder.
        rec = Ads.record(AdManager.getInstance(app));
        events = rec.events;
    }

    private AdMobManager manager() {
        return AdManager.getInstance(app).getAdMobManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Returns null when no activity was started, so a missing launch shows up as an assertion
        // mismatch rather than an NPE.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void fullLoadsShowsOverLoadingPageIsCountedAndReloadsAfterClose() {
        // One group holding two ids, f1 then f2; only f1 is requested because it loads.
        config.fullGroups = Ads.groups("f1,f2");
        config.loadingPage.mode = 1;
        // With loading-page mode 1, a show for the "exit" placement goes through LoadingActivity
        // first.
        config.loadingPage.placements.add("exit");
        AdMobManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        // Loads finish only when the main looper runs, so nothing is ready straight after the
        // request.
        assertFalse(m.hasFull());
        idle();
        assertTrue(m.hasFull());
        assertEquals(asList("onAdRequested FULL f1", "onAdLoaded FULL 0"), events);
        events.clear();

        m.showFull("exit");
        assertEquals(LoadingActivity.class.getName(), nextStarted());
        idle();
        // A single idle shows the ad, closes it and loads its replacement from f1 again, and the
        // show is counted once in AdCounter.
        assertEquals(asList("onAdShown FULL 0 exit", "onAdClosed FULL 0",
                "onAdRequested FULL f1", "onAdLoaded FULL 0"), events);
        assertTrue(m.hasFull());
        assertEquals(1, AdCounter.getCount(app));
    }

    @Test
    public void bannerIsTakenThenRefreshedAfterDelayAndBannerNativeLoads() {
        config.bannerGroups = Ads.groups("b1");
        config.bannerNativeGroups = Ads.groups("bn1");
        AdBannerSize size = new AdBannerSize();
        size.width = 320;
        size.height = 100;
        config.bannerNativeSizes.add(size);
        // Banner refresh runs 5 seconds after a banner is taken; the idleFor below advances
        // exactly that far.
        config.settings.bannerRefreshDelay = 5;
        AdMobManager m = manager();
        m.setBannerEnabled(true);
        m.setBannerNativeEnabled(true);
        m.requestBanner();
        m.requestBannerNative();
        idle();
        assertTrue(m.hasBannerAt(0, 0));
        assertTrue(events.containsAll(asList("onAdLoadedId BANNER b1", "onAdLoaded BANNER_NATIVE 0",
                "onAdLoadedId BANNER_NATIVE bn1")));
        // A single loaded banner-native ad already reaches its maximum count.
        assertTrue("banner-native at its maximum count", m.isAtMaxCount(AdPlacement.BANNER_NATIVE));

        // Taking the banner removes it from the manager and records b1 as the current banner id; a
        // second take returns null.
        View banner = m.takeBanner();
        assertTrue(banner instanceof AdView);
        assertEquals("b1", AdManager.getInstance(app).getBannerId());
        assertFalse(m.hasBanner());
        assertNull(m.takeBanner());
        banner.performClick();
        assertTrue(events.containsAll(asList("onAdOpened BANNER 0", "onAdClicked BANNER 0")));

        // Advancing the clock by the refresh delay posts the reload; the extra idle lets that load
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
        assertTrue(m.hasBanner());
    }

    @Test
    public void nativeBannerViewIsTakenShownAndReplacedAndNativeOpensAdActivity() {
        config.nativeBannerGroups = Ads.groups("nb1");
        config.nativeGroups = Ads.groups("n1");
        AdMobManager m = manager();
        m.setNativeBannerEnabled(true);
        m.setNativeEnabled(true);
        m.requestNativeBanner();
        m.requestNative();
        idle();
        assertTrue(m.hasNativeBanner());
        View view = m.takeNativeBanner();
        assertTrue(view instanceof NativeAdContainer);
        assertEquals("Placeholder ad nb1",
                ((TextView) view.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        // Taking the native banner view also sets AdManager's banner id, here to nb1.
        assertEquals("nb1", AdManager.getInstance(app).getBannerId());

        // Its first impression uses the ad up and asks for the next one.
        events.clear();
        // Attaching the view to a live window triggers its impression, which uses the ad up and
        // starts the replacement request.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        idle();
        assertEquals(asList("onAdOpened NATIVE_BANNER 0", "onAdRequested NATIVE_BANNER nb1",
                "onAdLoaded NATIVE_BANNER 0", "onAdLoadedId NATIVE_BANNER nb1"), events);
        assertTrue(m.hasNativeBanner());
        // A click on the ad still on screen leaves its loaded replacement showable.
        view.findViewById(R.id.ads_plugin_native_ad_title).performClick();
        assertTrue(events.contains("onAdClicked NATIVE_BANNER 0"));
        assertTrue(m.hasNativeBanner());

        // No banner-native groups are set, so this true result comes from the native ad loaded by
        // requestNative; openNativeActivity uses it up.
        assertTrue(m.hasBannerNative());
        m.openNativeActivity();
        assertEquals(AdmobAdActivity.class.getName(), nextStarted());
        // The activity reads its ad unit id from a static field, which the manager sets before
        // starting it.
        assertEquals("n1", AdmobAdActivity.adUnitId);
        assertFalse(m.hasBannerNative());
    }

    @Test
    public void nativeFullIsShownByAdActivityCountedAndReplacedForTheNextShow() {
        config.nativeFullGroups = Ads.groups("nf1");
        AdMobManager m = manager();
        m.setNativeFullEnabled(true);
        m.requestNativeFull();
        idle();
        assertTrue(m.hasNativeFull());
        // Runs two rounds to show that the replacement loaded after the first show is itself
        // showable, with the count rising to 1 and then 2.
        for (int show = 1; show <= 2; show++) {
            events.clear();
            m.showNativeFull("menu");
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(AdmobAdActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("nf1", AdmobAdActivity.adUnitId);
            // Building the activity produces the impression; the show is counted and a replacement
            // for nf1 is requested right away.
            Robolectric.buildActivity(AdmobAdActivity.class, intent).setup();
            idle();
            assertEquals("show " + show, asList("onAdShown NATIVE_FULL 0 menu", "onAdRequested NATIVE_FULL nf1",
                    "onAdLoaded NATIVE_FULL 0", "onAdLoadedId NATIVE_FULL nf1"), events);
            assertEquals(show, AdCounter.getCount(app));
            assertTrue(m.hasNativeFull());
        }
    }

    @Test
    public void reloadSlotsKeepsEveryLoadedNativeFull() {
        config.nativeFullGroups = Ads.groups("nf1", "nf2");
        // Two slots, filled one request at a time, with an idle after each so the second request
        // is not blocked by a pending one.
        config.settings.maxFullCount = 2;
        AdMobManager m = manager();
        m.setNativeFullEnabled(true);
        m.requestNativeFull();
        idle();
        m.requestNativeFull();
        idle();
        assertTrue(m.hasNativeFullAt(0) && m.hasNativeFullAt(1));
        // Reloading keeps slots that already hold a loaded ad, so both remain filled afterwards.
        m.reloadSlots();
        assertTrue(m.hasNativeFullAt(0) && m.hasNativeFullAt(1));
    }

    @Test
    public void failingIdMovesOnToTheNextIdForVideoAndFull() {
        // Video ids sit in separate groups, while full ids share one group; in both cases the
        // failing first id gives way to the next.
        config.videoGroups = Ads.groups("v1", "v2");
        config.fullGroups = Ads.groups("bad,good");
        Ads.fail("v1", "bad");
        AdMobManager m = manager();
        m.setVideoEnabled(true);
        m.setFullEnabled(true);
        m.requestVideo();
        m.requestFull();
        idle();
        assertTrue(events.containsAll(asList("onAdError VIDEO 0 ERROR_CODE_NO_FILL",
                "onAdFailedId VIDEO v1 ERROR_CODE_NO_FILL", "onAdRequested VIDEO v2", "onAdLoaded VIDEO 0",
                "onAdLoadedId VIDEO v2", "onAdError FULL 0 ERROR_CODE_NO_FILL",
                "onAdFailedId FULL bad ERROR_CODE_NO_FILL", "onAdRequested FULL good", "onAdLoaded FULL 0")));
        assertTrue("video at its maximum count", m.isAtMaxCount(AdPlacement.VIDEO));
        // Indexes are group then id, so (0, 1) is "good", the second id of group 0.
        assertFalse(m.hasFullAtIndex(0, 0));
        assertTrue(m.hasFullAtIndex(0, 1));
    }

    @Test
    public void timeoutAndLoadedCountRules() {
        config.fullGroups = Ads.groups("f1", "f2", "f3");
        AdMobManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        // This second call is ignored because f1 has not answered yet.
        m.requestFull();
        assertEquals("an answer is pending", asList("onAdRequested FULL f1"), events);
        // A zero timeout makes the pending f1 request count as timed out, so the next call moves
        // on to f2; both answer on idle.
        config.settings.requestTimeout = 0;
        m.requestFull();
        assertEquals("timed out: next id", asList("onAdRequested FULL f1", "onAdRequested FULL f2"), events);
        idle();
        assertTrue(m.hasFullAt(0) && m.hasFullAt(1));

        events.clear();
        // Two ads are already loaded against the default maximum of one, so no request is made;
        // raising the maximum to 3 lets f3 be requested.
        m.requestFull();
        assertTrue("maxFullCount 1 reached", events.isEmpty());
        config.settings.maxFullCount = 3;
        m.requestFull();
        assertEquals(asList("onAdRequested FULL f3"), events);
    }

    @Test
    public void failedRoundWaitsRoundIntervalAndStopsAfterMaxFailedRounds() {
        // Zero cooldown keeps failed ids eligible, so only the round rules limit retries here.
        config.settings.errorCooldown = 0;
        config.settings.maxFailedRounds = 2;
        config.fullGroups = Ads.groups("a,b");
        Ads.fail("a", "b");
        AdMobManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        idle();
        // Both a and b failing makes one failed round, with 2 errors.
        assertEquals(2, count("onAdError FULL"));
        m.requestFull();
        assertEquals("within roundInterval", 2, count("onAdRequested FULL"));
        config.settings.roundInterval = 0;
        // Once roundInterval is 0, a second round runs and brings the request total to 4. A third
        // round is refused because maxFailedRounds is 2.
        m.requestFull();
        idle();
        assertEquals(4, count("onAdRequested FULL"));
        m.requestFull();
        idle();
        assertEquals("maxFailedRounds reached", 4, count("onAdRequested FULL"));
        // Clearing the counters allows another round; only its first request is counted, because
        // the looper is not idled.
        m.resetCounters();
        m.requestFull();
        assertEquals(5, count("onAdRequested FULL"));
    }

    private int count(String prefix) {
        int n = 0;
        for (String e : events) if (e.startsWith(prefix)) n++;
        return n;
    }
}

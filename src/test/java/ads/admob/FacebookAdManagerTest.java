/*
 * Drives FacebookAdManager through full, native full, native, banner, native banner and banner
 * item placements. It also checks the id-selection, timeout, quota, failed-round and
 * too-frequent-load rules on Robolectric. Unlike the AdMob recordings, these event lists hold no
 * requested or id-level lines. Load errors go through AdSettings and are tracked in this class's
 * own list, which tearDown clears; Ads.reset only clears errors set with Ads.fail. Timing rules
 * are exercised with Thread.sleep for wall-clock thresholds and with looper idling for posted
 * work.
 */
package ads.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.activity.FacebookAdActivity;
import com.bestgo.adsplugin.ads.activity.LoadingActivity;
import com.bestgo.adsplugin.views.NativeAdContainer;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> failing = new ArrayList<>();
    private AdConfig config;
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        Ads.reset();
        // Zeroes LoadingActivity's static counter so that a page counted in an earlier test cannot
        // change this test's loading-page choice.
        Ads.setStatic(LoadingActivity.class, "showingCount", 0);
        config = AdManager.getInstance(app).getConfig();
        events = Ads.record(AdManager.getInstance(app)).events;
    }

    @After
    public void tearDown() {
        // Removes this test's injected errors so they do not carry into the next test.
        for (String id : failing) AdSettings.setLoadError(id, null);
    }

    private void fail(AdError error, String... ids) {
        for (String id : ids) {
            AdSettings.setLoadError(id, error);
            failing.add(id);
        }
    }

    private FacebookAdManager manager() {
        return AdManager.getInstance(app).getFacebookAdManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Asserts the started activity's class and returns its intent, so the caller can build
        // that activity.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static String title(View view) {
        return ((TextView) view.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString();
    }

    @Test
    public void fullLoadsShowsIsCountedAndReloadsAfterClose() {
        config.fullGroups = Ads.groups("f1");
        FacebookAdManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        assertFalse(m.hasFullReady());
        idle();
        assertTrue(m.hasFullReady());
        // One loaded full ad already meets the quota.
        assertTrue(m.isQuotaReached(AdPlacement.FULL));
        assertEquals(asList("onAdLoaded FULL 0"), events);
        events.clear();

        m.showFull("exit");
        // The ad has just loaded, so it shows at once without a loading page, even for the "exit"
        // placement.
        assertNull("a fresh ad needs no loading page", shadowOf(app).getNextStartedActivity());
        idle();
        assertEquals(asList("onAdShown FULL 0 exit", "onAdClosed FULL 0", "onAdLoaded FULL 0"), events);
        assertEquals(1, AdCounter.getCount(app));
        assertTrue(m.hasFullReady());
    }

    @Test
    public void fullThatWaitedPastFreezeThresholdUsesTheLoadingPage() throws Exception {
        config.fullGroups = Ads.groups("f1");
        // Ads older than 1 second count as frozen; the 1100 ms sleep pushes the loaded ad past
        // that.
        config.settings.freezeThreshold = 1;
        config.loadingPage.mode = 1;
        FacebookAdManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        idle();
        Thread.sleep(1100);
        events.clear();

        // mode 1: the loading page comes first and its pending action shows the ad.
        m.showFull("exit");
        Intent intent = nextStarted(LoadingActivity.class);
        // In mode 1 the show waits as a pending action, and no event fires until the page runs.
        assertNotNull(m.getPendingAction());
        assertTrue(events.isEmpty());
        ActivityController<LoadingActivity> page = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        // One second on the page's clock lets it run the pending action, which shows the ad,
        // closes it and loads the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertNull(m.getPendingAction());
        assertEquals(asList("onAdShown FULL 0 exit", "onAdClosed FULL 0", "onAdLoaded FULL 0"), events);
        page.pause().stop().destroy();

        // Other modes: the ad shows at once and its impression opens the loading page.
        config.loadingPage.mode = 0;
        // The replacement ad also has to age past the threshold for the loading page to be used
        // again.
        Thread.sleep(1100);
        events.clear();
        m.showFull("menu");
        nextStarted(LoadingActivity.class);
        assertNull(m.getPendingAction());
        // In this mode the ad shows at once; the loading page is started from the impression, and
        // no pending action is left.
        assertEquals(asList("onAdShown FULL 0 menu"), events);
    }

    @Test
    public void nativeFullOpensFacebookAdActivityAndIsReplacedAfterImpression() {
        config.nativeFullGroups = Ads.groups("nf1");
        FacebookAdManager m = manager();
        m.setNativeFullEnabled(true);
        m.requestNativeFull();
        idle();
        assertTrue(m.hasNativeFullReady());
        assertTrue(m.isQuotaReached(AdPlacement.NATIVE_FULL));
        assertEquals(asList("onAdLoaded NATIVE_FULL 0"), events);

        m.showNativeFull("menu");
        Intent intent = nextStarted(FacebookAdActivity.class);
        // The activity takes the ad id from a static field that the manager sets before starting
        // it.
        assertEquals("nf1", FacebookAdActivity.adId);
        ActivityController<FacebookAdActivity> ad = Robolectric.buildActivity(FacebookAdActivity.class, intent).setup();
        idle();
        assertEquals("Placeholder ad nf1", title(ad.get().getWindow().getDecorView()));
        // Building the activity fires the impression and loads the replacement straight away, so
        // the count is 1 and an ad is ready again.
        assertEquals(asList("onAdLoaded NATIVE_FULL 0", "onAdShown NATIVE_FULL 0 menu", "onAdLoaded NATIVE_FULL 0"),
                events);
        assertEquals(1, AdCounter.getCount(app));
        assertTrue(m.hasNativeFullReady());
        ad.get().findViewById(R.id.ads_plugin_close).performClick();
        ad.pause().stop().destroy();
        // Closing through the close button adds the closed event after the replacement's load, as
        // the fourth entry.
        assertEquals("onAdClosed NATIVE_FULL 0", events.get(3));
    }

    @Test
    public void nativeOpensFacebookAdActivityAndIsReplacedAfterImpression() {
        config.nativeGroups = Ads.groups("n1");
        FacebookAdManager m = manager();
        m.setNativeEnabled(true);
        m.requestNative();
        idle();
        assertTrue(m.hasNativeReady());
        assertTrue(m.isQuotaReached(AdPlacement.NATIVE));

        m.openFirstNativeAd();
        Intent intent = nextStarted(FacebookAdActivity.class);
        assertEquals("n1", FacebookAdActivity.adId);
        // Opening the native ad uses it up at once; the replacement loads only after the activity
        // is built.
        assertFalse(m.hasNativeReady());
        Robolectric.buildActivity(FacebookAdActivity.class, intent).setup();
        idle();
        assertEquals(asList("onAdLoaded NATIVE 0", "onAdOpened NATIVE 0", "onAdLoaded NATIVE 0"), events);
        assertTrue(m.hasNativeReady());
    }

    @Test
    public void bannerIsTakenReportsImpressionAndClickAndRefreshesAfterDelay() {
        config.bannerGroups = Ads.groups("b1");
        config.settings.bannerRefreshDelay = 5;
        FacebookAdManager m = manager();
        m.setBannerEnabled(true);
        m.requestBanner();
        idle();
        assertTrue(m.hasBannerReady());
        assertTrue(m.isQuotaReached(AdPlacement.BANNER));
        View banner = m.getBannerView();
        assertTrue(banner instanceof AdView);
        assertEquals("b1", AdManager.getInstance(app).getBannerId());

        // Attaching the banner to a window gives the impression, reported as onAdOpened, before
        // the click.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
        idle();
        banner.performClick();
        assertEquals(asList("onAdLoaded BANNER 0", "onAdOpened BANNER 0", "onAdClicked BANNER 0"), events);
        events.clear();
        // The refresh is posted 5 seconds after the banner is handed out; the extra idle completes
        // the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
        assertEquals("onAdLoaded BANNER 0", events.get(0));
        assertTrue(m.hasBannerReady());
    }

    @Test
    public void nativeBannerAndItemContainersAreTakenAndReplacedAfterImpression() {
        config.nativeBannerGroups = Ads.groups("nb1");
        config.nativeBannerItemGroups = Ads.groups("nbi1");
        FacebookAdManager m = manager();
        m.setNativeBannerEnabled(true);
        m.requestNativeBanner();
        m.requestNativeBannerItem();
        idle();
        assertTrue(m.hasNativeBannerReady());
        assertTrue(m.hasNativeBannerItemReady());
        assertTrue(m.isQuotaReached(AdPlacement.NATIVE_BANNER));

        NativeAdContainer banner = m.getNativeBannerContainer();
        assertEquals("Placeholder ad nb1", title(banner));
        assertEquals("nb1", AdManager.getInstance(app).getBannerId());
        NativeAdContainer item = m.getNativeBannerItemContainer();
        assertEquals("Placeholder ad nbi1", title(item));
        assertEquals("nbi1", AdManager.getInstance(app).getBannerId());

        events.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(banner);
        layout.addView(item);
        activity.setContentView(layout);
        idle();
        banner.performClick();
        // Each container reports its impression first, then both replacements load, and the click
        // comes last.
        assertEquals(asList("onAdOpened NATIVE_BANNER 0", "onAdOpened NATIVE_BANNER 0",
                "onAdLoaded NATIVE_BANNER 0", "onAdLoaded NATIVE_BANNER 0", "onAdClicked NATIVE_BANNER 0"), events);
        // The click was on the ad already shown: its loaded replacement stays showable.
        assertTrue(m.hasNativeBannerReady());
        assertTrue(m.hasNativeBannerItemReady());
    }

    @Test
    public void failingIdMovesOnToTheNextIdAndVideoLoadsToItsQuota() {
        config.videoGroups = Ads.groups("v1", "v2");
        config.fullGroups = Ads.groups("bad,good");
        fail(AdError.NO_FILL, "v1", "bad");
        FacebookAdManager m = manager();
        m.setVideoEnabled(true);
        m.setFullEnabled(true);
        // Video starts below quota; it reaches quota once the second group's v2 loads.
        assertFalse(m.isQuotaReached(AdPlacement.VIDEO));
        m.requestVideo();
        m.requestFull();
        idle();
        // The video load reports group 1, the group holding v2, while the full load stays in group
        // 0 with its second id.
        assertTrue(events.containsAll(asList("onAdError VIDEO 0 No Fill", "onAdLoaded VIDEO 1",
                "onAdError FULL 0 No Fill", "onAdLoaded FULL 0")));
        assertTrue(m.isQuotaReached(AdPlacement.VIDEO));
        assertFalse(m.hasFullAtIndex(0, 0));
        assertTrue(m.hasFullAtIndex(0, 1));
    }

    @Test
    public void timeoutAndLoadedCountRules() {
        config.fullGroups = Ads.groups("f1", "f2", "f3");
        FacebookAdManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        m.requestFull();
        idle();
        assertTrue(m.hasFullAt(0));
        // The second request came while f1 was still pending, so it was dropped and slot 1 stays
        // empty.
        assertFalse("an answer was pending", m.hasFullAt(1));
        m.requestFull();
        idle();
        // Slot 0 is full and the default maximum is one, so a third request loads nothing.
        assertFalse("maxFullCount 1 reached", m.hasFullAt(1));

        config.settings.maxFullCount = 3;
        // With room for three and a zero timeout, each call moves past any pending request,
        // filling slots 1 and 2.
        config.settings.requestTimeout = 0;
        m.requestFull();
        m.requestFull();
        idle();
        assertTrue("timed out: next id", m.hasFullAt(1) && m.hasFullAt(2));
    }

    @Test
    public void failedRoundWaitsRoundIntervalAndStopsAfterMaxFailedRounds() {
        config.settings.errorCooldown = 0;
        config.settings.maxFailedRounds = 2;
        config.nativeGroups = Ads.groups("a,b");
        fail(AdError.NO_FILL, "a", "b");
        FacebookAdManager m = manager();
        m.setNativeEnabled(true);
        m.requestNative();
        idle();
        // One round is 2 events, one error each for a and b.
        assertEquals(2, events.size());
        m.requestNative();
        idle();
        assertEquals("within roundInterval", 2, events.size());
        config.settings.roundInterval = 0;
        m.requestNative();
        idle();
        assertEquals(4, events.size());
        m.requestNative();
        idle();
        assertEquals("maxFailedRounds reached", 4, events.size());
        // Resetting the states allows one more full round, adding 2 more errors for a total of 6.
        m.resetStates();
        m.requestNative();
        idle();
        assertEquals(6, events.size());
    }

    @Test
    public void idThatLoadedTooFrequentlyIsSkippedForErrorCooldown() {
        config.fullGroups = Ads.groups("often,nofill,good");
        fail(AdError.LOAD_TOO_FREQUENTLY, "often");
        fail(AdError.NO_FILL, "nofill");
        FacebookAdManager m = manager();
        m.setFullEnabled(true);
        m.requestFull();
        idle();
        // All three ids are tried in order on the first request: the too-frequent error, then no
        // fill, then a load from "good".
        assertEquals(asList("onAdError FULL 0 Ad was re-loaded too frequently", "onAdError FULL 0 No Fill",
                "onAdLoaded FULL 0"), events);
        events.clear();
        m.showFull("exit");
        idle();
        // On the reload after the show, "often" is skipped because of the too-frequent error,
        // while "nofill" is tried again before "good" loads.
        assertEquals(asList("onAdShown FULL 0 exit", "onAdClosed FULL 0", "onAdError FULL 0 No Fill",
                "onAdLoaded FULL 0"), events);
    }
}

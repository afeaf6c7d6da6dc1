/*
 * Shared test helpers for the ads tests. They null AdManager's and AnalyticsTracker's singleton
 * fields so getInstance builds new ones, and they inject per-id load errors into MobileAds while
 * remembering them for later removal. They split comma-separated strings into AdConfig groups.
 * They also swap AdManager's private listener for a Recorder that logs each callback as one
 * string. reset has to run before record, since record wraps whatever listener the current
 * AdManager holds.
 */
package ads.admob;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: resets the singletons, builds id groups, makes AdMob ids fail, records listener calls.
 */
final class Ads {
    /**
     * Ids given a load error, kept so reset can clear exactly those errors; it is static, so it
     * outlives each test.
     */
    private static final List<String> failing = new ArrayList<>();

    static void reset() throws Exception {
        setStatic(AdManager.class, "instance", null);
        setStatic(AnalyticsTracker.class, "instance", null);
        // Passing null removes the injected error for that id.
        for (String id : failing) MobileAds.setLoadError(id, null);
        failing.clear();
    }

    static void fail(String... ids) {
        for (String id : ids) {
            MobileAds.setLoadError(id, 3); // ERROR_CODE_NO_FILL
            failing.add(id);
        }
    }

    /** groups("a,b", "c") gives [[a, b], [c]]. */
    static List<AdConfig.AdGroup> groups(String... groups) {
        List<AdConfig.AdGroup> list = new ArrayList<>();
        for (String g : groups) {
            AdConfig.AdGroup group = new AdConfig.AdGroup();
            // Splits on commas without trimming, so "a, b" would give an id with a leading space.
            group.ids.addAll(Arrays.asList(g.split(",")));
            list.add(group);
        }
        return list;
    }

    /** Puts a Recorder in place of AdManager's listener (before the managers are made). */
    static Recorder record(AdManager manager) throws Exception {
        // Reads the private field by reflection and wraps its current listener, then writes the
        // recorder back in its place.
        Field f = AdManager.class.getDeclaredField("adEventListener");
        f.setAccessible(true);
        Recorder recorder = new Recorder((AdEventListener) f.get(manager));
        f.set(manager, recorder);
        return recorder;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is what Field.set takes for a static field.
        f.set(null, value);
    }

    /** Keeps each call as "method placement args"; show details still reach AdManager's own listener. */
    static class Recorder extends AdEventListener {
        final List<String> events = new ArrayList<>();
        private final AdEventListener base;

        Recorder(AdEventListener base) {
            this.base = base;
        }

        /**
         * For example, add("onAdShown", FULL, 0, "exit") stores "onAdShown FULL 0 exit"; the
         * placement is written with its toString.
         */
        private void add(String method, AdPlacement p, Object... args) {
            StringBuilder sb = new StringBuilder(method).append(' ').append(p);
            for (Object a : args) sb.append(' ').append(a);
            events.add(sb.toString());
        }

        @Override public void onAdLoaded(AdPlacement p, int g) { add("onAdLoaded", p, g); }
        /**
         * This is the only callback forwarded to the wrapped listener; the other callbacks are
         * recorded only.
         */
        @Override public void onAdShown(AdPlacement p, int g, String s) { add("onAdShown", p, g, s); base.onAdShown(p, g, s); }
        @Override public void onAdRequested(AdPlacement p, String s) { add("onAdRequested", p, s); }
        @Override public void onAdFailedId(AdPlacement p, String a, String b) { add("onAdFailedId", p, a, b); }
        @Override public void onAdClosed(AdPlacement p, int g) { add("onAdClosed", p, g); }
        @Override public void onAdError(AdPlacement p, int g, String s) { add("onAdError", p, g, s); }
        @Override public void onAdLoadedId(AdPlacement p, String s) { add("onAdLoadedId", p, s); }
        @Override public void onAdCompleted(AdPlacement p, int g) { add("onAdCompleted", p, g); }
        @Override public void onAdClicked(AdPlacement p, int g) { add("onAdClicked", p, g); }
        @Override public void onAdOpened(AdPlacement p, int g) { add("onAdOpened", p, g); }
    }
}

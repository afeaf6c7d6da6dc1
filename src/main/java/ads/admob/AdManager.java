package ads.admob;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeAdOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The ads plug-in's single entry point: it holds the config, each ad id's load record, the id of
 * the banner on screen and the listener it hands to the AdMob, Facebook and Unity managers, which
 * it creates when first asked for them.
 */
public class AdManager {
    // Text and background colours of native ads by group position; null keeps the layout's own.
    public static int[] textColors;
    public static int[] backgroundColors;
    public static int adChoicesPlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;
    // Set when a Facebook full ad that waited past freezeThreshold is drawn for a forced show.
    public static boolean forceShowFlag;

    private static AdManager instance;

    private Context context;
    private AdConfig config = new AdConfig();
    private HashMap<String, LoadRecord> loadRecords = new HashMap<>();
    /**
     * Stays empty until setBannerId is called.
     */
    private String bannerId = "";
    private AdMobManager adMobManager;
    private FacebookAdManager facebookAdManager;
    private UnityAdManager unityAdManager;

    // Only full-screen ads (full, native full, video) report onAdShown, once per show, so
    // that is where today's count of shown full-screen ads goes up.
    private AdEventListener adEventListener = new AdEventListener() {
        @Override
        public void onAdShown(AdPlacement placement, int groupIndex, String source) {
            AdCounter.increment(context);
        }
    };

    private AdManager(Context context) {
        // Only the application context is kept, so the singleton holds no activity alive.
        this.context = context.getApplicationContext();
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    public AdConfig getConfig() {
        return config;
    }

    public AdMobManager getAdMobManager() {
        if (adMobManager == null) {
            adMobManager = new AdMobManager(context);
            // The listener is wired before the manager is handed out, so every show it reports
            // reaches AdCounter.
            adMobManager.setCallback(adEventListener);
        }
        return adMobManager;
    }

    public FacebookAdManager getFacebookAdManager() {
        if (facebookAdManager == null) {
            facebookAdManager = new FacebookAdManager(context);
            facebookAdManager.setAdListener(adEventListener);
        }
        return facebookAdManager;
    }

    /**
     * Unity needs an activity, so the manager is made here and set going by its init(Activity).
     */
    public UnityAdManager getUnityAdManager() {
        if (unityAdManager == null) {
            unityAdManager = new UnityAdManager();
        }
        return unityAdManager;
    }

    public AdEventListener getAdEventListener() {
        return adEventListener;
    }

    public void log(String message) {
        Log.d("AdManager", message);
    }

    public void logEvent(String event, String key, String value) {
        AnalyticsTracker.getInstance(context).logPropertyPair(event, key, value);
    }

    public void registerAdId(String id) {
        if (!loadRecords.containsKey(id)) {
            // A second call leaves the existing record, and its times, as they are.
            loadRecords.put(id, new LoadRecord());
        }
    }

    public void recordLoadResult(String id, boolean loaded) {
        registerAdId(id);
        LoadRecord record = loadRecords.get(id);
        if (loaded) {
            // A success clears failTime, which ends any cooldown for the id at once.
            record.loadTime = System.currentTimeMillis();
            record.failTime = 0;
        } else {
            // loadTime is kept on failure, so getFreezeInfo still measures from the last success.
            record.failTime = System.currentTimeMillis();
        }
    }

    /**
     * An id whose last load failed is held back for settings.errorCooldown seconds: ads already
     * loaded under it are not offered until it loads again or the time has passed.
     */
    public boolean isAdIdBlocked(String id) {
        LoadRecord record = loadRecords.get(id);
        // The limit is computed in long milliseconds, so 60 seconds gives 60000. A failTime of 0
        // means no failure.
        return record != null && record.failTime > 0 &&
                System.currentTimeMillis() - record.failTime < config.settings.errorCooldown * 1000L;
    }

    /**
     * Requests pause while every known id is held back, e.g. when the network is down.
     */
    public boolean isRequestDisabled() {
        // With no ids known yet, requests go ahead.
        if (loadRecords.isEmpty()) return false;
        for (String id : loadRecords.keySet()) {
            if (!isAdIdBlocked(id)) return false;
        }
        return true;
    }

    /**
     * Seconds since the id last loaded, i.e. how long its ad has waited; null if it never loaded.
     */
    public AdFreezeInfo getFreezeInfo(String id) {
        LoadRecord record = loadRecords.get(id);
        if (record == null || record.loadTime == 0) return null;
        AdFreezeInfo info = new AdFreezeInfo();
        // e.g. a load 90500 ms ago gives 90.5.
        info.freezeInterval = (System.currentTimeMillis() - record.loadTime) / 1000.0;
        return info;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    // -1: native ads keep their layout's background.
    public int getNativeBackgroundResource() {
        return -1;
    }

    // No test devices are set up in this app.
    public static List<String> getTestDevices(AdTestConfig platform) {
        return Collections.emptyList();
    }

    // Times in ms of an id's last successful and last failed load; 0 = none (a load clears the failure).
    private static class LoadRecord {
        long loadTime;
        long failTime;
    }
}

/*
 * Wraps the Unity Ads SDK for the full-screen and video units listed in AdManager's config. init
 * must run first: it decides which kinds are enabled, starts the SDK with a UnityAdsListener and
 * flattens the configured groups into AdEntry lists. The listener's callbacks move to the UI
 * thread, find entries by unit id, raise AdEventListener events and maintain each entry's ready
 * flag. That flag is set when the SDK reports a unit ready and is cleared on show and on finish.
 * Readiness queries need both the flag and UnityAds.isReady, while showAd picks the first flagged
 * entry; a finished video also drives the AdResultCallback.
 */
package ads.admob;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.core.misc.Utilities;

import java.util.ArrayList;

public class UnityAdManager {

    /**
     * Kept from init; used for SDK show calls and as the context for every AdManager and AdCounter
     * call in the listener.
     */
    private Activity activity;

    private long lastShownTime = -1;
    private String lastPlacement = "";

    /**
     * Set only when UnityAds.initialize is called and never reset to false, so a later init that
     * disables both kinds leaves it true.
     */
    private boolean initialized;
    /**
     * Flattened unit lists built by init; they are null until init reaches the building step, and
     * the show and readiness methods check for that.
     */
    private ArrayList<AdEntry> fullAds;
    private ArrayList<AdEntry> videoAds;
    /**
     * Receives reward or skip results only for video units; while it is null, finishes report
     * nothing to it.
     */
    private AdResultCallback callback;

    /**
     * Computed in init; fullAdEnabled gates the readiness queries but not showAd, and
     * videoAdEnabled is only used to decide whether to start the SDK.
     */
    private boolean fullAdEnabled;
    private boolean videoAdEnabled;
    private String placementTag = "";

    public void init(Activity activity) {
        this.activity = activity;
        AdConfig config = AdManager.getInstance(activity).getConfig();
        // Both the unity switch and the per-kind switches must equal exactly 1; any other value,
        // such as 2, counts as off.
        if (config.unityConfig.enabled != 1) {
            return;
        }
        if (TextUtils.isEmpty(config.unityConfig.gameId)) {
            return;
        }

        // Example: enabled 1 with count 0 leaves the kind off; with both kinds off,
        // UnityAds.initialize is skipped and isInitialized stays false.
        if (config.fullAdConfig.enabled == 1 && config.fullAdConfig.count > 0) {
            fullAdEnabled = true;
        } else {
            fullAdEnabled = false;
        }
        if (config.videoAdConfig.enabled == 1 && config.videoAdConfig.count > 0) {
            videoAdEnabled = true;
        } else {
            videoAdEnabled = false;
        }
        if (fullAdEnabled || videoAdEnabled) {
            // The listener is registered here with test mode false; its callbacks read fullAds and
            // videoAds, which are assigned only after this point.
            UnityAds.initialize(this.activity, config.unityConfig.gameId, new UnityAdsListener(), false);
            initialized = true;
        }

        // Entries are built even when neither kind is enabled; if init returned early above,
        // fullAds and videoAds stay null and the listener is never registered.
        ArrayList<AdEntry> adEntries = new ArrayList<AdEntry>();
        // groupIndex is the group's position in fullGroups and indexInGroup is the id's position
        // inside that group, so groups [a, b] and [c] give a(0,0), b(0,1) and c(1,0). The new list
        // replaces the old one, which drops any earlier ready flags.
        for (int i = 0; i < config.fullGroups.size(); i++) {
            int indexInGroup = 0;
            for (String unitId : config.fullGroups.get(i).ids) {
                AdEntry entry = new AdEntry();
                entry.unitId = unitId;
                entry.groupIndex = i;
                entry.indexInGroup = indexInGroup;
                adEntries.add(entry);
                indexInGroup++;
            }
        }
        fullAds = adEntries;
        adEntries = new ArrayList<AdEntry>();
        // Video units are numbered the same way from videoGroups, independently of the full list,
        // so both lists can contain a group 0.
        for (int i = 0; i < config.videoGroups.size(); i++) {
            int indexInGroup = 0;
            for (String unitId : config.videoGroups.get(i).ids) {
                AdEntry entry = new AdEntry();
                entry.unitId = unitId;
                entry.groupIndex = i;
                entry.indexInGroup = indexInGroup;
                adEntries.add(entry);
                indexInGroup++;
            }
        }
        videoAds = adEntries;

    }


    public boolean isInitialized() {
        return initialized;
    }

    public void setAdResultCallback(AdResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Gated on fullAdEnabled; scans fullAds, together with the SDK's own isReady.
     */
    public boolean hasReadyAd() {
        if (!fullAdEnabled) {
            return false;
        }
        for (int i = 0; fullAds != null && i < fullAds.size(); i++) {
            if (fullAds.get(i).ready && UnityAds.isReady(fullAds.get(i).unitId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as hasReadyAd, restricted to one group index; a group index with no entries
     * returns false.
     */
    public boolean isAdReady(int groupIndex) {
        if (!fullAdEnabled) {
            return false;
        }
        if (fullAds == null) {
            return false;
        }
        for (int i = 0; i < fullAds.size(); i++) {
            if (fullAds.get(i).groupIndex == groupIndex && fullAds.get(i).ready && UnityAds.isReady(fullAds.get(i).unitId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Narrows the test to one unit by group and position; out-of-range values match nothing and
     * return false.
     */
    public boolean isAdReady(int groupIndex, int indexInGroup) {
        if (!fullAdEnabled) {
            return false;
        }
        if (fullAds == null) {
            return false;
        }
        for (int i = 0; i < fullAds.size(); i++) {
            if (fullAds.get(i).groupIndex == groupIndex &&
                    fullAds.get(i).indexInGroup == indexInGroup &&
                    fullAds.get(i).ready && UnityAds.isReady(fullAds.get(i).unitId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first entry in list order whose local flag is set, without checking fullAdEnabled
     * or UnityAds.isReady; if no entry is flagged, nothing happens and no event is raised.
     */
    public void showAd(String placement) {
        if (fullAds == null) {
            return;
        }
        for (int i = 0; fullAds != null && i < fullAds.size(); i++) {
            AdEntry entry = fullAds.get(i);
            if (entry.ready) {
                showEntry(entry, placement);
                break;
            }
        }
    }

    /**
     * Same first-match rule, limited to one group.
     */
    public void showAd(int groupIndex, String placement) {
        if (fullAds == null) {
            return;
        }
        for (int i = 0; fullAds != null && i < fullAds.size(); i++) {
            AdEntry entry = fullAds.get(i);
            if (entry.groupIndex == groupIndex && entry.ready) {
                showEntry(entry, placement);
                break;
            }
        }
    }

    /**
     * Targets a single unit; if it is not flagged ready, the call does nothing.
     */
    public void showAd(int groupIndex, int indexInGroup, String placement) {
        if (fullAds == null) {
            return;
        }
        for (int i = 0; fullAds != null && i < fullAds.size(); i++) {
            AdEntry entry = fullAds.get(i);
            if (entry.groupIndex == groupIndex && entry.indexInGroup == indexInGroup && entry.ready) {
                showEntry(entry, placement);
                break;
            }
        }
    }

    /**
     * Clearing the flag before showing keeps a second showAd from picking the same unit until the
     * SDK reports it ready again.
     */
    private void showEntry(AdEntry entry, String placement) {
        entry.ready = false;
        lastPlacement = placement;
        UnityAds.show(activity, entry.unitId);
    }


    /**
     * Each callback posts its work through Utilities.runOnUiThread, so entry flags and listener
     * events are changed on the UI thread.
     */
    class UnityAdsListener implements IUnityAdsListener {
        private UnityAdsListener() {
        }

        @Override
        public void onUnityAdsReady(final String placementId) {
            Utilities.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int i;
                    // Both lists are searched, so a unit id configured in both kinds is marked
                    // ready in each; within one list, only the first matching entry is updated.
                    for (i = 0; i < fullAds.size(); i++) {
                        AdEntry entry = fullAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            // Logs the load with the kind tag and the unit id, then reports the
                            // group index and the unit id to AdEventListener before the flag is
                            // set.
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位_加载成功", "UNITY_FULL", placementId);
                            AdManager.getInstance(activity).getAdEventListener().onAdLoaded(AdPlacement.FULL, entry.groupIndex);
                            AdManager.getInstance(activity).getAdEventListener().onAdLoadedId(AdPlacement.FULL, entry.unitId);
                            entry.ready = true;
                            break;
                        }
                    }
                    for (i = 0; i < videoAds.size(); i++) {
                        AdEntry entry = videoAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位_加载成功", "UNITY_VIDEO", placementId);
                            AdManager.getInstance(activity).getAdEventListener().onAdLoaded(AdPlacement.VIDEO, entry.groupIndex);
                            AdManager.getInstance(activity).getAdEventListener().onAdLoadedId(AdPlacement.VIDEO, entry.unitId);

                            entry.ready = true;
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onUnityAdsStart(final String placementId) {
            Utilities.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unity reports no onAdShown, so its shows are counted here.
                    AdCounter.increment(activity);
                    // Within each list, only the first matching entry raises onAdOpened; ids found
                    // in neither list are still counted by AdCounter above.
                    for (int i = 0; i < fullAds.size(); i++) {
                        AdEntry entry = fullAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位_显示", "UNITY_FULL", placementId);
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位", placementId, "显示_FULL");
                            AdManager.getInstance(activity).getAdEventListener().onAdOpened(AdPlacement.FULL, entry.groupIndex);
                            break;
                        }
                    }
                    for (int i = 0; i < videoAds.size(); i++) {
                        AdEntry entry = videoAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位_显示", "UNITY_VIDEO", placementId);
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位", placementId, "显示_VIDEO");
                            AdManager.getInstance(activity).logEvent("ADSDK_广告位_VIDEO", "显示_" + placementTag, placementId);

                            AdManager.getInstance(activity).getAdEventListener().onAdOpened(AdPlacement.VIDEO, entry.groupIndex);
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
            Utilities.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onAdCompleted fires for every finish state, including skips, and the entry's
                    // flag is cleared.
                    for (int i = 0; i < fullAds.size(); i++) {
                        AdEntry entry = fullAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            AdManager.getInstance(activity).getAdEventListener().onAdCompleted(AdPlacement.FULL, entry.groupIndex);
                            entry.ready = false;
                            break;
                        }
                    }
                    for (int i = 0; i < videoAds.size(); i++) {
                        AdEntry entry = videoAds.get(i);
                        if (entry.unitId.equals(placementId)) {
                            AdManager.getInstance(activity).getAdEventListener().onAdCompleted(AdPlacement.VIDEO, entry.groupIndex);

                            entry.ready = false;
                            // Only video units reach the result callback: COMPLETED yields
                            // onRewarded, and any other finish state yields onSkipped.
                            if (callback != null) {
                                if (finishState == UnityAds.FinishState.COMPLETED) {
                                    callback.onRewarded();
                                } else {
                                    callback.onSkipped();
                                }
                            }
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, final String message) {
            Utilities.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The SDK error callback carries no unit id, so every error is reported as a
                    // VIDEO error for group 0 with the SDK message.
                    AdManager.getInstance(activity).getAdEventListener().onAdError(AdPlacement.VIDEO, 0, message);
                }
            });
        }
    }

    /**
     * One configured unit: its position in the config groups, plus a ready flag that the listener
     * sets and that showEntry and the finish callback clear.
     */
    class AdEntry {
        public int groupIndex;
        public int indexInGroup;
        public String unitId;
        public boolean ready;

        private AdEntry() {
        }
    }

}

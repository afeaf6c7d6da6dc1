package com.unity3d.ads;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Unity Ads' UnityAds. The real SDK learns its placements from Unity's servers; this
 * one has none of its own. initialize keeps the listener it receives (and forgets earlier ready
 * placements); a test or example reports a placement ready through it with
 * {@link #reportReady(String)}, after which isReady(placementId) is true. show() reports start,
 * then finish COMPLETED, unless a test has made the placement fail with
 * {@link #setShowError(String, UnityAdsError)} (null clears): then it reports that error and
 * finish ERROR.
 */
public class UnityAds {
    private static IUnityAdsListener listener;
    private static final Set<String> readyPlacements = new HashSet<String>();
    private static final Map<String, UnityAdsError> showErrors = new HashMap<String, UnityAdsError>();

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        SHOW_ERROR, INTERNAL_ERROR
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        readyPlacements.clear();
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (listener == null) return;
        UnityAdsError error = showErrors.get(placementId);
        if (error != null) {
            listener.onUnityAdsError(error, "Placeholder placement " + placementId + " failed to show");
            listener.onUnityAdsFinish(placementId, FinishState.ERROR);
            return;
        }
        // Both callbacks run before show() returns; in Unity Ads they come later, while the ad
        // plays.
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }

    /** Test hook: reports placementId ready through the listener kept by initialize. */
    public static void reportReady(String placementId) {
        readyPlacements.add(placementId);
        if (listener != null) listener.onUnityAdsReady(placementId);
    }

    /** Test hook: show() of placementId fails with error; null clears. */
    public static void setShowError(String placementId, UnityAdsError error) {
        if (error == null) {
            showErrors.remove(placementId);
        } else {
            showErrors.put(placementId, error);
        }
    }
}

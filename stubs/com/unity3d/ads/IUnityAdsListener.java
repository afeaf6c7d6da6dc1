package com.unity3d.ads;

/**
 * Stand-in for Unity Ads' IUnityAdsListener: the events of Unity's placements.
 */
public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}

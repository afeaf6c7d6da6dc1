package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' MobileAds: hands out the rewarded video ad and holds the one
 * test hook of this stand-in. Every load of an ad unit answers as loaded, unless a test has made
 * that unit fail with {@link #setLoadError(String, Integer)}, e.g.
 * {@code MobileAds.setLoadError("unit-1", AdRequest.ERROR_CODE_NO_FILL)}; null clears it.
 */
public class MobileAds {
    private static final Map<String, Integer> loadErrors = new HashMap<String, Integer>();

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /** Test hook: loads of adUnitId fail with errorCode (an AdRequest.ERROR_CODE_*); null clears. */
    public static void setLoadError(String adUnitId, Integer errorCode) {
        if (errorCode == null) {
            loadErrors.remove(adUnitId);
        } else {
            loadErrors.put(adUnitId, errorCode);
        }
    }

    /** The error code a load of adUnitId answers with, or null when it loads. */
    public static Integer getLoadError(String adUnitId) {
        return loadErrors.get(adUnitId);
    }
}

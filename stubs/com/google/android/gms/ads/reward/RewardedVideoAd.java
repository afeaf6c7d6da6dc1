package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd: each loadAd answers once, posted on the main
 * looper, as loaded or, for a unit made to fail with MobileAds.setLoadError, as failed. The managers
 * never show one, so it has no show().
 */
public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Integer error = MobileAds.getLoadError(adUnitId);
                if (listener == null) return;
                if (error != null) {
                    listener.onRewardedVideoAdFailedToLoad(error);
                } else {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }
}

package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd: each loadAd answers once, posted on the main
 * looper, as loaded or, for a unit made to fail with MobileAds.setLoadError, as failed. show() of
 * a loaded ad reports opened, started, completed and rewarded, then (posted) closed; it plays no
 * video.
 */
public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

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
                loaded = error == null;
                if (listener == null) return;
                if (error != null) {
                    listener.onRewardedVideoAdFailedToLoad(error);
                } else {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded || listener == null) return;
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}

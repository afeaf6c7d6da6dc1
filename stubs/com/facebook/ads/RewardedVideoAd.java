package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's RewardedVideoAd: each loadAd answers once, posted on the
 * main looper, as loaded or, for a placement made to fail with AdSettings.setLoadError, as failed.
 * The managers never show one, so it has no show().
 */
public class RewardedVideoAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdSettings.getLoadError(placementId);
                if (listener == null) return;
                if (error != null) {
                    listener.onError(RewardedVideoAd.this, error);
                } else {
                    listener.onAdLoaded(RewardedVideoAd.this);
                }
            }
        });
    }
}

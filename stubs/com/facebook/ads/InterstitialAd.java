package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd: each loadAd answers once, posted on the
 * main looper, as loaded or, for a placement made to fail with AdSettings.setLoadError, as failed.
 * show() of a loaded ad reports it displayed and its impression, then (posted) dismissed; it shows
 * no screen of its own.
 */
public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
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
                loaded = error == null;
                if (listener == null) return;
                if (error != null) {
                    listener.onError(InterstitialAd.this, error);
                } else {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public void show() {
        // Without a listener this show does nothing and the ad stays loaded; Audience Network
        // shows it regardless.
        if (!loaded || listener == null) return;
        loaded = false;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }
}

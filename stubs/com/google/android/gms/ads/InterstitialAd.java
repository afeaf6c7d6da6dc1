package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd: each loadAd answers once, posted on the main
 * looper, as loaded or, for a unit made to fail with MobileAds.setLoadError, as failed. show() of
 * a loaded ad reports it opened, then (posted) closed; it shows no screen of its own.
 */
public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null ad unit id just loads here; Google Mobile Ads throws when it is unset
                // before loadAd.
                Integer error = MobileAds.getLoadError(adUnitId);
                loaded = error == null;
                if (adListener == null) return;
                if (error != null) {
                    adListener.onAdFailedToLoad(error);
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (adListener != null) adListener.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}

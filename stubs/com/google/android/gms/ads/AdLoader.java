package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Stand-in for Google Mobile Ads' AdLoader (native ads): each loadAd answers once, posted on the
 * main looper, with a placeholder UnifiedNativeAd named after the ad unit or, for a unit made to
 * fail with MobileAds.setLoadError, with onAdFailedToLoad.
 */
public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.loadedListener = builder.loadedListener;
        this.adListener = builder.adListener;
    }

    /**
     * The request is ignored here, while in Google Mobile Ads it shapes which ad is served.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Integer error = MobileAds.getLoadError(adUnitId);
                if (error != null) {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                } else if (loadedListener != null) {
                    loadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(adUnitId, adListener));
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.loadedListener = listener;
            return this;
        }

        /**
         * This stub drops the options, while Google Mobile Ads applies them to the native ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' UnifiedNativeAd: a placeholder native ad whose texts name the ad
 * unit it came from and whose image and icon are plain colours, without video. The AdLoader's
 * listener hears of its impression (once) and clicks through UnifiedNativeAdView.
 */
public class UnifiedNativeAd extends NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final VideoController videoController = new VideoController();
    private boolean impressionReported;

    /** Hears of a native ad that AdLoader loaded. */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public UnifiedNativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Placeholder ad " + adUnitId;
    }

    public String getBody() {
        return "Placeholder ad from ad unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return new ColorImage(Color.rgb(251, 188, 5));
    }

    public List<NativeAd.Image> getImages() {
        List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
        images.add(new ColorImage(Color.rgb(66, 133, 244)));
        return images;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    void reportImpression() {
        if (!impressionReported) {
            impressionReported = true;
            if (adListener != null) adListener.onAdImpression();
        }
    }

    void reportClick() {
        if (adListener != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }

    private static class ColorImage extends NativeAd.Image {
        private final int color;

        ColorImage(int color) {
            this.color = color;
        }

        @Override
        public Drawable getDrawable() {
            return new ColorDrawable(color);
        }
    }
}

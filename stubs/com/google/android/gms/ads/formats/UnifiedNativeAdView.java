package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' UnifiedNativeAdView: the root of a native ad layout. Once
 * setNativeAd is called, the ad reports its impression when this view is attached to a window, and
 * a click on any asset view set on it (headline, body, call to action, icon, image, media) reports
 * clicked, opened and left application. The media view shows the ad's plain coloured image.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private final List<View> assetViews = new ArrayList<View>();
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        addAssetView(view);
    }

    public void setBodyView(View view) {
        addAssetView(view);
    }

    public void setCallToActionView(View view) {
        addAssetView(view);
    }

    public void setIconView(View view) {
        addAssetView(view);
    }

    public void setImageView(View view) {
        addAssetView(view);
    }

    public void setMediaView(MediaView view) {
        this.mediaView = view;
        addAssetView(view);
    }

    private void addAssetView(View view) {
        if (view != null && !assetViews.contains(view)) {
            assetViews.add(view);
        }
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        this.nativeAd = ad;
        if (mediaView != null) {
            mediaView.setBackground(ad.getImages().get(0).getDrawable());
        }
        for (View view : assetViews) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.reportClick();
                }
            });
        }
        if (isAttachedToWindow()) {
            ad.reportImpression();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            nativeAd.reportImpression();
        }
    }
}

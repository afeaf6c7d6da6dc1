package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAd: a placeholder native ad (see NativeAdBase);
 * registering a view gives the media and icon views plain colours.
 */
public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView) {
        registerViewForInteraction(view, mediaView, adIconView, null);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView,
                                           List<View> clickableViews) {
        if (mediaView != null) mediaView.setBackground(new ColorDrawable(Color.rgb(59, 89, 152)));
        if (adIconView != null) adIconView.setBackground(new ColorDrawable(Color.rgb(66, 183, 42)));
        registerView(view, clickableViews);
    }
}

package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeBannerAd: a placeholder native banner ad (see
 * NativeAdBase); registering a view gives the icon view a plain colour.
 */
public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, AdIconView adIconView) {
        registerViewForInteraction(view, adIconView, null);
    }

    public void registerViewForInteraction(View view, AdIconView adIconView, List<View> clickableViews) {
        if (adIconView != null) adIconView.setBackground(new ColorDrawable(Color.rgb(66, 183, 42)));
        registerView(view, clickableViews);
    }
}

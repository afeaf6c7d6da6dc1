/*
 * The caller fills the static fields and then starts this activity. onCreate takes the ad and its
 * position from them and binds the ad into an inflated UnifiedNativeAdView. onDestroy then reports
 * the close.
 */
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import ads.admob.AdManager;
import ads.admob.AdPlacement;

/**
 * Shows the AdMob native ad that AdMobManager put in the static fields full screen. The close
 * button or back closes it, and the close is reported to AdManager's listener as NATIVE_FULL.
 */
public class AdmobAdActivity extends Activity {
    public static UnifiedNativeAd nativeAd;
    public static String adUnitId;
    public static int position;
    public static int index;

    private int shownPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The position is copied at once, so the close reported later names this page's position
        // even if the static field is set again for another ad.
        shownPosition = position;
        // With no ad the page finishes at once. onDestroy still sees it finishing and reports a
        // close for the copied position.
        if (nativeAd == null) {
            finish();
            return;
        }

        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                .inflate(R.layout.adsplugin_activity_admob_ad, null);
        setContentView(adView);

        TextView title = adView.findViewById(R.id.ads_plugin_native_ad_title);
        TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);
        TextView callToAction = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ads_plugin_native_ad_icon);
        MediaView mediaView = adView.findViewById(R.id.ads_plugin_native_ad_media);

        title.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        // An AdMob native ad may come without an icon, so then the icon view is left empty.
        if (nativeAd.getIcon() != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        adView.setHeadlineView(title);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        adView.setMediaView(mediaView);
        // setNativeAd comes after each asset view is set, so the SDK tracks impressions and clicks
        // on those views.
        adView.setNativeAd(nativeAd);

        adView.findViewById(R.id.ads_plugin_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A destroy from a configuration change is not finishing and reports nothing. Only a real
        // close goes to the listener.
        if (isFinishing()) {
            AdManager.getInstance(this).getAdEventListener()
                    .onAdClosed(AdPlacement.NATIVE_FULL, shownPosition);
        }
        super.onDestroy();
    }
}

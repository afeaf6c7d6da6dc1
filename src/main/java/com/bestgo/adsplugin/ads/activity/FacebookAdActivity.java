/*
 * The caller fills the static fields and then starts this activity. onCreate copies the position,
 * fills a fixed layout with the Facebook ad's texts and AdChoices badge, and registers the views
 * for interaction. onDestroy reports the close.
 */
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import ads.admob.AdManager;
import ads.admob.AdPlacement;

/**
 * Shows the Facebook native ad that FacebookAdManager put in the static fields full screen. The
 * close button or back closes it, and the close is reported to AdManager's listener as NATIVE_FULL.
 */
public class FacebookAdActivity extends Activity {
    public static NativeAd nativeAd;
    public static String adId;
    public static int position;
    public static int index;

    private int shownPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The position is copied at once, so the close names this page's position even if the
        // static field is set again before it closes.
        shownPosition = position;
        // With no ad the page finishes straight away. onDestroy then still reports a close for the
        // copied position.
        if (nativeAd == null) {
            finish();
            return;
        }

        setContentView(R.layout.adsplugin_activity_facebook_ad);
        View adUnit = findViewById(R.id.ads_plugin_native_ad_unit);
        TextView title = findViewById(R.id.ads_plugin_native_ad_title);
        TextView body = findViewById(R.id.ads_plugin_native_ad_body);
        Button callToAction = findViewById(R.id.ads_plugin_native_ad_call_to_action);
        AdIconView icon = findViewById(R.id.ads_plugin_native_ad_icon);
        MediaView mediaView = findViewById(R.id.ads_plugin_native_ad_media);
        LinearLayout choicesContainer = findViewById(R.id.ads_plugin_ad_choices_container);

        title.setText(nativeAd.getAdHeadline());
        body.setText(nativeAd.getAdBodyText());
        callToAction.setText(nativeAd.getAdCallToAction());
        choicesContainer.addView(new AdChoicesView(this, nativeAd, true));

        // Passing this list makes only the title and call-to-action clickable. The whole unit,
        // with its media and icon views, is still handed over for the ad to be tracked.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(title);
        clickViews.add(callToAction);
        nativeAd.registerViewForInteraction(adUnit, mediaView, icon, clickViews);

        findViewById(R.id.ads_plugin_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only a real close is reported. A destroy for a configuration change is not finishing and
        // sends nothing.
        if (isFinishing()) {
            AdManager.getInstance(this).getAdEventListener()
                    .onAdClosed(AdPlacement.NATIVE_FULL, shownPosition);
        }
        super.onDestroy();
    }
}

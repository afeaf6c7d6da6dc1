package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAdBase, what NativeAd and NativeBannerAd share:
 * each loadAd answers once, posted on the main looper, with a placeholder ad whose texts name the
 * placement it came from or, for a placement made to fail with AdSettings.setLoadError, as failed.
 * A view registered for interaction reports the ad's impression (once) when it is attached to a
 * window; a click on the registered view, or on each of the given click views, reports the click.
 */
public abstract class NativeAdBase implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean impressionReported;
    private View registeredView;
    private final List<View> clickViews = new ArrayList<View>();
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            reportImpression();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    public NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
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
                // With no listener set, the answer is dropped here; Audience Network loads the ad
                // without one.
                if (listener == null) return;
                AdError error = AdSettings.getLoadError(placementId);
                if (error != null) {
                    listener.onError(NativeAdBase.this, error);
                } else {
                    listener.onAdLoaded(NativeAdBase.this);
                }
            }
        });
    }

    public String getAdHeadline() {
        // Gives text even before a load or after a failed one; Audience Network has none until the
        // ad loads.
        return "Placeholder ad " + placementId;
    }

    public String getAdBodyText() {
        return "Placeholder ad from placement " + placementId;
    }

    public String getAdUntrimmedBodyText() {
        return getAdBodyText();
    }

    public String getAdCallToAction() {
        return "Open";
    }

    /** Registers view for the impression and makes views (or view itself when null) report clicks. */
    void registerView(View view, List<View> views) {
        unregisterView();
        registeredView = view;
        if (views == null) {
            clickViews.add(view);
        } else {
            for (View clickView : views) {
                if (clickView != null) clickViews.add(clickView);
            }
        }
        for (View clickView : clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAdClicked(NativeAdBase.this);
                }
            });
        }
        view.addOnAttachStateChangeListener(attachListener);
        if (view.isAttachedToWindow()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportImpression();
                }
            });
        }
    }

    public void unregisterView() {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
        if (registeredView != null) {
            registeredView.removeOnAttachStateChangeListener(attachListener);
            registeredView = null;
        }
    }

    private void reportImpression() {
        if (!impressionReported) {
            impressionReported = true;
            if (listener != null) listener.onLoggingImpression(this);
        }
    }
}

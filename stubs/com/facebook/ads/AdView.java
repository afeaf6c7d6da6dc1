package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Facebook Audience Network's AdView (a banner): each loadAd answers once, posted on
 * the main looper, as loaded (a plain coloured full-width placeholder of the size's height is
 * shown) or, for a placement made to fail with AdSettings.setLoadError, as failed. A loaded banner
 * reports its impression once it is attached to a window; a click on it reports the click.
 */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;
    private View placeholder;
    private boolean loaded;
    private boolean impressionPending;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only reports onAdClicked here; Audience Network also opens the ad's
                // destination.
                if (loaded && listener != null) listener.onAdClicked(AdView.this);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdSettings.getLoadError(placementId);
                if (error != null) {
                    if (listener != null) listener.onError(AdView.this, error);
                    return;
                }
                showPlaceholder();
                loaded = true;
                impressionPending = true;
                if (listener != null) listener.onAdLoaded(AdView.this);
                if (isAttachedToWindow()) reportImpression();
            }
        });
    }

    private void showPlaceholder() {
        if (placeholder != null) return;
        int height = (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
        placeholder = new View(getContext());
        placeholder.setBackground(new ColorDrawable(Color.rgb(59, 89, 152)));
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    private void reportImpression() {
        if (impressionPending) {
            impressionPending = false;
            if (listener != null) listener.onLoggingImpression(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }
}

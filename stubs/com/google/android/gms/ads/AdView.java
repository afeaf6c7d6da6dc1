package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView (a banner): each loadAd answers once, posted on the main
 * looper, as loaded (a plain coloured placeholder of the ad size is shown) or, for a unit made to
 * fail with MobileAds.setLoadError, as failed. A loaded banner reports its impression once it is
 * attached to a window; a click on it reports clicked, opened and left application.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private View placeholder;
    private boolean loaded;
    private boolean impressionPending;

    public AdView(Context context) {
        super(context);
        init();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                    adListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Integer error = MobileAds.getLoadError(adUnitId);
                if (error != null) {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                    return;
                }
                showPlaceholder();
                loaded = true;
                impressionPending = true;
                if (adListener != null) adListener.onAdLoaded();
                if (isAttachedToWindow()) reportImpression();
            }
        });
    }

    private void showPlaceholder() {
        if (placeholder != null) return;
        float density = getResources().getDisplayMetrics().density;
        int width = LayoutParams.MATCH_PARENT;
        int height = (int) (50 * density);
        // A missing size gives a full-width 50 dp banner here; Google Mobile Ads throws when size
        // or unit id is unset before loadAd.
        if (adSize != null) {
            if (adSize.getWidth() > 0) width = (int) (adSize.getWidth() * density);
            if (adSize.getHeight() > 0) height = (int) (adSize.getHeight() * density);
        }
        placeholder = new View(getContext());
        placeholder.setBackground(new ColorDrawable(Color.rgb(66, 133, 244)));
        addView(placeholder, new LayoutParams(width, height));
    }

    private void reportImpression() {
        if (impressionPending) {
            impressionPending = false;
            if (adListener != null) adListener.onAdImpression();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }
}

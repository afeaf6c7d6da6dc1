package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Facebook Audience Network's AdChoicesView: the small AdChoices mark of a native ad,
 * drawn as a plain grey square of 16 dp.
 */
public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context) {
        super(context);
        init();
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The ad and expandable are ignored in this stub, unlike Audience Network, which uses them.
     */
    public AdChoicesView(Context context, NativeAdBase ad, boolean expandable) {
        super(context);
        init();
    }

    private void init() {
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setBackground(new ColorDrawable(Color.GRAY));
    }
}

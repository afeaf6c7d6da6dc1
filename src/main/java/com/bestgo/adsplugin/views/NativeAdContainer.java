package com.bestgo.adsplugin.views;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * Holds the view of one native ad. The managers reuse it for each bind and do not hand out an ad
 * whose container is blocked.
 */
public class NativeAdContainer extends FrameLayout {
    public NativeAdContainer(Context context) {
        super(context);
    }

    /**
     * True while the container is in a window but no part of it is on screen (hidden, covered by
     * its parent's bounds or of no size), so the ad it shows cannot be seen.
     */
    public boolean isBlocked() {
        // A container in no window counts as not blocked. getGlobalVisibleRect is false when no
        // part of the view shows on screen.
        return getWindowToken() != null && !getGlobalVisibleRect(new Rect());
    }
}

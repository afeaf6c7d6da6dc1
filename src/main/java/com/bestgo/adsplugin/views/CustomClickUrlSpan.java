package com.bestgo.adsplugin.views;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A link that hands its click to a listener instead of opening the URL itself.
 */
public class CustomClickUrlSpan extends URLSpan {
    private final OnSpanClickListener listener;

    public CustomClickUrlSpan(String url, OnSpanClickListener listener) {
        super(url);
        this.listener = listener;
    }

    /**
     * super is not called, so the URL is never opened here. A null listener fails only at click
     * time.
     */
    @Override
    public void onClick(View widget) {
        listener.onSpanClick(widget);
    }

    public interface OnSpanClickListener {
        void onSpanClick(View v);
    }
}

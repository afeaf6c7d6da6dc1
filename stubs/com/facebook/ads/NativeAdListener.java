package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdListener: an AdListener of native ads, which
 * also hears the media downloaded (the placeholder has none to download).
 */
public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}

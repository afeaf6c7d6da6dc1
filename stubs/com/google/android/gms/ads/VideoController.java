package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoController: placeholder native ads carry no video.
 */
public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoOptions: the options are taken and dropped; placeholder
 * ads have no video.
 */
public class VideoOptions {
    private VideoOptions() {
    }

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}

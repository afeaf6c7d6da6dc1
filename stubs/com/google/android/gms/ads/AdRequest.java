package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest: an empty request; its builder takes test devices and
 * drops them. The error codes are those a load may fail with (see MobileAds.setLoadError).
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

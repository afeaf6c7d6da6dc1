package com.facebook.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Facebook Audience Network's AdSettings: takes test devices (and drops them) and
 * holds the one test hook of this stand-in. Every load of a placement answers as loaded, unless a
 * test has made that placement fail with {@link #setLoadError(String, AdError)}, e.g.
 * {@code AdSettings.setLoadError("placement-1", AdError.NO_FILL)}; null clears it.
 */
public class AdSettings {
    private static final Map<String, AdError> loadErrors = new HashMap<String, AdError>();

    public static void addTestDevice(String deviceId) {
    }

    /** Test hook: loads of placementId fail with error; null clears. */
    public static void setLoadError(String placementId, AdError error) {
        if (error == null) {
            loadErrors.remove(placementId);
        } else {
            loadErrors.put(placementId, error);
        }
    }

    /** The error a load of placementId answers with, or null when it loads. */
    static AdError getLoadError(String placementId) {
        return loadErrors.get(placementId);
    }
}

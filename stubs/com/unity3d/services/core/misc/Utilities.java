package com.unity3d.services.core.misc;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Unity Ads' Utilities: runOnUiThread posts the runnable to the main looper.
 */
public class Utilities {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

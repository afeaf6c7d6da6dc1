package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bestgo.adsplugin.R;

import ads.admob.AdManager;
import ads.admob.FacebookAdManager;
import ads.admob.SimpleCallback;

/**
 * The loading page shown before a full-screen ad. Once it has been up for SHOW_TIME it runs (and
 * clears) the action FacebookAdManager left for it, which shows the ad, and finishes.
 */
public class LoadingActivity extends Activity {
    /**
     * In milliseconds.
     */
    private static final long SHOW_TIME = 1000;

    // Pages up now; the managers may open a second one while one is up.
    private static int showingCount;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isShowing(Context context) {
        // The context is not used, because the count covers the whole process.
        return showingCount > 0;
    }

    public static void start(Context context) {
        // A second start while a page is up is dropped.
        if (isShowing(context))
            return;
        Intent intent = new Intent(context, LoadingActivity.class);
        // NEW_TASK is needed because context might not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adsplugin_activity_loading);
        showingCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FacebookAdManager manager = AdManager.getInstance(LoadingActivity.this).getFacebookAdManager();
                SimpleCallback action = manager.getPendingAction();
                // Cleared before running, so an action runs at most once.
                manager.setPendingAction(null);
                if (action != null)
                    action.onDone();
                finish();
            }
        }, SHOW_TIME);
    }

    @Override
    protected void onDestroy() {
        // Drops the delayed run, so a page closed early never runs the action, and the action
        // stays set in the manager.
        handler.removeCallbacksAndMessages(null);
        // Pairs with the increment in onCreate.
        showingCount--;
        super.onDestroy();
    }
}

/*
 * Robolectric tests for the ad plugin's full-screen native ad pages, for both the AdMob and
 * Facebook managers, and for its loading page. setUp gives each test a new AdManager and a zeroed
 * loading-page counter through reflection. It records every reported close in closed and sets two
 * native-full groups, of which only the second holds an id. Each test acts through a manager, then
 * startNext takes the activity that was launched and builds it, and assertShownThenClosed checks
 * what that page shows and reports.
 */
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bestgo.adsplugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ads.admob.AdConfig;
import ads.admob.AdEventListener;
import ads.admob.AdManager;
import ads.admob.AdMobManager;
import ads.admob.AdPlacement;
import ads.admob.FacebookAdManager;
import ads.admob.SimpleCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsPluginActivitiesTest {
    private Application app;
    /**
     * Each close is recorded as placement and group id joined by a space, for example NATIVE_FULL
     * 1; tests compare the whole list, so an extra close would fail them.
     */
    private final List<String> closed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance lets getInstance below build a fresh manager, so groups
        // added to the config by an earlier test do not pile up before the ids are set.
        setStatic(AdManager.class, "instance", null);
        setStatic(LoadingActivity.class, "showingCount", 0);
        AdManager manager = AdManager.getInstance(app);
        // The listener goes straight into the manager's private field, so closes can be observed
        // without any other setup.
        Field listener = AdManager.class.getDeclaredField("adEventListener");
        listener.setAccessible(true);
        listener.set(manager, new AdEventListener() {
            @Override
            public void onAdClosed(AdPlacement placement, int groupId) {
                closed.add(placement + " " + groupId);
            }
        });
        // Group 0 has no ids, so the ad comes from group (position) 1.
        AdConfig config = manager.getConfig();
        config.nativeFullGroups.add(new AdConfig.AdGroup());
        config.nativeFullGroups.add(new AdConfig.AdGroup());
        config.nativeFullGroups.get(1).ids.add("full-id");
    }

    @Test
    public void admobNativeFullIsShownFullScreenAndItsCloseReported() {
        AdMobManager admob = AdManager.getInstance(app).getAdMobManager();
        admob.setNativeFullEnabled(true);
        admob.requestNativeFull();
        // Runs the work the request queued on the main looper, so the ad is ready when show is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        admob.showNativeFull("home");

        ActivityController<AdmobAdActivity> controller = startNext(AdmobAdActivity.class);
        assertShownThenClosed(controller);
    }

    @Test
    public void facebookNativeFullIsShownFullScreenAndItsCloseReported() {
        FacebookAdManager facebook = AdManager.getInstance(app).getFacebookAdManager();
        facebook.setNativeFullEnabled(true);
        facebook.requestNativeFull();
        shadowOf(Looper.getMainLooper()).idle();
        facebook.showNativeFull("home");

        ActivityController<FacebookAdActivity> controller = startNext(FacebookAdActivity.class);
        assertShownThenClosed(controller);
    }

    @Test
    public void loadingPageRunsFacebooksPendingActionOnceUpThenFinishes() {
        FacebookAdManager facebook = AdManager.getInstance(app).getFacebookAdManager();
        final List<String> runs = new ArrayList<>();
        facebook.setPendingAction(new SimpleCallback() {
            @Override
            public void onDone() {
                runs.add("show");
            }
        });
        assertFalse(LoadingActivity.isShowing(app));
        LoadingActivity.start(app);
        ActivityController<LoadingActivity> controller = startNext(LoadingActivity.class);
        assertTrue(LoadingActivity.isShowing(app));
        // A second start while the page is up opens no other page.
        LoadingActivity.start(app);
        // Null here because startNext already took the first intent and the second start queued
        // none.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(runs.isEmpty());

        // Advancing the clock one second lets the pending action run once, be cleared from the
        // manager, and the page finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("show"), runs);
        assertNull(facebook.getPendingAction());
        assertTrue(controller.get().isFinishing());
        // Only once the activity is destroyed does isShowing drop back to false.
        controller.pause().stop().destroy();
        assertFalse(LoadingActivity.isShowing(app));
    }

    /**
     * The title must name the id from group 1, a click on the close view must finish the page, and
     * after teardown exactly one close, NATIVE_FULL with group 1, must have been reported.
     */
    private void assertShownThenClosed(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        TextView title = activity.findViewById(R.id.ads_plugin_native_ad_title);
        assertEquals("Placeholder ad full-id", title.getText().toString());
        activity.findViewById(R.id.ads_plugin_close).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("NATIVE_FULL 1"), closed);
    }

    /**
     * Takes the intent most recently queued by startActivity; if none was queued the intent is
     * null and the class check throws. setup() then runs the page through create, start and resume
     * with that intent.
     */
    private <T extends Activity> ActivityController<T> startNext(Class<T> activityClass) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * A null receiver is accepted because the field is static; setAccessible lets private fields
     * be changed.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

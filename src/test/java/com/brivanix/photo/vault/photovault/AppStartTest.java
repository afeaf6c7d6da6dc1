/*
 * Launches the app the way the system does and checks that its first visible screen has text. The
 * launcher intent is resolved through the package manager, and the first matching activity is
 * built with it. If that activity started another at once, that one is built and used instead.
 * collectTexts then walks the decor view tree, and the texts found are printed.
 */
package com.brivanix.photo.vault.photovault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app in its host as Android would: the manifest's launcher activity, resolved through the
 * package manager, and prints the texts of the first screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsFirstScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage restricts the query to this app's own activities, so an empty list means the
        // app declares no launcher activity.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertFalse("no launcher activity", found.isEmpty());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // An activity that the launcher starts at once (the welcome page) is what shows on top.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Only one forward is followed; a page that itself started yet another at once would be
        // read as it is.
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Started " + launcher.getName() + ", " + activity.getClass().getSimpleName() + "'s first screen shows: " + texts);
        assertTrue(texts.size() > 0);
    }

    private static void collectTexts(View view, List<String> out) {
        // A view that is invisible or gone hides its whole subtree, so its children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so a screen of blank labels fails the final assertion.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

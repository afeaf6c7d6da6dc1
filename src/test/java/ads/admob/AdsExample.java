/*
 * Runs one full-screen ad through configuration, request, load and show. It prints the callback's
 * ready and closed lines and the hasFull result instead of asserting anything.
 */
package ads.admob;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: configures the ads plug-in and drives the AdMob manager through request,
 * ready and show (against the Google Mobile Ads stand-in). Run: mvn -q test -Dtest=AdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    @Test
    public void requestReadyShow() {
        Context context = RuntimeEnvironment.getApplication();
        AdConfig config = AdManager.getInstance(context).getConfig();
        AdConfig.AdGroup group = new AdConfig.AdGroup();
        group.ids.add("example-full-id");
        // A single group holding one id is enough for requestFull to have something to request.
        config.fullGroups.add(group);

        AdMobManager admob = AdManager.getInstance(context).getAdMobManager();
        // Only the loaded and closed callbacks are overridden; any other event gets
        // AdEventListener's own behaviour.
        admob.setCallback(new AdEventListener() {
            @Override
            public void onAdLoaded(AdPlacement placement, int groupId) {
                System.out.println("ready: " + placement + " of group " + groupId);
            }

            @Override
            public void onAdClosed(AdPlacement placement, int groupId) {
                System.out.println("closed: " + placement + " of group " + groupId);
            }
        });
        admob.setFullEnabled(true);
        admob.requestFull();
        // The load completes only when the main looper runs its queued work, so hasFull is printed
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hasFull: " + admob.hasFull());
        admob.showFull("example");
        // Idling again lets the show and close callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

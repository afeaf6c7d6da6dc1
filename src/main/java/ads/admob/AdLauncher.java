package ads.admob;

import android.content.Context;

/**
 * Opens an ad through the ads plug-in, for the "ad" entries of the photo grids: the first ready
 * full-screen ad, AdMob before Facebook, then a native full-screen one.
 */
public class AdLauncher {

    private static final String PLACEMENT = "photo_grid";

    public static void open(Context context) {
        AdManager adManager = AdManager.getInstance(context);
        AdMobManager adMob = adManager.getAdMobManager();
        FacebookAdManager facebook = adManager.getFacebookAdManager();
        // The order of the checks sets the priority. If no kind is ready, nothing is shown.
        if (adMob.hasFull()) {
            adMob.showFull(PLACEMENT);
        } else if (facebook.hasFullReady()) {
            facebook.showFull(PLACEMENT);
        } else if (adMob.hasNativeFull()) {
            adMob.showNativeFull(PLACEMENT);
        } else if (facebook.hasNativeFullReady()) {
            facebook.showNativeFull(PLACEMENT);
        }
    }
}

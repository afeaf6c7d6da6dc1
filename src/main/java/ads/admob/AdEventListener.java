package ads.admob;

/**
 * All callbacks are empty so listeners override only what they need; UnityAdManager calls
 * onAdLoaded on load and onAdOpened on display start.
 */
public abstract class AdEventListener {
    public void onStart() {

    }

    public void onAdLoaded(AdPlacement placement, int groupIndex) {

    }
    public void onAdShown(AdPlacement placement, int groupIndex, String source) {

    }
    public void onAdRequested(AdPlacement placement, String adId) {

    }

    public void onAdFailedId(AdPlacement placement, String adId, String error) {

    }

    public void onStop() {

    }

    public void onAdClosed(AdPlacement placement, int groupId) {

    }
    public void onAdError(AdPlacement placement, int groupId, String message) {

    }

    public void onAdLoadedId(AdPlacement placement, String adId) {

    }

    public void onAdCompleted(AdPlacement placement, int groupIndex) {

    }

    public void onAdClicked(AdPlacement placement, int groupIndex) {

    }

    public void onAdOpened(AdPlacement placement, int groupIndex) {

    }
}

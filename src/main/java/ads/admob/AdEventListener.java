package ads.admob;

/**
 * All callbacks are empty so listeners override only what they need; UnityAdManager calls
 * onAdShown on load and onAdOpened on display start.
 */
public abstract class AdEventListener {
    public void onStart() {

    }

    public void onAdShown(AdPlacement adPlacement, int groupId) {

    }
    public void onAdShownDetail(AdPlacement placement, int groupIndex, String detailUnitId) {

    }
    public void onAdEvent(AdPlacement placement, String event) {

    }

    public void onAdEventPair(AdPlacement placement, String event, String key) {

    }

    public void onStop() {

    }

    public void onAdClosed(AdPlacement placement, int groupId) {

    }
    public void onAdError(AdPlacement placement, int groupId, String message) {

    }

    public void onAdSkipped(AdPlacement placement, String message) {

    }

    public void onAdCompleted(AdPlacement placement, int groupIndex) {

    }

    public void onAdClicked(AdPlacement placement, int groupIndex) {

    }

    public void onAdOpened(AdPlacement placement, int groupIndex) {

    }
}

/*
 * UnityAdManager calls exactly one of these when a video ad finishes.
 */
package ads.admob;

public interface AdResultCallback {
    void onRewarded();
    void onSkipped();
}

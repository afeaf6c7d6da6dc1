/*
 * Single-method callback that delivers one boolean result to its caller.
 */
package ads.admob;

public interface BoolCallback {
    void onResult(boolean result);
}

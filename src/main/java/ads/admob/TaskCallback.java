/*
 * Single-method callback invoked with no arguments to report a finished task.
 */
package ads.admob;

public interface TaskCallback {
    void onComplete();
}

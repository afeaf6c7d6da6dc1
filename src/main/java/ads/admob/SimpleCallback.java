/*
 * Single-method callback signalling completion, carrying no data or error information.
 */
package ads.admob;

public interface SimpleCallback {
    void onDone();
}

/*
 * A single operation that returns something to its starting state.
 */
package ads.admob;

public interface Resettable {
    void reset();
}

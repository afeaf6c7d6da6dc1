/*
 * Plain holder of four int edge values, all zero by default.
 */
package ads.admob;

public class Insets {
    public int bottom;
    public int left;
    public int right;
    public int top;

    public Insets() {
    }
}

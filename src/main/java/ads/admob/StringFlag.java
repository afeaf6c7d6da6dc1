/*
 * Mutable pair of a string value and an enabled flag.
 */
package ads.admob;

public class StringFlag {
    public String value;
    public boolean enabled;
}

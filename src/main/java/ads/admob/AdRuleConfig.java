/*
 * Plain mutable record of numeric rule values plus label and tag strings; the empty constructor
 * leaves every field at zero or null, and the class has no behavior.
 */
package ads.admob;

public class AdRuleConfig {
    public long firstSeenTime;
    public double weight;
    public double limit;
    public long windowTime;
    public double threshold;
    public int count;
    public double rate;
    public long lastSeenTime;
    public long lastShownTime;
    public double ratio;

    public double probability;

    public long cooldownTime;
    public long expiryTime;

    public long minDelay;
    public long maxDelay;

    public String label;
    public String tag;
    public AdRuleConfig() {

    }
}

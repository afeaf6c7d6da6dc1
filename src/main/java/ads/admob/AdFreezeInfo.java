package ads.admob;

/**
 * How long, in seconds, an ad id's last loaded ad has been waiting since it loaded.
 */
public class AdFreezeInfo {
    /**
     * Fractional seconds; e.g. an ad loaded 2500 ms ago gives 2.5.
     */
    public double freezeInterval;
}

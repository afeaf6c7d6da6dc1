package ads.admob;

/**
 * The ad network whose test devices are asked for.
 */
public enum AdTestConfig {
    /**
     * Passed to AdManager.getTestDevices, which returns an empty list for either network.
     */
    ADMOB,
    FACEBOOK
}

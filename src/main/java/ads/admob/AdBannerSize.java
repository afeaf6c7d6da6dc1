package ads.admob;

/**
 * Width and height, in dp, of a banner-native ad.
 */
public class AdBannerSize {
    /**
     * Both are read as dp, and this holder checks neither value for range.
     */
    public int width;
    public int height;
}

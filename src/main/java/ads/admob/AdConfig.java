package ads.admob;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of the ads plug-in's configuration: the ad ids of each kind in groups, and the
 * settings the managers read. Times are in seconds unless the field says otherwise.
 */
public class AdConfig {
    /**
     * Every list starts empty, so a kind with no groups has no ids to request.
     */
    public List<AdGroup> bannerGroups = new ArrayList<>();
    public List<AdGroup> bannerNativeGroups = new ArrayList<>();
    public List<AdGroup> nativeBannerGroups = new ArrayList<>();
    public List<AdGroup> nativeBannerItemGroups = new ArrayList<>();
    public List<AdGroup> fullGroups = new ArrayList<>();
    public List<AdGroup> nativeGroups = new ArrayList<>();
    public List<AdGroup> nativeFullGroups = new ArrayList<>();
    public List<AdGroup> videoGroups = new ArrayList<>();

    // Sizes of banner-native ads, taken by an id's index inside its group.
    public List<AdBannerSize> bannerNativeSizes = new ArrayList<>();

    /**
     * Each part starts at its defaults, so a config that sets nothing is still complete.
     */
    public Settings settings = new Settings();
    public LoadingPage loadingPage = new LoadingPage();
    public UnityConfig unityConfig = new UnityConfig();
    public AdSwitch fullAdConfig = new AdSwitch();
    public AdSwitch videoAdConfig = new AdSwitch();
    public IgnoreConfig ignoreConfig = new IgnoreConfig();

    /**
     * One group of ad ids, tried in list order.
     */
    public static class AdGroup {
        /**
         * Starts empty, and order matters because ids are tried from the front.
         */
        public List<String> ids = new ArrayList<>();
    }

    /**
     * The values below stay as they are until the config sets them, and only nativeShowTime is in
     * milliseconds.
     */
    public static class Settings {
        // Most ads of a kind held loaded at once.
        public int maxBannerCount = 1;
        public int maxNativeCount = 1;
        public int maxFullCount = 1;
        public int maxVideoCount = 1;
        // Passes in which every id failed before a kind stops requesting.
        public int maxFailedRounds = 3;
        // Milliseconds a native ad stays offered after its first impression.
        public long nativeShowTime = 60000;
        // Percent of clicks that open the loading page, when clickLoadingSwitch is 1.
        public int clickLoadingRate = 0;
        public int clickLoadingSwitch = 0;
        // Percent of native binds that register every asset view as clickable.
        public int clickableAreaRate = 100;
        public int roundInterval = 30;
        public int requestTimeout = 30;
        public int bannerRefreshDelay = 30;
        // After a failed load of an id its loaded ads are held back this long
        // (AdManager.isAdIdBlocked); Facebook also asks again for an id only after this, on error 1002.
        public int errorCooldown = 60;
        // Facebook full ads that waited longer than this since loading are shown over the
        // loading page; 0 turns it off.
        public int freezeThreshold = 0;
        public int forceShowSwitch = 0;
        public int forceShowPercent = 0;
        // 1 makes only the text and call-to-action views of a Facebook native ad clickable.
        public int clickViewMode = 0;
    }

    /**
     * mode 1 shows the loading page before a full ad shown for one of the placements.
     */
    public static class LoadingPage {
        public int mode = 0;
        public List<String> placements = new ArrayList<>();
    }

    public static class UnityConfig {
        public int enabled = 0;
        public String gameId = "";
    }

    /**
     * enabled 1 with a positive count lets Unity serve this kind.
     */
    public static class AdSwitch {
        /**
         * Both start on, so Unity may serve this kind unless the config turns it off.
         */
        public int enabled = 1;
        public int count = 1;
    }

    /**
     * Native ads whose ids are listed get a decoy call-to-action on the share of binds the rate
     * leaves.
     */
    public static class IgnoreConfig {
        public int enabled = 0;
        public List<IgnoreItem> items = new ArrayList<>();
    }

    public static class IgnoreItem {
        public String adId;
        public int rate;
    }

    /**
     * When and how often UpdateReminder may remind of an update; enabled is 1 for on.
     */
    public static class AdRule {
        /**
         * Every field starts at 0, so a rule that is never filled in stays off.
         */
        public int updateId;
        public int enabled;
        public int startHour;
        public int maxDailyCount;
        public int minIntervalSeconds;
        public int validDays;
        public int maxDailyShows;
    }
}

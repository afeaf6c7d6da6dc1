/*
 * Loads and hands out Facebook Audience Network ads of seven kinds: banners, interstitials,
 * native, native full-screen, native banner, native banner item and rewarded video. The
 * constructor and reloadAds turn each kind's config groups into a flat item list, where position
 * is the group number and index is the slot within that group. Each requestX method walks its list
 * from an AdState cursor and starts at most one load through the matching loadX. The SDK listener
 * callbacks then update the item and its state: a normal failure moves the cursor and posts the
 * next requestX to the main looper, while a success, display or close resets the cursor. Callers
 * test availability with hasX or isX, take views and containers with getX, and show ads with showX
 * or openAdActivity. Enabled flags and the AdConfig round interval, request timeout, loaded-count
 * cap and failed-round limit all gate new loads.
 */
package ads.admob;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.NativeStyle;
import com.bestgo.adsplugin.ads.activity.FacebookAdActivity;
import com.bestgo.adsplugin.ads.activity.LoadingActivity;
import com.bestgo.adsplugin.views.MarqueeTextView;
import com.bestgo.adsplugin.views.NativeAdContainer;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * All placement lists and AdState cursors live in plain fields with no locking, so public callers,
 * SDK listener callbacks and runnables posted to the main looper all read and change the same
 * state.
 */
public class FacebookAdManager {
    private Context context;
    /**
     * Receives onRewarded when a rewarded video completes and onSkipped when one closes without
     * completing; it may be null, and every use checks for that.
     */
    private AdResultCallback resultCallback;
    /**
     * Receives load, error, click, open, show and close events for every kind of ad, tagged with
     * an AdPlacement and usually the item's group position; it may be null and is checked before
     * each call.
     */
    private AdEventListener adListener;

    /**
     * Interstitial items in config order, group by group. The constructor and reloadAds replace
     * the list, and an item that reloadAds dropped while its load was in flight is appended again
     * by its onAdLoaded.
     */
    private ArrayList<FullItem> fullScreenAds;
    /**
     * These four lists start empty rather than null. getNativeBannerContainer and similar getters
     * call size() with no null check, and this keeps them working even when the constructor's
     * config read fails before reaching these lists.
     */
    private ArrayList<NativeItem> nativeAds = new ArrayList<>();
    private ArrayList<NativeItem> nativeFullAds = new ArrayList<>();
    private ArrayList<NativeBannerItem> nativeBannerItems = new ArrayList<>();
    private ArrayList<NativeItem> nativeBannerAds = new ArrayList<>();
    /**
     * Stays null if the constructor's config read throws before the video block runs, which is why
     * requestVideo checks for null.
     */
    private ArrayList<VideoItem> videoAds;
    private ArrayList<BannerItem> banners;
    /**
     * Bound to the main looper. Callbacks use it to post the next request after a failure, close
     * or impression, so that request runs as a later message. The banner refresh delay also runs
     * through it.
     */
    private Handler mainHandler;

    // 请求过于频繁而出错的广告ID及出错时间
    private HashMap<String, Long> errorTimes = new HashMap<>();

    /**
     * Set once, to the start time of the first loadFull call on this manager, whether forced or
     * normal; -1 means no interstitial load has started yet.
     */
    private long firstFullRequestTime = -1;  // 首次请求全屏广告的时间

    // 是否允许加载广告
    private boolean bannerEnabled;
    /**
     * Every flag defaults to false, so no requestX starts a load until its setter is called with
     * true. nativeBannerEnabled gates both requestNativeBanner and requestNativeBannerItem.
     */
    private boolean nativeEnabled;
    private boolean fullEnabled;
    private boolean nativeFullEnabled;
    private boolean videoEnabled;
    private boolean nativeBannerEnabled;

    // 记录全屏和视频广告的展示来源
    private String fullShowSource = "";
    /**
     * fullShowSource is set just before each interstitial show() and is read by the click, display
     * and impression callbacks, so it holds the source of the most recent show call rather than a
     * value kept per item. The video impression callback reads videoShowSource in the same way.
     */
    private String videoShowSource = "";

    // 一个等待执行的广告展示动作
    private SimpleCallback pendingAction;

    // FbBanner单独记录
    private AdState bannerState;

    // 记录所有广告的加载状态
    private AdState fullState;
    /**
     * Each AdState is a cursor for one kind. index is the next list slot to try; requesting and
     * requestTime track the one load in flight; roundEndTime marks when the last slot was started;
     * loadedCount counts ads loaded but not yet used up; failedRounds counts full passes that
     * ended in an error.
     */
    private AdState nativeState;
    private AdState nativeFullState;
    private AdState nativeBannerState;
    private AdState videoState;

    // 强制加载
    private AdState fullForceState;
    /**
     * The force states only record that a load by id from requestFullById or requestNativeById is
     * in flight, which blocks another by-id request. Such loads still set the normal state's
     * requesting flag and change its loadedCount.
     */
    private AdState nativeForceState;

    /**
     * Cursor for nativeBannerItems. It is kept apart from nativeBannerState because the two lists
     * are requested independently and have separate counts.
     */
    private AdState nativeBannerItemState;

    /**
     * Each list block expands the config groups in order and registers every id with AdManager. An
     * exception anywhere inside the try stops the remaining blocks: the native kinds keep their
     * empty lists, and banners, interstitials and videos stay null if their block had not yet run.
     * For example, groups [[a,b],[c]] give items (a,0,0), (b,0,1) and (c,1,0) as (id, position,
     * index).
     */
    public FacebookAdManager(Context context) {
        this.context = context;

        // The states are created before the try, so requestX and resetStates always find non-null
        // states whatever happens while the config is read.
        fullState = new AdState();
        nativeState = new AdState();
        videoState = new AdState();
        bannerState = new AdState();
        nativeBannerState = new AdState();
        nativeFullState = new AdState();
        nativeBannerItemState = new AdState();

        fullForceState = new AdState();
        nativeForceState = new AdState();

        DebugLog.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-开始");

        try {
            // The config is read once and shared by every block. A null config or group list
            // throws here or in a block, and the catch below only logs it.
            AdConfig configSupport = AdManager.getInstance(context).getConfig();
            {
                // banner
                ArrayList<BannerItem> newBanners = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.1：Ad对象初始化-FB-new对象-banner-开始");
                // index restarts at 0 for each group. The same id listed in two groups, or twice
                // in one group, gives separate items with different position or index.
                for (int i = 0; i < configSupport.bannerGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.bannerGroups.get(i).ids) {
                        BannerItem bannerItem = new BannerItem();
                        // Every id, duplicates included, is registered with AdManager before its
                        // item is added.
                        AdManager.getInstance(context).registerAdId(id);
                        bannerItem.adId = id;
                        bannerItem.position = i;
                        bannerItem.index = index;
                        newBanners.add(bannerItem);
                        index++;
                    }
                }

                // The field is assigned only after the local list is fully built, so a failure
                // partway through leaves the field as it was rather than half filled; the same
                // holds for each block below.
                banners = newBanners;
                DebugLog.log("步骤2.2.1.1.1：Ad对象初始化-FB-new对象-banner-结束");
            }

            {
                // full screen
                ArrayList<FullItem> newFullAds = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.2：Ad对象初始化-FB-new对象-全屏-开始");
                for (int i = 0; i < configSupport.fullGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.fullGroups.get(i).ids) {
                        FullItem fullItem = new FullItem();
                        AdManager.getInstance(context).registerAdId(id);
                        fullItem.adId = id;
                        fullItem.position = i;
                        fullItem.index = index;
                        newFullAds.add(fullItem);
                        index++;
                    }
                }

                fullScreenAds = newFullAds;
                DebugLog.log("步骤2.2.1.1.2：Ad对象初始化-FB-new对象-全屏-结束");
            }

            {
                // native
                ArrayList<NativeItem> newNativeAds = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.3：Ad对象初始化-FB-new对象-native-开始");
                for (int i = 0; i < configSupport.nativeGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index;
                        newNativeAds.add(nativeItem);
                        index++;
                    }
                }

                nativeAds = newNativeAds;
                DebugLog.log("步骤2.2.1.1.3：Ad对象初始化-FB-new对象-native-结束");
            }

            {
                // native全屏
                ArrayList<NativeItem> newNativeFullAds = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.4：Ad对象初始化-FB-new对象-native全屏-开始");
                for (int i = 0; i < configSupport.nativeFullGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeFullGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index;
                        newNativeFullAds.add(nativeItem);
                        index++;
                    }
                }

                nativeFullAds = newNativeFullAds;
                DebugLog.log("步骤2.2.1.1.4：Ad对象初始化-FB-new对象-native全屏-结束");
            }

            {
                // video
                ArrayList<VideoItem> newVideoAds = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-video-开始");
                for (int i = 0; i < configSupport.videoGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.videoGroups.get(i).ids) {
                        VideoItem videoItem = new VideoItem();
                        AdManager.getInstance(context).registerAdId(id);
                        videoItem.adId = id;
                        videoItem.position = i;
                        videoItem.index = index;
                        newVideoAds.add(videoItem);
                        index++;
                    }
                }

                // Video items use ready rather than loaded as their load flag, and every check on
                // videos below follows that.
                videoAds = newVideoAds;
            }

            {
                // native banner
                ArrayList<NativeItem> newNativeBannerAds = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-native banner-开始");
                for (int i = 0; i < configSupport.nativeBannerGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeBannerGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index;
                        newNativeBannerAds.add(nativeItem);
                        index++;
                    }
                }

                nativeBannerAds = newNativeBannerAds;
            }


            {
                // native banner item
                ArrayList<NativeBannerItem> newNativeBannerItems = new ArrayList<>();
                DebugLog.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-native banner-开始");
                for (int i = 0; i < configSupport.nativeBannerItemGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeBannerItemGroups.get(i).ids) {
                        NativeBannerItem nativeBannerItem = new NativeBannerItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeBannerItem.adId = id;
                        nativeBannerItem.position = i;
                        nativeBannerItem.index = index;
                        newNativeBannerItems.add(nativeBannerItem);
                        index++;
                    }
                }

                nativeBannerItems = newNativeBannerItems;
                DebugLog.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-video-结束");
            }

            // Each configured test device id is registered with the SDK's AdSettings. This step
            // runs only if every list block before it finished without an exception.
            for (String deviceId : AdManager.getTestDevices(AdTestConfig.FACEBOOK)) {
                AdSettings.addTestDevice(deviceId);
            }


        } catch (Exception e) {
            // The failure is logged with its message and otherwise swallowed, and construction
            // continues with whatever lists had been assigned.
            DebugLog.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-识别原因(" + e.getMessage() + ")");
        }

        // The handler is created outside the try, so it exists even when the config read failed;
        // every posted retry and the banner refresh rely on it.
        mainHandler = new Handler(Looper.getMainLooper());
        DebugLog.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-结束");
    }

    /**
     * Rebuilds every list except banners from the current config while keeping one loaded ad per
     * kind. For each kind it finds the first loaded item (ready for videos) and puts it first,
     * then appends a fresh unloaded item for each config id unless an item with the same id,
     * position and index is already present. The AdState cursors are left alone, so a cursor past
     * the end of a shorter new list is treated by requestX as a finished round.
     */
    public void reloadAds() {
        try {
            // A failure at any point is caught silently, so kinds rebuilt before it keep their new
            // lists and the rest keep their old ones.
            AdConfig configSupport = AdManager.getInstance(context).getConfig();
            {
                // full screen
                ArrayList<FullItem> newFullAds = new ArrayList<>();
                // Only the first loaded item is carried over. With two loaded interstitials, the
                // second one leaves the list unless its slot is rebuilt and loaded again.
                FullItem firstItem = null;
                for (FullItem item : fullScreenAds) {
                    if (item.loaded) {
                        AdManager.getInstance(context).log("Reuse Full Ad, position=" + item.position + ", index=" + item.index + ", id=" + item.adId);
                        firstItem = item;
                        break;
                    }
                }
                if (firstItem != null) {
                    newFullAds.add(firstItem);
                }

                for (int i = 0; i < configSupport.fullGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.fullGroups.get(i).ids) {
                        FullItem fullItem = new FullItem();
                        AdManager.getInstance(context).registerAdId(id);
                        fullItem.adId = id;
                        fullItem.position = i;
                        // Post-increment gives the first id of each group index 0, the same
                        // numbering as the constructor.
                        fullItem.index = index++;
                        boolean exists = false;
                        // The duplicate check runs against the new list built so far: the
                        // carried-over item plus ids added from earlier slots. This is how a
                        // carried-over item keeps its own slot, so no fresh item is made for it.
                        // If its slot no longer exists in the config, it still stays at the head
                        // of the list.
                        for (FullItem item : newFullAds) {
                            if (item.adId.equals(fullItem.adId) && item.position == fullItem.position && item.index == fullItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newFullAds.add(fullItem);
                        }
                    }
                }

                fullScreenAds = newFullAds;
            }

            {
                // native
                ArrayList<NativeItem> newNativeAds = new ArrayList<>();
                NativeItem firstItem = null;
                for (NativeItem item : nativeAds) {
                    if (item.loaded) {
                        AdManager.getInstance(context).log("Reuse Native Ad, position=" + item.position + ", index=" + item.index + ", id=" + item.adId);
                        firstItem = item;
                        break;
                    }
                }

                if (firstItem != null) {
                    newNativeAds.add(firstItem);
                }

                for (int i = 0; i < configSupport.nativeGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index++;

                        boolean exists = false;
                        for (NativeItem item : newNativeAds) {
                            if (item.adId.equals(nativeItem.adId) && item.position == nativeItem.position && item.index == nativeItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newNativeAds.add(nativeItem);
                        }
                    }
                }

                nativeAds = newNativeAds;
            }

            {
                // native全屏
                ArrayList<NativeItem> newNativeFullAds = new ArrayList<>();
                NativeItem firstItem = null;
                for (NativeItem item : nativeFullAds) {
                    if (item.loaded) {
                        firstItem = item;
                        break;
                    }
                }

                if (firstItem != null) {
                    newNativeFullAds.add(firstItem);
                }

                for (int i = 0; i < configSupport.nativeFullGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeFullGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index++;

                        boolean exists = false;
                        for (NativeItem item : newNativeFullAds) {
                            if (item.adId.equals(nativeItem.adId) && item.position == nativeItem.position && item.index == nativeItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newNativeFullAds.add(nativeItem);
                        }
                    }
                }

                nativeFullAds = newNativeFullAds;
            }

            {
                // video
                ArrayList<VideoItem> newVideoAds = new ArrayList<>();
                VideoItem firstItem = null;
                for (VideoItem item : videoAds) {
                    // A video counts as carried over when ready, the video equivalent of loaded;
                    // the rest of this block matches the other kinds.
                    if (item.ready) {
                        firstItem = item;
                        break;
                    }
                }

                if (firstItem != null) {
                    newVideoAds.add(firstItem);
                }

                for (int i = 0; i < configSupport.videoGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.videoGroups.get(i).ids) {
                        VideoItem videoItem = new VideoItem();
                        AdManager.getInstance(context).registerAdId(id);
                        videoItem.adId = id;
                        videoItem.position = i;
                        videoItem.index = index++;

                        boolean exists = false;
                        for (VideoItem item : newVideoAds) {
                            if (item.adId.equals(videoItem.adId) && item.position == videoItem.position && item.index == videoItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newVideoAds.add(videoItem);
                        }
                    }
                }

                videoAds = newVideoAds;
            }

            {
                // native banner
                ArrayList<NativeItem> newNativeBannerAds = new ArrayList<>();
                NativeItem firstItem = null;
                for (NativeItem item : nativeBannerAds) {
                    if (item.loaded) {
                        firstItem = item;
                        break;
                    }
                }

                if (firstItem != null) {
                    newNativeBannerAds.add(firstItem);
                }

                for (int i = 0; i < configSupport.nativeBannerGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeBannerGroups.get(i).ids) {
                        NativeItem nativeItem = new NativeItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeItem.adId = id;
                        nativeItem.position = i;
                        nativeItem.index = index++;

                        boolean exists = false;
                        for (NativeItem item : newNativeBannerAds) {
                            if (item.adId.equals(nativeItem.adId) && item.position == nativeItem.position && item.index == nativeItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newNativeBannerAds.add(nativeItem);
                        }
                    }
                }

                nativeBannerAds = newNativeBannerAds;
            }

            {
                // native banner item
                ArrayList<NativeBannerItem> newNativeBannerItems = new ArrayList<>();
                NativeBannerItem firstItem = null;
                for (NativeBannerItem item : nativeBannerItems) {
                    if (item.loaded) {
                        firstItem = item;
                        break;
                    }
                }

                if (firstItem != null) {
                    newNativeBannerItems.add(firstItem);
                }

                for (int i = 0; i < configSupport.nativeBannerItemGroups.size(); i++) {
                    int index = 0;
                    for (String id : configSupport.nativeBannerItemGroups.get(i).ids) {
                        NativeBannerItem nativeBannerItem = new NativeBannerItem();
                        AdManager.getInstance(context).registerAdId(id);
                        nativeBannerItem.adId = id;
                        nativeBannerItem.position = i;
                        nativeBannerItem.index = index++;

                        boolean exists = false;
                        for (NativeBannerItem item : newNativeBannerItems) {
                            if (item.adId.equals(nativeBannerItem.adId) && item.position == nativeBannerItem.position && item.index == nativeBannerItem.index) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            newNativeBannerItems.add(nativeBannerItem);
                        }
                    }
                }

                nativeBannerItems = newNativeBannerItems;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Clears only the failed-round counters. This is enough to let requestX load again after
     * maxFailedRounds was reached. Cursors, loaded counts, in-flight flags and the two force
     * states are left as they are.
     */
    public void resetStates() {
        this.fullState.failedRounds = 0;
        this.nativeState.failedRounds = 0;
        this.videoState.failedRounds = 0;
        this.bannerState.failedRounds = 0;
        this.nativeBannerState.failedRounds = 0;
        this.nativeFullState.failedRounds = 0;
        this.nativeBannerItemState.failedRounds = 0;
    }

    /**
     * showFullAd stores a callback here that shows the interstitial. This class never runs or
     * clears it, so whoever reads it decides when onDone runs.
     */
    public SimpleCallback getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(SimpleCallback pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setAdListener(AdEventListener adListener) {
        this.adListener = adListener;
    }

    public void setAdResultCallback(AdResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * These setters only gate later requestX calls. Turning a kind off does not cancel a load
     * already in flight or unload ads that are ready.
     */
    public void setBannerEnabled(boolean value) {
        this.bannerEnabled = value;
    }

    public void setNativeEnabled(boolean value) {
        this.nativeEnabled = value;
    }

    public void setFullEnabled(boolean value) {
        this.fullEnabled = value;
    }

    public void setNativeFullEnabled(boolean value) {
        this.nativeFullEnabled = value;
    }

    public void setNativeBannerEnabled(boolean value) {
        this.nativeBannerEnabled = value;
    }

    public void setVideoEnabled(boolean value) {
        this.videoEnabled = value;
    }

    /**
     * True when at least one banner has loaded and its id is not blocked by AdManager; a null or
     * empty list gives false.
     */
    public boolean hasBannerReady() {
        if (banners != null) {
            for (int i = 0; i < banners.size(); i++) {
                BannerItem bannerItem = banners.get(i);
                if (isBannerUsable(bannerItem)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Matches the exact group position and slot index. A banner in that slot that is still
     * loading, or whose id is blocked, counts as absent.
     */
    public boolean hasBannerAt(int position, int index) {
        if (banners == null) {
            return false;
        }
        for (int i = 0; i < banners.size(); i++) {
            BannerItem bannerItem = banners.get(i);
            if (bannerItem.position == position && bannerItem.index == index && isBannerUsable(bannerItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A banner is usable when it exists, its id is not blocked and its loaded flag is set. The
     * refresh timer clears loaded again some time after the banner is displayed.
     */
    private boolean isBannerUsable(BannerItem bannerItem) {
        if (bannerItem == null) return false;
        if (AdManager.getInstance(context).isAdIdBlocked(bannerItem.adId)) return false;

        if (bannerItem.loaded) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A native banner must be usable (loaded and not blocked) and also showable under the default
     * checks: not clicked, container not blocked, and if already shown, still inside the
     * nativeShowTime window.
     */
    public boolean hasNativeBannerReady() {
        if (nativeBannerAds != null && nativeBannerAds.size() != 0) {
            for (int i = 0; i < nativeBannerAds.size(); i++) {
                NativeItem nativeItem = nativeBannerAds.get(i);
                if (isNativeUsable(nativeItem) && isNativeShowable(nativeItem, false, false)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * With ignoreShown true, the shown-time window test is skipped, so an ad already displayed can
     * still be reported after its window has run out; the click and container checks still apply.
     */
    public boolean hasNativeBannerAt(int position, int index, boolean ignoreShown) {
        if (nativeBannerAds == null) {
            return false;
        }
        for (int i = 0; i < nativeBannerAds.size(); i++) {
            NativeItem nativeItem = nativeBannerAds.get(i);
            if (nativeItem.position == position && nativeItem.index == index && isNativeUsable(nativeItem) && isNativeShowable(nativeItem, ignoreShown, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Native banner items are judged by loaded alone, with no block-list, click or shown test,
     * unlike the other native checks.
     */
    public boolean hasNativeBannerItemReady() {
        if (nativeBannerItems != null) {
            for (int i = 0; i < nativeBannerItems.size(); i++) {
                NativeBannerItem nativeBannerItem = nativeBannerItems.get(i);
                if (nativeBannerItem.loaded) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Same loaded-only test as hasNativeBannerItemReady, limited to the exact position and index.
     */
    public boolean hasNativeBannerItemAt(int position, int index) {
        if (nativeBannerItems != null) {
            for (int i = 0; i < nativeBannerItems.size(); i++) {
                NativeBannerItem nativeBannerItem = nativeBannerItems.get(i);
                if (nativeBannerItem.position == position && nativeBannerItem.index == index && nativeBannerItem.loaded) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Same rule as hasNativeBannerReady, applied to the plain native list.
     */
    public boolean hasNativeReady() {
        if (nativeAds != null && nativeAds.size() != 0) {
            for (int i = 0; i < nativeAds.size(); i++) {
                NativeItem nativeItem = nativeAds.get(i);
                if (isNativeUsable(nativeItem) && isNativeShowable(nativeItem, false, false)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * ignoreShown works as in hasNativeBannerAt: it skips only the shown-time window, not the
     * click or container checks.
     */
    public boolean hasNativeAt(int position, int index, boolean ignoreShown) {
        if (nativeAds == null) {
            return false;
        }
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeItem nativeItem = nativeAds.get(i);
            if (nativeItem.position == position && nativeItem.index == index && isNativeUsable(nativeItem) && isNativeShowable(nativeItem, ignoreShown, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Public so other classes can test an item. A null item or a blocked id is never usable;
     * otherwise the loaded flag decides.
     */
    public boolean isNativeUsable(NativeItem nativeItem) {
        if (nativeItem == null) return false;
        if (AdManager.getInstance(context).isAdIdBlocked(nativeItem.adId)) return false;
        if (nativeItem.loaded) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The checks run in this order: clicked, loaded, container blocked, shown window; the first
     * one that fails returns false. Every call in this class passes ignoreBlocked false, so the
     * container check always runs here. nativeShowTime is compared with a millisecond difference
     * and is not multiplied by 1000. With nativeShowTime 30000 and an ad shown at 100000 ms, a
     * check at 120000 passes (20000 < 30000) and a check at 130000 fails.
     */
    private boolean isNativeShowable(NativeItem nativeItem, boolean ignoreShown, boolean ignoreBlocked) {
        AdConfig configSupport = AdManager.getInstance(context).getConfig();

        // A clicked ad is never offered again. Only a new successful load of the item resets
        // clicked.
        if (nativeItem.clicked) {
            return false;
        }

        if (!nativeItem.loaded) {
            return false;
        }

        if (!ignoreBlocked) {
            if (nativeItem.container != null) {
                if (nativeItem.container.isBlocked()) {
                    return false;
                }
            }
        }

        if (!ignoreShown) {
            // The impression callback sets shown and records the shownTime used in the window test
            // here. Clearing shown at the start of a reload also drops this test until the next
            // impression.
            if (nativeItem.shown) {
                // 已展示的广告只在间隔时间内还可以继续展示
                if (System.currentTimeMillis() - nativeItem.shownTime >= configSupport.settings.nativeShowTime) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The null check sits in the loop condition, so a null list gives false without entering the
     * loop.
     */
    public boolean hasFullReady() {
        for (int i = 0; fullScreenAds != null && i < fullScreenAds.size(); i++) {
            FullItem fullItem = fullScreenAds.get(i);
            if (isFullUsable(fullItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the group is fixed; any usable slot in that group satisfies the check.
     */
    public boolean hasFullAt(int position) {
        if (fullScreenAds != null) {
            for (int i = 0; i < fullScreenAds.size(); i++) {
                FullItem fullItem = fullScreenAds.get(i);
                if (fullItem.position == position && isFullUsable(fullItem)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public boolean hasFullAtIndex(int position, int index) {
        if (fullScreenAds != null) {
            for (int i = 0; i < fullScreenAds.size(); i++) {
                FullItem fullItem = fullScreenAds.get(i);
                if (fullItem.position == position && fullItem.index == index && isFullUsable(fullItem)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * The item needs an SDK object as well as the loaded flag, because showFullAd calls ad.show()
     * directly. The first loadFull of the item creates that object, and later loads keep it.
     */
    public boolean isFullUsable(FullItem fullItem) {
        if (fullItem == null) {
            return false;
        }

        if (fullItem.ad == null) {
            return false;
        }

        if (AdManager.getInstance(context).isAdIdBlocked(fullItem.adId)) {
            return false;
        }
        if (fullItem.loaded) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Native full-screen items need only be usable: loaded and not blocked. Their impression
     * callback clears loaded, so an ad stops counting once it is displayed.
     */
    public boolean hasNativeFullReady() {
        for (int i = 0; nativeFullAds != null && i < nativeFullAds.size(); i++) {
            NativeItem nativeItem = nativeFullAds.get(i);
            if (isNativeFullUsable(nativeItem)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNativeFullAt(int position) {
        if (nativeFullAds != null) {
            for (int i = 0; i < nativeFullAds.size(); i++) {
                NativeItem nativeItem = nativeFullAds.get(i);
                if (nativeItem.position == position && isNativeFullUsable(nativeItem)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public boolean hasNativeFullAtIndex(int position, int index) {
        if (nativeFullAds != null) {
            for (int i = 0; i < nativeFullAds.size(); i++) {
                NativeItem nativeItem = nativeFullAds.get(i);
                if (nativeItem.position == position && nativeItem.index == index && isNativeFullUsable(nativeItem)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Gives the same result as isNativeUsable: false for null or a blocked id, otherwise the
     * loaded flag.
     */
    private boolean isNativeFullUsable(NativeItem nativeItem) {
        if (nativeItem == null) {
            return false;
        }

        if (AdManager.getInstance(context).isAdIdBlocked(nativeItem.adId)) return false;

        if (nativeItem.loaded) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first loaded, unblocked banner AdView in list order and records its id as
     * AdManager's current banner, logging the fetch and the old-to-new switch. The view stays in
     * the list, so a second call returns the same view until the refresh timer clears loaded. When
     * nothing qualifies it returns null and changes nothing.
     */
    public View getBannerView() {
        for (int i = 0; banners != null && i < banners.size(); i++) {
            if (banners.get(i).loaded && !AdManager.getInstance(context).isAdIdBlocked(banners.get(i).adId)) {
                String newBannerId = banners.get(i).adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);

                return banners.get(i).ad;
            }
        }

        return null;
    }

    /**
     * Same as getBannerView, but only the slot at the given position and index qualifies.
     */
    public View getBannerViewAt(int position, int index) {
        for (int i = 0; banners != null && i < banners.size(); i++) {
            BannerItem bannerItem = banners.get(i);

            if (bannerItem.position == position && bannerItem.index == index && bannerItem.loaded && !AdManager.getInstance(context).isAdIdBlocked(bannerItem.adId)) {
                String newBannerId = bannerItem.adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);

                return bannerItem.ad;
            }
        }

        return null;
    }

    /**
     * Takes the first usable and showable native banner. It binds the banner into its container
     * with the 50 layout unless the item is already bound at height 50, so repeated calls reuse
     * the views. onAdLoaded resets height to 0, which forces a fresh bind for each new ad. size()
     * needs a non-null list, and the field only ever holds the initial empty list or a fully built
     * one.
     */
    public NativeAdContainer getNativeBannerContainer() {
        if (nativeBannerAds.size() == 0) return null;

        for (int i = 0; i < nativeBannerAds.size(); i++) {
            NativeItem nativeItem = nativeBannerAds.get(i);
            if (isNativeUsable(nativeItem) && isNativeShowable(nativeItem, false, false)) {
                if (50 != nativeItem.height) {
                    // bindNativeView logs and swallows its own exceptions, so the container is
                    // returned whether or not the bind finished.
                    bindNativeView(nativeItem, nativeItem.position, 50, NativeStyle.StyleNull);
                }
                String newBannerId = nativeItem.adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);
                return nativeItem.container;
            }
        }

        return null;
    }

    /**
     * Same as getNativeBannerContainer, limited to one slot. The current banner id changes only
     * when that slot qualifies.
     */
    public NativeAdContainer getNativeBannerContainerAt(int position, int index) {
        if (nativeBannerAds.size() == 0) return null;

        for (int i = 0; i < nativeBannerAds.size(); i++) {
            NativeItem nativeItem = nativeBannerAds.get(i);
            if (nativeItem.position == position && nativeItem.index == index && isNativeUsable(nativeItem) && isNativeShowable(nativeItem, false, false)) {
                if (50 != nativeItem.height) {
                    bindNativeView(nativeItem, nativeItem.position, 50, NativeStyle.StyleNull);
                }
                String newBannerId = nativeItem.adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);
                return nativeItem.container;
            }
        }

        return null;
    }

    /**
     * Native banner items use their own binder, bindNativeBannerItemView, which always uses the 50
     * layout and sets height to 50. The height check therefore means one bind per loaded ad. Only
     * loaded is tested here.
     */
    public NativeAdContainer getNativeBannerItemContainer() {
        if (nativeBannerItems.size() == 0) return null;

        for (int i = 0; i < nativeBannerItems.size(); i++) {
            NativeBannerItem nativeBannerItem = nativeBannerItems.get(i);
            if (nativeBannerItem.loaded) {
                if (50 != nativeBannerItem.height) {
                    bindNativeBannerItemView(nativeBannerItem, nativeBannerItem.position);
                }
                String newBannerId = nativeBannerItem.adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);
                return nativeBannerItem.container;
            }
        }

        return null;
    }

    /**
     * Same as getNativeBannerItemContainer, limited to the exact position and index.
     */
    public NativeAdContainer getNativeBannerItemContainerAt(int position, int index) {
        if (nativeBannerItems.size() == 0) return null;

        for (int i = 0; i < nativeBannerItems.size(); i++) {
            NativeBannerItem nativeBannerItem = nativeBannerItems.get(i);
            if (nativeBannerItem.position == position && nativeBannerItem.index == index && nativeBannerItem.loaded) {
                if (50 != nativeBannerItem.height) {
                    bindNativeBannerItemView(nativeBannerItem, nativeBannerItem.position);
                }
                String newBannerId = nativeBannerItem.adId;
                String oldBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", newBannerId);
                AdManager.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", oldBannerId + "=>" + newBannerId);
                return nativeBannerItem.container;
            }
        }

        return null;
    }


    /**
     * Shows the first usable interstitial in list order and stops. If none is usable, nothing
     * happens and no listener event fires.
     */
    public void showFull(final String src) {
        if (fullScreenAds == null) return;
        for (int i = 0; fullScreenAds != null && i < fullScreenAds.size(); i++) {
            final FullItem fullItem = fullScreenAds.get(i);
            if (isFullUsable(fullItem)) {
                showFullAd(fullItem, src);
                break;
            }
        }
    }

    /**
     * The choice is limited to the given group; the first usable slot in it is shown.
     */
    public void showFullAt(int position, String src) {
        if (fullScreenAds == null) return;
        for (int i = 0; fullScreenAds != null && i < fullScreenAds.size(); i++) {
            FullItem fullItem = fullScreenAds.get(i);
            if (fullItem.position == position && isFullUsable(fullItem)) {
                showFullAd(fullItem, src);
                break;
            }
        }
    }

    public void showFullAtIndex(int position, int index, String src) {
        if (fullScreenAds == null) return;
        for (int i = 0; fullScreenAds != null && i < fullScreenAds.size(); i++) {
            final FullItem fullItem = fullScreenAds.get(i);
            if (fullItem.position == position && fullItem.index == index && isFullUsable(fullItem)) {
                showFullAd(fullItem, src);
                break;
            }
        }
    }

    /**
     * Chooses how to show from the id's freeze interval in AdManager. At or below the threshold,
     * when the threshold is 0, or when there is no freeze info, the ad is shown at once. Above it,
     * forceShowFlag may be set at random, and then either the LoadingActivity path
     * (loadingPage.mode 1) or a direct show marked pendingShow runs. Any exception while showing
     * is reported as a close of that FULL position, the same event the listener gets after a
     * normal dismissal.
     */
    private void showFullAd(final FullItem fullItem, final String src) {
        try {
            AdConfig configSupport = AdManager.getInstance(context).getConfig();
            AdFreezeInfo adFreezeInfo = AdManager.getInstance(context).getFreezeInfo(fullItem.adId);
            // Missing freeze info counts as 0.0, which can never exceed a positive threshold, so
            // such ids always take the direct path.
            double freezeInterval = adFreezeInfo != null ? adFreezeInfo.freezeInterval : 0.0;
            Random random = new Random();
            if (configSupport.settings.freezeThreshold > 0 && freezeInterval > configSupport.settings.freezeThreshold) {
                // For example, forceShowPercent 30 sets the flag when nextInt(100) returns 0 to
                // 29, about 30% of calls, and forceShowSwitch must also be positive. The flag is
                // static on AdManager and is never cleared here.
                if (configSupport.settings.forceShowSwitch > 0 && configSupport.settings.forceShowPercent > 0 && configSupport.settings.forceShowPercent > random.nextInt(100)) {
                    AdManager.forceShowFlag = true;
                }

                if (configSupport.loadingPage.mode == 1) {
                    // When LoadingActivity is already showing, a draw against clickLoadingRate
                    // lets the ad show immediately instead of being deferred. Rate 20 passes on
                    // draws 0 to 19.
                    if (configSupport.settings.clickLoadingRate > 0 && random.nextInt(100) < configSupport.settings.clickLoadingRate && LoadingActivity.isShowing(context)) {
                        try {
                            // 已经显示了loadingActivity，展示也是没有问题的！
                            this.fullShowSource = src;
                            fullItem.ad.show();
                            // Returning here avoids opening another LoadingActivity. If show()
                            // threw, the close is reported and control falls through to the
                            // deferred path below.
                            return;
                        } catch (Exception e) {
                            if (adListener != null) {
                                adListener.onAdClosed(AdPlacement.FULL, fullItem.position);
                            }
                        }
                    }

                    // 设置上loadingActivity
                    openLoadingActivity();
                    // The stored callback sets the source and calls show again, so fullShowSource
                    // reflects this src at the moment of showing even if another show call changed
                    // it in between.
                    setPendingAction(new SimpleCallback() {
                        @Override
                        public void onDone() {
                            try {
                                fullShowSource = src;
                                fullItem.ad.show();
                            } catch (Exception e) {
                                if (adListener != null) {
                                    adListener.onAdClosed(AdPlacement.FULL, fullItem.position);
                                }
                            }
                        }
                    });
                } else {
                    try {
                        // The flag is set before show() so it is already in place when the
                        // impression callback runs; that callback then opens LoadingActivity
                        // unless it is already showing.
                        fullItem.pendingShow = true;
                        this.fullShowSource = src;
                        fullItem.ad.show();
                    } catch (Exception e) {
                        if (adListener != null) {
                            adListener.onAdClosed(AdPlacement.FULL, fullItem.position);
                        }
                    }
                }
            } else {
                // The direct path: the source is recorded, then the ad is shown with no
                // LoadingActivity involved.
                this.fullShowSource = src;
                fullItem.ad.show();
            }
        } catch (Exception e) {
            // This outer catch also covers failures while reading the config or freeze info, which
            // are reported as a close in the same way.
            if (adListener != null) {
                adListener.onAdClosed(AdPlacement.FULL, fullItem.position);
            }
        }
    }

    /**
     * A native full-screen ad is shown by handing its NativeAd to FacebookAdActivity. The item
     * stays loaded until its impression callback clears it.
     */
    public void showNativeFull(String src) {
        if (nativeFullAds == null) return;
        for (int i = 0; i < nativeFullAds.size(); i++) {
            NativeItem nativeItem = nativeFullAds.get(i);
            if (isNativeFullUsable(nativeItem)) {
                openAdActivity(nativeItem, src);
                break;
            }
        }
    }

    /**
     * Limited to one group; the first usable slot in it is opened.
     */
    public void showNativeFullAt(int position, String src) {
        if (nativeFullAds == null) return;
        for (int i = 0; i < nativeFullAds.size(); i++) {
            NativeItem nativeItem = nativeFullAds.get(i);
            if (nativeItem.position == position && isNativeFullUsable(nativeItem)) {
                openAdActivity(nativeItem, src);
                break;
            }
        }
    }

    public void showNativeFullAtIndex(int position, int index, String src) {
        if (nativeFullAds == null) return;
        for (int i = 0; i < nativeFullAds.size(); i++) {
            NativeItem nativeItem = nativeFullAds.get(i);
            if (nativeItem.position == position && nativeItem.index == index && isNativeFullUsable(nativeItem)) {
                openAdActivity(nativeItem, src);
                break;
            }
        }
    }

    /**
     * The ad is passed through static fields on FacebookAdActivity, not through the intent. A
     * second call before the activity reads those fields replaces the first ad.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
     * sourceTag stays on the item, and the impression callback passes it to onAdShown.
     */
    public void openAdActivity(NativeItem nativeItem, String src) {
        if (nativeItem == null) {
            return;
        }

        // An item that is not loaded is ignored silently, with no listener event.
        if (nativeItem.loaded) {
            nativeItem.sourceTag = src;
            FacebookAdActivity.nativeAd = nativeItem.ad;
            FacebookAdActivity.adId = nativeItem.adId;
            FacebookAdActivity.position = nativeItem.position;
            FacebookAdActivity.index = nativeItem.index;
            Intent intent = new Intent(context, FacebookAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the first native ad that hasNativeAt reports as available and marks it not loaded at
     * once, so the same ad is not offered again. Unlike openAdActivity, it sets no sourceTag.
     * nativeState.loadedCount is not changed here; the native impression callback lowers it when
     * the ad is displayed.
     */
    public void openFirstNativeAd() {
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeItem nativeItem = nativeAds.get(i);
            // Passing the item's own position and index turns this into a usable-and-showable test
            // for the item, with the shown-time window kept (ignoreShown false).
            if (hasNativeAt(nativeItem.position, nativeItem.index, false)) {
                nativeItem.loaded = false;
                FacebookAdActivity.nativeAd = nativeItem.ad;
                FacebookAdActivity.adId = nativeItem.adId;
                FacebookAdActivity.position = nativeItem.position;
                FacebookAdActivity.index = nativeItem.index;

                Intent intent = new Intent(context, FacebookAdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Starts at most one banner load per call. The guards run in this order: empty list, disabled
     * flag, AdManager's request switch, round pause, in-flight timeout, loaded cap, failed-round
     * limit. The scan then takes the first slot from the cursor onward that is idle, has an id and
     * is past its error cooldown. If none qualifies, nothing is loaded and the cursor stays where
     * it was.
     */
    public void requestBanner() {
        if (banners == null || banners.size() == 0) {
            return;
        }

        if (!bannerEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        // An index past the end means the last slot was already tried, and a new round starts only
        // roundInterval seconds after roundEndTime. With roundInterval 60 and roundEndTime 100000
        // ms, a call at 130000 returns, while a call at 160000 resets the cursor to 0.
        if (bannerState.index >= banners.size()) {
            if (System.currentTimeMillis() - bannerState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("FacebookBanner一轮结束，重新请求");
                bannerState.index = 0;
            }
        }

        // A load with no callback after requestTimeout seconds counts as lost, and the cursor
        // moves on, wrapping past the end. With 3 banners, a timed-out index 2 becomes (2+1)%3 =
        // 0. requesting is not cleared here; the next load sets it again.
        if (bannerState.requesting) {
            if (System.currentTimeMillis() - bannerState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("FacebookBanner请求超时，请求下一个");
                bannerState.index = (++bannerState.index) % banners.size();
            }
        }

        // loadedCount counts banners loaded and not yet released by the refresh timer. Once it
        // reaches maxBannerCount, no more banners are fetched.
        if (bannerState.loadedCount >= configSupport.settings.maxBannerCount) {
            // 超过数量，不进行后续流程
            return;
        }

        // After maxFailedRounds passes that ended in error, banner requests stop until resetStates
        // clears the count.
        if (bannerState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        // The scan starts at the cursor, not at 0, so idle slots before the cursor are not tried
        // again in this round.
        for (int i = bannerState.index; i < banners.size(); i++) {
            BannerItem bannerItem = banners.get(i);
            if (!bannerItem.loaded && !bannerItem.loading && !TextUtils.isEmpty(bannerItem.adId)) {
                // errorTimes holds the time of the last load-too-frequently error for each id, and
                // such an id is skipped for errorCooldown seconds. With cooldown 60 and an error
                // at 100000 ms, the id can be loaded again from 160000.
                Long time = errorTimes.get(bannerItem.adId);
                if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                    loadBanner(bannerItem, 0);
                    // The cursor now points at the slot being loaded, so the failure callback's
                    // index++ moves on to the slot after it.
                    bannerState.index = i;
                    // Starting a load on the last slot stamps roundEndTime. The round pause counts
                    // from that time once the cursor passes the end.
                    if (i >= banners.size() - 1) {
                        bannerState.roundEndTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks the item and bannerState as requesting. The AdView and its listener are created only
     * on the item's first load; later loads reuse them and just call loadAd again. The listener
     * updates the item and bannerState and chains the next request.
     */
    private void loadBanner(final BannerItem bannerItem, long delayTime) {
        if (bannerItem == null) return;
        long nowTime = System.currentTimeMillis();
        bannerItem.loading = true;
        bannerItem.requestTime = nowTime;

        bannerState.requesting = true;
        bannerState.requestTime = nowTime;

        if (bannerItem.ad == null) {
            // The view is created with the SDK's fixed 50-high banner size; getBannerView returns
            // this same object to callers.
            bannerItem.ad = new AdView(context, bannerItem.adId, AdSize.BANNER_HEIGHT_50);
            bannerItem.ad.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    AdManager.getInstance(context).recordLoadResult(bannerItem.adId, false);
                    bannerItem.loading = false;
                    bannerItem.loaded = false;
                    bannerItem.errorCode = error.getErrorCode();
                    // Only the load-too-frequently error starts the per-id cooldown. Any other
                    // error leaves the id free to load on the next pass.
                    if (bannerItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                        errorTimes.put(bannerItem.adId, System.currentTimeMillis());
                    }
                    if (adListener != null) {
                        adListener.onAdError(AdPlacement.BANNER, bannerItem.position, error.getErrorMessage());
                    }

                    bannerState.requesting = false;
                    // The cursor moves past the failed slot. While slots remain, the next request
                    // is posted; otherwise the round counts as failed and nothing is posted, so
                    // the next attempt comes from an outside requestBanner call after the round
                    // pause.
                    bannerState.index++;
                    if (bannerState.index < banners.size()) {
                        // 去请求下一个广告
                        AdManager.getInstance(context).log("FacebookBanner请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestBanner();
                            }
                        });
                    } else {
                        bannerState.failedRounds++;
                        AdManager.getInstance(context).log("FacebookBanner请求一轮结束");
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdManager.getInstance(context).recordLoadResult(bannerItem.adId, true);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_BANNER", bannerItem.adId);

                    bannerItem.loaded = true;
                    bannerItem.loading = false;
                    bannerItem.shown = false;
                    bannerItem.errorCount = 0;
                    if (adListener != null) {
                        // Banner listener events report position 0 rather than the item's group
                        // position.
                        adListener.onAdLoaded(AdPlacement.BANNER, 0);
                    }

                    bannerState.loadedCount++;
                    bannerState.requesting = false;
                    // A success resets the cursor, so the next request starts again from the first
                    // slot in config order.
                    bannerState.index = 0;
                    AdManager.getInstance(context).log("FacebookBanner请求成功，重置");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_BANNER", bannerItem.adId);
                    if (adListener != null) {
                        adListener.onAdClicked(AdPlacement.BANNER, 0);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // shown lets this block run once per successful load; onAdLoaded clears it
                    // again.
                    if (!bannerItem.shown) {
                        if (adListener != null) {
                            adListener.onAdOpened(AdPlacement.BANNER, 0);
                        }
                        AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_BANNER", bannerItem.adId);
                        AdManager.getInstance(context).logEvent("ADSDK_广告位", bannerItem.adId, "显示_BANNER");
                        bannerItem.shown = true;
                        bannerState.index = 0;
                        AdManager.getInstance(context).log("FacebookBanner展示，30秒后重新请求");

                        // 已经展示了，延迟一段时间后重新请求
                        AdConfig configSupport = AdManager.getInstance(context).getConfig();
                        // bannerRefreshDelay seconds after display, the banner is marked unloaded,
                        // its count is released and a new request runs. With delay 30, the slot
                        // can load again 30000 ms after its impression. The next load of this slot
                        // reuses the same AdView.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bannerItem.loaded = false;
                                bannerState.loadedCount--;
                                requestBanner();
                            }
                        }, configSupport.settings.bannerRefreshDelay * 1000);
                    }
                }
            });
        }

        // The request event is logged after loadAd returns.
        bannerItem.ad.loadAd();
        AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", bannerItem.adId);
    }

    /**
     * Follows the same gate sequence as requestBanner for rewarded videos, with ready in place of
     * loaded and maxVideoCount as the cap.
     */
    public void requestVideo() {
        if (videoAds == null || videoAds.size() == 0) {
            return;
        }

        if (!videoEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (videoState.index >= videoAds.size()) {
            if (System.currentTimeMillis() - videoState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("Facebook视频一轮结束，重新请求");
                videoState.index = 0;
            }
        }

        if (videoState.requesting) {
            if (System.currentTimeMillis() - videoState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("Facebook视频请求超时，请求下一个");
                videoState.index = (++videoState.index) % videoAds.size();
            }
        }

        if (videoState.loadedCount >= configSupport.settings.maxVideoCount) {
            // 超过数量，不进行后续流程
            return;
        }

        if (videoState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = videoState.index; i < videoAds.size(); i++) {
            VideoItem videoItem = videoAds.get(i);
            // A slot that is ready or still loading is skipped, so each slot has at most one load
            // running at a time.
            if (!videoItem.ready && !videoItem.loading && !TextUtils.isEmpty(videoItem.adId)) {
                Long time = errorTimes.get(videoItem.adId);
                if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                    loadVideo(videoItem, 0);
                    videoState.index = i;
                    if (i >= videoAds.size() - 1) {
                        videoState.roundEndTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The RewardedVideoAd and its listener are created only on the item's first load. loadAd runs
     * inside a try that ignores failures; if loadAd throws, the item and videoState stay marked
     * requesting until the request timeout lets requestVideo move on.
     */
    private void loadVideo(final VideoItem videoItem, long delayTime) {
        if (videoItem == null) return;

        long nowTime = System.currentTimeMillis();
        videoItem.loading = true;
        videoItem.requestTime = nowTime;

        videoState.requesting = true;
        videoState.requestTime = nowTime;

        if (videoItem.ad == null) {
            videoItem.ad = new RewardedVideoAd(context, videoItem.adId);
            videoItem.ad.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    AdManager.getInstance(context).recordLoadResult(videoItem.adId, false);
                    videoItem.errorCode = error.getErrorCode();
                    if (videoItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                        errorTimes.put(videoItem.adId, System.currentTimeMillis());
                    }

                    videoItem.ready = false;
                    videoItem.loading = false;
                    if (adListener != null) {
                        adListener.onAdError(AdPlacement.VIDEO, videoItem.position, error.getErrorMessage());
                    }

                    videoState.requesting = false;
                    videoState.index++;
                    if (videoState.index < videoAds.size()) {
                        AdManager.getInstance(context).log("Facebook视频请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestVideo();    // 请求下一个
                            }
                        });
                    } else {
                        videoState.failedRounds++;
                        AdManager.getInstance(context).log("Facebook视频请求一轮结束");
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An item that reloadAds dropped from videoAds while it was loading is added
                    // back at the end when its load succeeds, so the ready ad can still be
                    // reached.
                    if (videoAds.indexOf(videoItem) == -1) {
                        videoAds.add(videoItem);
                    }
                    AdManager.getInstance(context).recordLoadResult(videoItem.adId, true);
                    videoItem.ready = true;
                    videoItem.loading = false;
                    // rewarded is cleared on each load, so the close callback can tell whether
                    // this particular showing completed.
                    videoItem.rewarded = false;
                    videoItem.errorCount = 0;
                    if (adListener != null) {
                        adListener.onAdLoaded(AdPlacement.VIDEO, videoItem.position);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_VIDEO", videoItem.adId);

                    videoState.loadedCount++;
                    videoState.requesting = false;
                    videoState.index = 0;  // 下次从第一个开始请求
                    AdManager.getInstance(context).log("Facebook视频请求成功，重置");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_VIDEO", videoItem.adId);
                    if (adListener != null) {
                        adListener.onAdClicked(AdPlacement.VIDEO, videoItem.position);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    if (adListener != null) {
                        // videoShowSource is passed as the source of the show event and is also
                        // logged with the impression.
                        adListener.onAdShown(AdPlacement.VIDEO, videoItem.position, videoShowSource);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_VIDEO", videoItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", videoItem.adId, "显示_VIDEO");
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_VIDEO", "显示_" + videoShowSource, videoItem.adId);
                }

                @Override
                public void onRewardedVideoCompleted() {
                    // The reward callback fires before rewarded is set, and the close callback
                    // then skips onSkipped for this showing.
                    if (resultCallback != null) {
                        resultCallback.onRewarded();
                    }
                    videoItem.rewarded = true;
                }

                @Override
                public void onRewardedVideoClosed() {
                    // Closing uses up the ad: the count is released, the cursor reset, the item
                    // cleared and a new request posted so another video starts loading.
                    videoState.loadedCount--;
                    videoState.index = 0;
                    AdManager.getInstance(context).log("Facebook视频关闭，重新请求");
                    videoItem.ready = false;
                    videoItem.loading = false;
                    if (adListener != null) {
                        adListener.onAdClosed(AdPlacement.VIDEO, videoItem.position);
                    }

                    // A close with no completion before it is reported as skipped. If the user
                    // closes midway, onRewardedVideoCompleted never ran, rewarded is still false,
                    // and onSkipped fires.
                    if (!videoItem.rewarded) {
                        if (resultCallback != null) {
                            resultCallback.onSkipped();
                        }
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestVideo();
                        }
                    });
                }
            });
        }

        try {
            videoItem.ad.loadAd();
            AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_VIDEO", videoItem.adId);

        } catch (Exception e) {

        }
    }

    /**
     * Same gate sequence as requestBanner, capped by maxFullCount. Loads go through loadFull with
     * isForce false, so a failure moves the cursor and chains the next request.
     */
    public void requestFull() {
        if (fullScreenAds == null || fullScreenAds.size() == 0) {
            return;
        }

        if (!fullEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (fullState.index >= fullScreenAds.size()) {
            if (System.currentTimeMillis() - fullState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("Facebook全屏一轮结束，重新请求");
                fullState.index = 0;
            }
        }

        if (fullState.requesting) {
            if (System.currentTimeMillis() - fullState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("Facebook全屏请求超时，请求下一个");
                fullState.index = (++fullState.index) % fullScreenAds.size();
            }
        }

        if (fullState.loadedCount >= configSupport.settings.maxFullCount) {
            // 超过数量，不进行后续流程
            return;
        }

        if (fullState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = fullState.index; i < fullScreenAds.size(); i++) {
            FullItem fullItem = fullScreenAds.get(i);
            if (!fullItem.loaded && !fullItem.loading && !TextUtils.isEmpty(fullItem.adId)) {
                Long time = errorTimes.get(fullItem.adId);
                if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                    loadFull(fullItem, false);
                    fullState.index = i;
                    if (i >= fullScreenAds.size() - 1) {
                        fullState.roundEndTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads one given interstitial id out of turn, in the first idle slot with that id whose
     * cooldown has passed. It is refused while any interstitial load, forced or normal, is in
     * flight. It skips the enabled flag, the request switch, the count cap and the failed-round
     * limit. With ids [a, b, a] and slot 0 loaded, a call with a loads slot 2.
     */
    public void requestFullById(String id) {
        if (fullForceState.requesting || fullState.requesting) {
            return;
        }
        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        for (int i = 0; i < fullScreenAds.size(); i++) {
            FullItem item = fullScreenAds.get(i);
            if (!item.loaded && !item.loading && !TextUtils.isEmpty(item.adId) && id.equals(item.adId)) {
                Long time = errorTimes.get(item.adId);
                if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                    loadFull(item, true);
                    break;
                }
            }
        }
    }

    /**
     * isForce true marks a by-id load. It still sets fullState.requesting, so normal requests wait
     * for it, but its failure neither moves the cursor nor counts a failed round.
     */
    private void loadFull(final FullItem fullItem, final boolean isForce) {
        if (fullItem == null) return;
        long nowTime = System.currentTimeMillis();
        fullItem.loading = true;
        fullItem.requestTime = nowTime;
        // Recorded only on the first interstitial load in this manager's lifetime.
        if (firstFullRequestTime == -1) {
            firstFullRequestTime = nowTime;
        }

        fullState.requesting = true;
        fullState.requestTime = nowTime;
        if (isForce) {
            fullForceState.requesting = true;
            AdManager.getInstance(context).log("Facebook全屏溢出请求");
        }

        if (fullItem.ad == null) {
            fullItem.ad = new InterstitialAd(context, fullItem.adId);
            fullItem.ad.setAdListener(new InterstitialAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    AdManager.getInstance(context).recordLoadResult(fullItem.adId, false);
                    fullItem.errorCode = error.getErrorCode();
                    if (fullItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                        errorTimes.put(fullItem.adId, System.currentTimeMillis());
                    }

                    fullItem.loaded = false;
                    fullItem.loading = false;
                    if (adListener != null) {
                        adListener.onAdError(AdPlacement.FULL, fullItem.position, error.getErrorMessage());
                    }

                    fullState.requesting = false;
                    // A forced failure only clears the force flag; the normal scan stays where it
                    // was and nothing new is posted.
                    if (isForce) {
                        fullForceState.requesting = false;
                    } else {
                        fullState.index++;
                        if (fullState.index < fullScreenAds.size()) {
                            AdManager.getInstance(context).log("Facebook全屏请求失败，请求下一个");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestFull();
                                }
                            });
                        } else {
                            fullState.failedRounds++;
                            AdManager.getInstance(context).log("Facebook全屏请求一轮结束");
                        }
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An item dropped by reloadAds while loading is appended again on success, so
                    // it stays reachable by showFull and the has checks.
                    if (fullScreenAds.indexOf(fullItem) == -1) {
                        fullScreenAds.add(fullItem);
                    }
                    AdManager.getInstance(context).recordLoadResult(fullItem.adId, true);
                    fullItem.errorCode = 0;
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_FULL", fullItem.adId);
                    fullItem.loaded = true;
                    fullItem.loading = false;
                    fullItem.retryIndex = 0;
                    // loadedTime records each successful load; the error code and retryIndex are
                    // reset with it.
                    fullItem.loadedTime = System.currentTimeMillis();
                    if (adListener != null) {
                        adListener.onAdLoaded(AdPlacement.FULL, fullItem.position);
                    }

                    fullState.loadedCount++;
                    fullState.requesting = false;
                    // A success from either kind of load resets the cursor to the first slot and
                    // clears the force flag if it was set.
                    fullState.index = 0;
                    if (isForce) {
                        fullForceState.requesting = false;
                    }

                    AdManager.getInstance(context).log("Facebook全屏请求成功，重置");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_FULL", fullItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_FULL", "点击_" + fullShowSource, fullItem.adId);
                    if (adListener != null) {
                        adListener.onAdClicked(AdPlacement.FULL, fullItem.position);
                    }

                    // After a click, a draw against clickLoadingRate starts LoadingActivity when
                    // clickLoadingSwitch is 1. Rate 50 with switch 1 starts it on about half of
                    // all clicks; switch 0 never starts it.
                    Random random = new Random();
                    AdConfig configSupport = AdManager.getInstance(context).getConfig();
                    if (configSupport.settings.clickLoadingRate > 0 && random.nextInt(100) < configSupport.settings.clickLoadingRate) {
                        if (configSupport.settings.clickLoadingSwitch == 1) {
                            LoadingActivity.start(context);
                        }
                    }
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    if (adListener != null) {
                        adListener.onAdShown(AdPlacement.FULL, fullItem.position, fullShowSource);
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Dismissal uses up the ad: the count is released, the cursor reset, loaded
                    // cleared and a fresh requestFull posted. The SDK object stays on the item and
                    // is reused by the next loadFull of this slot.
                    fullState.loadedCount--;
                    fullState.index = 0;
                    AdManager.getInstance(context).log("Facebook全屏关闭，重新请求");
                    fullItem.loaded = false;
                    fullItem.loading = false;
                    if (adListener != null) {
                        adListener.onAdClosed(AdPlacement.FULL, fullItem.position);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestFull();
                        }
                    });
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_FULL", fullItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", fullItem.adId, "显示_FULL");
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_FULL", "显示_" + fullShowSource, fullItem.adId);
                    // pendingShow is set by the direct branch of showFullAd. It opens
                    // LoadingActivity once, on the first impression after that show, unless
                    // LoadingActivity is already showing.
                    if (fullItem.pendingShow) {
                        fullItem.pendingShow = false;
                        if (!LoadingActivity.isShowing(context)) {
                            openLoadingActivity();
                        }
                    }
                }
            });
        }

        try {
            fullItem.ad.loadAd();
            AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_FULL", fullItem.adId);

        } catch (Exception e) {

        }
    }

    /**
     * Same gate sequence as requestFull and the same maxFullCount cap, applied to nativeFullAds
     * with nativeFullState; loads go through loadNativeFull.
     */
    public void requestNativeFull() {
        if (nativeFullAds == null || nativeFullAds.size() == 0) {
            return;
        }

        if (!nativeFullEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (nativeFullState.index >= nativeFullAds.size()) {
            if (System.currentTimeMillis() - nativeFullState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("FBN一轮结束，重新请求");
                nativeFullState.index = 0;
            }
        }

        if (nativeFullState.requesting) {
            if (System.currentTimeMillis() - nativeFullState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("FBN原生请求超时，请求下一个");
                nativeFullState.index = (++nativeFullState.index) % nativeFullAds.size();
            }
        }

        if (nativeFullState.loadedCount >= configSupport.settings.maxFullCount) {
            // 超过数量，不进行后续流程
            return;
        }

        if (nativeFullState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = nativeFullState.index; i < nativeFullAds.size(); i++) {
            NativeItem nativeItem = nativeFullAds.get(i);
            if (!nativeItem.loaded && !nativeItem.loading && !TextUtils.isEmpty(nativeItem.adId)) {
                if (isNativeShowable(nativeItem, false, false)) {
                    // 不需要加载
                } else {
                    Long time = errorTimes.get(nativeItem.adId);
                    if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                        loadNativeFull(nativeItem, 0);
                        nativeFullState.index = i;
                        if (i >= nativeFullAds.size() - 1) {
                            nativeFullState.roundEndTime = System.currentTimeMillis();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each call creates a new NativeAd and listener and stores it on the item before loading,
     * replacing any earlier ad object on that item. The impression callback clears loaded, so a
     * native full-screen ad can be opened through openAdActivity only until it is displayed.
     */
    private void loadNativeFull(final NativeItem nativeItem, long delayTime) {
        if (nativeItem == null) return;

        long nowTime = System.currentTimeMillis();
        nativeItem.loading = true;
        nativeItem.requestTime = nowTime;
        nativeFullState.requesting = true;
        nativeFullState.requestTime = nowTime;

        nativeItem.ad = new NativeAd(context, nativeItem.adId);
        nativeItem.ad.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, false);
                nativeItem.errorCode = error.getErrorCode();
                if (nativeItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                    errorTimes.put(nativeItem.adId, System.currentTimeMillis());
                }

                nativeItem.loading = false;
                nativeItem.loaded = false;
                if (adListener != null) {
                    adListener.onAdError(AdPlacement.NATIVE_FULL, 0, error.getErrorMessage());
                }

                nativeFullState.requesting = false;
                nativeFullState.index++;
                if (nativeFullState.index < nativeFullAds.size()) {
                    // 去请求下一个广告
                    AdManager.getInstance(context).log("FBN请求失败，请求下一个");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeFull();
                        }
                    });
                } else {
                    nativeFullState.failedRounds++;
                    AdManager.getInstance(context).log("FBN请求一轮结束");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Same re-add on success as the other kinds, for items that reloadAds dropped
                // while they were loading.
                if (nativeFullAds.indexOf(nativeItem) == -1) {
                    nativeFullAds.add(nativeItem);
                }
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, true);
                AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_FULL", nativeItem.adId);
                nativeItem.loaded = true;
                nativeItem.loading = false;
                nativeItem.shown = false;
                nativeItem.errorCode = 0;
                nativeItem.slot = 0;
                if (adListener != null) {
                    adListener.onAdLoaded(AdPlacement.NATIVE_FULL, nativeItem.position);
                }

                nativeFullState.loadedCount++;
                nativeFullState.requesting = false;
                nativeFullState.index = 0;
                AdManager.getInstance(context).log("FBN请求成功，重置");
            }

            @Override
            public void onAdClicked(Ad ad) {
                AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_FULL", nativeItem.adId);
                Random random = new Random();
                AdConfig configSupport = AdManager.getInstance(context).getConfig();
                // Same rule as the interstitial click: a clickLoadingRate draw, plus
                // clickLoadingSwitch 1, starts LoadingActivity.
                if (configSupport.settings.clickLoadingRate > 0 && random.nextInt(100) < configSupport.settings.clickLoadingRate) {
                    if (configSupport.settings.clickLoadingSwitch == 1) {
                        LoadingActivity.start(context);
                    }
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Display uses up the ad: shownTime and shown are set, loaded is cleared, the
                // count released and the cursor reset, then a new load is posted. The sourceTag
                // stored by openAdActivity is passed as the show source.
                if (!nativeItem.shown) {
                    nativeItem.shownTime = System.currentTimeMillis();
                    if (adListener != null) {
                        adListener.onAdShown(AdPlacement.NATIVE_FULL, nativeItem.position, nativeItem.sourceTag);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_FULL", nativeItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", nativeItem.adId, "显示_FULL");

                    nativeItem.shown = true;
                    nativeItem.loaded = false;
                    nativeFullState.index = 0;
                    nativeFullState.loadedCount--;

                    AdManager.getInstance(context).log("FBN展示，重新请求");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeFull();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        nativeItem.ad.loadAd();
        AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_FULL", nativeItem.adId);
    }

    /**
     * Same gate sequence over nativeAds, capped by maxNativeCount; loads go through loadNative
     * with isForce false.
     */
    public void requestNative() {
        if (nativeAds == null || nativeAds.size() == 0) {
            return;
        }

        if (!nativeEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (nativeState.index >= nativeAds.size()) {
            if (System.currentTimeMillis() - nativeState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生一轮结束，重新请求");
                nativeState.index = 0;
            }
        }

        if (nativeState.requesting) {
            if (System.currentTimeMillis() - nativeState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生请求超时，请求下一个");
                nativeState.index = (++nativeState.index) % nativeAds.size();
            }
        }

        if (nativeState.loadedCount >= configSupport.settings.maxNativeCount) {
            // 超过数量，不进行后续流程
            return;
        }

        if (nativeState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = nativeState.index; i < nativeAds.size(); i++) {
            NativeItem nativeItem = nativeAds.get(i);
            if (!nativeItem.loaded && !nativeItem.loading && !TextUtils.isEmpty(nativeItem.adId)) {
                if (isNativeShowable(nativeItem, false, false)) {
                    // 不需要加载
                } else {
                    Long time = errorTimes.get(nativeItem.adId);
                    if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                        loadNative(nativeItem, false);
                        nativeState.index = i;
                        if (i >= nativeAds.size() - 1) {
                            nativeState.roundEndTime = System.currentTimeMillis();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads the first native slot with the given id out of turn, and is refused while any native
     * load is in flight. Unlike requestFullById, it does not require the slot to be unloaded. A
     * slot whose ad is no longer showable, for example because it was clicked or is past its shown
     * window, is reloaded. A slot that is still showable is left alone, and the scan goes on to
     * later slots with the same id.
     */
    public void requestNativeById(String id) {
        if (nativeForceState.requesting || nativeState.requesting) {
            return;
        }
        AdConfig config = AdManager.getInstance(context).getConfig();

        for (int i = 0; i < nativeAds.size(); i++) {
            NativeItem item = nativeAds.get(i);
            if (!item.loading && !TextUtils.isEmpty(item.adId)) {
                if (isNativeShowable(item, false, false)) {
                    // 不需要加载
                } else if (id.equals(item.adId)) {
                    Long time = errorTimes.get(item.adId);
                    if (time == null || System.currentTimeMillis() - time >= config.settings.errorCooldown * 1000) {
                        loadNative(item, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A new NativeAd is built on every call but is attached to the item only in onAdLoaded. Until
     * then the item keeps its previous ad object, which may still be on screen. The click handler
     * compares nativeItem.ad with its own ad before marking a click, so a click on an older ad
     * that has since been replaced does not mark the new one.
     */
    private void loadNative(final NativeItem nativeItem, final boolean isForce) {
        if (nativeItem == null) return;
        long nowTime = System.currentTimeMillis();
        nativeItem.loading = true;
        // shown is cleared when the load starts, so isNativeShowable skips the shown-time window
        // for this item until its next impression.
        nativeItem.shown = false;
        nativeItem.requestTime = nowTime;

        nativeState.requesting = true;
        nativeState.requestTime = nowTime;
        if (isForce) {
            nativeForceState.requesting = true;
            AdManager.getInstance(context).log("Facebook原生溢出请求");
        }

        final NativeAd nativeAd = new NativeAd(context, nativeItem.adId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, false);
                nativeItem.errorCode = error.getErrorCode();
                if (nativeItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                    errorTimes.put(nativeItem.adId, System.currentTimeMillis());
                }

                // On error only loading is cleared. loaded keeps its old value, so an earlier ad
                // of this item that was still loaded stays usable.
                nativeItem.loading = false;
                if (adListener != null) {
                    adListener.onAdError(AdPlacement.NATIVE, nativeItem.position, error.getErrorMessage());
                }

                nativeState.requesting = false;
                if (isForce) {
                    nativeForceState.requesting = false;
                } else {
                    nativeState.index++;
                    if (nativeState.index < nativeAds.size()) {
                        AdManager.getInstance(context).log("Facebook原生请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestNative();
                            }
                        });
                    } else {
                        nativeState.failedRounds++;
                        AdManager.getInstance(context).log("Facebook原生请求一轮结束");
                    }
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAds.indexOf(nativeItem) == -1) {
                    nativeAds.add(nativeItem);
                }
                // This is the only place where a native item's ad object changes, so a failed load
                // never replaces a working ad.
                nativeItem.ad = nativeAd;
                nativeItem.loaded = true;
                nativeItem.loading = false;
                nativeItem.shown = false;
                nativeItem.clicked = false;
                nativeItem.slot = 0;
                nativeItem.errorCode = 0;
                nativeItem.height = 0;

                AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_NATIVE", nativeItem.adId);
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, true);

                if (adListener != null) {
                    adListener.onAdLoaded(AdPlacement.NATIVE, nativeItem.position);
                }

                nativeState.loadedCount++;
                nativeState.requesting = false;
                nativeState.index = 0;
                if (isForce) {
                    nativeForceState.requesting = false;
                }
                AdManager.getInstance(context).log("Facebook原生请求成功，重置");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // The ad-identity check keeps a late click on a replaced ad from marking the
                // item's current ad as clicked; the click is still logged and reported.
                if (nativeItem.ad == nativeAd) {
                    nativeItem.clicked = true;
                }
                AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_NATIVE", nativeItem.adId);
                if (adListener != null) {
                    adListener.onAdClicked(AdPlacement.NATIVE, nativeItem.position);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Unlike the banner and native full-screen callbacks, a native impression leaves
                // loaded true, so the ad can still be offered until its shown window in
                // isNativeShowable runs out. It still releases one from loadedCount and posts a
                // new request.
                if (!nativeItem.shown) {
                    nativeItem.shownTime = System.currentTimeMillis();
                    if (adListener != null) {
                        adListener.onAdOpened(AdPlacement.NATIVE, nativeItem.position);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_NATIVE", nativeItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", nativeItem.adId, "显示_NATIVE");

                    nativeItem.shown = true;

                    nativeState.index = 0;
                    nativeState.loadedCount--;
                    AdManager.getInstance(context).log("Facebook原生展示，重新请求");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNative();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        nativeAd.loadAd();
        AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_NATIVE", nativeItem.adId);
    }

    /**
     * Same gate sequence over nativeBannerAds, capped by maxBannerCount, the same cap banners use
     * but counted in nativeBannerState.
     */
    public void requestNativeBanner() {
        if (nativeBannerAds == null || nativeBannerAds.size() == 0) {
            return;
        }

        if (!nativeBannerEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (nativeBannerState.index >= nativeBannerAds.size()) {
            if (System.currentTimeMillis() - nativeBannerState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生Banner一轮结束，重新请求");
                nativeBannerState.index = 0;
            }
        }

        if (nativeBannerState.requesting) {
            if (System.currentTimeMillis() - nativeBannerState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生Banner请求超时，请求下一个");
                nativeBannerState.index = (++nativeBannerState.index) % nativeBannerAds.size();
            }
        }

        if (nativeBannerState.loadedCount >= configSupport.settings.maxBannerCount) {
            return;
        }

        if (nativeBannerState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = nativeBannerState.index; i < nativeBannerAds.size(); i++) {
            NativeItem nativeItem = nativeBannerAds.get(i);
            if (!nativeItem.loaded && !nativeItem.loading && !TextUtils.isEmpty(nativeItem.adId)) {
                if (isNativeShowable(nativeItem, false, false)) {
                    // 不需要加载
                } else {
                    Long time = errorTimes.get(nativeItem.adId);
                    if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                        loadNativeBanner(nativeItem, 0);
                        nativeBannerState.index = i;
                        if (i >= nativeBannerAds.size() - 1) {
                            nativeBannerState.roundEndTime = System.currentTimeMillis();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads a NativeAd for a native banner slot, which getNativeBannerContainer later binds with
     * the 50 layout. As in loadNative, the new ad is attached to the item only on success.
     */
    private void loadNativeBanner(final NativeItem nativeItem, long delayTime) {
        if (nativeItem == null) return;
        long nowTime = System.currentTimeMillis();

        nativeItem.loading = true;
        nativeItem.requestTime = nowTime;

        nativeBannerState.requesting = true;
        nativeBannerState.requestTime = nowTime;

        final NativeAd nativeAd = new NativeAd(context, nativeItem.adId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, false);
                nativeItem.errorCode = error.getErrorCode();
                if (nativeItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                    errorTimes.put(nativeItem.adId, System.currentTimeMillis());
                }
                nativeItem.loading = false;
                if (adListener != null) {
                    adListener.onAdError(AdPlacement.NATIVE_BANNER, nativeItem.position, error.getErrorMessage());
                }

                nativeBannerState.requesting = false;
                nativeBannerState.index++;
                if (nativeBannerState.index < nativeBannerAds.size()) {
                    // 去请求下一个广告
                    AdManager.getInstance(context).log("Facebook原生Banner请求失败，请求下一个");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeBanner();
                        }
                    });
                } else {
                    nativeBannerState.failedRounds++;
                    AdManager.getInstance(context).log("Facebook原生Banner请求一轮结束");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Same re-add on success for items that reloadAds dropped while they were loading.
                if (nativeBannerAds.indexOf(nativeItem) == -1) {
                    nativeBannerAds.add(nativeItem);
                }

                nativeItem.ad = nativeAd;
                nativeItem.loaded = true;
                nativeItem.loading = false;
                nativeItem.shown = false;
                nativeItem.clicked = false;
                nativeItem.slot = 0;
                nativeItem.errorCode = 0;
                // Resetting height to 0 makes getNativeBannerContainer rebind this item, since it
                // binds whenever height is not 50.
                nativeItem.height = 0;

                AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_BANNER", nativeItem.adId);
                AdManager.getInstance(context).recordLoadResult(nativeItem.adId, true);

                if (adListener != null) {
                    adListener.onAdLoaded(AdPlacement.NATIVE_BANNER, nativeItem.position);
                }

                nativeBannerState.loadedCount++;
                nativeBannerState.requesting = false;
                nativeBannerState.index = 0;
                AdManager.getInstance(context).log("Facebook原生Banner请求成功，重置");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Same ad-identity check as in loadNative, so a click on a replaced ad does not
                // mark the current one.
                if (nativeItem.ad == nativeAd) {
                    nativeItem.clicked = true;
                }
                AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_BANNER", nativeItem.adId);
                if (adListener != null) {
                    adListener.onAdClicked(AdPlacement.NATIVE_BANNER, nativeItem.position);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (!nativeItem.shown) {
                    nativeItem.shownTime = System.currentTimeMillis();
                    if (adListener != null) {
                        adListener.onAdOpened(AdPlacement.NATIVE_BANNER, nativeItem.position);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_BANNER", nativeItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", nativeItem.adId, "显示_BANNER");

                    nativeItem.shown = true;
                    // The impression clears loaded, so this native banner is offered only until it
                    // is displayed, and a new load is posted right away.
                    nativeItem.loaded = false;
                    nativeBannerState.index = 0;
                    nativeBannerState.loadedCount--;
                    AdManager.getInstance(context).log("Facebook原生Banner展示，重新请求");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeBanner();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        nativeAd.loadAd();
        AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", nativeItem.adId);
    }

    /**
     * Same gate sequence over nativeBannerItems with nativeBannerItemState, gated by
     * nativeBannerEnabled and capped by maxBannerCount. The candidate test uses only loaded,
     * loading, the id and the cooldown, with no showable check.
     */
    public void requestNativeBannerItem() {
        if (nativeBannerItems == null || nativeBannerItems.size() == 0) {
            return;
        }

        if (!nativeBannerEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        if (nativeBannerItemState.index >= nativeBannerItems.size()) {
            if (System.currentTimeMillis() - nativeBannerItemState.roundEndTime < configSupport.settings.roundInterval * 1000) {
                // 防止过快大量请求，一轮结束后间隔一段时间才开启第二轮请求
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生Banner一轮结束，重新请求");
                nativeBannerItemState.index = 0;
            }
        }

        if (nativeBannerItemState.requesting) {
            if (System.currentTimeMillis() - nativeBannerItemState.requestTime < configSupport.settings.requestTimeout * 1000) {
                // facebook 超时没回调，自己不能一直等
                return;
            } else {
                AdManager.getInstance(context).log("Facebook原生Banner请求超时，请求下一个");
                nativeBannerItemState.index = (++nativeBannerItemState.index) % nativeBannerItems.size();
            }
        }

        if (nativeBannerItemState.loadedCount >= configSupport.settings.maxBannerCount) {
            return;
        }

        if (nativeBannerItemState.failedRounds >= configSupport.settings.maxFailedRounds) {
            return;
        }

        for (int i = nativeBannerItemState.index; i < nativeBannerItems.size(); i++) {
            NativeBannerItem nativeBannerItem = nativeBannerItems.get(i);
            if (!nativeBannerItem.loaded && !nativeBannerItem.loading && !TextUtils.isEmpty(nativeBannerItem.adId)) {
                Long time = errorTimes.get(nativeBannerItem.adId);
                if (time == null || System.currentTimeMillis() - time >= configSupport.settings.errorCooldown * 1000) {
                    loadNativeBannerItem(nativeBannerItem, 0);
                    nativeBannerItemState.index = i;
                    if (i >= nativeBannerItems.size() - 1) {
                        nativeBannerItemState.roundEndTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads a NativeBannerAd and attaches it to the item only on success, as loadNative does. Its
     * click callback marks clicked without the ad-identity check used for NativeAd slots.
     */
    private void loadNativeBannerItem(final NativeBannerItem nativeBannerItem, long delayTime) {
        if (nativeBannerItem == null) return;
        long nowTime = System.currentTimeMillis();

        nativeBannerItem.loading = true;
        nativeBannerItem.requestTime = nowTime;

        nativeBannerItemState.requesting = true;
        nativeBannerItemState.requestTime = nowTime;

        final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, nativeBannerItem.adId);
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                AdManager.getInstance(context).recordLoadResult(nativeBannerItem.adId, false);
                nativeBannerItem.errorCode = error.getErrorCode();
                if (nativeBannerItem.errorCode == AdError.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                    errorTimes.put(nativeBannerItem.adId, System.currentTimeMillis());
                }
                nativeBannerItem.loading = false;
                if (adListener != null) {
                    adListener.onAdError(AdPlacement.NATIVE_BANNER, nativeBannerItem.position, error.getErrorMessage());
                }

                nativeBannerItemState.requesting = false;
                nativeBannerItemState.index++;
                if (nativeBannerItemState.index < nativeBannerItems.size()) {
                    // 去请求下一个广告
                    AdManager.getInstance(context).log("Facebook原生Banner请求失败，请求下一个");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeBannerItem();
                        }
                    });
                } else {
                    nativeBannerItemState.failedRounds++;
                    AdManager.getInstance(context).log("Facebook原生Banner请求一轮结束");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Same re-add on success for items that reloadAds dropped while they were loading.
                if (nativeBannerItems.indexOf(nativeBannerItem) == -1) {
                    nativeBannerItems.add(nativeBannerItem);
                }

                nativeBannerItem.ad = nativeBannerAd;
                nativeBannerItem.loaded = true;
                nativeBannerItem.loading = false;
                nativeBannerItem.shown = false;
                nativeBannerItem.clicked = false;
                nativeBannerItem.slot = 0;
                nativeBannerItem.errorCode = 0;
                nativeBannerItem.height = 0;

                AdManager.getInstance(context).logEvent("ADSDK_广告位_加载成功", "FB_BANNER", nativeBannerItem.adId);
                AdManager.getInstance(context).recordLoadResult(nativeBannerItem.adId, true);

                if (adListener != null) {
                    adListener.onAdLoaded(AdPlacement.NATIVE_BANNER, nativeBannerItem.position);
                }

                nativeBannerItemState.loadedCount++;
                nativeBannerItemState.requesting = false;
                nativeBannerItemState.index = 0;
                AdManager.getInstance(context).log("Facebook原生Banner请求成功，重置");
            }

            @Override
            public void onAdClicked(Ad ad) {
                nativeBannerItem.clicked = true;
                AdManager.getInstance(context).logEvent("ADSDK_广告位_点击", "FB_BANNER", nativeBannerItem.adId);
                if (adListener != null) {
                    adListener.onAdClicked(AdPlacement.NATIVE_BANNER, nativeBannerItem.position);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (!nativeBannerItem.shown) {
                    nativeBannerItem.shownTime = System.currentTimeMillis();
                    if (adListener != null) {
                        adListener.onAdOpened(AdPlacement.NATIVE_BANNER, nativeBannerItem.position);
                    }
                    AdManager.getInstance(context).logEvent("ADSDK_广告位_显示", "FB_BANNER", nativeBannerItem.adId);
                    AdManager.getInstance(context).logEvent("ADSDK_广告位", nativeBannerItem.adId, "显示_BANNER");

                    nativeBannerItem.shown = true;
                    // The impression clears loaded, so the item is returned by the container
                    // getters only until it is displayed; a new load is posted right away.
                    nativeBannerItem.loaded = false;
                    nativeBannerItemState.index = 0;
                    nativeBannerItemState.loadedCount--;
                    AdManager.getInstance(context).log("Facebook原生Banner展示，重新请求");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestNativeBannerItem();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        nativeBannerAd.loadAd();
        AdManager.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", nativeBannerItem.adId);
    }


    /**
     * Rebuilds the item's container from the 50 layout. It unregisters the ad from its old views,
     * clears the container, inflates the layout, fills title, body and call-to-action, hides the
     * media view, adds the AdChoices view and registers the clickable views. Any exception is
     * caught and each stack frame is logged through AdManager. height then stays unchanged, so the
     * next container fetch tries the bind again.
     */
    private void bindNativeBannerItemView(final NativeBannerItem nativeBannerItem, int position) {
        try {
            // Unregistering first detaches the ad from views left by an earlier bind before they
            // are removed.
            if (nativeBannerItem.ad != null) {
                nativeBannerItem.ad.unregisterView();
            }

            // The container is created once per item and then reused, so a caller holding it keeps
            // the same object across rebinds.
            if (nativeBannerItem.container == null) {
                nativeBannerItem.container = new NativeAdContainer(context);
            }

            nativeBannerItem.container.removeAllViews();
            // 加载新布局
            int layoutId = R.layout.adsplugin_native_50_ad_layout;
            View adView = LayoutInflater.from(context).inflate(layoutId, nativeBannerItem.container, false);
            // 自适应广告容器
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
            nativeBannerItem.container.addView(adView, layoutParams);
            View rootLayout = adView.findViewById(R.id.ads_plugin_native_ad_unit);
            AdManager adManager = AdManager.getInstance(context);
            // position indexes the optional per-group colour arrays on AdManager, and a position
            // past the end of an array keeps the layout's own colours. A background resource from
            // AdManager, applied later, replaces this background colour.
            if (AdManager.backgroundColors != null && position < AdManager.backgroundColors.length) {
                rootLayout.setBackgroundColor(AdManager.backgroundColors[position]);
            }
            // textColor is applied only when hasTextColor is set, so its BLACK default never
            // reaches a view.
            int textColor = Color.BLACK;
            boolean hasTextColor = false;
            if (AdManager.textColors != null && position < AdManager.textColors.length) {
                hasTextColor = true;
                textColor = AdManager.textColors[position];
            }

            AdIconView adIconView = adView.findViewById(R.id.ads_plugin_native_ad_icon);
            TextView title = adView.findViewById(R.id.ads_plugin_native_ad_title);
            MediaView mediaView = adView.findViewById(R.id.ads_plugin_native_ad_media);
            TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);

            Button button = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);

            if (title != null) {
                title.setText(nativeBannerItem.ad.getAdHeadline());
                if (hasTextColor) {
                    title.setTextColor(textColor);
                }
            }

            if (body != null) {
                String bodyStr = nativeBannerItem.ad.getAdBodyText();
                // A null or literal "null" body falls back to the untrimmed body. If that is also
                // null or "null", setText is skipped and the view keeps its layout text.
                if (bodyStr == null || "null".equals(bodyStr)) {
                    bodyStr = nativeBannerItem.ad.getAdUntrimmedBodyText();
                }

                if (bodyStr != null && !bodyStr.equals("null")) {
                    body.setText(bodyStr);
                }

                if (hasTextColor) {
                    body.setTextColor(textColor);
                }

                // Marquee text views are started explicitly after their text is set, so the
                // scrolling reflects the new body.
                if (body instanceof MarqueeTextView) {
                    ((MarqueeTextView) body).startMarquee();
                }
            }

            if (button != null) {
                button.setText(nativeBannerItem.ad.getAdCallToAction());
            }

            int backgroundId = adManager.getNativeBackgroundResource();
            if (backgroundId != -1 && rootLayout != null) {
                rootLayout.setBackgroundResource(backgroundId);
            }

            // The media view is hidden because a NativeBannerAd is registered with the icon view
            // only.
            if (mediaView != null) {
                mediaView.setVisibility(View.GONE);
            }

            LinearLayout choicesContainer = adView.findViewById(R.id.ads_plugin_ad_choices_container);
            if (choicesContainer != null) {
                choicesContainer.removeAllViews();
                // A new AdChoicesView is built for the current ad on each bind, after the
                // container's old children are removed.
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeBannerItem.ad, true);
                choicesContainer.addView(adChoicesView);
            }

            AdConfig config = AdManager.getInstance(context).getConfig();
            Random random = new Random();
            // With a clickableAreaRate chance, the normal clickable views are registered:
            // call-to-action, title and body when clickViewMode is 1, otherwise the whole
            // container by the SDK default. In the other case only the layout's
            // ads_plugin_ignore_btn view is registered as clickable. Rate 70 takes the normal path
            // on draws 0 to 69.
            if (random.nextInt(100) < config.settings.clickableAreaRate) {
                List<View> clickViews = new ArrayList<>();
                if (config.settings.clickViewMode == 1) {
                    if (button != null) {
                        clickViews.add(button);
                    }

                    if (title != null) {
                        clickViews.add(title);
                    }

                    if (body != null) {
                        clickViews.add(body);
                    }
                    nativeBannerItem.ad.registerViewForInteraction(nativeBannerItem.container, adIconView, clickViews);

                } else {
                    nativeBannerItem.ad.registerViewForInteraction(nativeBannerItem.container, adIconView);
                }
            } else {
                List<View> ignoreViews = new ArrayList<>();
                ignoreViews.add(adView.findViewById(R.id.ads_plugin_ignore_btn));
                nativeBannerItem.ad.registerViewForInteraction(nativeBannerItem.container, adIconView, ignoreViews);
            }

            // Setting height to 50 marks the item as bound for its current ad; onAdLoaded resets
            // it to 0.
            nativeBannerItem.height = 50;

        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                for (StackTraceElement item : stackTrace) {
                    AdManager.getInstance(context).log(item.toString());
                }
            }
        }
    }

    /**
     * Rebuilds a native item's container with a layout chosen by style and height, fills the ad
     * fields and registers click areas. StyleNull picks a layout by height from the fixed sizes;
     * -2 and any unlisted value use the match-parent layout. The other styles use one fixed layout
     * each and apply height directly to the layout params. Exceptions are logged frame by frame
     * and leave height and style unchanged, so the next fetch rebinds.
     */
    private void bindNativeView(final NativeItem nativeItem, int position, int height, NativeStyle style) {
        try {
            if (nativeItem.ad != null) {
                nativeItem.ad.unregisterView();
            }

            if (nativeItem.container == null) {
                nativeItem.container = new NativeAdContainer(context);
            }

            nativeItem.container.removeAllViews();
            // 加载新布局
            int layoutId = R.layout.adsplugin_native_match_parent_ad_layout;

            // StyleNull with height 150 inflates the 150 layout inside a wrap-content frame.
            // Style2 with height 150 inflates the game 2 layout and sets the frame height to 150.
            switch (style) {
                case StyleForTranslate: {
                    layoutId = R.layout.adsplugin_native_80_ad_layout_for_translate;
                    break;
                }

                case StyleNull: {
                    if (height == -2) {  // -2 asks for the match-parent layout
                        layoutId = R.layout.adsplugin_native_match_parent_ad_layout;

                    } else if (height == 50) {
                        layoutId = R.layout.adsplugin_native_50_ad_layout;

                    } else if (height == 80) {
                        layoutId = R.layout.adsplugin_native_80_ad_layout;

                    } else if (height == 150) {
                        layoutId = R.layout.adsplugin_native_150_ad_layout;

                    } else if (height == 180) {
                        layoutId = R.layout.adsplugin_native_180_ad_layout;

                    } else if (height == 250) {
                        layoutId = R.layout.adsplugin_native_250_ad_layout;

                    } else if (height == 300) {
                        layoutId = R.layout.adsplugin_native_300_ad_layout;
                    }
                    break;
                }

                case Style1: {
                    layoutId = R.layout.adsplugin_native_for_game_1_facebook_layout;
                    break;
                }

                case Style2: {
                    layoutId = R.layout.adsplugin_native_for_game_2_facebook_layout;
                    break;
                }

                case Style3: {
                    layoutId = R.layout.adsplugin_native_for_game_3_facebook_layout;
                    break;
                }

                case Style4: {
                    layoutId = R.layout.adsplugin_native_for_game_4_facebook_layout;
                    break;
                }
            }

            View adView = LayoutInflater.from(context).inflate(layoutId, nativeItem.container, false);
            // 自适应广告容器
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
            // For the other styles the height number goes straight into the layout params, which
            // are in pixels, so 150 means 150 px. For StyleNull only -2 changes the params, to
            // match-parent.
            if (style != NativeStyle.StyleNull) {
                layoutParams.height = height;

            } else {
                if (height == -2) {
                    layoutParams.height = MATCH_PARENT;
                }
            }

            nativeItem.container.addView(adView, layoutParams);
            View rootLayout = adView.findViewById(R.id.ads_plugin_native_ad_unit);
            AdManager adManager = AdManager.getInstance(context);
            if (AdManager.backgroundColors != null && position < AdManager.backgroundColors.length) {
                rootLayout.setBackgroundColor(AdManager.backgroundColors[position]);
            }
            int textColor = Color.BLACK;
            boolean hasTextColor = false;
            if (AdManager.textColors != null && position < AdManager.textColors.length) {
                hasTextColor = true;
                textColor = AdManager.textColors[position];
            }

            AdIconView adIconView = adView.findViewById(R.id.ads_plugin_native_ad_icon);
            TextView title = adView.findViewById(R.id.ads_plugin_native_ad_title);
            MediaView mediaView = adView.findViewById(R.id.ads_plugin_native_ad_media);
            TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);

            Button button = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
            Button ignoreButton = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action_ignore);
            // The 50 and 80 sizes hide the icon view; it is still passed to the click registration
            // below.
            if ((height == 50 || height == 80) && adIconView != null) {
                adIconView.setVisibility(View.GONE);
            }

            if (title != null) {
                title.setText(nativeItem.ad.getAdHeadline());
                if (hasTextColor) {
                    title.setTextColor(textColor);
                }
            }

            if (body != null) {
                String bodyStr = nativeItem.ad.getAdBodyText();
                if (bodyStr == null || "null".equals(bodyStr)) {
                    bodyStr = nativeItem.ad.getAdUntrimmedBodyText();
                }

                if (bodyStr != null && !bodyStr.equals("null")) {
                    body.setText(bodyStr);
                }

                if (hasTextColor) {
                    body.setTextColor(textColor);
                }

                if (body instanceof MarqueeTextView) {
                    ((MarqueeTextView) body).startMarquee();
                }
            }

            if (button != null) {
                button.setText(nativeItem.ad.getAdCallToAction());
            }

            // The secondary call-to-action button gets the same text but starts hidden. It is
            // shown only when the interference path below chooses it.
            if (ignoreButton != null) {
                ignoreButton.setText(nativeItem.ad.getAdCallToAction());
                ignoreButton.setVisibility(View.GONE);
            }

            int backgroundId = adManager.getNativeBackgroundResource();
            if (backgroundId != -1 && rootLayout != null) {
                rootLayout.setBackgroundResource(backgroundId);
            }

            LinearLayout choicesContainer = adView.findViewById(R.id.ads_plugin_ad_choices_container);
            if (choicesContainer != null) {
                choicesContainer.removeAllViews();
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeItem.ad, true);
                choicesContainer.addView(adChoicesView);
            }

            boolean ignoreClick = false;
            AdConfig config = AdManager.getInstance(context).getConfig();
            Random random = new Random();
            // 激活干扰
            if (config.ignoreConfig.enabled == 1 && config.ignoreConfig.items != null) {
                for (int i = 0; i < config.ignoreConfig.items.size(); i++) {
                    AdConfig.IgnoreItem item = config.ignoreConfig.items.get(i);
                    if (item.adId.equals(nativeItem.adId)) {
                        // 从0-99随机一个数字，和配置作比较
                        int randomValue = random.nextInt(100);
                        if (item.rate < randomValue && ignoreButton != null) {
                            ignoreClick = true;
                        }
                        break;
                    }
                }
            }

            if (ignoreClick) {
                // 触发干扰
                List<View> ignoreViews = new ArrayList<>();

                // On that path, a second draw above clickableAreaRate registers only
                // ads_plugin_ignore_btn. Otherwise the secondary button is made visible and is the
                // only registered click view. Rate 80 takes the first branch on draws 81 to 99.
                if (random.nextInt(100) > config.settings.clickableAreaRate) {
                    ignoreViews.add(adView.findViewById(R.id.ads_plugin_ignore_btn));
                } else {
                    ignoreButton.setVisibility(View.VISIBLE);
                    ignoreViews.add(ignoreButton);
                }
                nativeItem.ad.registerViewForInteraction(nativeItem.container, mediaView, adIconView, ignoreViews);

            } else {
                // 不触发干扰
                List<View> clickViews = new ArrayList<>();
                // Without interference, clickViewMode 1 registers the main call-to-action button
                // as the only clickable view and makes it visible. Any other mode registers the
                // whole container by the SDK default.
                if (config.settings.clickViewMode == 1) {
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                        clickViews.add(button);
                    }

                    nativeItem.ad.registerViewForInteraction(nativeItem.container, mediaView, adIconView, clickViews);

                } else {
                    nativeItem.ad.registerViewForInteraction(nativeItem.container, mediaView, adIconView);
                }
            }

            // height and style are stored only after a complete bind. The native banner getters
            // compare height with 50 to decide whether to bind again.
            nativeItem.height = height;
            nativeItem.style = style;

        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                for (StackTraceElement item : stackTrace) {
                    AdManager.getInstance(context).log(item.toString());
                }
            }
        }
    }

    /**
     * Starts LoadingActivity in a new task so it can be launched from a context that is not an
     * Activity. showFullAd calls it before a deferred show, and the impression callback calls it
     * for pendingShow.
     */
    private void openLoadingActivity() {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Gives each interstitial id with enabled set to its loaded flag. Blocked ids are included and
     * judged by that flag alone.
     */
    public List<StringFlag> getFullAdInfos() {
        List<StringFlag> list = new ArrayList<>();
        for (int i = 0; fullScreenAds != null && i < fullScreenAds.size(); i++) {
            FullItem fullItem = fullScreenAds.get(i);
            StringFlag info = new StringFlag();
            info.value = fullItem.adId;
            info.enabled = fullItem.loaded;
            list.add(info);
        }

        return list;
    }

    /**
     * enabled means loaded and not yet shown. Unlike isNativeShowable, a shown ad counts as
     * unavailable even inside its shown-time window.
     */
    public List<StringFlag> getNativeAdInfos() {
        List<StringFlag> list = new ArrayList<>();
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeItem nativeItem = nativeAds.get(i);
            StringFlag info = new StringFlag();
            info.value = nativeItem.adId;
            info.enabled = nativeItem.loaded && !nativeItem.shown;
            list.add(info);
        }

        return list;
    }


    /**
     * True when the placement's loaded count has reached its cap, the same test requestX uses to
     * stop loading. Native full-screen shares maxFullCount with interstitials and native banners
     * share maxBannerCount with banners, though each keeps its own count. A placement not listed
     * in the switch gives false.
     */
    public boolean isQuotaReached(AdPlacement ad) {
        AdConfig configSupport = AdManager.getInstance(context).getConfig();
        switch (ad) {
            case BANNER:
                // With maxBannerCount 2, a bannerState.loadedCount of 2 gives true and a count of
                // 1 gives false.
                return bannerState.loadedCount < configSupport.settings.maxBannerCount ? false : true;

            case NATIVE:
                return nativeState.loadedCount < configSupport.settings.maxNativeCount ? false : true;

            case FULL:
                return fullState.loadedCount < configSupport.settings.maxFullCount ? false : true;


            case NATIVE_FULL:
                return nativeFullState.loadedCount < configSupport.settings.maxFullCount ? false : true;
            case NATIVE_BANNER:
                return nativeBannerState.loadedCount < configSupport.settings.maxBannerCount ? false : true;

            case VIDEO:
                return videoState.loadedCount < configSupport.settings.maxVideoCount ? false : true;
        }

        return false;
    }

    /**
     * State for one banner slot. The AdView is created on the first load and reused afterwards.
     * loaded stays true after display until the refresh timer clears it.
     */
    class BannerItem {
        private AdView ad;
        private boolean loading;
        private boolean loaded;
        private boolean shown;
        private String adId;
        private long requestTime;
        private int errorCount;
        private int errorCode;
        private int position;
        private int index;

        private BannerItem() {}
    }

    /**
     * State for one interstitial slot. ad is created by the first loadFull and kept. pendingShow
     * connects the direct branch of showFullAd to the impression callback, and loadedTime records
     * the last successful load.
     */
    class FullItem {
        public InterstitialAd ad;
        public String adId;
        public boolean loaded;
        public int position;
        public int index;
        public int retryIndex;
        public boolean loading;
        public long requestTime;
        public long loadedTime;
        public boolean pendingShow;
        public int errorCode;

        private FullItem() {}
    }

    /**
     * State shared by native, native full-screen and native banner slots. container is created by
     * bindNativeView, and height and style describe the last completed bind. shown and shownTime
     * drive the display window in isNativeShowable. clicked stops the ad from being offered again
     * until it is reloaded. sourceTag carries the show source from openAdActivity to the
     * impression event.
     */
    class NativeItem {
        private NativeAdContainer container;
        private NativeAd ad;
        private String adId;
        public int position;
        public int index;
        private boolean loading;
        private boolean loaded;
        private boolean shown;
        private long shownTime;
        /**
         * StyleNull by default, so an item that was never bound counts as plain style with height
         * 0.
         */
        public NativeStyle style = NativeStyle.StyleNull;
        private boolean clicked;
        public int errorCode;
        public int height;
        public int slot;
        public String sourceTag;
        private long requestTime;

        private NativeItem() {}
    }

    /**
     * Plays the same role as NativeItem for NativeBannerAd slots. It has no style or sourceTag,
     * and its binder always sets height 50.
     */
    class NativeBannerItem {
        private NativeAdContainer container;
        private NativeBannerAd ad;
        private String adId;
        public int position;
        public int index;
        private boolean loading;
        private boolean loaded;
        private boolean shown;
        private long shownTime;
        private boolean clicked;
        public int errorCode;
        public int height;
        public int slot;
        private long requestTime;

        private NativeBannerItem() {}
    }

    /**
     * State for one rewarded video slot. ready plays the role loaded has elsewhere, and rewarded
     * records whether the current showing completed.
     */
    class VideoItem {
        public RewardedVideoAd ad;
        public String adId;
        public boolean rewarded;
        public boolean loading;
        public boolean ready;
        private int errorCode;
        public int errorCount;
        public int position;
        public int index;
        public long requestTime;

        private VideoItem() {}
    }
}

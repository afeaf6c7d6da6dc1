/*
 * Keeps pools of AdMob ads of seven kinds (interstitial, native, native banner, banner,
 * banner-sized AdView native, native full-screen shown in an activity, and rewarded video), loaded
 * from ad unit ids in the AdManager config and handed out on demand. Each kind has a slot list and
 * an AdState, and its request method walks the state's cursor over the slots to start one load.
 * That start is gated by an enable flag, a round pause, a request timeout, a loaded-count cap and
 * a failed-round limit. SDK listener callbacks set each slot's ready and loading flags, adjust the
 * counters and post the next request on a main-looper handler after a failure, a close or an
 * impression. The has, take, show and open methods read those flags, together with AdManager's
 * blocked-id check, to return views or launch ads. Events go to an optional AdEventListener and,
 * for video rewards, an optional AdResultCallback, and are also logged through AdManager.
 */
package ads.admob;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.NativeStyle;
import com.bestgo.adsplugin.ads.activity.AdmobAdActivity;
import com.bestgo.adsplugin.ads.activity.LoadingActivity;
import com.bestgo.adsplugin.views.MarqueeTextView;
import com.bestgo.adsplugin.views.NativeAdContainer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdMobManager {
    /**
     * Used for every AdManager lookup, for building AdView, InterstitialAd and layout views, and
     * for starting LoadingActivity and AdmobAdActivity with FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Optional receiver of request, load, show, click, close and error events; each use here
     * checks it for null first, so it may be set at any time or left unset.
     */
    private AdEventListener callback;
    /**
     * Main-looper handler for follow-up requests and the delayed banner refresh; it is created
     * after the constructor's try block, so it exists even when slot building fails.
     */
    private Handler handler;

    /**
     * Time in milliseconds of the first interstitial load; -1 means no load has started yet, and
     * loadFull sets it only once.
     */
    private long firstRequestTime = -1;
    /**
     * Optional receiver of the video outcome: onRewarded when the SDK grants a reward, onSkipped
     * when a video closes without one.
     */
    private AdResultCallback reporter;

    /**
     * One AdState per ad kind. The fields used here are index, the cursor into that kind's slot
     * list; requesting and requestTime for the load in flight; roundEndTime for the pause between
     * rounds; loadedCount, compared with the config cap; and failedRounds, compared with
     * maxFailedRounds.
     */
    private AdState fullState;
    private AdState nativeState;
    private AdState videoState;
    private AdState bannerState;
    private AdState nativeBannerState;
    private AdState bannerNativeState;
    private AdState nativeFullState;
    /**
     * Only its requesting flag is used: it marks a loadFullById load in flight, so a second forced
     * load is refused until this one succeeds or fails.
     */
    private AdState forcedFullState;
    /**
     * Plays the same role as forcedFullState, for loadNativeById and for loadNative with forced
     * set.
     */
    private AdState forcedNativeState;

    /**
     * Slot lists in config order, group by group. Each request method's cursor is an index into
     * the matching list, so replacing a list (see reloadSlots) changes which slot a cursor points
     * to.
     */
    private ArrayList<InterstitialSlot> fullSlots;
    private ArrayList<NativeSlot> nativeSlots;
    /**
     * A single slot for all video ids: one RewardedVideoAd instance loads whichever id the cursor
     * selects, so at most one video is loading or ready at a time.
     */
    private RewardedSlot videoSlot;
    private ArrayList<BannerSlot> bannerSlots;
    private ArrayList<NativeSlot> nativeBannerSlots;
    private ArrayList<BannerSlot> bannerNativeSlots;
    private ArrayList<NativeFullSlot> nativeFullSlots;

    /**
     * Request switches, all false until their setters run. A request method returns at once while
     * its switch is off, but the has, take and show methods do not read the switches.
     */
    private boolean videoEnabled;
    private boolean bannerEnabled;
    private boolean bannerNativeEnabled;
    private boolean nativeEnabled;
    private boolean fullEnabled;
    private boolean nativeFullEnabled;
    private boolean nativeBannerEnabled;

    /**
     * Set to the number of configured groups, not ids, for interstitial, native full and video,
     * both in the constructor and in reloadSlots.
     */
    private int fullCount;
    private int nativeFullCount;
    private int videoCount;
    /**
     * Placement passed to the last showFullAd; the interstitial open and click callbacks read it
     * to name the placement in callbacks and event logs.
     */
    private String currentPlacement = "";
    /**
     * Placement reported through onAdShown and in the video show event name when a rewarded video
     * opens.
     */
    private String videoPlacement = "";
    /**
     * Name of the most recent interstitial load error from errorName; a successful interstitial
     * load resets it to an empty string.
     */
    private String lastFullError = "";

    /**
     * Builds one slot per configured id for each ad kind, except video, which gets a single slot
     * holding every video id. Each slot's position is its group number, and its index is its
     * place inside that group. For example, groups [[a,b],[c]] give a(0,0), b(0,1), c(1,0).
     */
    public AdMobManager(Context context) {
        this.context = context;
        fullState = new AdState();
        nativeState = new AdState();
        videoState = new AdState();
        bannerState = new AdState();
        nativeBannerState = new AdState();
        bannerNativeState = new AdState();
        nativeFullState = new AdState();
        forcedFullState = new AdState();
        forcedNativeState = new AdState();

        DebugLog.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-开始");
        // An exception anywhere in slot building ends the try block. Lists not yet built stay
        // null, which the null checks in the has, take, show and request methods treat as having
        // no slots, and the counts keep their defaults.
        try {
            AdConfig config = AdManager.getInstance(context).getConfig();
            ArrayList<BannerSlot> slots;
            BannerSlot slot;
            slots = new ArrayList<>();

            // 遍历BANNER
            DebugLog.log("步骤2.1.1.1.1：Ad对象初始化-AdMob-new对象-banner-开始");
            // The outer loop number i becomes the slot's position (its group), and the inner
            // counter becomes its index within that group; index restarts at 0 for each group.
            for (int i = 0; i < config.bannerGroups.size(); i++) {
                int index = 0;
                for (String id : config.bannerGroups.get(i).ids) {
                    slot = new BannerSlot();
                    // Every id is registered with AdManager as its slot is built, with repeats
                    // included; reloadSlots does the same for the lists it rebuilds.
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    slot.adUnitId = id;
                    slot.position = i;
                    slot.index = index;
                    slots.add(slot);
                    index++;
                }
            }
            this.bannerSlots = slots;
            DebugLog.log("步骤2.1.1.1.1：Ad对象初始化-AdMob-new对象-banner-结束");

            // new BannerNative
            slots = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.2：Ad对象初始化-AdMob-new对象-BannerNative-开始");
            for (int i = 0; i < config.bannerNativeGroups.size(); i++) {
                int index = 0;
                for (String id : config.bannerNativeGroups.get(i).ids) {
                    slot = new BannerSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    slot.adUnitId = id;
                    slot.position = i;
                    // Banner-native sizes are looked up by the id's place within its group, not by
                    // group. With sizes [s0, s1], a group of three ids gives s0, s1, and then a
                    // third slot whose width and height stay 0, which loadBannerNative later
                    // passes to AdSize.
                    if (index < config.bannerNativeSizes.size()) {
                        AdBannerSize size = config.bannerNativeSizes.get(index);
                        slot.width = size.width;
                        slot.height = size.height;
                    }
                    slot.index = index;
                    slots.add(slot);
                    index++;
                }
            }

            this.bannerNativeSlots = slots;
            DebugLog.log("步骤2.1.1.1.2：Ad对象初始化-AdMob-new对象-BannerNative-结束");

            // Native banner slots use the same position and index numbering as banners but hold
            // UnifiedNativeAd loads; takeNativeBanner and requestNativeBanner read them.
            ArrayList<NativeSlot> nativeslots = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.3：Ad对象初始化-AdMob-new对象-NativeBanner-开始");
            // 遍历原生
            for (int i = 0; i < config.nativeBannerGroups.size(); i++) {
                int index = 0;
                for (String id : config.nativeBannerGroups.get(i).ids) {
                    NativeSlot nativeslot = new NativeSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    nativeslot.adUnitId = id;
                    nativeslot.position = i;
                    nativeslot.index = index;
                    nativeslots.add(nativeslot);
                    index++;
                }
            }
            this.nativeBannerSlots = nativeslots;
            DebugLog.log("步骤2.1.1.1.3：Ad对象初始化-AdMob-new对象-NativeBanner-结束");

            // Interstitial slots; each gets its own InterstitialAd object on its first load.
            ArrayList<InterstitialSlot> fullslots = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.4：Ad对象初始化-AdMob-new对象-全屏-开始");
            // 遍历全屏
            for (int i = 0; i < config.fullGroups.size(); i++) {
                int index = 0;
                for (String id : config.fullGroups.get(i).ids) {
                    InterstitialSlot fullslot = new InterstitialSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    fullslot.adUnitId = id;
                    fullslot.position = i;
                    fullslot.index = index;
                    fullslots.add(fullslot);
                    index++;
                }
            }
            this.fullSlots = fullslots;
            DebugLog.log("步骤2.1.1.1.4：Ad对象初始化-AdMob-new对象-全屏-结束");

            // Slots for the NATIVE kind, which hasBannerNative, openNativeActivity, requestNative
            // and loadNativeById all read.
            ArrayList<NativeSlot> nativesSlots = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.5：Ad对象初始化-AdMob-new对象-native-开始");
            for (int i = 0; i < config.nativeGroups.size(); i++) {
                int index = 0;
                for (String id : config.nativeGroups.get(i).ids) {
                    NativeSlot nativeSlot = new NativeSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    nativeSlot.adUnitId = id;
                    nativeSlot.position = i;
                    nativeSlot.index = index;
                    nativesSlots.add(nativeSlot);
                    index++;
                }
            }
            this.nativeSlots = nativesSlots;
            DebugLog.log("步骤2.1.1.1.5：Ad对象初始化-AdMob-new对象-native-结束");

            // Native full-screen slots, later shown through AdmobAdActivity by openNativeFull.
            ArrayList<NativeFullSlot> nativeFullslots = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.6：Ad对象初始化-AdMob-new对象-native全屏-开始");
            // 遍历原生全屏
            for (int i = 0; i < config.nativeFullGroups.size(); i++) {
                int index = 0;
                for (String id : config.nativeFullGroups.get(i).ids) {
                    NativeFullSlot nativeFullSlot = new NativeFullSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    nativeFullSlot.adUnitId = id;
                    nativeFullSlot.position = i;
                    nativeFullSlot.index = index;
                    nativeFullslots.add(nativeFullSlot);
                    index++;
                }
            }
            this.nativeFullSlots = nativeFullslots;
            DebugLog.log("步骤2.1.1.1.6：Ad对象初始化-AdMob-new对象-native全屏-结束");

            // Video ids are flattened across groups into one list, in order and with repeats kept:
            // groups [[v1],[v2,v3]] give [v1, v2, v3], and requestVideo's cursor walks that list.
            this.videoSlot = new RewardedSlot();
            this.videoSlot.adUnitIds = new ArrayList<>();
            DebugLog.log("步骤2.1.1.1.7：Ad对象初始化-AdMob-new对象-video-开始");
            for (int i = 0; i < config.videoGroups.size(); i++) {
                for (String id : config.videoGroups.get(i).ids) {
                    this.videoSlot.adUnitIds.add(id);
                }
            }

            // These hold group counts: groups [[a,b],[c]] give 2, even though there are three ids.
            this.fullCount = config.fullGroups.size();
            this.nativeFullCount = config.nativeFullGroups.size();
            this.videoCount = config.videoGroups.size();

            DebugLog.log("步骤2.1.1.1.7：Ad对象初始化-AdMob-new对象-video-结束");
        } catch (Exception ex) {
            DebugLog.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-失败原因(" + ex.getMessage() + ")");
        }
        this.handler = new Handler(Looper.getMainLooper());
        DebugLog.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-结束");
    }

    /**
     * Rebuilds the interstitial, native and native full lists from the current config without
     * losing loaded ads. Slots still ready are kept first, followed by one new slot for each
     * configured id whose id, position and index match no kept slot. For example, with slot
     * (x,0,0) ready and config [[x,y]], the new list is the kept x slot followed by a new y slot
     * at (0,1). Banner, native banner and banner-native lists and all cursors are left as they
     * are. Any exception ends the rebuild, keeping the lists assigned so far.
     */
    public void reloadSlots() {
        try {
            AdConfig config = AdManager.getInstance(context).getConfig();
            ArrayList<InterstitialSlot> fullslots = new ArrayList<>();
            // 已加载广告的复用
            for (InterstitialSlot slot : this.fullSlots) {
                if (slot.ready) {
                    AdManager.getInstance(this.context).log(
                            "Reuse Full Ad, position=" + slot.position + ", index="
                                    + slot.index + ", id=" + slot.adUnitId);
                    fullslots.add(slot);
                }
            }
            for (int i = 0; i < config.fullGroups.size(); i++) {
                int index = 0;
                for (String id : config.fullGroups.get(i).ids) {
                    InterstitialSlot fullslot = new InterstitialSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    fullslot.adUnitId = id;
                    fullslot.position = i;
                    fullslot.index = index;
                    boolean exist = false;
                    // A kept slot stands in for a configured entry only when id, position and
                    // index all match. A ready slot whose id moved to another group stays in the
                    // list alongside a new slot for its new place.
                    for (InterstitialSlot slot : fullslots) {
                        if (slot.adUnitId.equals(fullslot.adUnitId) &&
                                slot.position == fullslot.position &&
                                slot.index == fullslot.index) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        fullslots.add(fullslot);
                    }
                    index++;
                }
            }
            // fullState.index is not reset. After this assignment the cursor indexes the new list,
            // so it may point at a different slot, or past the end, where requestFull treats it as
            // a finished round.
            this.fullSlots = fullslots;

            ArrayList<NativeSlot> nativesSlots = new ArrayList<>();
            // The same reuse rule applies to native slots; a kept slot brings its container, bound
            // view, click state and impression time with it.
            for (NativeSlot s : this.nativeSlots) {
                if (s.ready) {
                    AdManager.getInstance(this.context).log(
                            "Reuse Native Ad, position=" + s.position + ", index="
                                    + s.index + ", id=" + s.adUnitId);
                    nativesSlots.add(s);
                }
            }
            for (int i = 0; i < config.nativeGroups.size(); i++) {
                int index = 0;
                for (String id : config.nativeGroups.get(i).ids) {
                    NativeSlot nativeSlot = new NativeSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    nativeSlot.adUnitId = id;
                    nativeSlot.position = i;
                    nativeSlot.index = index;
                    boolean exist = false;
                    for (NativeSlot slot : nativesSlots) {
                        if (slot.adUnitId.equals(nativeSlot.adUnitId) &&
                                slot.position == nativeSlot.position &&
                                slot.index == nativeSlot.index) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        nativesSlots.add(nativeSlot);
                    }
                    index++;
                }
            }
            this.nativeSlots = nativesSlots;

            ArrayList<NativeFullSlot> nativeFullSlots = new ArrayList<>();
            // 加载到但未使用的进行复用
            for (NativeFullSlot s : this.nativeFullSlots) {
                if (s.ready) {
                    nativeFullSlots.add(s);
                }
            }
            for (int i = 0; i < config.nativeFullGroups.size(); i++) {
                int index = 0;
                for (String id : config.nativeFullGroups.get(i).ids) {
                    NativeFullSlot nativeFullSlot = new NativeFullSlot();
                    AdManager.getInstance(this.context).registerAdId(
                            id);
                    nativeFullSlot.adUnitId = id;
                    nativeFullSlot.position = i;
                    nativeFullSlot.index = index;
                    boolean exist = false;
                    for (NativeFullSlot slot : nativeFullSlots) {
                        if (slot.adUnitId.equals(nativeFullSlot.adUnitId) &&
                                slot.position == nativeFullSlot.position &&
                                slot.index == nativeFullSlot.index) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        nativeFullSlots.add(nativeFullSlot);
                    }
                    index++;
                }
            }
            this.nativeFullSlots = nativeFullSlots;

            // Video ids are replaced outright. The rewarded ad object and its ready and loading
            // flags stay, and videoState.index keeps its old value against the new list.
            this.videoSlot.adUnitIds = new ArrayList<>();
            for (int i = 0; i < config.videoGroups.size(); i++) {
                for (String id : config.videoGroups.get(i).ids) {
                    this.videoSlot.adUnitIds.add(id);
                }
            }

            this.fullCount = config.fullGroups.size();
            this.nativeFullCount = config.nativeFullGroups.size();
            this.videoCount = config.videoGroups.size();
        } catch (Exception ex) {

        }
    }

    /**
     * Clears only the failed-round counts, so request methods that stopped after maxFailedRounds
     * can start loading again. Cursors, loaded counts, round times and both forced states are
     * unchanged.
     */
    public void resetCounters() {
        fullState.failedRounds = 0;
        nativeState.failedRounds = 0;
        videoState.failedRounds = 0;
        bannerState.failedRounds = 0;
        nativeBannerState.failedRounds = 0;
        bannerNativeState.failedRounds = 0;
        nativeFullState.failedRounds = 0;
    }

    // -------------- 回调设置 -----------------------
    public void setCallback(AdEventListener callback) {
        this.callback = callback;
    }

    public void setAdResultCallback(AdResultCallback reporter) {
        this.reporter = reporter;
    }

    // -------------- 请求开关设置 -----------------------
    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public void setBannerEnabled(boolean enabled) {
        this.bannerEnabled = enabled;
    }

    public void setBannerNativeEnabled(boolean enabled) {
        this.bannerNativeEnabled = enabled;
    }

    public void setNativeBannerEnabled(boolean enabled) {
        this.nativeBannerEnabled = enabled;
    }

    public void setNativeEnabled(boolean enabled) {
        this.nativeEnabled = enabled;
    }

    public void setFullEnabled(boolean enabled) {
        this.fullEnabled = enabled;
    }

    public void setNativeFullEnabled(boolean enabled) {
        this.nativeFullEnabled = enabled;
    }

    public boolean hasBanner() {
        // True when any banner slot holds a loaded ad whose id AdManager does not block.
        if (bannerSlots == null) return false;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (isBannerReady(slot)) return true;
        }

        return false;
    }

    /**
     * Matches one exact group position and index pair.
     */
    public boolean hasBannerAt(int position, int index) {
        if (bannerSlots == null) return false;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isBannerReady(slot)) return true;
            }
        }

        return false;
    }

    private boolean isBannerReady(final BannerSlot slot) {
        if (slot == null) return false;
        // Blocked ids count as not ready even when loaded; the ad stays in its slot and its ready
        // flag is untouched.
        if (AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) return false;
        if (slot.ready) return true;
        return false;
    }

    /**
     * Requires both readiness and canShowNative, which also rejects clicked ads, blocked
     * containers and shown ads past nativeShowTime.
     */
    public boolean hasNativeBanner() {
        if (nativeBannerSlots == null) return false;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (isNativeReady(slot) && canShowNative(slot, false, false))
                return true;
        }
        return false;
    }

    public boolean hasNativeBannerAt(int position, int index) {
        if (nativeBannerSlots == null) return false;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeReady(slot) && canShowNative(slot, false, false))
                    return true;
            }
        }

        return false;
    }

    /**
     * Scans nativeSlots, the list requestNative fills; bannerNativeSlots is not read here.
     */
    public boolean hasBannerNative() {
        if (nativeSlots == null) return false;
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (isNativeReady(slot) && canShowNative(slot, false, false))
                return true;
        }

        return false;
    }

    /**
     * ignoreShow true skips the nativeShowTime check, so a shown ad still counts as long as it is
     * ready, unclicked and its container is not blocked.
     */
    public boolean hasBannerNativeAt(int position, int index, boolean ignoreShow) {
        if (nativeSlots == null) return false;

        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeReady(slot) && canShowNative(slot, ignoreShow, false))
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks readiness and the blocked id only; callers add canShowNative for the click, container
     * and time rules.
     */
    public boolean isNativeReady(final NativeSlot slot) {
        if (slot == null) return false;
        if (AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) return false;
        if (slot.ready) return true;
        return false;
    }

    // An ad that has already been shown stays usable only for a limited time after its impression.
    private boolean canShowNative(final NativeSlot slot, boolean ignoreShow,
                                  boolean ignoreBlock) {
        // The config is read on each call, so a changed nativeShowTime applies at once.
        AdConfig config = AdManager.getInstance(context).getConfig();
        // The difference is in milliseconds and is compared directly with nativeShowTime. With
        // nativeShowTime 60000 and an impression at t, the ad is still offered at t+30000 but not
        // at t+61000. ignoreBlock skips the container's isBlocked check, and a slot with no
        // container yet passes it.
        return !slot.clicked && slot.ready &&
                (ignoreBlock || (slot.container == null || !slot.container.isBlocked())) &&
                (ignoreShow || (!slot.shown ||
                        System.currentTimeMillis() - slot.impressionTime < config.settings.nativeShowTime));
    }

    public boolean hasFull() {
        // Stops at the first ready slot; isFullReady also requires an InterstitialAd object and an
        // unblocked id.
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (isFullReady(slot)) return true;
        }

        return false;
    }

    /**
     * Any index within the given group position counts.
     */
    public boolean hasFullAt(int position) {
        if (fullSlots == null) return false;
        for (int i = 0; i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (slot.position == position) {
                if (isFullReady(slot)) return true;
            }
        }
        return false;
    }

    /**
     * After reloadSlots, two slots can share a position and index: a kept ready one and a new one
     * with a different id. Any ready match counts.
     */
    public boolean hasFullAtIndex(int position, int index) {
        if (fullSlots == null) return false;
        for (int i = 0; i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isFullReady(slot)) return true;
            }
        }
        return false;
    }

    public boolean isFullReady(final InterstitialSlot slot) {
        // A slot that never started a load has no InterstitialAd object and is rejected before the
        // other checks.
        if (slot == null || slot.interstitialAd == null) return false;
        if (AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) return false;
        if (slot.ready) return true;
        return false;
    }

    public boolean hasNativeFull() {
        // For native full slots only ready and the blocked id are checked; clicked and shown are
        // not read.
        for (int i = 0; nativeFullSlots != null && i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (isNativeFullReady(slot)) return true;
        }

        return false;
    }

    public boolean hasNativeFullAt(int position) {
        if (nativeFullSlots == null) return false;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position) {
                if (isNativeFullReady(slot)) return true;
            }
        }

        return false;
    }

    public boolean hasNativeFullAtIndex(int position, int index) {
        if (nativeFullSlots == null) return false;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeFullReady(slot)) return true;
            }
        }

        return false;
    }

    public boolean isNativeFullReady(final NativeFullSlot slot) {
        if (slot == null) return false;
        if (AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) return false;
        if (slot.ready) return true;
        return false;
    }

    /**
     * Hands out the AdView of the first ready, unblocked banner slot. The slot's ready flag and
     * bannerState.loadedCount drop at once, so a later requestBanner may load this slot again, and
     * loadBanner reuses the existing AdView, which is the object returned here. A refresh is
     * scheduled bannerRefreshDelay seconds later; a value of 30, for example, gives a postDelayed
     * of 30000 ms. Returns null when no slot qualifies.
     */
    public View takeBanner() {
        for (int i = 0; bannerSlots != null && i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.ready && !AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) {
                bannerState.loadedCount -= 1;

                slot.ready = false;
                String bannerId = slot.adUnitId;
                // The previous banner id is read before setBannerId overwrites it, so the swap
                // event can log old=>new.
                String lastBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(bannerId);
                AdManager.getInstance(context).logEvent(
                        "ADSDK_广告位", "获取Banner",
                        bannerId);
                AdManager.getInstance(context).logEvent(
                        "ADSDK_广告位", "替换Banner",
                        lastBannerId + "=>" + bannerId);

                final AdConfig config = AdManager.getInstance(context).getConfig();
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestBanner();
                    }
                }, config.settings.bannerRefreshDelay * 1000);
                return slot.adView;
            }
        }
        return null;
    }

    /**
     * Works like takeBanner, with the same hand-out and refresh, limited to the slot at the given
     * position and index. Returns null if that slot is not ready or its id is blocked.
     */
    public View takeBannerAt(int position, int index) {
        for (int i = 0; bannerSlots != null && i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (slot.ready && !AdManager.getInstance(context).isAdIdBlocked(slot.adUnitId)) {
                    bannerState.loadedCount -= 1;

                    slot.ready = false;
                    String bannerId = slot.adUnitId;
                    String lastBannerId = AdManager.getInstance(context).getBannerId();
                    AdManager.getInstance(context).setBannerId(bannerId);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位", "获取Banner",
                            bannerId);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位", "替换Banner",
                            lastBannerId + "=>" + bannerId);

                    final AdConfig config = AdManager.getInstance(context).getConfig();
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBanner();
                        }
                    }, config.settings.bannerRefreshDelay * 1000);

                    return slot.adView;
                }
            }
        }

        return null;
    }

    /**
     * Returns the slot's NativeAdContainer rather than its ad view, and leaves ready and
     * loadedCount alone. The slot stops being offered once its first impression clears ready, or
     * through canShowNative once it is clicked or its container is blocked.
     */
    public View takeNativeBanner() {
        if (nativeBannerSlots == null) return null;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (isNativeReady(slot) && canShowNative(slot, false, false)) {
                // A fresh load resets height to 0, so the first take always binds the 50-height
                // layout; later takes reuse the container while height stays 50.
                if (slot.height != 50) {
                    // If the slot has no ad or binding fails, nothing is returned. A binding
                    // failure has already cleared ready.
                    if (!inflateNative(slot, 50, NativeStyle.StyleNull))
                        return null;
                    // Recorded only after a successful bind, so a failed bind leaves the old
                    // values and the next take tries to bind again.
                    slot.height = 50;
                    slot.style = NativeStyle.StyleNull;
                }

                String bannerId = slot.adUnitId;
                String lastBannerId = AdManager.getInstance(context).getBannerId();
                AdManager.getInstance(context).setBannerId(bannerId);
                AdManager.getInstance(context).logEvent(
                        "ADSDK_广告位", "获取Banner",
                        bannerId);
                AdManager.getInstance(context).logEvent(
                        "ADSDK_广告位", "替换Banner",
                        lastBannerId + "=>" + bannerId);

                return slot.container;
            }
        }

        return null;
    }

    /**
     * Works like takeNativeBanner for one position and index. It returns null on a bind failure,
     * even when another slot could serve.
     */
    public View takeNativeBannerAt(int position, int index) {
        if (nativeBannerSlots == null) return null;

        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeReady(slot) && canShowNative(slot, false, false)) {
                    if (slot.height != 50) {
                        if (!inflateNative(slot, 50, NativeStyle.StyleNull))
                            return null;
                        slot.height = 50;
                        slot.style = NativeStyle.StyleNull;
                    }

                    String bannerId = slot.adUnitId;
                    String lastBannerId = AdManager.getInstance(context).getBannerId();
                    AdManager.getInstance(context).setBannerId(bannerId);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位", "获取Banner",
                            bannerId);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位", "替换Banner",
                            lastBannerId + "=>" + bannerId);

                    return slot.container;
                }
            }
        }

        return null;
    }

    /**
     * Shows the first ready interstitial; nothing happens when none is ready.
     */
    public void showFull(String placement) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (isFullReady(slot)) {
                showFullAd(slot, placement);
                break;
            }
        }
    }

    /**
     * Restricted to one group position; within it, the first ready slot in list order is shown.
     */
    public void showFullAt(int position, String placement) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (slot.position == position && isFullReady(slot)) {
                showFullAd(slot, placement);
                break;
            }
        }
    }

    public void showFullAtIndex(int position, int index, String placement) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == index && isFullReady(slot)) {
                showFullAd(slot, placement);
                break;
            }
        }
    }

    /**
     * Shows one interstitial, optionally opening the loading page first.
     */
    private void showFullAd(final InterstitialSlot slot, String placement) {
        AdConfig config = AdManager.getInstance(context).getConfig();
        boolean needLoadingTrans = false;
        boolean launchLoadingActivity = false;
        // The loading page is wanted only in mode 1 and for listed placements. It is started only
        // when LoadingActivity reports it is not already showing, so no second one is started
        // while one is up.
        if (config.loadingPage.mode == 1 &&
                config.loadingPage.placements.contains(placement)) {
            needLoadingTrans = true;
            if (!LoadingActivity.isShowing(context))
                launchLoadingActivity = true;
        }
        try {
            if (needLoadingTrans && launchLoadingActivity) {
                launchLoadingActivity();
            }
            // Set before show(), because the listener's onAdOpened and onAdLeftApplication read
            // currentPlacement for the callback and event names.
            this.currentPlacement = placement;
            slot.interstitialAd.show();
        } catch (Exception ex) {
            // If show() throws, the listener gets onAdClosed so it does not wait for a close that
            // will not come; the slot keeps its ready flag and loadedCount.
            if (this.callback != null)
                this.callback.onAdClosed(AdPlacement.FULL, slot.position);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
     */
    private void launchLoadingActivity() {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the first ready native full slot; click and shown state are not checked here.
     */
    public void showNativeFull(String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (isNativeFullReady(slot)) {
                openNativeFull(slot, placement);
                break;
            }
        }
    }

    public void showNativeFullAt(int position, String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && isNativeFullReady(slot)) {
                openNativeFull(slot, placement);
                break;
            }
        }
    }

    public void showNativeFullAtIndex(int position, int index, String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && slot.index == index &&
                    isNativeFullReady(slot)) {
                openNativeFull(slot, placement);
                break;
            }
        }
    }

    /**
     * Applies the same loading-page rule as showFullAd, then passes the ad, id, position and index
     * to AdmobAdActivity through its static fields and starts it. The slot's ready flag is not
     * cleared here; the impression callback in loadNativeFull clears it and starts the next load.
     * Any exception is caught and dropped, so the caller gets no signal.
     */
    public void openNativeFull(final NativeFullSlot slot, String placement) {
        try {
            AdConfig config = AdManager.getInstance(context).getConfig();
            boolean needLoadingTrans = false;
            boolean launchLoadingActivity = false;
            if (config.loadingPage.mode == 1 &&
                    config.loadingPage.placements.contains(placement)) {
                needLoadingTrans = true;
                if(!LoadingActivity.isShowing(context))
                    launchLoadingActivity = true;
            }

            if (needLoadingTrans && launchLoadingActivity) {
                launchLoadingActivity();
            }

            // Stored on the slot rather than in a shared field, so each native full slot reports
            // its own placement when its impression callback calls onAdShown.
            slot.showPlacement = placement;
            // The static fields are assigned before startActivity; the intent itself carries only
            // the class and flags.
            AdmobAdActivity.nativeAd = slot.nativeAd;
            AdmobAdActivity.adUnitId = slot.adUnitId;
            AdmobAdActivity.position = slot.position;
            AdmobAdActivity.index = slot.index;

            Intent intent = new Intent(context, AdmobAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the first native slot that hasBannerNativeAt accepts, using the same static hand-over
     * as openNativeFull. Here ready is cleared before the activity starts, so has and take calls
     * stop offering the ad at once. nativeState.loadedCount is left for loadNative's impression
     * callback to lower.
     */
    public void openNativeActivity() {
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            // hasBannerNativeAt is called with the slot's own pair and ignoreShow false, so
            // readiness, the blocked id and the full canShowNative rule all apply.
            if (!hasBannerNativeAt(slot.position, slot.index, false))
                continue;

            slot.ready = false;
            AdmobAdActivity.nativeAd = slot.nativeAd;
            AdmobAdActivity.adUnitId = slot.adUnitId;
            AdmobAdActivity.position = slot.position;
            AdmobAdActivity.index = slot.index;

            Intent intent = new Intent(context, AdmobAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            break;
        }
    }

    /**
     * Starts at most one rewarded video load. The checks run in this order: ids present, switch
     * on, AdManager not disabling requests, round pause, request timeout, loaded cap, failed-round
     * limit. After that, the first non-empty id from the cursor is loaded if the single video slot
     * is neither ready nor loading.
     */
    public void requestVideo() {
        if (this.videoSlot == null ||
                this.videoSlot.adUnitIds == null ||
                this.videoSlot.adUnitIds.size() == 0)
            return;

        if (!this.videoEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig config = AdManager.getInstance(context).getConfig();

        // A cursor at or past the end means every id was tried. The next round waits roundInterval
        // seconds from roundEndTime: with roundInterval 60 and roundEndTime t, a call at t+30000
        // ms returns, and a call at t+61000 ms resets the cursor to 0.
        if (videoState.index >= videoSlot.adUnitIds.size()) {
            long delta = System.currentTimeMillis() - videoState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob视频一轮结束，重新请求");
                videoState.index = 0;
            }
        }

        // A load still marked requesting after requestTimeout seconds is treated as lost, and the
        // cursor moves on with wrapping: with three ids at index 2, it becomes 0. requesting stays
        // true here; loadVideo sets it again when the loop starts a load.
        if (videoState.requesting) {
            long delta = System.currentTimeMillis() - videoState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob视频请求超时，请求下一个");
                videoState.index = (videoState.index + 1) % videoSlot.adUnitIds.size();
            }
        }

        // loadedCount rises on load and falls on close, so with maxVideoCount 1 a loaded video
        // blocks any further request until it is closed.
        if (videoState.loadedCount >= config.settings.maxVideoCount) {
            return;
        }

        if (videoState.failedRounds >= config.settings.maxFailedRounds)
            return;

        // Because one slot serves every id, a ready or loading video stops the loop for all ids;
        // when the slot is idle, only empty ids are skipped.
        for (int i = videoState.index; i < videoSlot.adUnitIds.size(); i++) {
            String id = videoSlot.adUnitIds.get(i);
            if (!videoSlot.ready &&
                    !videoSlot.loading &&
                    !TextUtils.isEmpty(id)) {
                loadVideo(id, 0);
                videoState.index = i;
                // Stamped when the last id's load starts, so the round pause counts from that
                // request rather than from its failure.
                if (i == videoSlot.adUnitIds.size() - 1) {
                    videoState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Marks the slot and videoState busy, creates the shared RewardedVideoAd and its listener on
     * first use only, then loads adUnitId, adding AdManager's test devices to the request.
     */
    private void loadVideo(final String adUnitId, long delay) {
        if (this.videoSlot == null) return;

        long now = System.currentTimeMillis();
        this.videoSlot.loading = true;
        this.videoSlot.loadTime = now;
        videoState.requesting = true;
        videoState.requestTime = now;

        // This must be set before loadAd, because the loaded, opened, left-application and
        // failed-to-load callbacks read videoSlot.adUnitId to report and log the id.
        this.videoSlot.adUnitId = adUnitId;

        // The listener is attached once, when the instance is first obtained. Every later load
        // reuses it, and it reads the current videoSlot.adUnitId rather than a captured id.
        if (this.videoSlot.rewardedAd == null) {
            this.videoSlot.rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
            this.videoSlot.rewardedAd.setRewardedVideoAdListener(
                    new RewardedVideoAdListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            // rewarded is reset for each loaded video, so the close callback can
                            // tell whether this video paid out.
                            videoSlot.ready = true;
                            videoSlot.rewarded = false;
                            videoSlot.index = 0;
                            videoSlot.loading = false;
                            if (callback != null) {
                                callback.onAdLoaded(AdPlacement.VIDEO, 0);
                                callback.onAdLoadedId(AdPlacement.VIDEO,
                                        videoSlot.adUnitId);
                            }
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_加载成功", "ADMOB_VIDEO",
                                    videoSlot.adUnitId
                            );

                            // Success resets the cursor to 0, so the next round starts again from
                            // the first id.
                            videoState.loadedCount++;
                            videoState.requesting = false;
                            videoState.index = 0;
                            AdManager.getInstance(context).log("AdMob视频请求成功，重置");
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            if (callback != null)
                                callback.onAdShown(AdPlacement.VIDEO, 0, videoPlacement);
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_显示", "ADMOB_VIDEO",
                                    videoSlot.adUnitId
                            );
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位", videoSlot.adUnitId,
                                    "显示_VIDEO"
                            );
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_VIDEO", "显示_" + videoPlacement,
                                    videoSlot.adUnitId
                            );
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            // Closing releases the slot's place under the cap and clears ready,
                            // then posts requestVideo so the next video loads after this callback
                            // returns.
                            videoState.loadedCount--;
                            videoState.index = 0;
                            AdManager.getInstance(context).log("AdMob视频关闭，重新请求");
                            videoSlot.loading = false;
                            videoSlot.ready = false;
                            if (callback != null)
                                callback.onAdClosed(AdPlacement.VIDEO, 0);
                            // rewarded is true only if onRewarded ran since the last load; a close
                            // without it reports onSkipped.
                            if (!videoSlot.rewarded) {
                                if (reporter != null)
                                    reporter.onSkipped();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestVideo();
                                }
                            });
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            videoSlot.rewarded = true;
                            if (reporter != null) {
                                reporter.onRewarded();
                            }
                        }

                        @Override
                        public void onRewardedVideoStarted() {

                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_点击", "ADMOB_VIDEO",
                                    videoSlot.adUnitId
                            );
                            if (callback != null)
                                callback.onAdClicked(AdPlacement.VIDEO, 0);
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            videoSlot.ready = false;
                            videoSlot.loading = false;
                            if (callback != null) {
                                callback.onAdError(AdPlacement.VIDEO, 0, errorName(errorCode));
                                callback.onAdFailedId(AdPlacement.VIDEO, videoSlot.adUnitId,
                                        errorName(errorCode));
                            }
                            videoState.requesting = false;
                            // Failure advances the cursor. With two ids, a failure on id 0 sets
                            // index 1 and posts another request; a failure on id 1 sets index 2
                            // and counts a failed round, and the next request then waits for the
                            // round interval.
                            videoState.index++;
                            if (videoState.index < videoSlot.adUnitIds.size()) {
                                AdManager.getInstance(context).log("AdMob视频请求失败，请求下一个");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestVideo();
                                    }
                                });
                            } else {
                                videoState.failedRounds++;
                                AdManager.getInstance(context).log("AdMob视频请求一轮结束");
                            }
                        }

                        @Override
                        public void onRewardedVideoCompleted() {

                        }
                    });
        }

        // Test device ids for AdMob come from AdManager and are added to every request this class
        // builds.
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_VIDEO",
                videoSlot.adUnitId
        );
        this.videoSlot.rewardedAd.loadAd(this.videoSlot.adUnitId,
                builder.build());

        if (this.callback != null) {
            this.callback.onAdRequested(AdPlacement.VIDEO,
                    videoSlot.adUnitId);
        }
    }

    /**
     * Uses the same gating order as requestVideo, with bannerState and maxBannerCount, but over
     * separate slots. The loop loads the first slot from the cursor that is neither ready nor
     * loading and has an id, then moves the cursor to it. With three slots, slot 0 ready and the
     * cursor at 0, slot 1 is loaded and the cursor becomes 1; if every slot from the cursor on is
     * busy, nothing starts.
     */
    public void requestBanner() {
        if (this.bannerSlots == null || this.bannerSlots.size() == 0)
            return;

        if (!this.bannerEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled())
            return;

        AdConfig config = AdManager.getInstance(context).getConfig();

        if (bannerState.index >= bannerSlots.size()) {
            long delta = System.currentTimeMillis() - bannerState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobBanner一轮结束，重新请求");
                bannerState.index = 0;
            }
        }

        // The timeout uses bannerState.requestTime, the start of the latest banner load, because
        // this state tracks one banner load at a time.
        if (bannerState.requesting) {
            long delta = System.currentTimeMillis() - bannerState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobBanner请求超时，请求下一个");
                bannerState.index = (bannerState.index + 1) % bannerSlots.size();
            }
        }

        // loadedCount falls when takeBanner hands a banner out, so taking a banner frees room for
        // a new load.
        if (bannerState.loadedCount >= config.settings.maxBannerCount) {
            return;
        }

        if (bannerState.failedRounds >= config.settings.maxFailedRounds)
            return;

        for (int i = bannerState.index; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId)) {
                loadBanner(slot, 0);
                bannerState.index = i;
                if (i == bannerSlots.size() - 1) {
                    bannerState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Public and does not check the switch, the cap or whether the slot is already loading before
     * starting the load. It still marks bannerState busy, which makes requestBanner wait for this
     * load or its timeout.
     */
    public void loadBanner(final BannerSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadTime = now;
        this.bannerState.requesting = true;
        this.bannerState.requestTime = now;

        // The AdView and its listener are built once per slot. The listener closes over this slot,
        // and later loads call loadAd on the same view.
        if (slot.adView == null) {
            slot.adView = new AdView(this.context);
            slot.adView.setAdUnitId(slot.adUnitId);
            // Width -1 asks for a full-width banner, at height 50.
            slot.adView.setAdSize(new AdSize(-1, 50));
            slot.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failure is reported to AdManager and advances the cursor; the callback is
                    // not told of banner failures.
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                    slot.loading = false;
                    slot.ready = false;
                    bannerState.requesting = false;
                    // The cursor walk matches the video flow: it moves to the next slot, posts
                    // requestBanner while slots remain, and counts a failed round after the last
                    // slot.
                    bannerState.index++;
                    if (bannerState.index < bannerSlots.size()) {
                        AdManager.getInstance(context).log("AdMobBanner请求失败，请求下一个");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestBanner();
                            }
                        });
                    } else {
                        bannerState.failedRounds++;
                        AdManager.getInstance(context).log("AdMobBanner请求一轮结束");
                    }
                }

                @Override
                public void onAdLoaded() {
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                    slot.ready = true;
                    slot.loading = false;
                    // failCount is reset here and on banner-native loads.
                    slot.failCount = 0;

                    if (callback != null) {
                        callback.onAdLoaded(AdPlacement.BANNER, 0);
                        callback.onAdLoadedId(AdPlacement.BANNER, slot.adUnitId);
                    }
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "ADMOB_BANNER",
                            slot.adUnitId
                    );
                    bannerState.loadedCount++;
                    bannerState.requesting = false;
                    bannerState.index = 0;
                    AdManager.getInstance(context).log("AdMobBanner请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    if (callback != null)
                        callback.onAdOpened(AdPlacement.BANNER, 0);
                }

                @Override
                public void onAdLeftApplication() {
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_点击", "ADMOB_BANNER",
                            slot.adUnitId
                    );
                    if (callback != null)
                        callback.onAdClicked(AdPlacement.BANNER, 0);
                }
            });
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        slot.adView.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_BANNER",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.BANNER, slot.adUnitId);
    }

    /**
     * Uses the same gating as requestBanner, over bannerNativeSlots with bannerNativeState, capped
     * by maxNativeCount.
     */
    public void requestBannerNative() {
        if (this.bannerNativeSlots == null || this.bannerNativeSlots.size() == 0)
            return;

        if (!this.bannerNativeEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled())
            return;

        AdConfig config = AdManager.getInstance(context).getConfig();
        if (bannerNativeState.index >= bannerNativeSlots.size()) {
            long delta = System.currentTimeMillis() - bannerNativeState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobBannerNative一轮结束，重新请求");
                bannerNativeState.index = 0;
            }
        }

        if (bannerNativeState.requesting) {
            long delta = System.currentTimeMillis() - bannerNativeState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobBannerNative请求超时，请求下一个");
                bannerNativeState.index = (bannerNativeState.index + 1) % bannerNativeSlots.size();
            }
        }

        if (bannerNativeState.loadedCount >= config.settings.maxNativeCount) {
            return;
        }

        if (bannerNativeState.failedRounds >= config.settings.maxFailedRounds)
            return;

        for (int i = bannerNativeState.index; i < bannerNativeSlots.size(); i++) {
            BannerSlot slot = bannerNativeSlots.get(i);
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId)) {
                loadBannerNative(slot, 0);
                bannerNativeState.index = i;
                if (i == bannerNativeSlots.size() - 1) {
                    bannerNativeState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Banner-native slots load through AdView like banners, sized from the constructor's
     * bannerNativeSizes; a slot without a configured size gets AdSize(0, 0).
     */
    private void loadBannerNative(final BannerSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadTime = now;
        this.bannerNativeState.requesting = true;
        this.bannerNativeState.requestTime = now;

        if (slot.adView == null) {
            slot.adView = new AdView(this.context);
            slot.adView.setAdUnitId(slot.adUnitId);
            slot.adView.setAdSize(new AdSize(slot.width, slot.height));
            slot.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                    slot.loading = false;
                    slot.ready = false;
                    if (callback != null) {
                        callback.onAdError(AdPlacement.BANNER_NATIVE, 0, errorName(errorCode));
                        callback.onAdFailedId(AdPlacement.BANNER_NATIVE, slot.adUnitId,
                                errorName(errorCode));
                    }
                    bannerNativeState.requesting = false;
                    bannerNativeState.index++;
                    if (bannerNativeState.index < bannerNativeSlots.size()) {
                        AdManager.getInstance(context).log("AdMobBannerNative请求失败，请求下一个");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestBannerNative();
                            }
                        });
                    } else {
                        bannerNativeState.failedRounds++;
                        AdManager.getInstance(context).log("AdMobBannerNative请求一轮结束");
                    }
                }

                @Override
                public void onAdLoaded() {
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                    slot.ready = true;
                    slot.loading = false;
                    slot.failCount = 0;

                    if (callback != null) {
                        callback.onAdLoaded(AdPlacement.BANNER_NATIVE, 0);
                        callback.onAdLoadedId(AdPlacement.BANNER_NATIVE, slot.adUnitId);
                    }
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "ADMOB_NATIVE",
                            slot.adUnitId
                    );
                    bannerNativeState.loadedCount++;
                    bannerNativeState.requesting = false;
                    bannerNativeState.index = 0;
                    AdManager.getInstance(context).log("AdMobBannerNative请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    if (callback != null)
                        callback.onAdOpened(AdPlacement.BANNER_NATIVE, 0);
                }

                @Override
                public void onAdLeftApplication() {
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_点击", "ADMOB_NATIVE",
                            slot.adUnitId
                    );
                    if (callback != null)
                        callback.onAdClicked(AdPlacement.BANNER_NATIVE, 0);
                }
            });
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        slot.adView.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_NATIVE",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.BANNER_NATIVE, slot.adUnitId);
    }

    /**
     * Uses the same gating as requestBanner, over nativeBannerSlots with nativeBannerState, capped
     * by maxBannerCount.
     */
    public void requestNativeBanner() {
        if (this.nativeBannerSlots == null || this.nativeBannerSlots.size() == 0)
            return;

        if (!this.nativeBannerEnabled)
            return;

        if (AdManager.getInstance(context).isRequestDisabled())
            return;

        AdConfig config = AdManager.getInstance(context).getConfig();

        if (nativeBannerState.index >= nativeBannerSlots.size()) {
            long delta = System.currentTimeMillis() - nativeBannerState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob原生Banner一轮结束，重新请求");
                nativeBannerState.index = 0;
            }
        }

        if (nativeBannerState.requesting) {
            long delta = System.currentTimeMillis() - nativeBannerState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob原生Banner请求超时，请求下一个");
                nativeBannerState.index = (nativeBannerState.index + 1) % nativeBannerSlots.size();
            }
        }

        if (nativeBannerState.loadedCount >= config.settings.maxBannerCount)
            return;

        if (nativeBannerState.failedRounds >= config.settings.maxFailedRounds)
            return;

        for (int i = nativeBannerState.index; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            // Only slots with no ready ad that are not already loading are (re)loaded.
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId) &&
                    !canShowNative(slot, false, false)) {
                loadNativeBanner(slot, 0);
                nativeBannerState.index = i;
                if (i == nativeBannerSlots.size() - 1) {
                    nativeBannerState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Starts a native load for a native banner slot. Each call builds a new AdLoader whose
     * listeners close over this slot and over previousAd, and the slot's current ad is replaced
     * only when a new one arrives.
     */
    public void loadNativeBanner(final NativeSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.requestTime = now;
        this.nativeBannerState.requesting = true;
        this.nativeBannerState.requestTime = now;
        // Captured before the request, so onAdOpened can check whether the slot's ad is still the
        // one from before this request.
        UnifiedNativeAd previousAd = slot.nativeAd;

        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, slot.adUnitId);
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                // A fresh ad clears clicked and shown, so canShowNative accepts it again.
                slot.ready = true;
                slot.loading = false;
                slot.nativeAd = unifiedNativeAd;
                slot.clicked = false;
                slot.shown = false;
                slot.round = 0;
                // height 0 marks the stored container as stale, so the next takeNativeBanner binds
                // this new ad into it.
                slot.height = 0;
                try {
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "ADMOB_BANNER",
                            slot.adUnitId
                    );
                    slot.ready = true;
                    slot.loading = false;
                    if (callback != null) {
                        callback.onAdLoaded(AdPlacement.NATIVE_BANNER, slot.position);
                        callback.onAdLoadedId(AdPlacement.NATIVE_BANNER,
                                slot.adUnitId);
                    }

                    nativeBannerState.loadedCount++;
                    nativeBannerState.requesting = false;
                    nativeBannerState.index = 0;
                    AdManager.getInstance(context).log("AdMob原生Banner请求成功，重置");
                } catch (Exception ex) {

                }
            }
        });
        // Videos start muted and images are requested in landscape orientation; the AdChoices
        // placement comes from AdManager.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                .setAdChoicesPlacement(AdManager.adChoicesPlacement)
                .setVideoOptions(videoOptions)
                .build();

        AdLoader adLoader = adLoaderBuilder
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                        slot.ready = false;
                        slot.loading = false;
                        if (callback != null) {
                            callback.onAdError(AdPlacement.NATIVE_BANNER, slot.position,
                                    errorName(errorCode));
                            callback.onAdFailedId(AdPlacement.NATIVE_BANNER, slot.adUnitId,
                                    errorName(errorCode));
                        }
                        nativeBannerState.requesting = false;
                        nativeBannerState.index++;
                        if (nativeBannerState.index < nativeBannerSlots.size()) {
                            AdManager.getInstance(context).log("AdMob原生Banner请求失败，请求下一个");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestNativeBanner();
                                }
                            });
                        } else {
                            nativeBannerState.failedRounds++;
                            AdManager.getInstance(context).log("AdMob原生Banner请求一轮结束");
                        }
                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Opening a native banner counts as a click, which stops canShowNative
                        // from offering this ad again, while the slot still holds the ad it held
                        // when this request started.
                        if (slot.nativeAd == previousAd) {
                            slot.clicked = true;
                        }
                        AdManager.getInstance(context).logEvent(
                                "ADSDK_广告位_点击", "ADMOB_BANNER",
                                slot.adUnitId
                        );

                        if (callback != null)
                            callback.onAdClicked(AdPlacement.NATIVE_BANNER, slot.position);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        // Only the first impression of each loaded ad counts: it clears ready,
                        // lowers loadedCount, resets the cursor and posts requestNativeBanner to
                        // refill the pool.
                        if (!slot.shown) {
                            if (callback != null)
                                callback.onAdOpened(AdPlacement.NATIVE_BANNER, slot.position);
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_显示", "ADMOB_BANNER",
                                    slot.adUnitId
                            );
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位", slot.adUnitId,
                                    "显示_BANNER"
                            );

                            slot.shown = true;
                            slot.ready = false;
                            nativeBannerState.index = 0;
                            nativeBannerState.loadedCount--;
                            AdManager.getInstance(context).log("AdMob原生Banner展示，重新请求");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestNativeBanner();
                                }
                            });
                        }
                    }
                })
                .build();

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        adLoader.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_BANNER",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.NATIVE_BANNER, slot.adUnitId);
    }

    /**
     * Uses the same gating as requestBanner, over fullSlots with fullState and maxFullCount; the
     * loads it starts are not forced.
     */
    public void requestFull() {
        if (this.fullSlots == null || this.fullSlots.size() == 0)
            return;

        if (!this.fullEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled())
            return;

        AdConfig config = AdManager.getInstance(context).getConfig();

        if (fullState.index >= fullSlots.size()) {
            long delta = System.currentTimeMillis() - fullState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob全屏一轮结束，重新请求");
                fullState.index = 0;
            }
        }

        if (fullState.requesting) {
            long delta = System.currentTimeMillis() - fullState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob全屏请求超时，请求下一个");
                fullState.index = (fullState.index + 1) % fullSlots.size();
            }
        }

        // loadedCount falls when an interstitial closes, so a shown ad frees room only after it is
        // dismissed.
        if (fullState.loadedCount >= config.settings.maxFullCount) {
            return;
        }

        if (fullState.failedRounds >= config.settings.maxFailedRounds)
            return;

        for (int i = fullState.index; i < fullSlots.size(); i++) {
            InterstitialSlot slot = fullSlots.get(i);
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId)) {
                loadFull(slot, false);
                fullState.index = i;
                if (i == fullSlots.size() - 1) {
                    fullState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    public void loadFullById(String adUnitId) {
        // A forced interstitial load is refused while a normal or forced full request is in
        // flight. adUnitId is matched against the slots' ad unit ids, and only idle slots are
        // tried.
        if (this.forcedFullState.requesting || this.fullState.requesting)
            return;

        // The first idle slot with this id is loaded. If every slot with it is ready or loading,
        // or no slot has it, nothing happens.
        for (int i = 0; i < this.fullSlots.size(); i++) {
            InterstitialSlot slot = this.fullSlots.get(i);
            if (slot.ready || slot.loading ||
                    TextUtils.isEmpty(slot.adUnitId)) {
                continue;
            }

            if (adUnitId.equals(slot.adUnitId)) {
                loadFull(slot, true);
                break;
            }
        }
    }

    /**
     * Shared by requestFull and loadFullById. Both kinds of load mark fullState as requesting, so
     * a forced load also holds back requestFull until it ends or times out; forced loads
     * additionally mark forcedFullState.
     */
    private void loadFull(final InterstitialSlot slot, final boolean forced) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadTime = now;

        if (this.firstRequestTime == -1) {
            this.firstRequestTime = now;
        }

        fullState.requesting = true;
        fullState.requestTime = now;

        // The forced flag is set before the request is sent, so a second loadFullById call made
        // meanwhile is refused.
        if (forced) {
            AdManager.getInstance(context).log("Admob全屏溢出请求");
            forcedFullState.requesting = true;
        }

        // The InterstitialAd and its listener are built on the slot's first load only. The forced
        // value the listener captured is therefore the one from that first load, and later loads
        // of the slot run through the same listener.
        if (slot.interstitialAd == null) {
            slot.interstitialAd = new InterstitialAd(context);
            slot.interstitialAd.setAdUnitId(slot.adUnitId);
            slot.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                    lastFullError = errorName(errorCode);
                    slot.ready = false;
                    slot.loading = false;

                    if (callback != null) {
                        callback.onAdError(AdPlacement.FULL, slot.position,
                                errorName(errorCode));
                        callback.onAdFailedId(AdPlacement.FULL, slot.adUnitId,
                                errorName(errorCode));
                    }

                    fullState.requesting = false;
                    // A forced failure clears the forced flag and stops there; it neither moves
                    // the cursor nor counts toward failedRounds.
                    if (forced) {
                        forcedFullState.requesting = false;
                    } else {
                        fullState.index++;
                        if (fullState.index < fullSlots.size()) {
                            AdManager.getInstance(context).log("AdMob全屏请求失败，请求下一个");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestFull();
                                }
                            });
                        } else {
                            fullState.failedRounds++;
                            AdManager.getInstance(context).log("AdMob全屏请求一轮结束");
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    // Puts the slot back if reloadSlots dropped it while it was loading, so the
                    // loaded ad can still be shown.
                    if (fullSlots.indexOf(slot) == -1)
                        fullSlots.add(slot);
                    AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                    lastFullError = "";
                    slot.ready = true;
                    slot.loading = false;
                    slot.clicked = false;
                    slot.round = 0;
                    // readyTime is the moment the ad became ready, in milliseconds.
                    slot.readyTime = System.currentTimeMillis();

                    if (callback != null)
                        callback.onAdLoaded(AdPlacement.FULL, slot.position);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "ADMOB_FULL",
                            slot.adUnitId
                    );

                    // A forced success also counts toward loadedCount and resets the normal cursor
                    // to 0.
                    fullState.loadedCount++;
                    fullState.requesting = false;
                    fullState.index = 0;
                    if (forced) {
                        forcedFullState.requesting = false;
                    }
                    AdManager.getInstance(context).log("AdMob全屏请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    if (callback != null)
                        callback.onAdShown(AdPlacement.FULL, slot.position, currentPlacement);
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_显示", "ADMOB_FULL",
                            slot.adUnitId
                    );
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位", slot.adUnitId,
                            "显示_FULL"
                    );
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_FULL", "显示_" + currentPlacement,
                            slot.adUnitId
                    );
                }

                @Override
                public void onAdLeftApplication() {
                    if (callback != null)
                        callback.onAdClicked(AdPlacement.FULL, slot.position);

                    // The callback hears every leave-application event, but the click events are
                    // logged once per loaded ad; clicked is reset on load and on close.
                    if(!slot.clicked) {
                        slot.clicked = true;
                        AdManager.getInstance(context).logEvent(
                                "ADSDK_广告位_点击", "ADMOB_FULL",
                                slot.adUnitId
                        );
                        AdManager.getInstance(context).logEvent(
                                "ADSDK_广告位_FULL", "点击_" + currentPlacement,
                                slot.adUnitId
                        );
                    }

                    // With clickLoadingSwitch 1 and clickLoadingRate 30, nextInt(100) returns 0 to
                    // 99, so rolls 0 to 29 start LoadingActivity, a 30 in 100 chance per click. A
                    // rate of 0 or below never starts it.
                    Random r = new Random();
                    AdConfig config = AdManager.getInstance(context).getConfig();
                    if (config.settings.clickLoadingRate > 0 &&
                            r.nextInt(100) < config.settings.clickLoadingRate &&
                            config.settings.clickLoadingSwitch == 1) {
                        LoadingActivity.start(context);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Closing releases the slot's place under the cap and clears its flags before
                    // posting requestFull, so the same slot can be chosen for the next load.
                    fullState.loadedCount--;
                    fullState.index = 0;
                    AdManager.getInstance(context).log("AdMob全屏关闭，重新请求");
                    slot.ready = false;
                    slot.loading = false;
                    slot.clicked = false;
                    if (callback != null)
                        callback.onAdClosed(AdPlacement.FULL, slot.position);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestFull();
                        }
                    });
                }
            });
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        slot.interstitialAd.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_FULL",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.FULL, slot.adUnitId);
    }

    public void requestNativeFull() {
        if (this.nativeFullSlots == null || this.nativeFullSlots.size() == 0)
            return;

        if (!this.nativeFullEnabled)
            return;

        if (AdManager.getInstance(context).isRequestDisabled())
            return;

        AdConfig config = AdManager.getInstance(context).getConfig();

        // Same pass, timeout and cap rules as the other flows. The cap is maxFullCount, the same
        // setting interstitials use.
        if (this.nativeFullState.index >= this.nativeFullSlots.size()) {
            long delta = System.currentTimeMillis() - this.nativeFullState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobNativeFull一轮结束，重新请求");
                this.nativeFullState.index = 0;
            }
        }

        if (this.nativeFullState.requesting) {
            long delta = System.currentTimeMillis() - this.nativeFullState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMobNativeFull原生请求超时，请求下一个");
                nativeFullState.index = (nativeFullState.index + 1) % nativeFullSlots.size();
            }
        }

        if (this.nativeFullState.loadedCount >= config.settings.maxFullCount)
            return;

        if (this.nativeFullState.failedRounds >= config.settings.maxFailedRounds)
            return;

        // Picks the first idle slot from the cursor, as the other flows do; shown and clicked
        // state are not checked.
        for (int i = this.nativeFullState.index; i < this.nativeFullSlots.size(); i++) {
            NativeFullSlot slot = this.nativeFullSlots.get(i);
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId)) {
                loadNativeFull(slot, 0);
                this.nativeFullState.index = i;

                if (i == this.nativeFullSlots.size() - 1) {
                    this.nativeFullState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Each call builds its own AdLoader and listeners for this slot. Unlike loadNative, the loaded
     * callback does not reset clicked, and images keep the SDK's default orientation.
     */
    private void loadNativeFull(final NativeFullSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadTime = now;
        nativeFullState.requesting = true;
        nativeFullState.requestTime = now;

        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, slot.adUnitId);
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // As in loadFull, the slot is re-added if reloadSlots dropped it during the load.
                if (nativeFullSlots.indexOf(slot) == -1)
                    nativeFullSlots.add(slot);
                AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                slot.ready = true;
                slot.loading = false;
                slot.round = 0;
                slot.nativeAd = unifiedNativeAd;
                // A fresh ad has not been shown yet, so its first impression counts again.
                slot.shown = false;

                AdManager.getInstance(context).logEvent(
                        "ADSDK_广告位_加载成功", "ADMOB_FULL",
                        slot.adUnitId
                );
                if (callback != null) {
                    callback.onAdLoaded(AdPlacement.NATIVE_FULL, slot.position);
                    callback.onAdLoadedId(AdPlacement.NATIVE_FULL,
                            slot.adUnitId);
                }

                nativeFullState.loadedCount++;
                nativeFullState.requesting = false;
                nativeFullState.index = 0;
                AdManager.getInstance(context).log("AdMobNativeFull请求成功，重置");
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(AdManager.adChoicesPlacement)
                .build();

        AdLoader adLoader = adLoaderBuilder
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                        slot.ready = false;
                        slot.loading = false;
                        if (callback != null) {
                            callback.onAdError(AdPlacement.NATIVE_FULL, slot.position,
                                    errorName(errorCode));
                            callback.onAdFailedId(AdPlacement.NATIVE_FULL, slot.adUnitId,
                                    errorName(errorCode));
                        }

                        nativeFullState.requesting = false;
                        nativeFullState.index++;
                        if (nativeFullState.index < nativeFullSlots.size()) {
                            AdManager.getInstance(context).log("AdMobNativeFull请求失败，请求下一个");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestNativeFull();
                                }
                            });
                        } else {
                            nativeFullState.failedRounds++;
                            AdManager.getInstance(context).log("AdMobNativeFull请求一轮结束");
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        // Uses the same click-loading roll as interstitials: a rate of 30 starts
                        // LoadingActivity for rolls 0 to 29.
                        Random r = new Random();
                        AdConfig config = AdManager.getInstance(context).getConfig();
                        if (config.settings.clickLoadingRate > 0 &&
                                r.nextInt(100) < config.settings.clickLoadingRate &&
                                config.settings.clickLoadingSwitch == 1) {
                            LoadingActivity.start(context);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                        // Opening marks the slot clicked and logs the click; isNativeFullReady
                        // does not read clicked.
                        slot.clicked = true;
                        AdManager.getInstance(context).logEvent(
                                "ADSDK_广告位_点击", "ADMOB_FULL",
                                slot.adUnitId
                        );
                        if (callback != null)
                            callback.onAdClicked(AdPlacement.NATIVE_FULL, slot.position);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        // The first impression clears ready and immediately starts a new load of
                        // the same slot. That call sets nativeFullState.requesting and
                        // requestTime, so the posted requestNativeFull normally returns at its
                        // timeout check.
                        if (!slot.shown) {
                            if (callback != null)
                                callback.onAdShown(AdPlacement.NATIVE_FULL, slot.position,
                                        slot.showPlacement);
                            slot.shown = true;
                            slot.ready = false;
                            loadNativeFull(slot, 0);

                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_显示", "ADMOB_FULL",
                                    slot.adUnitId
                            );
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位", slot.adUnitId,
                                    "显示_FULL"
                            );

                            nativeFullState.index = 0;
                            nativeFullState.loadedCount--;
                            AdManager.getInstance(context).log("AdMobNativeFull展示，重新请求");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestNativeFull();
                                }
                            });
                        }
                    }
                })
                .build();

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        adLoader.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_FULL",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.NATIVE_FULL, slot.adUnitId);
    }

    /**
     * Uses the same gating as requestBanner, over nativeSlots with nativeState and maxNativeCount.
     * A shown native ad keeps ready true, so the loop passes over it; a slot is reloaded here only
     * after something clears ready, such as openNativeActivity or a failed bind, or else through
     * loadNativeById.
     */
    public void requestNative() {
        if (this.nativeSlots == null || this.nativeSlots.size() == 0)
            return;

        if (!this.nativeEnabled) {
            return;
        }

        if (AdManager.getInstance(context).isRequestDisabled()) {
            return;
        }

        AdConfig config = AdManager.getInstance(context).getConfig();

        if (nativeState.index >= nativeSlots.size()) {
            long delta = System.currentTimeMillis() - nativeState.roundEndTime;
            if (delta < config.settings.roundInterval * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob原生一轮结束，重新请求");
                nativeState.index = 0;
            }
        }

        if (nativeState.requesting) {
            long delta = System.currentTimeMillis() - nativeState.requestTime;
            if (delta < config.settings.requestTimeout * 1000) {
                return;
            } else {
                AdManager.getInstance(context).log("AdMob原生请求超时，请求下一个");
                nativeState.index = (nativeState.index + 1) % nativeSlots.size();
            }
        }

        // loadedCount falls at each ad's first impression, so showing an ad frees room for one
        // more load even while the shown ad stays ready.
        if (nativeState.loadedCount >= config.settings.maxNativeCount) {
            return;
        }

        if (nativeState.failedRounds >= config.settings.maxFailedRounds)
            return;

        for (int i = nativeState.index; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            // As with native banners, only slots with no ready ad that are not already loading
            // are (re)loaded.
            if (!slot.ready && !slot.loading &&
                    !TextUtils.isEmpty(slot.adUnitId) &&
                    !canShowNative(slot, false, false)) {
                loadNative(slot, false);
                nativeState.index = i;
                if (i == nativeSlots.size() - 1) {
                    nativeState.roundEndTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    public void loadNativeById(String adUnitId) {
        // A forced load is refused while any native request is in flight. adUnitId is compared
        // with the slots' ad unit ids.
        if (forcedNativeState.requesting || nativeState.requesting)
            return;

        // Unlike loadFullById, ready slots are not skipped: a slot is passed over only while
        // loading, without an id, or still acceptable to canShowNative. A ready ad that was
        // clicked, sits in a blocked container or is past its nativeShowTime window can therefore
        // be reloaded by id.
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);

            if (slot.loading ||
                    TextUtils.isEmpty(slot.adUnitId) ||
                    canShowNative(slot, false, false)) {
                continue;
            }

            if (adUnitId.equals(slot.adUnitId)) {
                loadNative(slot, true);
                break;
            }
        }
    }

    /**
     * Shared by requestNative and loadNativeById. shown is cleared when the request starts and
     * ready is left as it was, so an older ad in the slot stays in place until the new one
     * arrives.
     */
    private void loadNative(final NativeSlot slot, boolean forced) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.requestTime = now;
        slot.shown = false;
        nativeState.requesting = true;
        nativeState.requestTime = now;

        // A forced load also marks the forced flow as busy until it ends. Its failure below does
        // not move the cursor or count toward a failed round.
        if (forced) {
            forcedNativeState.requesting = true;
            AdManager.getInstance(context).log("Admob原生溢出请求");
        }

        UnifiedNativeAd previousAd = slot.nativeAd;

        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, slot.adUnitId);
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Re-adds a slot that reloadSlots dropped while it was loading.
                if (nativeSlots.indexOf(slot) == -1) {
                    nativeSlots.add(slot);
                }
                AdManager.getInstance(context).recordLoadResult(slot.adUnitId, true);

                slot.ready = true;
                slot.loading = false;
                slot.nativeAd = unifiedNativeAd;
                slot.clicked = false;
                slot.shown = false;
                slot.round = 0;
                slot.height = 0;
                try {
                    AdManager.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "ADMOB_NATIVE",
                            slot.adUnitId
                    );
                    slot.ready = true;
                    slot.loading = false;
                    if (callback != null) {
                        callback.onAdLoaded(AdPlacement.NATIVE, slot.position);
                        callback.onAdLoadedId(AdPlacement.NATIVE,
                                slot.adUnitId);
                    }

                    nativeState.loadedCount++;
                    nativeState.requesting = false;
                    nativeState.index = 0;
                    if (forced) {
                        forcedNativeState.requesting = false;
                    }
                    AdManager.getInstance(context).log("AdMob原生请求成功，重置");
                } catch (Exception ex) {

                }
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        // Uses the same loader options as native banners: muted video, landscape images and
        // AdManager's AdChoices placement.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                .setAdChoicesPlacement(AdManager.adChoicesPlacement)
                .setVideoOptions(videoOptions)
                .build();

        AdLoader adLoader = adLoaderBuilder
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AdManager.getInstance(context).recordLoadResult(slot.adUnitId, false);
                        // Failure leaves ready untouched, so a slot reloaded by id while holding
                        // an older ad keeps that ad ready, with shown already cleared by
                        // loadNative.
                        slot.loading = false;
                        if (callback != null) {
                            callback.onAdError(AdPlacement.NATIVE, slot.position,
                                    errorName(errorCode));
                            callback.onAdFailedId(AdPlacement.NATIVE, slot.adUnitId,
                                    errorName(errorCode));
                        }
                        nativeState.requesting = false;

                        if (forced) {
                            forcedNativeState.requesting = false;
                        } else {
                            nativeState.index++;
                            if (nativeState.index < nativeSlots.size()) {
                                AdManager.getInstance(context).log("AdMob原生请求失败，请求下一个");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestNative();
                                    }
                                });
                            } else {
                                nativeState.failedRounds++;
                                AdManager.getInstance(context).log("AdMob原生请求一轮结束");
                            }
                        }
                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdOpened() {
                        // Uses the same check as native banners: clicked is set only when the
                        // slot's ad is still the one captured before this request.
                        if (slot.nativeAd == previousAd) {
                            slot.clicked = true;
                        }
                        AdManager.getInstance(context).logEvent(
                                "ADSDK_广告位_点击", "ADMOB_NATIVE",
                                slot.adUnitId
                        );

                        if (callback != null)
                            callback.onAdClicked(AdPlacement.NATIVE, slot.position);
                    }

                    @Override
                    public void onAdImpression() {
                        // Unlike native banners, ready stays true after the first impression; only
                        // shown, impressionTime, the cursor and loadedCount change, and a refill
                        // is posted.
                        if (!slot.shown) {
                            if (callback != null)
                                callback.onAdOpened(AdPlacement.NATIVE, slot.position);
                            // impressionTime is set at the first impression. canShowNative measures
                            // nativeShowTime from this moment, so a shown ad stays offered only
                            // within that window.
                            slot.impressionTime = System.currentTimeMillis();
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位_显示", "ADMOB_NATIVE",
                                    slot.adUnitId
                            );
                            AdManager.getInstance(context).logEvent(
                                    "ADSDK_广告位", slot.adUnitId,
                                    "显示_NATIVE"
                            );

                            slot.shown = true;
                            nativeState.index = 0;
                            nativeState.loadedCount--;
                            AdManager.getInstance(context).log("AdMob原生展示，重新请求");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestNative();
                                }
                            });
                        }
                    }
                })
                .build();

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String id : AdManager.getTestDevices(AdTestConfig.ADMOB))
            builder.addTestDevice(id);
        adLoader.loadAd(builder.build());
        AdManager.getInstance(context).logEvent(
                "ADSDK_广告位_请求", "ADMOB_NATIVE",
                slot.adUnitId
        );
        if (this.callback != null)
            this.callback.onAdRequested(AdPlacement.NATIVE, slot.adUnitId);
    }

    /**
     * Picks a layout by style, or by height when the style is StyleNull. Heights not listed fall
     * back to the match-parent layout. It returns false when the slot has no ad, leaving ready
     * alone, or when binding throws, in which case its own catch clears ready.
     */
    private boolean inflateNative(final NativeSlot slot, final int height, final NativeStyle style) {
        // Checked before inflating, so a slot with no ad costs no layout work and keeps its ready
        // flag.
        if (slot.nativeAd == null) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Default for styles and heights not listed below.
        int layout = R.layout.adsplugin_native_match_parent_ad_layout_admob;
        if (style == NativeStyle.StyleNull) {
            // With StyleNull the height picks a fixed layout: 50 gives the 50 layout, 80 the 80
            // layout, and a height such as 100 or -2 falls to match-parent.
            switch (height) {
                case 50:
                    layout = R.layout.adsplugin_native_50_ad_layout_admob;
                    break;
                case 80:
                    layout = R.layout.adsplugin_native_80_ad_layout_admob;
                    break;
                case 150:
                    layout = R.layout.adsplugin_native_150_ad_layout_admob;
                    break;
                case 180:
                    layout = R.layout.adsplugin_native_180_ad_layout_admob;
                    break;
                case 250:
                    layout = R.layout.adsplugin_native_250_ad_layout_admob;
                    break;
                case 300:
                    layout = R.layout.adsplugin_native_300_ad_layout_admob;
                    break;
                case -2:
                default:
                    layout = R.layout.adsplugin_native_match_parent_ad_layout_admob;
                    break;
            }
        } else {
            // Any style not listed keeps the match-parent layout chosen above.
            switch (style) {
                case Style1:
                    layout = R.layout.adsplugin_native_for_game_1_admob_layout;
                    break;
                case Style2:
                    layout = R.layout.adsplugin_native_for_game_2_admob_layout;
                    break;
                case Style3:
                    layout = R.layout.adsplugin_native_for_game_3_admob_layout;
                    break;
                case Style4:
                    layout = R.layout.adsplugin_native_for_game_4_admob_layout;
                    break;
                case StyleForTranslate:
                    layout = R.layout.adsplugin_native_80_ad_layout_admob_for_translate;
                default:
                    break;
            }
        }

        // Inflated without a parent; bindNativeAd adds it to the slot's container with its own
        // layout params.
        final UnifiedNativeAdView adView =
                (UnifiedNativeAdView) inflater.inflate(layout, null);

        try {
            // Any exception during binding, including those bindNativeAd throws for a missing
            // image or a hidden view, is logged frame by frame through AdManager and marks the
            // slot not ready.
            bindNativeAd(slot, adView, slot.position, height, style);
        } catch (Exception ex) {
            StackTraceElement[] elements = ex.getStackTrace();
            if(elements != null) {
                for(StackTraceElement e : elements)
                    AdManager.getInstance(context).log(e.toString());
            }
            slot.ready = false;
            return false;
        }

        // Stored only after a bind succeeds, so a failed bind keeps the previous view reference.
        slot.adView = adView;
        return true;
    }

    /**
     * Fills the inflated view from slot.nativeAd, registers asset views with it, applies
     * per-position colors, and places it as the only child of the slot's NativeAdContainer. It
     * throws when an image-only ad has no images or when the inflated view is not visible, and
     * inflateNative catches both. position is the slot's group number and indexes the color
     * arrays.
     */
    private void bindNativeAd(final NativeSlot slot, final UnifiedNativeAdView adView,
                              int position, int height, final NativeStyle style) throws Exception {
        AdConfig config = AdManager.getInstance(context).getConfig();

        TextView headline = adView.findViewById(R.id.ads_plugin_native_ad_title);
        TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);
        MediaView mainMediaView = adView.findViewById(R.id.ads_plugin_native_ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ads_plugin_native_main_image);
        TextView callToAction = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ads_plugin_native_ad_icon);
        View adUnit = adView.findViewById(R.id.ads_plugin_native_ad_unit);

        // hasVideoContent on this controller decides between the image path and the media path
        // below.
        VideoController videoController = slot.nativeAd.getVideoController();

        Random r = new Random();
        // With clickableAreaRate 70, rolls 0 to 69 register the call-to-action, media or image,
        // headline, body and icon views with the ad view, and rolls 70 to 99 register none of them
        // here. The media view can still be registered by the branches below.
        int roll = r.nextInt(100);
        if (roll < config.settings.clickableAreaRate) {
            adView.setCallToActionView(callToAction);
            if(mainMediaView != null) adView.setMediaView(mainMediaView);
            else if(mainImageView != null) adView.setImageView(mainImageView);
            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            if(icon != null) adView.setIconView(icon);
        }

        // Image path: with no video and an image view present, the media view is registered if the
        // layout has one, the first image is drawn, and an ad with no images makes the bind fail.
        // Video path: with video and a media view, the media view is registered and the first
        // image, if any, is also drawn.
        if (!videoController.hasVideoContent() && mainImageView != null) {
            if(mainMediaView != null) {
                adView.setMediaView(mainMediaView);
            }
            List<NativeAd.Image> images = slot.nativeAd.getImages();
            if(images.size() > 0) {
                NativeAd.Image image = images.get(0);
                mainImageView.setImageDrawable(image.getDrawable());
            } else {
                throw new Exception("Native Ad No Images");
            }
        } else if (videoController.hasVideoContent() && mainMediaView != null) {
            adView.setMediaView(mainMediaView);

            if(mainImageView != null) {
                List<NativeAd.Image> images = slot.nativeAd.getImages();
                if(images.size() > 0) {
                    NativeAd.Image image = images.get(0);
                    mainImageView.setImageDrawable(image.getDrawable());
                }
            }
        }

        // Text views missing from a layout are skipped.
        if(headline != null)
            headline.setText(slot.nativeAd.getHeadline());
        if(body != null) {
            body.setText(slot.nativeAd.getBody());
            if (body instanceof MarqueeTextView) {
                ((MarqueeTextView) body).startMarquee();
            }
        }

        if(callToAction != null)
            callToAction.setText(slot.nativeAd.getCallToAction());

        if (icon != null && slot.nativeAd.getIcon() != null) {
            icon.setImageDrawable(slot.nativeAd.getIcon().getDrawable());
        }
        // Background colors are chosen by group position: with backgroundColors of length 2,
        // positions 0 and 1 get a background and position 2 keeps the layout's own.
        if(AdManager.backgroundColors != null && position < AdManager.backgroundColors.length)
            adUnit.setBackgroundColor(AdManager.backgroundColors[position]);

        boolean changeText = false;
        int textColor = Color.BLACK;

        // textColor is applied only when an entry exists for this position; the Color.BLACK start
        // value is never applied by itself.
        if(AdManager.textColors != null && position < AdManager.textColors.length) {
            changeText = true;
            textColor = AdManager.textColors[position];
        }

        if (changeText) {
            if (headline != null)
                headline.setTextColor(textColor);
            if (body != null)
                body.setTextColor(textColor);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(slot.nativeAd);

        // The container is created once per slot and reused; removeAllViews drops the previously
        // bound view, so the container holds one ad view.
        if (slot.container == null) {
            slot.container = new NativeAdContainer(context);
        }

        slot.container.removeAllViews();

        FrameLayout.LayoutParams layoutParams;
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // With a style, height is applied to the layout params as given. With StyleNull, -2
        // becomes MATCH_PARENT and any other height keeps WRAP_CONTENT.
        if (style != NativeStyle.StyleNull) {
            layoutParams.height = height;
        } else  {
            if(height == -2)
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        Log.d("AdAppHelper", "adView is visible " + adView.getVisibility());
        // Thrown after the container was emptied and before the new view is added, so on this
        // failure the container holds no ad view.
        if(adView.getVisibility() != View.VISIBLE) {
            throw new Exception("AdView is GONE");
        }

        slot.container.addView(adView, layoutParams);
        // style is recorded only on success; takeNativeBanner sets height itself.
        slot.style = style;
    }

    /**
     * Per-id state for banner and banner-native AdView loads. position is the config group and
     * index the place within it; width and height are the banner-native size, and failCount is
     * reset on each successful load.
     */
    class BannerSlot {
        private String adUnitId;
        private AdView adView;
        private int position;
        private int index;
        private int height;
        private int width;
        private boolean ready;
        private long loadTime;
        private boolean loading;
        private int failCount;

        private BannerSlot() {}
    }

    /**
     * Single state for all video ids. adUnitId is the id of the latest load and adUnitIds the
     * flattened list the cursor walks; rewarded records whether the current video paid out, and
     * rewardedAd is the one SDK object reused for every load.
     */
    class RewardedSlot {
        public String adUnitId;
        public RewardedVideoAd rewardedAd;
        public boolean rewarded;
        public int index;
        public long loadTime;
        public boolean ready;
        public boolean loading;
        public ArrayList<String> adUnitIds;

        private RewardedSlot() {}
    }

    /**
     * Per-id interstitial state. interstitialAd and its listener are created on the first load and
     * reused; clicked limits click logging to once per loaded ad, and readyTime is the
     * load-success time.
     */
    class InterstitialSlot {
        public boolean loading;
        public String adUnitId;
        public int round;
        public boolean ready;
        public int index;
        public boolean clicked;
        public long readyTime;
        public int position;
        public long loadTime;
        public InterstitialAd interstitialAd;

        private InterstitialSlot() {}
    }

    /**
     * Per-id native state used by both the native and native banner flows. container holds the
     * bound ad view, and height and style record the layout last bound. impressionTime is the
     * first impression of the current ad, and clicked, shown and ready feed canShowNative.
     */
    class NativeSlot {
        private String adUnitId;
        public int position;
        public int index;
        private UnifiedNativeAd nativeAd;
        private UnifiedNativeAdView adView;
        private long impressionTime;
        private boolean loading;
        private boolean ready;
        private boolean shown;
        public int round;
        private boolean clicked;

        private NativeAdContainer container;
        public int height;
        public NativeStyle style = NativeStyle.StyleNull;
        private long requestTime;

        private NativeSlot() {}
    }

    /**
     * Per-id native full-screen state. showPlacement is set by openNativeFull and reported at the
     * first impression, and shown limits that report to one per loaded ad.
     */
    class NativeFullSlot {
        private String adUnitId;
        private int position;
        private UnifiedNativeAd nativeAd;
        private long loadTime;
        private boolean loading;
        private boolean ready;
        private boolean shown;
        private boolean clicked;
        public int index;
        public int round;
        private String showPlacement = "";

        private NativeFullSlot() {}
    }

    /**
     * Lists every interstitial slot's id, with enabled meaning ready; blocked ids are listed too,
     * since isAdIdBlocked is not consulted.
     */
    public List<StringFlag> getFullAdInfos() {
        List<StringFlag> ids = new ArrayList<>();
        for (int i = 0; this.fullSlots != null && i < this.fullSlots.size(); i++) {
            InterstitialSlot slot = this.fullSlots.get(i);
            StringFlag flag = new StringFlag();
            flag.value = slot.adUnitId;
            flag.enabled = slot.ready;
            ids.add(flag);
        }

        return ids;
    }

    /**
     * enabled means ready and not yet shown, so a native ad that has had its impression is
     * reported disabled even though its slot stays ready.
     */
    public List<StringFlag> getNativeAdInfos() {
        List<StringFlag> ids = new ArrayList<>();
        for (int i = 0; i < this.nativeSlots.size(); i++) {
            NativeSlot slot = this.nativeSlots.get(i);
            StringFlag flag = new StringFlag();
            flag.value = slot.adUnitId;
            flag.enabled = (slot.ready && !slot.shown);
            ids.add(flag);
        }

        return ids;
    }

    // Returns true once the number of loaded ads for the placement has reached its limit.
    public boolean isAtMaxCount(AdPlacement place) {
        AdConfig config = AdManager.getInstance(context).getConfig();

        // atMax starts true, and each listed case clears it while the loaded count is below the
        // cap. NATIVE_FULL uses maxFullCount, BANNER_NATIVE maxNativeCount and NATIVE_BANNER
        // maxBannerCount, the same caps their request methods use. With maxFullCount 2,
        // loadedCount 1 gives false and 2 gives true.
        boolean atMax = true;
        // Any placement not listed returns false.
        switch (place) {
            case BANNER:
                if (bannerState.loadedCount < config.settings.maxBannerCount)
                    atMax = false;
                break;
            case BANNER_NATIVE:
                if (bannerNativeState.loadedCount < config.settings.maxNativeCount)
                    atMax = false;
                break;
            case FULL:
                if (fullState.loadedCount < config.settings.maxFullCount)
                    atMax = false;
                break;
            case NATIVE:
                if (nativeState.loadedCount < config.settings.maxNativeCount)
                    atMax = false;
                break;
            case VIDEO:
                if (videoState.loadedCount < config.settings.maxVideoCount)
                    atMax = false;
                break;
            case NATIVE_FULL:
                if (nativeFullState.loadedCount < config.settings.maxFullCount)
                    atMax = false;
                break;
            case NATIVE_BANNER:
                if (nativeBannerState.loadedCount < config.settings.maxBannerCount)
                    atMax = false;
                break;
            default:
                atMax = false;
                break;
        }

        return atMax;
    }

    /**
     * Maps the four AdRequest error codes named here to their names. Any other code is reported
     * with the internal-error name, so it cannot be told apart from a real internal error.
     */
    private String errorName(int code) {
        String name;
        switch (code) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                name = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                name = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                name = "ERROR_CODE_NO_FILL";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                name = "ERROR_CODE_INVALID_REQUEST";
                break;
            default:
                name = "ERROR_CODE_INTERNAL_ERROR";
                break;
        }

        return name;
    }
}

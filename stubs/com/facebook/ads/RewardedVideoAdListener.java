package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's RewardedVideoAdListener: an AdListener that also hears
 * the video completed and closed.
 */
public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}

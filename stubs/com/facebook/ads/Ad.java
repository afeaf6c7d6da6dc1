package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: what every ad of the network is, as listeners
 * receive it.
 */
public interface Ad {
    String getPlacementId();

    void loadAd();
}

/*
 * Stand-in for the reward item that the ads SDK hands to RewardedVideoAdListener.onRewarded when
 * a video was watched.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {
}

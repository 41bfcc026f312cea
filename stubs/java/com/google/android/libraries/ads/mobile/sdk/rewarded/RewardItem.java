// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): the reward of a rewarded ad.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}

// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): called when the user earns a reward.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

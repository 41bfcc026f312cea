// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): rewarded ads; every load reports no fill.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public final class RewardedAd {
    private RewardedAdEventCallback adEventCallback;

    private RewardedAd() {
    }

    /** Reports a failure (no fill) on the main looper. */
    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NO_FILL, "No fill.")));
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.adEventCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
    }
}

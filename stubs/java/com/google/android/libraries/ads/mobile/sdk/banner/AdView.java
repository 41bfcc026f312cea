// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): the banner view; every load reports no fill.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /** Reports a failure (no fill) on the main looper. */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NO_FILL, "No fill.")));
    }

    public void destroy() {
        removeAllViews();
    }
}

// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): a loaded native ad (never created here: no ad is served).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

public interface NativeAd {
    String getHeadline();

    String getBody();

    String getCallToAction();

    String getAdvertiser();

    Image getIcon();

    Double getStarRating();

    MediaContent getMediaContent();

    void destroy();

    enum NativeAdType {
        NATIVE
    }

    interface Image {
        Drawable getDrawable();
    }
}

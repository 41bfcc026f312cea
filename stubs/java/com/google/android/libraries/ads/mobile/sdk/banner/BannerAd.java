// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): a loaded banner (never created here: no ad is served).
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAd {
    private BannerAd() {
    }
}

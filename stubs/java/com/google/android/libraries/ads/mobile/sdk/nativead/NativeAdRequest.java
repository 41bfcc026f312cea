// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): a native ad request.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Only stores its values; the loader in this stub ignores the request and always reports no fill.
 */
public final class NativeAdRequest {
    private final String adUnitId;
    private final List<NativeAd.NativeAdType> nativeAdTypes;
    private final VideoOptions videoOptions;

    private NativeAdRequest(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdTypes = builder.nativeAdTypes;
        this.videoOptions = builder.videoOptions;
    }

    public static final class Builder {
        private final String adUnitId;
        private final List<NativeAd.NativeAdType> nativeAdTypes;
        private VideoOptions videoOptions;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes) {
            this.adUnitId = adUnitId;
            this.nativeAdTypes = new ArrayList<>(nativeAdTypes);
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}

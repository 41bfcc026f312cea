// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): the media (image or video) of a native ad.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.VideoController;

public interface MediaContent {
    VideoController getVideoController();
}

// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): the video of a native ad's media content.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface VideoController {
    void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    interface VideoLifecycleCallbacks {
        default void onVideoStart() {
        }

        default void onVideoPlay() {
        }

        default void onVideoPause() {
        }

        default void onVideoEnd() {
        }

        default void onVideoMute(boolean isMuted) {
        }
    }
}

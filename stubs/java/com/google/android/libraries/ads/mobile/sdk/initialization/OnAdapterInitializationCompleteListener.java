// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): called when initialization completes.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus initializationStatus);
}

// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): the status passed to the initialization listener (no adapters here).
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationStatus {
}

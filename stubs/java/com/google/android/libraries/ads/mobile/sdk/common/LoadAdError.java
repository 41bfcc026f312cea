// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): why an ad load failed (here always: no fill).
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
    private final ErrorCode code;
    private final String message;

    public LoadAdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public enum ErrorCode {
        NO_FILL
    }
}

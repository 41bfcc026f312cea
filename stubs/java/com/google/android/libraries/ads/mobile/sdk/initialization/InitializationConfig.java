// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry here): initialization settings.
package com.google.android.libraries.ads.mobile.sdk.initialization;

/**
 * Only keeps the application id and validator flag, which the real SDK applies at initialization.
 */
public final class InitializationConfig {
    private final String applicationId;
    private final boolean nativeValidatorDisabled;

    private InitializationConfig(Builder builder) {
        this.applicationId = builder.applicationId;
        this.nativeValidatorDisabled = builder.nativeValidatorDisabled;
    }

    public static final class Builder {
        private final String applicationId;
        private boolean nativeValidatorDisabled;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder setNativeValidatorDisabled() {
            this.nativeValidatorDisabled = true;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}

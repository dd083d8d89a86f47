/* Stand-in for the Google Mobile Ads SDK (ad service, not served here): a plain view that loads nothing. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

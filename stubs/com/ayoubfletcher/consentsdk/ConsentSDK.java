// Stand-in for the ConsentSDK consent helper, which no registry here serves: the consent check
// answers at once, and ad requests carry no consent.
package com.ayoubfletcher.consentsdk;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addPrivacyPolicy(String privacyPolicyUrl) {
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK();
        }
    }

    /**
     * Always true, at once; the real check awaits a network lookup.
     */
    public void checkConsent(ConsentCallback callback) {
        // With no consent service the location is unknown.
        callback.onResult(true);
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }
}

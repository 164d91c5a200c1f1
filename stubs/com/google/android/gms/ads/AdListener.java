// Stand-in for the Google Mobile Ads SDK's AdListener, which no registry here serves: only the
// callback that the activities override.
package com.google.android.gms.ads;

/**
 * Only onAdClosed; the SDK's listener has more callbacks.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}

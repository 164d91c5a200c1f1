// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: a request
// carries nothing, since the stand-in ads load nothing.
package com.google.android.gms.ads;

/**
 * Public constructor here; the SDK builds requests through AdRequest.Builder.
 */
public class AdRequest {
}

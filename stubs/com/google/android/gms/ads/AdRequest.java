// Stand-in for the Google Mobile Ads SDK's AdRequest (interstitial and native ads).
package com.google.android.gms.ads;

public class AdRequest {
    /** Builder of the request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK's AdListener (obfuscated member names as the app calls them):
// every callback does nothing unless overridden, like the SDK's.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Ad closed. */
    public void a() {
    }

    /** Ad loaded. */
    public void d() {
    }

    /** Ad opened. */
    public void o() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

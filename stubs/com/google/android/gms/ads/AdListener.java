// Stand-in for the Google Mobile Ads SDK's AdListener:
// every callback does nothing unless overridden, like the SDK's.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

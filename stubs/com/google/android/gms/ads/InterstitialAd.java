// Stand-in for the Google Mobile Ads SDK's InterstitialAd.
// There is no ad network here: a load request never fills, so no callback ever fires and no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // The SDK's loadAd throws without an ad unit ID; here it is never needed.
        this.adUnitId = adUnitId;
    }

    /** Never fills, and never reports back. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** No ad ever arrives. */
    public boolean isLoaded() {
        return false;
    }

    /** No request is ever in flight. */
    public boolean isLoading() {
        return false;
    }

    /** There is never a loaded ad to show. */
    public void show() {
    }
}

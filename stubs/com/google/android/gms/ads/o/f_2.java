// Stand-in for the Google Mobile Ads SDK's interstitial ad (obfuscated name as the app calls it).
// There is no ad network here: a load request never fills, so no callback ever fires and no ad is shown.
package com.google.android.gms.ads.o;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class f_2 {
    private String adUnitId;
    private AdListener listener;

    public f_2(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads an ad: never fills, and never reports back. */
    public void a(d_2 request) {
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** isLoaded: no ad ever arrives. */
    public boolean a() {
        return false;
    }

    /** isLoading: no request is ever in flight. */
    public boolean b() {
        return false;
    }

    /** show: there is never a loaded ad to show. */
    public void c() {
    }
}

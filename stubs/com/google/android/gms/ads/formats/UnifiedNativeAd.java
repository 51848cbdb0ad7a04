// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (obfuscated member names as the app calls them).
// The stand-in loader never delivers one.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    /** Store. */
    public abstract String i();

    /** Advertiser. */
    public abstract String a();

    /** Headline. */
    public abstract String d();

    /** Body. */
    public abstract String b();

    /** Call to action. */
    public abstract String c();

    public abstract Double getStarRating();

    public abstract NativeAd.Image getIcon();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}

// Stand-in for the Google Mobile Ads SDK's ad request used by interstitials (obfuscated name as the app calls it).
package com.google.android.gms.ads.o;

public class d_2 {
    /** Builder of the request. */
    public static class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}

// Stand-in for Google Play Billing's Purchase (obfuscated member names as the app calls them).
package com.android.billingclient.api;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int state;
    private final String token;
    private final boolean acknowledged;

    Purchase(int state, String token, boolean acknowledged) {
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** Purchase state. */
    public int b() {
        return state;
    }

    /** Purchase token. */
    public String c() {
        return token;
    }

    /** Whether the purchase is acknowledged. */
    public boolean e() {
        return acknowledged;
    }
}

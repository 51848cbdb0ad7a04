// Stand-in for Firebase Remote Config (obfuscated member names as the app calls them). There is no server
// here: the fetch never completes, so the app keeps its in-code defaults, and the getters give the SDK's
// static defaults for a key without a value (0 and "").
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** setConfigSettings. */
    public void a(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** fetchAndActivate: never completes. */
    public Task<Boolean> c() {
        return new Task<>();
    }

    /** getLong. */
    public long a(String key) {
        return 0L;
    }

    /** getString. */
    public String b(String key) {
        return "";
    }
}

// Stand-in for Firebase Remote Config. There is no server here: the fetch never completes, so the app keeps
// its in-code defaults, and the getters give the SDK's static defaults for a key without a value (0 and "").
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

    /**
     * Stored but never read here, unlike the SDK, which applies these settings to later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Never completes. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<>();
    }

    public long getLong(String key) {
        return 0L;
    }

    public String getString(String key) {
        return "";
    }
}

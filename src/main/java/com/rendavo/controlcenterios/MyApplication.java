/*
 * Sets up the application process: multidex is installed while the base context attaches, and
 * PreferencesStore is initialized once in onCreate.
 */
package com.rendavo.controlcenterios;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.rendavo.controlcenterios.screencapture.PreferencesStore;

public class MyApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesStore.init(this);
    }
}

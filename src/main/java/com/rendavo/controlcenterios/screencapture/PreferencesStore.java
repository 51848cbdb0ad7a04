/*
 * Keeps one preferences file behind static methods: init starts its background load once, and
 * putValue and getValue block on that future before writing or reading a typed value. loadSettings
 * and saveSettings initialise on first use and keep the settings as a JSON string under the
 * SAVED_DATA key. Callers of putValue or getValue must call init first, because both dereference
 * the future directly.
 */
package com.rendavo.controlcenterios.screencapture;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rendavo.controlcenterios.model.ControlCenterSettings;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PreferencesStore {
    private static final PreferencesLoader loader = new PreferencesLoader();
    private static Future<SharedPreferences> preferencesFuture;
    private static Context appContext;

    public static ControlCenterSettings loadSettings(Context context) {
        // appContext serves as the initialised flag; a later init call replaces it but never
        // starts a second load.
        if (appContext == null) init(context);
        Gson gson = new Gson();
        String data = (String) getValue("SAVED_DATA", "");
        return gson.fromJson(data, ControlCenterSettings.class);
    }

    public static void init(Context context) {
        appContext = context;
        if (preferencesFuture == null) {
            preferencesFuture = loader.load(context, "com.rendavo.controlcenterios.ReferralInfo", null);
        }
    }

    public static void putValue(String key, Object value) {
        try {
            // get() waits for the background load; an interrupted or failed load is swallowed and
            // nothing is written.
            SharedPreferences.Editor preferences = preferencesFuture.get().edit();
            // A null value leaves any stored entry for the key unchanged.
            if (value == null) {
                return;
            }
            if (value instanceof String) {
                preferences.putString(key, (String) value);
            } else if (value instanceof Integer) {
                preferences.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                preferences.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                preferences.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                preferences.putLong(key, (Long) value);
            }
            preferences.apply();
        } catch (InterruptedException | ExecutionException e) {}
    }

    public static void saveSettings(ControlCenterSettings settings, Context context) {
        if (appContext == null) init(context);
        putValue("SAVED_DATA", settings.toJson());
    }

    public static Object getValue(String key, Object defaultValue) {
        try {
            SharedPreferences preferences = preferencesFuture.get();
            // The type of defaultValue picks the getter, so it must be a String, Integer, Float,
            // Boolean or Long; a null or any other default falls through to the null return.
            if (defaultValue instanceof String) {
                return preferences.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return preferences.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Float) {
                return preferences.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return preferences.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Long) {
                return preferences.getLong(key, (Long) defaultValue);
            }
        } catch (InterruptedException | ExecutionException e) {
        }
        return null;
    }
}

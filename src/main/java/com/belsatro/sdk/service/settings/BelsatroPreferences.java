package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, kept in its private SharedPreferences file. Stores are applied at
 * once in memory and written to disk in the background, so a load right after a store sees the
 * new value. Safe to use from any thread.
 */
public class BelsatroPreferences {

    private static final String PREFERENCES_NAME = "belsatro_settings";

    private final SharedPreferences preferences;

    public BelsatroPreferences(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String loadString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean loadBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int loadInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * A null value removes the key, so a later load returns its default.
     */
    public void storeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void storeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void storeInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}

/*
 * Thin wrapper over one private SharedPreferences file; each with() call builds a new wrapper, and
 * every wrapper reads and writes the same file through the application context.
 */
package com.syberen.moga.mogasdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's stored values, in one SharedPreferences file.
 */
public final class Prefs {
    private static final String PREFS_NAME = "moga_sdk_prefs";
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public void save(String key, boolean value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // read right after a save sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * A copy: SharedPreferences' own set must not be changed.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = preferences.getStringSet(key, defaultValue);
        // A missing key with a null default gives null, not an empty set.
        return value == null ? null : new HashSet<>(value);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}

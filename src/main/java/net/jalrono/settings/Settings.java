/*
 * Static access to the default SharedPreferences of App's instance, so it works only once
 * App.onCreate has set that instance. Writes use apply, which updates memory at once and saves to
 * disk in the background.
 */
package net.jalrono.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import btssapp.vpn.vpnfree.App;

/**
 * The app's settings, kept in its default SharedPreferences under "net.jalrono.&lt;name&gt;" keys.
 */
public final class Settings {

    private Settings() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Synchronized so that two in-process increments can't read the same count and lose one. A
     * missing key counts from 0, so the first call stores 1.
     */
    public static synchronized void increment(String key) {
        SharedPreferences prefs = getPreferences();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}

/*
 * Wraps a private SharedPreferences file in a singleton that init creates; getInstance returns
 * null until then. Writes use apply, so they reach disk in the background while reads already see
 * the new value.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.R;

/**
 * The library's settings: the traffic notification switch and the server list's address.
 */
public class SettingsPrefs {

    private static SettingsPrefs instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SettingsPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Each call replaces the instance with a fresh one over the same file.
        instance = new SettingsPrefs(context);
    }

    public static synchronized SettingsPrefs getInstance() {
        return instance;
    }

    public void setNotificationEnabled(boolean enabled) {
        prefs.edit().putBoolean("notification_enabled", enabled).apply();
    }

    /**
     * The default comes from the caller, so callers decide what an unset switch means.
     */
    public boolean isNotificationEnabled(boolean defaultValue) {
        return prefs.getBoolean("notification_enabled", defaultValue);
    }

    public String getServerListUrl() {
        // A stored address overrides the one shipped in resources; the resource value is used
        // until setServerListUrl runs.
        return prefs.getString("server_list_url", context.getString(R.string.server_list_url));
    }

    public void setServerListUrl(String url) {
        prefs.edit().putString("server_list_url", url).apply();
    }
}

/*
 * A process-wide holder of one private SharedPreferences file. init builds the single instance
 * from the application context, and getInstance returns it, which is null until init has run.
 * Every setter writes one key with apply, so the new value is visible to reads at once while the
 * disk write happens in the background.
 */
package free.vpn.unlimited.turbo.speed.vpn.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chosen server and the server list's counters, kept in the "connection" preferences.
 */
public class ConnectionPrefs {

    private static ConnectionPrefs instance;

    private final SharedPreferences prefs;

    private ConnectionPrefs(Context context) {
        prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
    }

    /**
     * Called once from the Application before any screen uses getInstance().
     */
    public static void init(Context context) {
        // Taking the application context keeps the static instance from holding on to an activity;
        // calling init again replaces the instance.
        instance = new ConnectionPrefs(context.getApplicationContext());
    }

    public static ConnectionPrefs getInstance() {
        return instance;
    }

    public void setCountry(String country) {
        prefs.edit().putString("country", country).apply();
    }

    public void setHost(String host) {
        prefs.edit().putString("host", host).apply();
    }

    public void setCity(String city) {
        prefs.edit().putString("city", city).apply();
    }

    public void setVip(boolean vip) {
        prefs.edit().putBoolean("vip", vip).apply();
    }

    public void setServerChosen(boolean chosen) {
        prefs.edit().putBoolean("server_chosen", chosen).apply();
    }

    public int getTimeoutChangeCount() {
        // Reads 0 until a count has been stored.
        return prefs.getInt("timeout_change_count", 0);
    }

    public void setTimeoutChangeCount(int count) {
        prefs.edit().putInt("timeout_change_count", count).apply();
    }

    public boolean isVipRefreshed() {
        // Reads false until the flag has been stored.
        return prefs.getBoolean("vip_refreshed", false);
    }

    public void setVipRefreshed(boolean refreshed) {
        prefs.edit().putBoolean("vip_refreshed", refreshed).apply();
    }
}

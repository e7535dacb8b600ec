package co.mellevel.lib.vip.analytics;

import android.util.Log;

/**
 * Stand-in for the VIP analytics service: events go to the log (tag "VipAnalytics").
 */
public class VipAnalytics {

    public static void logEvent(String name) {
        Log.i("VipAnalytics", name);
    }
}

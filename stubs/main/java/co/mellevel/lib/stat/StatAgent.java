package co.mellevel.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service: events, errors and screen pauses and resumes go to the log
 * (tag "StatAgent"), where runs can read them.
 */
public class StatAgent {

    private static final String TAG = "StatAgent";

    public static void logEvent(Context context, String name, String key, String value) {
        Log.i(TAG, name + " {" + key + "=" + value + "}");
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        Log.i(TAG, name + " " + params);
    }

    public static void reportError(Context context, String message) {
        Log.e(TAG, message);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}

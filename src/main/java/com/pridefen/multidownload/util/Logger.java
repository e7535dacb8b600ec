/*
 * Sends messages to the Android debug log, only while debug is true.
 */
package com.pridefen.multidownload.util;

import android.util.Log;

public class Logger {
    public static boolean debug = false;

    public static void log(String msg) {
        if (debug) {
            Log.d("MultiDownload", msg);
        }
    }
}

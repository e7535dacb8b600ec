/*
 * Builds the action strings for the library's broadcasts and binding from the package name that
 * init stores, so each app that uses the library gets its own actions.
 */
package co.mellevel.lib.utils;

import android.content.Context;

/**
 * The library's broadcast and bind action names, prefixed by the app's package name.
 */
public class ActionUtils {

    private static String packageName;

    public static void init(Context context) {
        // Until init runs, packageName is null and every action begins with "null".
        packageName = context.getPackageName();
    }

    public static String getStatusAction() {
        return packageName + ".vpn.STATUS";
    }

    public static String getBindAction() {
        return packageName + ".vpn.BIND";
    }

    public static String getServerStepAction() {
        return packageName + ".vpn.SERVER_STEP";
    }
}

/*
 * Reports whether a package is installed by asking the package manager for its info and turning
 * the not-found exception into false.
 */
package free.vpn.unlimited.turbo.speed.vpn.config;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceCheck {

    /**
     * A trial is bought through the store app, so it is offered only where that app is installed.
     */
    public static boolean isTrialAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

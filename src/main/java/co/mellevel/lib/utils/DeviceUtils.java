/*
 * Looks up the device's country code from the telephony service, trying the SIM first and then the
 * network.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceUtils {

    /**
     * The SIM's country, else the network's, in upper case; "" when neither is known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = null;
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (TextUtils.isEmpty(code)) code = tm.getNetworkCountryIso();
        }
        // Locale.US makes the upper-casing independent of the device language; under Turkish rules
        // "in" would otherwise not become "IN".
        return code == null ? "" : code.toUpperCase(Locale.US);
    }
}

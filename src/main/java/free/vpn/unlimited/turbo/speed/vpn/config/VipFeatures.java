/*
 * Decides whether the VIP refresh is still due, from the library's VIP status and a persisted
 * flag.
 */
package free.vpn.unlimited.turbo.speed.vpn.config;

import co.mellevel.lib.utils.VpnData;

public class VipFeatures {

    /**
     * A VIP user's server list is refreshed once, to fetch the VIP nodes.
     */
    public static boolean isVipRefreshNeeded() {
        return VpnData.isVipUser() && !ConnectionPrefs.getInstance().isVipRefreshed();
    }
}

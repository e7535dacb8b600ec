/*
 * Static holder for state shared across the library: the server list that the fetch thread
 * publishes, and whether the user counts as VIP.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.vip.billing.BillingAgent;

import java.util.List;

/**
 * The library's shared data: the last fetched server list, null until a fetch ends.
 */
public class VpnData {

    /**
     * Volatile so a list assigned by the fetch thread is seen by every other thread without
     * locking.
     */
    public static volatile List<VpnNode> servers;

    /**
     * Only a paid subscription, as the store reports it, makes a VIP user.
     */
    public static boolean isVipUser() {
        return BillingAgent.isSubscribed();
    }
}

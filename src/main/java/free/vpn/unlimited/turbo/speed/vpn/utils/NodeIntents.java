/*
 * Two static helpers: a new node preset with protocol and VIP flag, and conversion of
 * density-independent pixels to pixels.
 */
package free.vpn.unlimited.turbo.speed.vpn.utils;

import android.content.Context;

import co.mellevel.lib.VpnNode;

public class NodeIntents {

    /**
     * A protocol-2 node carries only its VIP flag; the connecting side picks the server.
     */
    public static VpnNode createNode(boolean vip) {
        VpnNode node = new VpnNode();
        node.setProtocol(2);
        node.setVip(vip);
        return node;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 1 dp at density 2.75
        // gives 3.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

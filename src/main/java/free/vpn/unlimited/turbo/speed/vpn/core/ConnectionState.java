/*
 * Plain static fields shared across screens; nothing synchronizes or persists them, so they are
 * lost with the process.
 */
package free.vpn.unlimited.turbo.speed.vpn.core;

import co.mellevel.lib.VpnNode;

/**
 * The server choice made on the server list, for the rest of the app.
 */
public class ConnectionState {

    public static boolean ikeSelected;
    public static boolean ikeFree;
    public static VpnNode selectedNode;
}

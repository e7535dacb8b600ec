/*
 * Holds the library's process-wide state in a lazily created singleton: the application context,
 * the node chosen for the session, a reconnect flag and the connect time. init must run first,
 * because connect and the event methods use the stored context. connect records the node before it
 * starts OpenVpnService, so the session threads find it through getCurrentServer. disconnect and
 * isConnected pass straight to static methods of that service. Event methods forward to StatAgent
 * and tag each event with the current host or the reconnect flag.
 */
package co.mellevel.lib;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfig;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.SettingsPrefs;
import co.mellevel.lib.utils.VpnData;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point: the node to connect to, the connection's start and the events.
 */
public class VpnAgent {

    private static VpnAgent instance;

    private Context context;
    private VpnNode currentServer;
    private boolean reconnecting;
    private long connectTime;

    public static void init(Context context) {
        // The application context is stored instead of the caller's, so the singleton keeps no
        // activity or service alive beyond its life.
        Context app = context.getApplicationContext();
        getInstance().context = app;
        ActionUtils.init(app);
        SettingsPrefs.init(app);
        RemoteConfig.init(app);
    }

    public static synchronized VpnAgent getInstance() {
        if (instance == null) instance = new VpnAgent();
        return instance;
    }

    public void connect(VpnNode node) {
        currentServer = node;
        // Set when connect is requested, before the service has connected; setConnectTime lets
        // later code replace it.
        connectTime = System.currentTimeMillis();
        context.startService(new Intent(context, OpenVpnService.class));
    }

    public void disconnect() {
        OpenVpnService.forceStop();
    }

    public boolean isConnected() {
        return OpenVpnService.isVpnConnected();
    }

    public VpnNode getCurrentServer() {
        return currentServer;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public List<VpnNode> getVipServers() {
        // Always a new list, empty when no server list has been loaded yet; changing it leaves
        // VpnData.servers untouched.
        List<VpnNode> vip = new ArrayList<>();
        List<VpnNode> servers = VpnData.servers;
        if (servers != null) {
            for (VpnNode node : servers) {
                if (node.isVip()) vip.add(node);
            }
        }
        return vip;
    }

    public void logEvent(String name) {
        // With no node chosen yet, the server tag is sent as an empty string.
        StatAgent.logEvent(context, name, "server", currentServer == null ? "" : currentServer.getHost());
    }

    public void logEvent(String name, String key, String value) {
        StatAgent.logEvent(context, name, key, value);
    }

    public void logReconnectEvent(String name) {
        StatAgent.logEvent(context, name, "reconnecting", String.valueOf(reconnecting));
    }
}

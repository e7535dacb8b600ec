/*
 * Fetches the server list on its own thread, parses it into VpnNode objects and times a TCP
 * connect to each node before publishing the list to VpnData.servers. A static running flag is
 * raised in start and cleared before the final broadcast, so callers can tell whether a fetch is
 * underway. Without force, an existing list is kept and only the broadcast happens. Failures are
 * reported to StatAgent.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.IoUtils;
import co.mellevel.lib.utils.SettingsPrefs;
import co.mellevel.lib.utils.VpnData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the server list ({"servers": [{host, port, country, city, vip, protocol}]}), measures each
 * node's ping by a TCP connect outside the VPN, stores the list in VpnData.servers and broadcasts
 * step 104 when done, whether or not the load worked.
 */
public class ServerFetchThread extends Thread {

    private static final int TIMEOUT = 3000;

    /**
     * Static and volatile, so any thread can check through isRunning whether some fetch is still
     * underway.
     */
    private static volatile boolean running;

    private final Context context;
    private boolean force;

    public ServerFetchThread(Context context) {
        // The application context is kept because the thread can outlive the caller.
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    public ServerFetchThread setForce(boolean force) {
        this.force = force;
        return this;
    }

    @Override
    public synchronized void start() {
        // Raised before the thread starts, so isRunning is already true when start returns.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            // A failed load never assigns, so VpnData.servers keeps its earlier value, either null
            // or the previous list.
            if (force || VpnData.servers == null) VpnData.servers = load();
        } catch (Exception e) {
            StatAgent.reportError(context, "server list load failed: " + e);
        } finally {
            // Cleared before the broadcast, so a receiver that checks isRunning sees the fetch as
            // over.
            running = false;
            Intent intent = new Intent(ActionUtils.getServerStepAction());
            intent.putExtra("step", 104);
            // Limiting the broadcast to this app's package means only this app receives it.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private List<VpnNode> load() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsPrefs.getInstance().getServerListUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        InputStream in = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
        } finally {
            IoUtils.closeQuietly(in);
            connection.disconnect();
        }

        // The whole body is parsed at once; a missing "servers" array throws and nothing is
        // stored.
        JSONArray array = new JSONObject(body.toString("UTF-8")).getJSONArray("servers");
        List<VpnNode> nodes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            VpnNode node = new VpnNode();
            // host and port are required, and a node without them aborts the whole list. The opt
            // fields fall back to "", false and 0.
            node.setHost(item.getString("host"));
            node.setPort(item.getInt("port"));
            node.setCountry(item.optString("country"));
            node.setCity(item.optString("city"));
            node.setVip(item.optBoolean("vip"));
            node.setProtocol(item.optInt("protocol"));
            // Nodes are timed one after another, each for up to TIMEOUT, so ten silent nodes add
            // about 30 seconds before the list appears.
            node.setPing(ping(node));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Milliseconds to connect, at least 1; -1 when the node doesn't answer.
     */
    private static int ping(VpnNode node) {
        Socket socket = new Socket();
        try {
            // Protected so the measurement goes straight to the node and not through an active
            // tunnel.
            OpenVpnService.protectSocket(socket);
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), TIMEOUT);
            // Nanoseconds become whole milliseconds, raised to at least 1. A 0.4 ms connect
            // reports 1, so only -1 means no answer.
            return (int) Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            return -1;
        } finally {
            IoUtils.closeQuietly(socket);
        }
    }
}

/*
 * Runs one session on its own thread. It connects a protected socket to the current node,
 * exchanges the line protocol, builds the tunnel from the address the server sends, then blocks
 * reading until the server closes. Each step reports a status through the listener. The finally
 * block always releases the socket and tunnel and resets the status to 0. stopVpn's stopped flag
 * silences errors and the in-between statuses, so a stop the service asked for is not reported
 * back as a failure.
 */
package co.mellevel.lib.openvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the session with the current node: status 2 while connecting, 4 once the tunnel is
 * established, 8 once the server accepts the session, 0 when it ends. The line protocol:
 * "SESSION key" -> "ADDRESS ip prefix", "READY" -> "ACCEPT"; the server closing ends it.
 */
public class VpnThread extends Thread {

    public interface StatusListener {
        void onStatusChanged(int status);

        void onError(int status, String message);
    }

    /**
     * Static and read by both this thread and ClientThread, so it must be set before either one
     * starts.
     */
    public static String sessionKey;

    private final VpnService.Builder builder;
    private final StatusListener listener;
    private final Socket socket = new Socket();
    /**
     * Volatile so getStatus, called from other threads, sees the latest step.
     */
    private volatile int status;
    private volatile boolean stopped;

    public VpnThread(OpenVpnService service, VpnService.Builder builder, StatusListener listener) {
        this.builder = builder;
        this.listener = listener;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Ends the session without calling back into the service's shutdown; the end is reported later,
     * from this thread.
     */
    public void stopVpn() {
        stopped = true;
        // Closing the socket makes the blocking connect or read throw, which ends run.
        IoUtils.closeQuietly(socket);
    }

    @Override
    public void run() {
        ParcelFileDescriptor tunnel = null;
        try {
            setStatus(2);
            VpnNode node = VpnAgent.getInstance().getCurrentServer();
            OpenVpnService.protectSocket(socket);
            // Allows 10 s to connect. No read timeout is set, so every later read waits until a
            // line arrives, the server closes, or stopVpn closes the socket.
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), 10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();

            send(out, "SESSION " + sessionKey);
            String[] address = expect(in, "ADDRESS").split(" ");
            builder.addAddress(InetAddress.getByName(address[1]), Integer.parseInt(address[2]));
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // establish returns null when the app is not prepared as the VPN app, or its
            // permission was revoked, which is why the result is checked.
            tunnel = builder.establish();
            if (tunnel == null) throw new IOException("tunnel not established");
            setStatus(4);

            send(out, "READY");
            expect(in, "ACCEPT");
            setStatus(8);
            // Lines after ACCEPT are read and dropped; the session lasts until the server closes
            // or the socket is closed.
            while (in.readLine() != null) {
            }
        } catch (Exception e) {
            // status holds the last step reached, for example 4 when ACCEPT never came, so the
            // listener knows how far the session got.
            if (!stopped) listener.onError(status, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            IoUtils.closeQuietly(socket);
            // Closing the tunnel descriptor takes down the VPN interface.
            IoUtils.closeQuietly(tunnel);
            status = 0;
            // A stopped session still reports its end, unless the service has begun a new one.
            if (!stopped || !OpenVpnService.hasVpnThread()) listener.onStatusChanged(0);
        }
    }

    private void setStatus(int status) {
        this.status = status;
        // A stopped thread still records the step but reports it to no one.
        if (!stopped) listener.onStatusChanged(status);
    }

    static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        // Flushing sends each line at once, since the peer answers line by line.
        out.flush();
    }

    private static String expect(BufferedReader in, String prefix) throws IOException {
        String line = in.readLine();
        // Only the prefix is checked. End of stream gives null, which reads as a refusal.
        if (line == null || !line.startsWith(prefix)) throw new IOException("server answered: " + line);
        return line;
    }
}

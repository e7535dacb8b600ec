/*
 * Keeps a second protected socket open to the session's node for control traffic alongside
 * VpnThread, and authenticates with the same sessionKey. The socket's read timeout doubles as the
 * keepalive clock. The loop ends only by an exception, and the stopped flag then chooses between
 * onStopped and onError.
 */
package co.mellevel.lib.openvpn;

import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The control connection to the current node: "CONTROL key" -> "OK", then "PING" -> "PONG"
 * after each quiet interval. A closed connection or a missed answer is an error. The listener is
 * called on the main thread, where the service keeps its disconnect state.
 */
public class ClientThread extends Thread {

    public interface Listener {
        void onStarted();

        void onError(String error);

        void onStopped();
    }

    private static final int KEEPALIVE = 5000;

    private final VpnService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Socket socket = new Socket();
    private Listener listener;
    private volatile boolean stopped;

    public ClientThread(VpnService service) {
        this.service = service;
    }

    /**
     * Must be called before start, because the posted callbacks use the listener without a null
     * check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stopClient() {
        // Set before closing, so the exception the close causes in run is reported as onStopped
        // and not as onError.
        stopped = true;
        IoUtils.closeQuietly(socket);
    }

    @Override
    public void run() {
        try {
            VpnNode node = VpnAgent.getInstance().getCurrentServer();
            // protect keeps this socket outside the VPN's own tunnel, so control traffic does not
            // loop back into it.
            service.protect(socket);
            // The keepalive interval also serves as the connect timeout. A null current server
            // throws here and is reported as an error.
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), KEEPALIVE);
            // With a read timeout of KEEPALIVE, each quiet 5 seconds surfaces as a
            // SocketTimeoutException below.
            socket.setSoTimeout(KEEPALIVE);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();

            VpnThread.send(out, "CONTROL " + VpnThread.sessionKey);
            String answer = in.readLine();
            if (!"OK".equals(answer)) throw new IOException("control refused: " + answer);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });

            boolean waiting = false;
            while (true) {
                try {
                    // Any line clears the wait, not only PONG.
                    if (in.readLine() == null) throw new IOException("control connection closed");
                    waiting = false;
                } catch (SocketTimeoutException e) {
                    if (waiting) throw new IOException("keepalive not answered");
                    VpnThread.send(out, "PING");
                    waiting = true;
                }
            }
        } catch (final Exception e) {
            // Closed here as well, so an error that stopClient did not cause still releases the
            // socket.
            IoUtils.closeQuietly(socket);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        listener.onStopped();
                    } else {
                        listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            });
        }
    }
}

package co.mellevel.lib.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VPN servers and the server-list server, on 127.0.0.1, one port; the first line
 * picks the service. "GET ..." (HTTP): stub_nodes.json, "$PORT" = this port, "$CLOSED_PORT" = a
 * closed one. "SESSION key" -> "ADDRESS 10.8.0.x 24", "READY" -> "ACCEPT", held till closed.
 * "CONTROL key" -> "OK" while that session is open, else "ERROR"; then "PING" -> "PONG".
 * Alone: java -cp target/test-classes co.mellevel.lib.stub.StubVpnServer [port, default 8080]
 */
public class StubVpnServer implements Runnable {

    private final ServerSocket server;
    private final String nodes;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Socket, Boolean> open = new ConcurrentHashMap<>(); // socket -> is control
    private final AtomicInteger nextAddress = new AtomicInteger();

    private StubVpnServer(int port) throws IOException {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        probe.close();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        nodes = new Scanner(getClass().getResourceAsStream("/stub_nodes.json"), "UTF-8").useDelimiter("\\A").next()
                .replace("\"$PORT\"", "" + getPort()).replace("\"$CLOSED_PORT\"", "" + probe.getLocalPort());
    }

    public static StubVpnServer start(int port) throws IOException {
        StubVpnServer stub = new StubVpnServer(port);
        new Thread(stub).start();
        return stub;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getListUrl() {
        return "http://127.0.0.1:" + getPort() + "/nodes";
    }

    /** Drops the open control connections, as a server failure would; returns how many. */
    public int closeControlConnections() {
        int count = 0;
        for (Map.Entry<Socket, Boolean> entry : open.entrySet()) {
            if (entry.getValue()) {
                close(entry.getKey());
                count++;
            }
        }
        return count;
    }

    public void stop() {
        close(server);
        for (Socket socket : open.keySet()) close(socket);
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                open.put(socket, false);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException stopped) {
        }
    }

    private void serve(Socket socket) {
        String session = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String line = in.readLine();
            String[] words = line == null ? new String[]{""} : line.split(" ", 2);
            if (words[0].equals("GET")) {
                while (line != null && !line.isEmpty()) line = in.readLine();
                byte[] body = nodes.getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            } else if (words[0].equals("SESSION")) {
                session = words[1];
                sessions.add(session);
                write(out, "ADDRESS 10.8.0." + (2 + nextAddress.getAndIncrement() % 253) + " 24");
                if ("READY".equals(in.readLine())) write(out, "ACCEPT");
                while (in.readLine() != null) {
                }
            } else if (words[0].equals("CONTROL")) {
                boolean known = sessions.contains(words[1]);
                write(out, known ? "OK" : "ERROR unknown session");
                open.put(socket, known);
                while (known && (line = in.readLine()) != null) {
                    if (line.equals("PING")) write(out, "PONG");
                }
            }
        } catch (IOException dropped) {
        } finally {
            if (session != null) sessions.remove(session);
            open.remove(socket);
            close(socket);
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        StubVpnServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + stub.getListUrl());
    }
}

package co.mellevel.lib.stub;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device, which Robolectric lacks: a shadow of VpnService.Builder that
 * records addresses, routes and disallowed apps; establish() returns a named pipe that, like a tun
 * carrying other apps' packets, gets a byte every 200 ms until it is closed (reads return).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    public static void reset() {
        addresses.clear();
        routes.clear();
        disallowedApps.clear();
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefix) {
        return addAddress(address.getHostAddress(), prefix);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        // Stores the text unparsed; Android's Builder throws IllegalArgumentException for a
        // malformed address or bad prefix, and this stub checks nothing.
        addresses.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefix) {
        return addRoute(address.getHostAddress(), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // No package lookup is done, whereas Android's Builder throws NameNotFoundException for a
        // package that is not installed.
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File fifo = File.createTempFile("tun", null);
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        ParcelFileDescriptor tunnel = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        final FileOutputStream packets = new FileOutputStream(fifo);
        fifo.delete();
        Thread feeder = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(200);
                    packets.write(0);
                }
            } catch (Exception closed) {
            }
        });
        feeder.setDaemon(true);
        feeder.start();
        return tunnel;
    }
}

/*
 * Registers one dynamic receiver per listener for connectivity broadcasts and keeps the pairs in a
 * static map, so unregister can find the receiver to remove. Registering the same listener twice
 * does nothing, and unregistering one that is not registered is a no-op. Both methods are
 * synchronized on the class, which keeps the map and the registrations in step.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener about each connectivity change while it is registered.
 */
public class VpnNetworkChangedReceiver extends BroadcastReceiver {

    public interface NetworkListener {
        void onNetworkChanged(Context context);
    }

    /**
     * Keyed by the listener's equals and hashCode, so equal listeners share one receiver.
     */
    private static final Map<NetworkListener, VpnNetworkChangedReceiver> receivers = new HashMap<>();

    private final NetworkListener listener;

    private VpnNetworkChangedReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    public static synchronized void register(Context context, NetworkListener listener) {
        if (receivers.containsKey(listener)) return;
        VpnNetworkChangedReceiver receiver = new VpnNetworkChangedReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receivers.put(listener, receiver);
    }

    public static synchronized void unregister(Context context, NetworkListener listener) {
        VpnNetworkChangedReceiver receiver = receivers.remove(listener);
        // Pass the same context that was used in register; a receiver is unregistered from the
        // context it was registered on.
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetworkChanged(context);
    }
}

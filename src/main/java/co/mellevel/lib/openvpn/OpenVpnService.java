/*
 * Runs the device VPN as an Android service in one of two modes, chosen by the start intent. In
 * block mode it sets up a tunnel that reads and discards the traffic of every app except a
 * whitelist. In normal mode it builds a tunnel builder, with optional per-app exclusions from
 * remote config, and hands it to a VpnThread whose status callbacks drive broadcasts, the
 * notification, a ClientThread and shutdown. A single static instance, set in onCreate, backs the
 * static helpers that other code uses to query status, protect sockets or force a stop. Network
 * loss, client-thread stops, app installs and revocation all end in shutdown, on the main-thread
 * handler or directly.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfig;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.DeviceUtils;
import co.mellevel.lib.utils.IoUtils;
import co.mellevel.lib.utils.SettingsPrefs;
import co.mellevel.lib.utils.ThreadPool;
import co.mellevel.lib.utils.TrafficMonitor;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnService extends VpnService implements TrafficMonitor.Listener {

    /**
     * Gates every log call in this class and is readable through isDebug().
     */
    private static boolean debug = false;
    /**
     * Grace period before an offline VPN is torn down: 5 * 60 * 1000 = 300000 ms, which the debug
     * log prints as 300 seconds; zero or less turns the timer off.
     */
    private static long disconnectDelay = 5 * 60 * 1000L;

    private static PendingIntent configureIntent;
    private static Notification foregroundNotification;
    /**
     * Set in onCreate; every static helper returns a default (false, 0 or null) while it is null.
     */
    private static OpenVpnService instance;
    /**
     * Static and only true while the last status reported by VpnThread was 8.
     */
    private static boolean connected = false;

    private Handler handler;
    private VpnThread vpnThread;
    private ClientThread clientThread;
    private NotificationHelper notificationHelper;
    private LocalBinder binder;
    private boolean shuntEnabled = false;
    /**
     * Volatile because drainTunnel's pool thread reads it in its loop while onStartCommand and
     * shutdown write it on the main thread.
     */
    private volatile boolean blockMode;
    /**
     * True only while a network-loss disconnect is scheduled, so that disconnectTask logs the
     * no_network event for that case alone.
     */
    private boolean disconnectPending = false;

    private PackageAddedReceiver packageReceiver;

    /**
     * Callbacks from VpnThread, which turn each status into a broadcast, a notification update
     * and, for some statuses, a thread start or a shutdown.
     */
    private VpnThread.StatusListener statusListener = new VpnThread.StatusListener() {

        @Override
        public void onStatusChanged(int status) {
            if (debug) Log.i("openvpn", "Current status:" + status);
            connected = (status == 8);

            Intent intent = new Intent(ActionUtils.getStatusAction());
            intent.putExtra("status", status);
            sendBroadcast(intent);

            // Status 4 starts the ClientThread, and only if none exists, so a repeated 4 doesn't
            // start a second one; status 0 tears everything down.
            if (status == 4) {
                if (clientThread == null) {
                    clientThread = new ClientThread(OpenVpnService.this);
                    clientThread.setListener(clientListener);
                    clientThread.start();
                }
            } else if (status == 0) {
                //停止
                shutdown();
            }

            // Notification failures are reported and swallowed so that they can't interrupt the
            // status handling above.
            try {
                notificationHelper.setActive(connected);
                String message = notificationHelper.getStatusText(OpenVpnService.this, status);
                notificationHelper.showNotification(OpenVpnService.this, message, message, status);
            } catch (Exception ex) {
                StatAgent.reportError(getApplicationContext(), "notificationHelper showNotification error");
            }
        }

        @Override
        public void onError(int status, String message) {
            // Errors are broadcast with the status and message but leave connected and the
            // notification unchanged.
            Intent intent = new Intent(ActionUtils.getStatusAction());
            intent.putExtra("status", status);
            intent.putExtra("error", message);
            sendBroadcast(intent);
        }
    };

    private ClientThread.Listener clientListener = new ClientThread.Listener() {

        @Override
        public void onStarted() {
            if (debug) Log.i("openvpn", "Client thread started");
        }

        // Clearing disconnectPending before posting makes the immediate disconnect skip the
        // no_network log, and removing callbacks first drops any pending delayed run so shutdown
        // is queued once.
        @Override
        public void onError(String error) {
            if (debug) Log.w("openvpn", "Client thread error:" + error);
            handler.removeCallbacks(disconnectTask);
            disconnectPending = false;
            handler.post(disconnectTask);
        }

        @Override
        public void onStopped() {
            if (debug) Log.i("openvpn", "Client thread stopped");
            handler.removeCallbacks(disconnectTask);
            disconnectPending = false;
            handler.post(disconnectTask);
        }
    };

    /**
     * Runs on the main handler, either immediately after a client-thread stop or delayed by
     * disconnectDelay after network loss.
     */
    private Runnable disconnectTask = new Runnable() {

        @Override
        public void run() {
            shutdown();
            if (disconnectPending) {
                VpnAgent.getInstance().logEvent("vpn_5_unactive_disconnect", "reason", "no_network");
                disconnectPending = false;
            }
        }
    };

    /**
     * Reconnects to the current server; setting the connect time also restarts the five-minute
     * window checked by PackageAddedReceiver.
     */
    private Runnable reconnectTask = new Runnable() {

        @Override
        public void run() {
            VpnAgent.getInstance().connect(VpnAgent.getInstance().getCurrentServer());
            VpnAgent.getInstance().setReconnecting(true);
            VpnAgent.getInstance().setConnectTime(System.currentTimeMillis());
        }
    };

    private VpnNetworkChangedReceiver.NetworkListener networkListener = new VpnNetworkChangedReceiver.NetworkListener() {

        @Override
        public void onNetworkChanged(Context context) {
            // Coming online cancels a pending offline teardown; going offline schedules one, and
            // only while status is 8, so a VPN that isn't connected is never torn down by this
            // timer.
            if (isNetworkOnline(context)) {
                handler.removeCallbacks(disconnectTask);
                disconnectPending = false;
                if (debug) Log.i("openvpn", "Network connected");
            } else if (disconnectDelay > 0 && getVpnStatus() == 8) {
                handler.removeCallbacks(disconnectTask);
                handler.postDelayed(disconnectTask, disconnectDelay);
                disconnectPending = true;
                if (debug) {
                    Log.i("openvpn", String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds", (disconnectDelay / 1000)));
                }
            }
        }
    };

    public synchronized static void setConfigureIntent(PendingIntent pIntent) {
        configureIntent = pIntent;
    }

    /**
     * Turning this off also removes the foreground notification through stopForeground(true);
     * turning it on only sets the helper flag.
     */
    public static void setForegroundActive(Context context, boolean active) {
        if (instance != null) {
            instance.notificationHelper.setActive(active);

            if (!active) instance.stopForeground(true);
        }
    }

    /**
     * Starts the service in block mode; onStartCommand reads the "mode" and "whiteList" extras set
     * here.
     */
    public static void startWithWhiteList(Context context, String[] whiteList) {
        Intent intent = new Intent(context, OpenVpnService.class);
        intent.putExtra("mode", "block");
        intent.putExtra("whiteList", whiteList);
        context.startService(intent);
    }

    public synchronized static void setSessionKey(String key) {
        if (key != null) VpnThread.sessionKey = key;
    }

    public synchronized static boolean isVpnNetworkConnected(Context context) {
        boolean connected = false;

        // Below Lollipop the check is skipped and the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo vpnNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            connected = vpnNetwork != null && vpnNetwork.isConnectedOrConnecting();
        }

        return connected;
    }

    /**
     * Returns false when no service instance exists or protect throws, so callers must treat false
     * as "socket not excluded from the tunnel".
     */
    public static synchronized boolean protectSocket(DatagramSocket socket) {
        try {
            if (instance != null) return instance.protect(socket);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized boolean protectSocket(Socket socket) {
        try {
            if (instance != null) return instance.protect(socket);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized static boolean isVpnConnected() {
        return instance != null && connected;
    }

    public synchronized static boolean hasVpnThread() {
        return instance != null && instance.vpnThread != null;
    }

    /**
     * Returns 0 when there is no instance or no VpnThread, the same value the status listener
     * treats as stopped.
     */
    public static int getVpnStatus() {
        return instance != null && instance.vpnThread != null ? instance.vpnThread.getStatus() : 0;
    }

    public synchronized static void forceStop() {
        if (instance != null) {
            try {
                instance.shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * An exception while checking counts as online, so a failing check never schedules a
     * disconnect.
     */
    private static boolean isNetworkOnline(Context context) {
        boolean isOnline;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                isOnline = false;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isOnline = networkInfo != null && networkInfo.isConnected();
            }
        } catch (Throwable ex) {
            if (debug) Log.w("openvpn", "Check network exception:" + ex.getMessage());
            isOnline = true;
        }
        return isOnline;
    }

    private synchronized static void setInstance(OpenVpnService service) {
        instance = service;
    }

    /**
     * Synchronized because it is reached from the main handler, the package receiver, the
     * lifecycle callbacks and forceStop.
     */
    private synchronized void shutdown() {
        // In block mode only the flag is cleared, which ends drainTunnel's loop; the drain thread
        // then closes the tunnel and stops the service itself.
        if (blockMode) {
            blockMode = false;
            stopSelf();
            return;
        }

        connected = false;
        notificationHelper.setActive(connected);

        shuntEnabled = false;

        // The client thread is stopped before the VPN thread, and both references are nulled so
        // that a later onStartCommand builds a fresh VpnThread.
        if (clientThread != null) {
            clientThread.stopClient();
            clientThread = null;
        }

        if (vpnThread != null) {
            vpnThread.stopVpn();
            vpnThread = null;
        }

        // A stored foreground notification is posted once through NotificationManager and then
        // cleared.
        if (foregroundNotification != null) {
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(10000, foregroundNotification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            foregroundNotification = null;
        }

        // Unregistering both receivers here also covers onDestroy and onRevoke, since both of them
        // route through shutdown; onDestroy also unregisters the network listener itself, as block
        // mode returns above.
        VpnNetworkChangedReceiver.unregister(this, networkListener);
        unregisterPackageReceiver();
        stopSelf();
    }

    /**
     * Idempotent: a second call while a receiver is held does nothing, which keeps
     * registerReceiver from being called twice for one object.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new PackageAddedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(packageReceiver, filter);
        }
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * CN or IR as the country code always fails. With an empty code, the locale decides: zh
     * outside CN fails, and the language fa (Persian) fails.
     */
    private boolean isRegionAllowed() {
        String code = DeviceUtils.getCountryCode(this);
        if (code.equals("CN") || code.equals("IR")) {
            return false;
        }

        // Only an empty country code falls through to the locale check; any other code besides CN
        // and IR is allowed.
        if ("".equals(code)) {
            // From Android N the first entry of the user's locale list is used instead of the
            // process default.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault();
            String language = locale.getLanguage();
            String countryCode = locale.getCountry();
            return !(("zh".equalsIgnoreCase(language) && !countryCode.equalsIgnoreCase("CN")) || "fa".equalsIgnoreCase(language));
        }

        return true;
    }

    @Override
    public void onTrafficUpdate(long inTotal, long outTotal, long inSpeed, long outSpeed) {
        // Shown only while connected and with notifications enabled; the format places each speed
        // before its total, and speeds are halved first, so an inSpeed of 2048 is formatted as
        // 1024.
        if (connected && SettingsPrefs.getInstance().isNotificationEnabled(true)) {
            String contentText = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s", NotificationHelper.formatBytes(inTotal, false),
                    NotificationHelper.formatBytes(inSpeed / 2, true),
                    NotificationHelper.formatBytes(outTotal, false), NotificationHelper.formatBytes(outSpeed / 2, true));
            notificationHelper.showNotification(this, contentText, null, 8);
        }
    }

    // Reads and discards the tunnel's packets while block mode is active, then closes it and stops the service.
    void drainTunnel(final ParcelFileDescriptor descriptor) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] buff = new byte[4096];
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(descriptor.getFileDescriptor());
                    // read blocks, so clearing blockMode takes effect only when the next read
                    // returns; a read of -1 also ends the loop.
                    while (blockMode && fis.read(buff) >= 0) {
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) IoUtils.closeQuietly(fis);
                    try {
                        descriptor.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // stopSelf is posted to the main handler because this code runs on a pool
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    });
                }
            }
        });
    }

    public boolean isShuntEnabled() {
        return shuntEnabled;
    }

    /**
     * Returns true only if shunt_self or at least one ad app was excluded; p2p apps are excluded
     * too but leave the result unchanged, so a config with only p2p_apps returns false.
     */
    public boolean configureShunt(Builder builder, String selfPackage, boolean googleServicesEnabled) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONObject shunt = RemoteConfig.getJson("vpn_shunt_config.json");
            if (shunt != null) {
                try {
                    if (shunt.optBoolean("shunt_self")) {
                        builder.addDisallowedApplication(selfPackage);
                        result = true;
                    }

                    JSONArray adPkgs = shunt.optJSONArray("ad_apps");
                    // The googleServicesEnabled argument comes from isRegionAllowed, so ad apps
                    // are excluded only in allowed regions.
                    if (googleServicesEnabled && adPkgs != null && adPkgs.length() > 0) {
                        for (int i = 0; i < adPkgs.length(); i++) {
                            builder.addDisallowedApplication(adPkgs.optString(i));
                            result = true;
                        }
                    }

                    JSONArray p2pPkgs = shunt.optJSONArray("p2p_apps");
                    if (p2pPkgs != null && p2pPkgs.length() > 0) {
                        for (int j = 0; j < p2pPkgs.length(); j++) {
                            builder.addDisallowedApplication(p2pPkgs.optString(j));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    // Block mode: establishes a tunnel that swallows the traffic of all apps except the given ones.
    @SuppressLint("NewApi")
    boolean establishVpn(String[] whiteList) {
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
        } else {
            // A non-null prepare result means the user hasn't granted VPN consent, so the service
            // stops instead of establishing.
            if (prepare(this) != null) {
                stopSelf();
            } else {
                Builder builder = new Builder();
                try {
                    // Whitelisted apps are excluded from the tunnel and keep normal networking;
                    // with no list, only this app is excluded.
                    if (whiteList != null) {
                        for (String packageName : whiteList) {
                            builder.addDisallowedApplication(packageName);
                        }
                    } else {
                        builder.addDisallowedApplication(getPackageName());
                    }

                    // One private IPv4 address plus a default route sends all IPv4 traffic of the
                    // non-excluded apps into the tunnel, where drainTunnel discards it.
                    builder.addAddress("172.31.254.254", 24);
                    builder.addRoute("0.0.0.0", 0);

                    ParcelFileDescriptor tun = builder.establish();
                    drainTunnel(tun);
                    result = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }

        return result;
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug())
            Log.i("openvpn", "Protecting fd out of VPN:" + socket);
        return super.protect(socket);
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        // Only the library's bind action gets the LocalBinder; any other action gets VpnService's
        // default binding.
        if (action != null && action.equals(ActionUtils.getBindAction())) return binder;

        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper();

        // Registering the instance before ActionUtils.init means the static helpers can already
        // see this service.
        TrafficMonitor.setListener(this);

        setInstance(this);

        ActionUtils.init(this);

        binder = new LocalBinder();

        // The handler is created on the main thread before the network listener is registered,
        // because that listener posts to it.
        handler = new Handler();

        VpnNetworkChangedReceiver.register(this, networkListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdown();
        VpnNetworkChangedReceiver.unregister(this, networkListener);
    }

    /**
     * Shutdown runs before the revoke event is logged; the extra stopSelf repeats the one in
     * shutdown, so block mode, which returns early there, also stops.
     */
    @Override
    public void onRevoke() {
        shutdown();
        VpnAgent.getInstance().logEvent("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A block-mode start sets blockMode before establishing the tunnel, so drainTunnel's loop
        // runs. Any other start clears the flag, which ends an active drain.
        if (intent != null && "block".equalsIgnoreCase(intent.getStringExtra("mode"))) {
            blockMode = true;
            String[] whiteList = intent.getStringArrayExtra("whiteList");
            establishVpn(whiteList);
            return START_STICKY;
        } else {
            // A VpnThread is created only when none exists, so repeated normal starts while
            // running change nothing.
            blockMode = false;
            if (vpnThread == null) {
                Builder builder = new Builder();
                if (configureIntent != null) builder.setConfigureIntent(configureIntent);

                // Shunting is set up before the VpnThread gets the builder, because the exclusions
                // must be on it before the tunnel is established.
                shuntEnabled = configureShunt(builder, getPackageName(), isRegionAllowed());

                // The install receiver is only needed when some app was excluded from the tunnel.
                if (shuntEnabled) {
                    registerPackageReceiver();
                }

                vpnThread = new VpnThread(this, builder, statusListener);
                vpnThread.start();
            }
        }

        return START_STICKY_COMPATIBILITY;
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Reacts to app installs shortly after connecting by turning the VPN off, launching the new
     * app and reconnecting ten seconds later.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction()))
                return;

            // Only react to installs within five minutes of the recorded connect time
            if (System.currentTimeMillis() - VpnAgent.getInstance().getConnectTime() <= 300 * 1000) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    String data = intent.getDataString();
                    if (!TextUtils.isEmpty(data)) {
                        VpnAgent.getInstance().logEvent("vpn_8_shunt_install");
                        // The data string has the form "package:" followed by the name, so the
                        // prefix is cut off; for example "package:com.example.app" yields
                        // "com.example.app".
                        String packageName = data.substring("package:".length());
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                        // Apps without a launcher activity are logged as installs but don't
                        // trigger the disconnect and relaunch.
                        if (launchIntent != null) {
                            // shutdown unregisters this receiver, so further installs are ignored
                            // until the next normal start registers it again.
                            shutdown();
                            startActivity(launchIntent);
                            handler.postDelayed(reconnectTask, 10 * 1000);
                            VpnAgent.getInstance().logReconnectEvent("vpn_6_install_reconnect_start");
                        }
                    }
                }
            }
        }
    }

}

/*
 * Runs the VPN library end to end under Robolectric against a local StubVpnServer. The library is
 * asked to connect, the service intent it starts is built into a real OpenVpnService, and the test
 * checks status broadcasts, the foreground notification and what the builder shadow recorded. The
 * VPN and control threads run for real, so checks poll through waitFor while idling the main
 * looper, which delivers broadcasts and timers. Statuses are read as the ordered list of status
 * broadcasts the app has sent during the test.
 */
package co.mellevel.lib;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.openvpn.ClientThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.VpnThread;
import co.mellevel.lib.stub.ShadowVpnServiceBuilder;
import co.mellevel.lib.stub.StubVpnServer;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.SettingsPrefs;
import co.mellevel.lib.utils.VpnData;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnLibraryTest {

    private Application app;
    private StubVpnServer server;
    /**
     * Assigned by start(), or directly by tests that build the service themselves.
     */
    private OpenVpnService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; tests read it back through getPort and
        // getListUrl.
        server = StubVpnServer.start(0);
        // The builder record is static, so it is reset here to hold only this test's tunnel.
        ShadowVpnServiceBuilder.reset();
        // Keeps the status texts in place; the traffic test turns it on.
        SettingsPrefs.getInstance().setNotificationEnabled(false);
    }

    @After
    public void tearDown() throws Exception {
        // The service is stopped before the server, and before the joins below, which give each
        // VPN or control thread up to ten seconds.
        OpenVpnService.forceStop();
        server.stop();
        // Lets the VPN and control threads report their end here, not into the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof VpnThread || thread instanceof ClientThread) thread.join(10000);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectReportsStatusesThenDisconnects() {
        connect();
        assertTrue(OpenVpnService.isVpnConnected());
        assertEquals(8, OpenVpnService.getVpnStatus());
        assertEquals(asList(2, 4, 8), statuses());
        assertEquals("Connected", title());
        assertTrue(ShadowVpnServiceBuilder.addresses.get(0).matches("10\\.8\\.0\\.\\d+/24"));
        assertEquals(asList("0.0.0.0/0"), ShadowVpnServiceBuilder.routes);

        // The status reads 0 right after disconnect, but its broadcast arrives later, so only the
        // broadcast list is awaited.
        VpnAgent.getInstance().disconnect();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(VpnAgent.getInstance().isConnected());
        assertEquals(0, OpenVpnService.getVpnStatus());
        waitFor(() -> statuses().equals(asList(2, 4, 8, 0)));
    }

    /**
     * Connecting to a port with no listener sends status 2 twice, the second with an error extra,
     * then 0, and the service stops itself.
     */
    @Test
    public void unreachableNodeReportsErrorThenZero() throws Exception {
        start(closedPort());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(asList(2, 2, 0), statuses());
        assertTrue(statusIntents().get(1).hasExtra("error"));
    }

    /**
     * Losing the network does not stop the VPN at once. After 299 s of main-looper time it is
     * still running, and by 301 s it has stopped itself, so the delay falls in between. The stop
     * must also be logged under the StatAgent tag with the no_network reason.
     */
    @Test
    public void networkLossDisconnectsAfterDelay() {
        connect();
        network(false);
        shadowOf(getMainLooper()).idleFor(299, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatAgent")) {
            // Keeps scanning every log item; any single matching line sets the flag.
            logged |= item.msg.equals("vpn_5_unactive_disconnect {reason=no_network}");
        }
        assertTrue(logged);
    }

    /**
     * If the network comes back within the delay, the service is still up ten minutes later, so
     * the pending disconnect was dropped.
     */
    @Test
    public void networkReturnCancelsDisconnect() {
        connect();
        network(false);
        network(true);
        shadowOf(getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(OpenVpnService.isVpnConnected());
    }

    /**
     * Dropping the control connection stops the service without the network delay; the close is
     * retried each round until there was at least one connection to close.
     */
    @Test
    public void controlConnectionLossDisconnectsAtOnce() {
        connect();
        waitFor(() -> server.closeControlConnections() > 0);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * With notifications on, the title shows traffic instead of Connected. Both totals start at
     * 1000 bytes, then grow by 4096 received and 2048 sent, and the title reads 4.0 KB and 2.0 KB.
     * So the amounts are counted from the starting totals in units of 1024 bytes: 4096 / 1024 =
     * 4.0, where a raw 5096 would give about 5.0.
     */
    @Test
    public void trafficShownWhileConnected() {
        SettingsPrefs.getInstance().setNotificationEnabled(true);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        connect();
        ShadowTrafficStats.setTotalRxBytes(1000 + 4096);
        ShadowTrafficStats.setTotalTxBytes(1000 + 2048);
        waitFor(() -> title().matches("↓.*B/s 4\\.0 KB - ↑.*B/s 2\\.0 KB"));
    }

    /**
     * setUp left notifications off, so even a direct traffic update leaves the title at Connected.
     */
    @Test
    public void trafficSilentWithSettingOff() {
        connect();
        service.onTrafficUpdate(4096, 2048, 4096, 2048);
        assertEquals("Connected", title());
    }

    @Test
    public void splitTunnelRelaunchesInstalledAppAndReconnects() {
        // A default start leaves this app and a platform services package outside the tunnel.
        start(server.getPort());
        assertTrue(ShadowVpnServiceBuilder.disallowedApps.containsAll(asList(app.getPackageName(), "com.google.android.gms")));
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // The new package needs a launcher activity, since that is what gets started below.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        // The package-added broadcast, with the package: URI, makes the service stop itself and
        // launch the new app's activity; the service is not restarted until ten seconds of
        // main-looper time have passed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * With the SIM country set to the tested region, only this app and one other package are
     * excluded, so the platform services package excluded by default now goes through the tunnel.
     */
    @Test
    public void blockedRegionKeepsAdAppsInTunnel() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("ir");
        start(server.getPort());
        assertEquals(asList(app.getPackageName(), "com.bittorrent.client"), ShadowVpnServiceBuilder.disallowedApps);
    }

    @Test
    public void blockModeDrainsUntilNormalStart() {
        // A null prepare result makes VpnService.prepare report the app as already allowed, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        OpenVpnService.startWithWhiteList(app, new String[]{"com.example.browser"});
        service = Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(asList("com.example.browser"), ShadowVpnServiceBuilder.disallowedApps);
        assertEquals(asList("172.31.254.254/24"), ShadowVpnServiceBuilder.addresses);
        assertFalse(shadowOf(service).isStoppedBySelf());

        VpnAgent.getInstance().connect(node(server.getPort()));
        // The normal start is fed to the same running instance as start id 2, as the system would
        // do; it ends with the service stopping itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Binding with the library's bind action returns the local binder, and
     * setForegroundActive(false) takes the running service out of the foreground.
     */
    @Test
    public void bindsAndLeavesForegroundOnRequest() {
        connect();
        assertTrue(OpenVpnService.hasVpnThread());
        assertTrue(service.onBind(new Intent(ActionUtils.getBindAction())) instanceof OpenVpnService.LocalBinder);
        OpenVpnService.setForegroundActive(app, false);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Of the five listed nodes, a ping above 0 must appear exactly on those using the stub
     * server's port, and two of the five are VIP.
     */
    @Test
    public void fetchesNodesWithPings() {
        SettingsPrefs.getInstance().setServerListUrl(server.getListUrl());
        // The step extra is 104 here and in the failed fetch below alike.
        assertEquals(104, fetch().getIntExtra("step", 0));
        assertEquals(5, VpnData.servers.size());
        for (VpnNode node : VpnData.servers) {
            assertEquals(node.getPort() == server.getPort(), node.getPing() > 0);
        }
        assertEquals(2, VpnAgent.getInstance().getVipServers().size());
    }

    @Test
    public void failedFetchStillBroadcastsStep() throws Exception {
        SettingsPrefs.getInstance().setServerListUrl("http://127.0.0.1:" + closedPort() + "/nodes");
        assertEquals(104, fetch().getIntExtra("step", 0));
    }

    /**
     * The receiver is registered before the thread starts, so the step broadcast can't be missed;
     * returns the first step intent that arrives.
     */
    private Intent fetch() {
        final AtomicReference<Intent> step = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                step.set(intent);
            }
        }, new IntentFilter(ActionUtils.getServerStepAction()));
        new ServerFetchThread(app).setForce(true).start();
        waitFor(() -> step.get() != null);
        return step.get();
    }

    /**
     * Binds a system-chosen port and closes it, which gives a port with no listener at that
     * moment, for connections meant to fail.
     */
    private static int closedPort() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        probe.close();
        return probe.getLocalPort();
    }

    /**
     * Only host and port are set, so the StubVpnServer has to be reachable on loopback.
     */
    private static VpnNode node(int port) {
        VpnNode node = new VpnNode();
        node.setHost("127.0.0.1");
        node.setPort(port);
        return node;
    }

    /**
     * connect makes the library start the service by intent; that intent is taken from the shadow
     * and built into a real service with start id 1.
     */
    private void start(int port) {
        VpnAgent.getInstance().connect(node(port));
        service = Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /**
     * Waits until the service has posted a foreground notification, the point from which the tests
     * treat the VPN as up.
     */
    private void connect() {
        start(server.getPort());
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
    }

    /**
     * Title of the last foreground notification; String.valueOf turns a missing title into the
     * text null.
     */
    private String title() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Down is modelled as no active network at all, up as a connected Wi-Fi network; either way
     * the connectivity broadcast is sent and delivered by idling.
     */
    private void network(boolean up) {
        NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Status broadcasts in the order sent, picked out of every broadcast the app has sent.
     */
    private List<Intent> statusIntents() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ActionUtils.getStatusAction().equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        // -1 marks a status broadcast that has no status extra.
        for (Intent intent : statusIntents()) statuses.add(intent.getIntExtra("status", -1));
        return statuses;
    }

    /**
     * Polls up to 200 times, 50 ms apart, about ten seconds, and idles the main looper between
     * checks so posted work and broadcasts can change the outcome.
     */
    private static void waitFor(BooleanSupplier condition) {
        // Each condition is checked once a round: some of them act (closing connections).
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}

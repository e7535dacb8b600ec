package free.vpn.unlimited.turbo.speed.vpn.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stub.StubVpnServer;
import co.mellevel.lib.utils.SettingsPrefs;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unlimited.turbo.speed.vpn.R;
import free.vpn.unlimited.turbo.speed.vpn.config.VipFeatures;
import free.vpn.unlimited.turbo.speed.vpn.core.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private StubVpnServer server;
    /**
     * Set only by connect(); null in tests that never connect.
     */
    private OpenVpnService service;

    @Before
    public void setUp() throws Exception {
        server = StubVpnServer.start(0);
        SettingsPrefs.getInstance().setServerListUrl(server.getListUrl());
        // Static, so it is cleared to make each test start without a loaded server list.
        VpnData.servers = null;
    }

    @After
    public void tearDown() {
        OpenVpnService.forceStop();
        BillingAgent.setSubscribedForTest(false);
        server.stop();
        // e.g. ButterKnife's re-enabling of clicks
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listPagesAndNodeChoices() {
        ServerListActivity activity = open();
        // Page 0 holds the VIP rows and page 1 the free rows, as the fixture served by the stub
        // provides them.
        assertEquals(2, list(activity, 0).getCount());
        assertEquals(3, list(activity, 1).getCount());
        // The banner is absent here; tryFreeBannerPurchaseAnswersUnpaid shows it once a store
        // package is installed.
        assertNull(activity.findViewById(R.id.server_try_free_tv));

        click(list(activity, 1), 2); // FR: nothing listens on its port
        assertEquals(activity.getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        click(list(activity, 0), 0); // a locked VIP node
        next(activity, VipPurchaseActivity.class).findViewById(R.id.vip_subscribe_btn).performClick();
        // The subscribe button on the purchase screen reaches BillingAgent.purchase, whose log
        // line names the calling activity.
        assertTrue(logged("BillingAgent", "(subs) from VipPurchaseActivity: unpaid"));

        click(list(activity, 1), 0);
        assertEquals("US", result(activity).getCountry());
        // Choosing a free node also stores its country in the "connection" preferences before the
        // activity finishes.
        assertEquals("US", RuntimeEnvironment.getApplication().getSharedPreferences("connection", 0).getString("country", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuRefreshReloadsAfterFailedLoad() throws Exception {
        server.stop(); // the first load fails
        ServerListActivity activity = start(ServerListActivity.class);
        // The refresh layout only becomes visible after the failed fetch completes.
        waitFor(() -> activity.findViewById(R.id.layout_refresh).isShown());

        // The new stub has a new port, so the list URL must be set again before refreshing.
        server = StubVpnServer.start(0);
        SettingsPrefs.getInstance().setServerListUrl(server.getListUrl());
        shadowOf(activity).clickMenuItem(R.id.action_refresh_server);
        waitFor(() -> list(activity, 1).getCount() == 3);
        assertFalse(activity.findViewById(R.id.layout_refresh).isShown());
    }

    @Test
    public void connectedSameServerAndRefreshDialog() {
        connect();
        ServerListActivity activity = open();
        // Marks row 0 as the selected node. Row 1 has the same host and port, so clicking it gives
        // the same-server toast instead of a result.
        ConnectionState.selectedNode = (VpnNode) list(activity, 1).getItemAtPosition(0);
        click(list(activity, 1), 1); // same host and port as the connected node
        assertEquals(activity.getString(R.string.network_same_server), ShadowToast.getTextOfLatestToast());

        // Kept so that a new fetch shows up as a different list object.
        List<VpnNode> before = VpnData.servers;
        shadowOf(activity).clickMenuItem(R.id.action_refresh_server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the positive button's effects: the running service stops itself, and the list
        // reloads.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitFor(() -> VpnData.servers != before && list(activity, 1).getCount() == 3);
    }

    @Test
    public void vipRefreshOnStartAndProtocol2Node() {
        // Set before the activity starts, so it runs the VIP refresh on start.
        BillingAgent.setSubscribedForTest(true);
        ServerListActivity activity = start(ServerListActivity.class);
        waitFor(() -> !VipFeatures.isVipRefreshNeeded()); // read back from ConnectionPrefs
        assertTrue(logged("StatAgent", "{action=finish_with_vip_servers}"));

        click(list(activity, 0), 1); // GB, protocol 2
        assertNull(result(activity).getHost()); // NodeIntents' node, not the listed one
        assertTrue(ConnectionState.ikeSelected && !ConnectionState.ikeFree);
    }

    @Test
    public void tryFreeBannerPurchaseAnswersUnpaid() {
        // Installing the store package is what makes the try-free banner appear.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        ServerListActivity activity = open();
        View banner = activity.findViewById(R.id.server_try_free_tv);
        assertTrue(banner.isShown());
        banner.performClick();
        assertTrue(logged("BillingAgent", "vpn_sub_1month_trial (subs) from ServerListActivity: unpaid"));
        assertTrue(logged("VipAnalytics", "vip_guide_click"));
    }

    @Test
    public void settingsSwitchAndAboutRow() {
        connect();
        SettingsActivity settings = start(SettingsActivity.class);
        // The argument is the fallback value. Asking with false, and later with true, shows the
        // stored value rather than the default: on first, then off after the click.
        assertTrue(SettingsPrefs.getInstance().isNotificationEnabled(false));
        settings.findViewById(R.id.notification_switch).performClick();
        assertFalse(SettingsPrefs.getInstance().isNotificationEnabled(true));
        // Turning notifications off takes the running service out of the foreground, which is why
        // the test connects first.
        assertTrue(shadowOf(service).isForegroundStopped());

        settings.findViewById(R.id.about_layout).performClick();
        TextView version = next(settings, AboutActivity.class).findViewById(R.id.about_version_tv);
        assertEquals("Version 1.0", version.getText().toString());
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Opens what `from` started last, checking its type. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the recorded intent; with none recorded it is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static VpnNode result(Activity activity) {
        // Null if the activity set no result.
        return (VpnNode) shadowOf(activity).getResultIntent().getSerializableExtra("selected_node");
    }

    private ServerListActivity open() {
        ServerListActivity activity = start(ServerListActivity.class);
        // Returns only once the free page has rows.
        waitFor(() -> list(activity, 1).getCount() > 0);
        return activity;
    }

    private void connect() {
        // Node at the stub's own port on loopback. connect() builds and starts the service by
        // hand, then waits until VpnAgent reports connected.
        VpnNode node = new VpnNode();
        node.setHost("127.0.0.1");
        node.setPort(server.getPort());
        VpnAgent.getInstance().connect(node);
        service = Robolectric.buildService(OpenVpnService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor(() -> VpnAgent.getInstance().isConnected());
    }

    private static void click(ListView list, int position) {
        // A null view suffices for the listener; the id passed equals the position.
        list.performItemClick(null, position, position);
    }

    /** The list of page 0 (VIP) or 1 (free): the pager adds its pages in that order. */
    private static ListView list(Activity activity, int page) {
        List<ListView> lists = new ArrayList<>();
        find(activity.findViewById(R.id.servers_view_pager), lists);
        // Throws if the pager has not yet created that page.
        return lists.get(page);
    }

    private static void find(View view, List<ListView> lists) {
        if (view instanceof ListView) lists.add((ListView) view);
        // Recurses into every child, including those of a ListView it has already added.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    private static boolean logged(String tag, String message) {
        // True if any message logged under the tag contains the text as a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(message));
    }

    /** Polls up to 10 s, moving the paused main looper's clock 100 ms a round. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round parks 50 ms of real time, so background threads can run, then moves the
        // looper clock 100 ms. 200 rounds give about 10 s of wall time and 20 s of looper time.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(50000000L);
            shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}

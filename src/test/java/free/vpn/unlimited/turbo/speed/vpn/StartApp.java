/*
 * Drives one end-to-end pass through the app under Robolectric. It points the server-list URL at a
 * local StubVpnServer and waits for ServerListActivity's background fetch, then prints each pager
 * page's nodes and clicks the first free node with a positive ping. It connects to that node
 * through VpnAgent and OpenVpnService while a receiver collects status broadcasts, then
 * disconnects and reads the settings screen's notification switch. Nothing is asserted: a missing
 * view, result or notification surfaces as an exception. Every wait alternates a real sleep, which
 * lets background threads progress, with idle(), which runs on the main looper what they posted.
 */
package free.vpn.unlimited.turbo.speed.vpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stub.StubVpnServer;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.SettingsPrefs;

import free.vpn.unlimited.turbo.speed.vpn.activity.ServerListActivity;
import free.vpn.unlimited.turbo.speed.vpn.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app the way a user does, with Robolectric as its host and the stand-in server on
 * loopback, and prints what the user would see. Run only by name: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, and getListUrl carries that port.
        StubVpnServer server = StubVpnServer.start(0);
        SettingsPrefs.getInstance().setServerListUrl(server.getListUrl());

        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // ServerFetchThread does the fetch. Each round sleeps so it can progress, then idles the
        // looper to deliver what it posted, until isRunning turns false.
        do {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        } while (ServerFetchThread.isRunning());
        // One more round after the thread ends, so results posted just before it stopped reach the
        // lists.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();

        // get(0) throws if no ViewPager is found.
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class).get(0);
        List<ListView> lists = find(pager, ListView.class);
        ListView freeList = null;
        // Assumes the n-th ListView found in depth-first order is adapter page n.
        for (int page = 0; page < lists.size(); page++) {
            ListView list = lists.get(page);
            System.out.println("Page " + pager.getAdapter().getPageTitle(page) + ":");
            for (int i = 0; i < list.getCount(); i++) {
                VpnNode node = (VpnNode) list.getItemAtPosition(i);
                System.out.println("  " + node.getCountry() + " " + node.getCity() + (node.isVip() ? " VIP" : "") + " ping " + node.getPing());
                // freeList ends as the last page holding any non-VIP node. If there is none, no
                // click happens and no result intent is set.
                if (!node.isVip()) freeList = list;
            }
        }
        for (int i = 0; freeList != null && i < freeList.getCount(); i++) {
            // Skips nodes whose ping is not positive and clicks only the first one that is.
            if (((VpnNode) freeList.getItemAtPosition(i)).getPing() > 0) {
                // The null view is allowed because the activity's listener works from the
                // position; the id passed is the position too.
                freeList.performItemClick(null, i, i);
                break;
            }
        }
        VpnNode chosen = (VpnNode) shadowOf(activity).getResultIntent().getSerializableExtra("selected_node");
        System.out.println("Chosen: " + chosen.getCountry() + " " + chosen.getCity() + " " + chosen.getHost() + ":" + chosen.getPort());

        // With a null prepare result, the shadow's VpnService.prepare reports the app as already
        // prepared, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        final List<Integer> statuses = new ArrayList<>();
        // Registered before connect so that no status broadcast is missed; a broadcast without the
        // extra is recorded as -1.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(ActionUtils.getStatusAction()));
        VpnAgent.getInstance().connect(chosen);
        // Robolectric only records the start intent. The service is built from that intent, and
        // create then onStartCommand (flags 0, start id 1) run by hand.
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        printStatuses(statuses, 8);
        // Null, and so a NullPointerException below, if the service never went to the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        VpnAgent.getInstance().disconnect();
        printStatuses(statuses, 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notificationSwitch = find(settings.getWindow().getDecorView(), SwitchCompat.class).get(0);
        System.out.println("Settings: notification switch " + (notificationSwitch.isChecked() ? "on" : "off"));
        server.stop();
    }

    /**
     * Polls at most 100 rounds of 100 ms (about 10 s) until the newest status equals last, and
     * prints whatever arrived even on timeout. It then drains the list, so the next call sees only
     * newer statuses.
     */
    private static void printStatuses(List<Integer> statuses, int last) throws InterruptedException {
        for (int i = 0; i < 100 && (statuses.isEmpty() || statuses.get(statuses.size() - 1) != last); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        while (!statuses.isEmpty()) {
            System.out.println("Status: " + statuses.remove(0));
        }
    }

    /**
     * Depth-first and pre-order, and it does not descend into a match: searching for ViewPager
     * returns the pager but nothing nested inside it.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}

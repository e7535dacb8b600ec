/*
 * Shows servers in a two-page tabbed pager and returns the chosen node to the caller through
 * setResult before finishing. On start it either disconnects and forces a refresh for VIP, or
 * loads servers, which waits for a running ServerFetchThread, reuses cached data, or registers
 * ServerStepReceiver and starts a forced fetch whose step 104 broadcast ends the refresh. Each
 * ServerPageView wraps a swipe-to-refresh ServerListView, an empty view and an optional trial
 * offer. Refreshing while connected first asks the user to disconnect. The refreshing, receiver,
 * refreshedForVip and emptyPageShown fields are shared across the inner classes.
 */
package free.vpn.unlimited.turbo.speed.vpn.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.ActionUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.analytics.VipAnalytics;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unlimited.turbo.speed.vpn.R;
import free.vpn.unlimited.turbo.speed.vpn.adapter.ServerListAdapter;
import free.vpn.unlimited.turbo.speed.vpn.config.ConnectionPrefs;
import free.vpn.unlimited.turbo.speed.vpn.config.DeviceCheck;
import free.vpn.unlimited.turbo.speed.vpn.config.VipFeatures;
import free.vpn.unlimited.turbo.speed.vpn.core.ConnectionState;
import free.vpn.unlimited.turbo.speed.vpn.utils.MessageToaster;
import free.vpn.unlimited.turbo.speed.vpn.utils.NodeIntents;
import free.vpn.unlimited.turbo.speed.vpn.view.ServerTabView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListActivity extends BaseActivity {

    @BindView(R.id.servers_tab_layout)
    TabLayout serversTabLayout;
    @BindView(R.id.servers_view_pager)
    ViewPager serversViewPager;

    @BindView(R.id.guide_up_iv)
    ImageView guideUpIv;

    private ServerPagerAdapter pagerAdapter;
    private Handler handler;
    private ServerStepReceiver receiver;
    /**
     * Set when a NetworkWaitThread starts and cleared by ReloadRunnable, so only one wait thread
     * polls at a time.
     */
    private boolean refreshing;
    /**
     * Node to connect on the next resume; onResume posts it and clears it.
     */
    private VpnNode pendingNode;

    /**
     * Non-null once the guide arrow animation has been scheduled, so onResume schedules it at most
     * once until onDestroy clears it.
     */
    private GuideAnimationRunnable guideRunnable;

    /**
     * Marks that the running refresh was started from onStart for VIP, so ServerStepReceiver
     * stores the VIP-refreshed flag and logs the finish event.
     */
    private boolean refreshedForVip;
    /**
     * True while the page built with isVip true shows its empty view; while set, onResume does not
     * schedule the guide animation.
     */
    private boolean emptyPageShown;

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread, so every runnable posted through it, including the one
        // posted from NetworkWaitThread, runs on the UI thread.
        handler = new Handler();
        setupPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servers, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the step receiver if a fetch is still pending, so it does not stay
        // registered after the activity is destroyed.
        unregisterStepReceiver();
        guideRunnable = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.action_refresh_server) {
            refreshServers("action_bar");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending node takes priority over reloading pages; connectNode runs 200 ms later, and
        // the field is cleared at once so another resume does not connect again.
        if (pendingNode != null) {
            handler.postDelayed(new ConnectNodeRunnable(pendingNode), 200);
            pendingNode = null;
        } else {
            // Otherwise both pages re-read their adapters' nodes, and the guide arrow stays hidden
            // until its animation runs.
            pagerAdapter.reloadPages();
            guideUpIv.setVisibility(View.INVISIBLE);
            // The arrow is scheduled 500 ms later, only when none has been scheduled yet and the
            // page built with isVip true is not showing its empty view.
            if (guideRunnable == null && !emptyPageShown) {
                guideRunnable = new GuideAnimationRunnable();
                new Handler().postDelayed(guideRunnable, 500);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // refreshServers runs 300 ms after the disconnect call; if the agent still reports
        // connected at that point, the disconnect dialog is shown instead of a refresh.
        if (VipFeatures.isVipRefreshNeeded()) {
            VpnAgent.getInstance().disconnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshServers("vip");
                    refreshedForVip = true;
                    StatAgent.logEvent(context, "stat_5_7_0_refresh_server_for_vip", "action", "start");
                }
            }, 300);
        } else {
            // Not forced, so cached servers are reused when VpnData already holds them.
            loadServers(false);
        }
    }

    /**
     * Saves the node's country, host, city and VIP flag in ConnectionPrefs, logs analytics,
     * records the choice in ConnectionState, and finishes with RESULT_OK and a selected_node
     * extra. Both branches finish the activity.
     */
    private void connectNode(VpnNode node) {
        ConnectionPrefs pref = ConnectionPrefs.getInstance();
        pref.setCountry(node.getCountry());
        pref.setHost(node.getHost());
        pref.setCity(node.getCity());
        pref.setVip(node.isVip());
        pref.setServerChosen(true);

        Intent intent = getIntent();
        // Only when the activity was opened with a true timeout extra: the stored counter is
        // incremented and saved before logging. For example, a stored count of 2 is saved as 3 and
        // reported as "3".
        if (intent != null && intent.getBooleanExtra("timeout", false)) {
            Map<String, String> map = new HashMap<>();
            int changed = pref.getTimeoutChangeCount() + 1;
            pref.setTimeoutChangeCount(changed);
            map.put("changed", String.valueOf(changed));
            StatAgent.logEvent(getBaseContext(), "stat_3_2_0_vpn_timeout", map);
        }

        reportServerClick(node.isVip() ? "click_vip_server" : "click_free_server");

        // For protocol 2 the result carries a node built by NodeIntents.createNode from only the
        // VIP flag, not the clicked node; ikeFree is true only for non-VIP nodes.
        if (node.getProtocol() == 2) {
            ConnectionState.ikeSelected = true;
            if (node.isVip()) {
                ConnectionState.ikeFree = false;
            } else {
                ConnectionState.ikeFree = true;
            }

            Intent data = new Intent();
            data.putExtra("selected_node", NodeIntents.createNode(node.isVip()));
            setResult(RESULT_OK, data);
            finish();
        } else {
            // For any other protocol both IKE flags are cleared, and the node itself becomes
            // ConnectionState.selectedNode, which selectNode compares against on a later visit.
            ConnectionState.ikeSelected = false;
            ConnectionState.ikeFree = false;
            ConnectionState.selectedNode = node;

            Intent data = new Intent();
            data.putExtra("selected_node", node);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Asks the user to disconnect before refreshing. On confirm it disconnects and calls
     * refreshServers with the same source 1 s later, which shows this dialog again if the agent
     * still reports connected. Cancel only dismisses the dialog.
     */
    private void showRefreshDialog(final String from) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VpnAgent.getInstance().disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshServers(from);
                    }
                }, 1000);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_disconnect_to_refresh);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.network_disconnect, listener);
        builder.show();
        // Stops both pages' spinners as the dialog appears, including one that SwipeRefreshLayout
        // started on a pull-down, so none keeps spinning while the dialog waits.
        pagerAdapter.stopRefreshing();
    }

    /**
     * Checked in order: if a fetch is running, a NetworkWaitThread waits for it and then reloads
     * pages. If not forced and cached servers exist, only the spinners are stopped. Otherwise,
     * when no receiver is registered, one is registered and a forced fetch starts. With a receiver
     * still registered, the call does nothing.
     */
    private void loadServers(boolean force) {
        if (ServerFetchThread.isRunning()) {
            new NetworkWaitThread().start();
        } else if (!force && VpnData.servers != null) {
            // Cached path: this runnable stops the spinners without reloading pages; onResume
            // reloads them itself.
            handler.post(new ReloadRunnable(false));
        } else if (receiver == null) {
            receiver = new ServerStepReceiver();
            // Registered before the fetch thread starts, so the thread's step broadcast cannot
            // arrive before anyone is listening.
            registerReceiver(receiver, new IntentFilter(ActionUtils.getServerStepAction()));
            new ServerFetchThread(this).setForce(true).start();
        }
    }

    /**
     * Links pager and tabs both ways and adds one custom ServerTabView per page, with the first
     * checked; pageChangeListener keeps the checked state in step afterwards.
     */
    private void setupPager() {
        pagerAdapter = new ServerPagerAdapter();
        // Spinners start off, and each page's stopRefreshing runs updateEmptyState on whatever its
        // adapter holds at creation.
        pagerAdapter.stopRefreshing();
        serversViewPager.setAdapter(pagerAdapter);

        serversViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(serversTabLayout));
        serversViewPager.addOnPageChangeListener(pageChangeListener);
        serversTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(serversViewPager));

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = serversTabLayout.newTab();
            tab.setCustomView(new ServerTabView(this, pagerAdapter.getPageTitle(i), i == 0));
            serversTabLayout.addTab(tab);
        }
    }

    /**
     * While disconnected any node is accepted; while connected, picking the same server as
     * ConnectionState.selectedNode only shows a toast and leaves the activity open.
     */
    private void selectNode(VpnNode node) {
        if (!VpnAgent.getInstance().isConnected()) {
            connectNode(node);
            return;
        }

        if (node.isSameServer(ConnectionState.selectedNode)) {
            MessageToaster.getInstance().show(context, R.string.network_same_server);
        } else {
            connectNode(node);
        }
    }

    private void reportServerClick(String action) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        StatAgent.logEvent(getBaseContext(), "stat_3_4_0_click_server", map);
    }

    private void unregisterStepReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Common entry for every refresh source (action bar, pull-down, empty-view button, VIP). When
     * connected it shows the dialog; otherwise it starts both spinners, forces a load, and logs
     * the source under "from".
     */
    private void refreshServers(final String from) {
        if (VpnAgent.getInstance().isConnected()) {
            showRefreshDialog(from);
        } else {
            pagerAdapter.startRefreshing();
            loadServers(true);
            Map<String, String> map = new HashMap<>();
            map.put("from", from);
            StatAgent.logEvent(getBaseContext(), "stat_3_4_3_server_refresh", map);
        }
    }

    /**
     * Shared by every page's empty-view refresh button and by the trial offer, which starts a
     * subscription purchase for the trial product id through BillingAgent.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_refresh) {
                refreshServers("refresh_btn");
            } else if (v.getId() == R.id.server_try_free_tv) {
                BillingAgent.getInstance(ServerListActivity.this).purchase("vpn_sub_1month_trial", "subs");
                VipAnalytics.logEvent("vip_guide_click");
            }
        }
    };

    /**
     * Marks only the tab at the selected position as checked; missing tabs and tabs whose custom
     * view is not a ServerTabView are skipped.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < serversTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = serversTabLayout.getTabAt(i);
                if (tab == null) {
                    continue;
                }
                View view = tab.getCustomView();
                if (view instanceof ServerTabView) {
                    ((ServerTabView) view).setChecked(i == position);
                }
            }
        }
    };

    /**
     * Reached when a non-VIP user clicks a VIP node; the "from" extra tags the source as servers.
     */
    private void openVipPurchase() {
        startActivity(new Intent(this, VipPurchaseActivity.class).putExtra("from", "servers"));
    }

    /**
     * Carries a node captured at posting time so onResume can call connectNode later.
     */
    private class ConnectNodeRunnable implements Runnable {

        private VpnNode node;

        private ConnectNodeRunnable(VpnNode node) {
            this.node = node;
        }

        @Override
        public void run() {
            connectNode(node);
        }
    }

    /**
     * Shows the guide arrow and plays the guide_up animation on it; onResume posts it.
     */
    private class GuideAnimationRunnable implements Runnable {

        @Override
        public void run() {
            guideUpIv.setVisibility(View.VISIBLE);
            guideUpIv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.guide_up));
        }
    }

    /**
     * Holds two prebuilt pages that live as long as the activity. instantiateItem and destroyItem
     * only attach and detach them, so page state survives paging.
     */
    private class ServerPagerAdapter extends PagerAdapter {

        private ServerPageView[] pages = new ServerPageView[2];

        private ServerPagerAdapter() {
            // The first page is built with isVip true and the second with false; getPageTitle
            // titles them main_fast and network_free_server in that order.
            pages[0] = new ServerPageView(context, true);
            pages[1] = new ServerPageView(context, false);
        }

        private void reloadPages() {
            for (ServerPageView view : pages) {
                view.reloadContent();
            }
        }

        private void stopRefreshing() {
            for (ServerPageView view : pages) {
                view.setRefreshing(false);
            }
        }

        private void startRefreshing() {
            for (ServerPageView view : pages) {
                view.setRefreshing(true);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.main_fast) : getString(R.string.network_free_server);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Works because instantiateItem returns the page view itself as the key object.
            return view == object;
        }
    }

    /**
     * Stacks a ServerListView and an empty view at full size, plus an optional bottom trial offer,
     * and switches their visibility from the list's nodes.
     */
    private class ServerPageView extends FrameLayout {

        private ServerListView serverList;
        private View emptyView;
        private View tryFreeView;
        private boolean isVipPage;

        @SuppressLint("InflateParams")
        public ServerPageView(Context context, boolean isVip) {
            super(context);

            serverList = new ServerListView(context, isVip);
            emptyView = LayoutInflater.from(context).inflate(R.layout.layout_server_empty, null);
            emptyView.findViewById(R.id.layout_refresh).setOnClickListener(clickListener);
            isVipPage = isVip;
            addView(serverList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The trial offer is added only on the isVip page, for a non-VIP user whose device
            // still has a trial available. Otherwise tryFreeView stays null, and every visibility
            // change checks for that.
            if (isVip && !VpnData.isVipUser() && DeviceCheck.isTrialAvailable(context)) {
                tryFreeView = LayoutInflater.from(context).inflate(R.layout.layout_try_free, null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                // Side margins are 16 dp and the bottom margin is 24 dp, converted to pixels for
                // the layout params.
                int margin = NodeIntents.dpToPx(context, 16.0F);
                params.setMargins(margin, 0, margin, NodeIntents.dpToPx(context, 24.0F));
                addView(tryFreeView, params);
                tryFreeView.findViewById(R.id.server_try_free_tv).setOnClickListener(clickListener);
            }
        }

        // True when no node has a host and is either reachable or a VIP node shown to a non-VIP user
        private boolean hasNoUsableServers() {
            if (serverList.getNodeCount() <= 0) {
                return true;
            } else {
                List<VpnNode> nodes = serverList.getNodes();
                // Covers an adapter count above zero paired with a null or empty node list.
                if (nodes == null || nodes.size() == 0) {
                    return true;
                }

                boolean notVipUser = !VpnData.isVipUser();
                for (VpnNode node : nodes) {
                    // Example: for a non-VIP user, a VIP node with a host and ping 0 counts as
                    // usable, so the list is shown, and clicking it opens the purchase screen. A
                    // free node with ping 0 or an empty host does not count.
                    if (!TextUtils.isEmpty(node.getHost()) && (node.getPing() > 0 || (node.isVip() && notVipUser))) {
                        return false;
                    }
                }
            }

            return true;
        }

        public void reloadContent() {
            // refreshNodes reloads the adapter's nodes, so the count checked in updateEmptyState
            // reflects the reload.
            serverList.refreshNodes();
            updateEmptyState();
        }

        /**
         * While refreshing, the list is forced visible even when empty so its spinner can be seen;
         * when refreshing stops, updateEmptyState decides again.
         */
        public void setRefreshing(boolean refreshing) {
            if (refreshing) {
                emptyView.setVisibility(View.GONE);
                serverList.setVisibility(View.VISIBLE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(View.VISIBLE);
                }
            } else {
                updateEmptyState();
            }

            serverList.setRefreshing(refreshing);
        }

        /**
         * Only the isVip page writes emptyPageShown, so the other page's state never affects the
         * guide animation.
         */
        public void updateEmptyState() {
            if (hasNoUsableServers()) {
                emptyView.setVisibility(View.VISIBLE);
                serverList.setVisibility(View.GONE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(View.GONE);
                }

                if (isVipPage) {
                    emptyPageShown = true;
                }
            } else {
                emptyView.setVisibility(View.GONE);
                serverList.setVisibility(View.VISIBLE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(View.VISIBLE);
                }

                if (isVipPage) {
                    emptyPageShown = false;
                }
            }
        }
    }

    /**
     * Swipe-to-refresh wrapper around a ListView whose adapter is built for VIP or free nodes; a
     * pull-down calls refreshServers with "pull_down".
     */
    private class ServerListView extends SwipeRefreshLayout {

        private ServerListAdapter adapter;
        private ListView listView;

        public ServerListView(Context context, boolean isVip) {
            super(context);
            setBackgroundColor(getResources().getColor(android.R.color.white));

            listView = new ListView(getContext());
            adapter = new ServerListAdapter(context, isVip);
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setOnItemClickListener(itemClickListener);
            addView(listView);
            setOnRefreshListener(refreshListener);
        }

        public int getNodeCount() {
            return adapter.getCount();
        }

        public List<VpnNode> getNodes() {
            return adapter.getNodes();
        }

        public void refreshNodes() {
            adapter.refreshNodes();
        }

        private OnRefreshListener refreshListener = new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers("pull_down");
            }
        };

        private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the adapter's range are ignored before the item is cast.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }

                VpnNode node = (VpnNode) adapter.getItem(position);
                // Order matters: a VIP node for a non-VIP user goes to purchase even with ping 0.
                // Other nodes need a positive ping to reach selectNode; otherwise the
                // network_notify_refresh toast is shown.
                if (node.isVip() && !VpnData.isVipUser()) {
                    //跳转到升级页面
                    openVipPurchase();
                } else if (node.getPing() <= 0) {
                    Toast.makeText(context, R.string.network_notify_refresh, Toast.LENGTH_LONG).show();
                } else {
                    selectNode(node);
                }
            }
        };
    }

    private class ServerStepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing step extra reads as 0 and is ignored like every step other than 104.
            int step = intent.getIntExtra("step", 0);
            // 104: server list loading finished
            if (step == 104) {
                // Unregisters itself first, which also lets a later loadServers register a fresh
                // receiver, then stops the spinners and reloads both pages.
                unregisterStepReceiver();
                pagerAdapter.stopRefreshing();
                pagerAdapter.reloadPages();

                // Only after the VIP refresh from onStart: it clears the marker, stores the
                // VIP-refreshed flag, and logs whether the agent now reports any VIP servers.
                if (refreshedForVip) {
                    refreshedForVip = false;
                    ConnectionPrefs.getInstance().setVipRefreshed(true);
                    if (VpnAgent.getInstance().getVipServers().size() > 0) {
                        StatAgent.logEvent(context, "stat_5_7_0_refresh_server_for_vip", "action", "finish_with_vip_servers");
                    } else {
                        StatAgent.logEvent(context, "stat_5_7_0_refresh_server_for_vip", "action", "finish_no_vip_servers");
                    }
                }
            }
        }
    }

    /**
     * Polls every 100 ms on a background thread until the running fetch ends, then posts a page
     * reload to the main handler. An interrupt ends the wait early and still posts the reload.
     */
    private class NetworkWaitThread extends Thread {

        @Override
        public void run() {
            try {
                while (ServerFetchThread.isRunning()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.post(new ReloadRunnable(true));
        }

        /**
         * start launches the thread only when refreshing is false and then sets the flag, so a
         * thread created during an active wait is never started; ReloadRunnable clears the flag.
         */
        @Override
        public synchronized void start() {
            if (!refreshing) {
                super.start();
                refreshing = true;
            }
        }
    }

    private class ReloadRunnable implements Runnable {

        private boolean reloadAfter = false;

        private ReloadRunnable(boolean reloadAfter) {
            this.reloadAfter = reloadAfter;
        }

        @Override
        public void run() {
            // Runs on the main thread. stopRefreshing also re-checks each page's empty state, and
            // pages reload from their adapters only when reloadAfter is true.
            refreshing = false;
            pagerAdapter.stopRefreshing();
            if (reloadAfter) {
                pagerAdapter.reloadPages();
            }
        }
    }
}

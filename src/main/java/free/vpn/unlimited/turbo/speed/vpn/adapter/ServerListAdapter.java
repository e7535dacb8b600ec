/*
 * Feeds a list view with the VPN nodes of one tier, filtered out of the shared VpnData.servers
 * list. The adapter keeps its own copy and reads the shared list only in refreshNodes, so that
 * must be called after the list changes. Each row shows country and city, then either the ping or,
 * for a VIP node the user can't use yet, the VIP mark.
 */
package free.vpn.unlimited.turbo.speed.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unlimited.turbo.speed.vpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of one page: VIP nodes or free nodes of the last fetched list.
 */
public class ServerListAdapter extends BaseAdapter {

    private final Context context;
    private final boolean isVip;
    /**
     * getNodes hands out this same list, so callers see every later refresh, and any change they
     * make would skip notifyDataSetChanged.
     */
    private final List<VpnNode> nodes = new ArrayList<>();

    public ServerListAdapter(Context context, boolean isVip) {
        this.context = context;
        this.isVip = isVip;
    }

    public void refreshNodes() {
        nodes.clear();
        List<VpnNode> servers = VpnData.servers;
        // A null shared list leaves the page empty rather than failing.
        if (servers != null) {
            for (VpnNode node : servers) {
                // Exact match on the flag: a VIP page gets only VIP nodes, a free page only free
                // ones.
                if (node.isVip() == isVip) {
                    nodes.add(node);
                }
            }
        }
        notifyDataSetChanged();
    }

    public List<VpnNode> getNodes() {
        return nodes;
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever a refresh adds, drops or reorders nodes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates the platform's two-line row only when no recycled view is handed in.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        VpnNode node = nodes.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(node.getCountry() + " " + node.getCity());
        // Locked VIP nodes show the VIP mark instead of their ping.
        String info = node.isVip() && !VpnData.isVipUser()
                ? context.getString(R.string.vip) : context.getString(R.string.ping_ms, node.getPing());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(info);
        return convertView;
    }
}

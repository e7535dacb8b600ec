/*
 * The click handler is bound by annotation to the subscribe button, and passes a fixed product id
 * and the subscription item type to this activity's billing agent.
 */
package free.vpn.unlimited.turbo.speed.vpn.activity;

import butterknife.OnClick;

import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unlimited.turbo.speed.vpn.R;

/**
 * The VIP subscription screen: its one button starts the purchase in the store.
 */
public class VipPurchaseActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_purchase;
    }

    @OnClick(R.id.vip_subscribe_btn)
    public void onSubscribeClicked() {
        BillingAgent.getInstance(this).purchase("vpn_sub_1month", "subs");
    }
}

package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the store's billing service, which can't be had here. Every purchase answers
 * unpaid: nothing is bought and no subscription is recorded. Only a test's own call to
 * setSubscribedForTest makes a user VIP.
 */
public class BillingAgent {

    private static boolean subscribed = false;

    private final Activity activity;

    private BillingAgent(Activity activity) {
        this.activity = activity;
    }

    public static BillingAgent getInstance(Activity activity) {
        return new BillingAgent(activity);
    }

    public static synchronized boolean isSubscribed() {
        return subscribed;
    }

    public static synchronized void setSubscribedForTest(boolean value) {
        subscribed = value;
    }

    /**
     * Starts a purchase of the given product; the stand-in store answers unpaid.
     *
     * @return false: the purchase was not made
     */
    public boolean purchase(String sku, String type) {
        Log.i("BillingAgent", "purchase " + sku + " (" + type + ") from " + activity.getClass().getSimpleName() + ": unpaid");
        return false;
    }
}

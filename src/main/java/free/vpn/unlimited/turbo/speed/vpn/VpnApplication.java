/*
 * Sets up the VPN library and then the connection preferences once per process, before any
 * activity starts.
 */
package free.vpn.unlimited.turbo.speed.vpn;

import android.app.Application;

import co.mellevel.lib.VpnAgent;

import free.vpn.unlimited.turbo.speed.vpn.config.ConnectionPrefs;

public class VpnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VpnAgent.init(this);
        ConnectionPrefs.init(this);
    }
}

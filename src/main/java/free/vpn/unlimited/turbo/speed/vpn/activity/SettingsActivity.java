/*
 * Settings screen with a switch that saves the notification preference in SettingsPrefs and an
 * about row that opens AboutActivity. Turning notifications off also calls
 * OpenVpnService.setForegroundActive with false.
 */
package free.vpn.unlimited.turbo.speed.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.SettingsPrefs;

import free.vpn.unlimited.turbo.speed.vpn.R;

public class SettingsActivity extends BaseActivity {

    @BindView(R.id.notification_switch)
    SwitchCompat notificationSwitch;

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @OnCheckedChanged(R.id.notification_switch)
    public void checkedChanged(CompoundButton button) {
        SettingsPrefs.getInstance().setNotificationEnabled(button.isChecked());
        if (!button.isChecked()) {
            OpenVpnService.setForegroundActive(context, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The checked-change handler is already bound by super.onCreate, so this call triggers it
        // whenever the stored value differs from the switch's state in the layout, writing the
        // same value back.
        notificationSwitch.setChecked(SettingsPrefs.getInstance().isNotificationEnabled(true));
    }

    @OnClick(R.id.about_layout)
    public void onViewClicked() {
        startActivity(new Intent(context, AboutActivity.class));
    }
}

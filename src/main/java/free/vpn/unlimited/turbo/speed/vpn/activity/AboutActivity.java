/*
 * Fills the version label from the installed package info when the screen is created; the layout
 * comes from getLayoutId.
 */
package free.vpn.unlimited.turbo.speed.vpn.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import free.vpn.unlimited.turbo.speed.vpn.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @BindView(R.id.about_version_tv)
    TextView versionTv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the package manager can't find this app's own package, the label keeps its layout
        // text and only a stack trace is printed.
        try {
            // Flags 0 asks for no extra package details, since only versionName is read.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTv.setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

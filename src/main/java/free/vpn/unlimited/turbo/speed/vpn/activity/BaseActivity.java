/*
 * Shared base for the app's screens. onCreate hides the window title, inflates the subclass's
 * layout from getLayoutId, binds views with ButterKnife, and installs the bound toolbar as the
 * action bar, whose home arrow acts as back. Because the toolbar is a required binding, every
 * subclass layout must contain R.id.toolbar. Pause and resume are forwarded to StatAgent with the
 * stored context.
 */
package free.vpn.unlimited.turbo.speed.vpn.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.mellevel.lib.stat.StatAgent;

import free.vpn.unlimited.turbo.speed.vpn.R;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        // Window features must be requested before any content is set, so this call comes before
        // both super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(context);
    }
}

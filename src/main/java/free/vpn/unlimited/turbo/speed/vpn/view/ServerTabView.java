/*
 * A centred text view built with its title and a starting state; setChecked can be called again
 * later to restyle it when the selection moves.
 */
package free.vpn.unlimited.turbo.speed.vpn.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * A tab title whose colour and weight follow the checked state.
 */
public class ServerTabView extends AppCompatTextView {

    public ServerTabView(Context context, CharSequence title, boolean checked) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setChecked(checked);
    }

    public void setChecked(boolean checked) {
        setTextColor(checked ? 0xFF1565C0 : 0xFF757575);
        // A null typeface with a style makes the platform use its default family in bold or
        // normal.
        setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
    }
}

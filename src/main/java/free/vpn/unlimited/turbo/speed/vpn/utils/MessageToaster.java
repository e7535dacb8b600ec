/*
 * One shared instance holds the last toast, so each show can cancel it. The toast is made with the
 * application context, so the held toast never keeps an activity alive.
 */
package free.vpn.unlimited.turbo.speed.vpn.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message cancels the one still showing.
 */
public class MessageToaster {

    private static final MessageToaster INSTANCE = new MessageToaster();

    private Toast toast;

    public static MessageToaster getInstance() {
        return INSTANCE;
    }

    public void show(Context context, int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }
}

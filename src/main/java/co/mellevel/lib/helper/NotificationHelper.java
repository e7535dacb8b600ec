/*
 * Builds and posts the VPN status notification, always under one fixed id, so each call replaces
 * the notification shown before. On Android O and later the low-importance channel is created
 * before building, because builders there need a channel. When marked active and given a Service
 * context, the notification goes through startForeground and keeps that service in the foreground;
 * otherwise it is a plain notify. formatBytes turns byte counts into short traffic labels.
 */
package co.mellevel.lib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.R;

import java.util.Locale;

/**
 * The VPN service's one notification: in the foreground while active, a plain one otherwise.
 */
public class NotificationHelper {

    private static final int NOTIFICATION_ID = 10001;
    private static final String CHANNEL_ID = "vpn_status";

    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The codes match the statuses VpnThread reports (2, 4, 8); 0 and any unknown code read as
     * disconnected.
     */
    public String getStatusText(Context context, int status) {
        switch (status) {
            case 2:
                return context.getString(R.string.vpn_status_connecting);
            case 4:
                return context.getString(R.string.vpn_status_authenticating);
            case 8:
                return context.getString(R.string.vpn_status_connected);
            default:
                return context.getString(R.string.vpn_status_disconnected);
        }
    }

    public void showNotification(Context context, String title, String text, int status) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(active)
                .build();

        if (active && context instanceof Service) {
            ((Service) context).startForeground(NOTIFICATION_ID, notification);
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 512 B, 1.5 KB, 2.0 MB...; speeds are shown in whole units (the caller adds "/s").
     */
    public static String formatBytes(long bytes, boolean speed) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is GB. For example, 2097152 B
        // gives 2048.0 KB, then 2.0 MB. Larger values stay in GB, so 5 TB shows as 5120.0 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot. With speed set, 1536 B rounds to "2 KB".
        return String.format(Locale.US, speed ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }
}

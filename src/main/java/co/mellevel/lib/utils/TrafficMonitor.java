/*
 * Runs one daemon thread per listener that reads the device-wide TrafficStats counters. It reports
 * totals since the thread started and the change since the previous sample. Replacing or clearing
 * the listener does not interrupt the old thread; at its next wake-up it sees it is no longer the
 * current sampler and returns.
 */
package co.mellevel.lib.utils;

import android.net.TrafficStats;

/**
 * Samples the device's traffic counters every two seconds while a listener is set.
 */
public class TrafficMonitor {

    public interface Listener {
        void onTrafficUpdate(long inTotal, long outTotal, long inSpeed, long outSpeed);
    }

    private static volatile Listener listener;
    private static volatile Thread sampler;

    /**
     * A new listener restarts the sampling, so its totals count from now; null stops it.
     */
    public static synchronized void setListener(Listener newListener) {
        listener = newListener;
        // Cleared first, so a running sampler sees it has been replaced even when no new sampler
        // follows.
        sampler = null;
        if (newListener != null) {
            sampler = new Thread() {
                @Override
                public void run() {
                    sample(this);
                }
            };
            sampler.setDaemon(true);
            sampler.start();
        }
    }

    private static void sample(Thread self) {
        long startIn = TrafficStats.getTotalRxBytes();
        long startOut = TrafficStats.getTotalTxBytes();
        long lastIn = startIn;
        long lastOut = startOut;
        try {
            while (true) {
                // The speeds are bytes per two-second interval, not per second: 4096 bytes
                // received between samples reports 4096.
                Thread.sleep(2000);
                Listener current = listener;
                // Checked only after the sleep, so an old sampler can linger for up to 2 s before
                // it exits.
                if (sampler != self || current == null) return;
                long in = TrafficStats.getTotalRxBytes();
                long out = TrafficStats.getTotalTxBytes();
                current.onTrafficUpdate(in - startIn, out - startOut, in - lastIn, out - lastOut);
                lastIn = in;
                lastOut = out;
            }
        } catch (InterruptedException ignored) {
        }
    }
}

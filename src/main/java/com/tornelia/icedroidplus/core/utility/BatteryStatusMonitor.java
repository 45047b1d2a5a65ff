/*
 * A lazily created singleton owns one battery receiver and one listener. enableBatteryMonitor
 * installs the listener, (re)registers the receiver and reports the current state at once. After
 * that, each broadcast passes through notifyListener to whichever listener is installed.
 * disableMonitor unregisters the receiver and clears the listener, whichever screen set it.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * Follows the battery for the tablet screens' battery icons: one screen at a time (the last one to
 * enable it) is told the charge in quarters (1 = up to 25 %, ... 4 = over 75 %) and whether the
 * device is plugged in, at once and on every change.
 */
public class BatteryStatusMonitor {

    public static final String TAG = "BatteryStatusMonitor";

    public interface BatteryStatusListener {
        void onBatteryStatusChanged(int level, boolean plugged);
    }

    private static BatteryStatusMonitor sInstance;

    private final Context context;
    private BatteryStatusListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyListener(intent);
        }
    };

    private BatteryStatusMonitor(Context context) {
        // The application context lets the singleton outlive screens without holding on to one,
        // and keeps register and unregister on the same context.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later ones are ignored.
     */
    public static synchronized BatteryStatusMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BatteryStatusMonitor(context);
        }
        return sInstance;
    }

    /** The monitor, or null when no screen has asked for one yet. */
    public static synchronized BatteryStatusMonitor getInstance() {
        return sInstance;
    }

    public void enableBatteryMonitor(String tag, BatteryStatusListener listener) {
        IceLogger.d(TAG, "battery monitor for " + tag);
        // Replaces any earlier listener, which is no longer told of changes.
        this.listener = listener;
        // Unregistering first keeps a single registration, so the one unregister in disableMonitor
        // removes it.
        if (registered) {
            context.unregisterReceiver(receiver);
        }
        // the battery broadcast is sticky: the current state comes back at once
        notifyListener(context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        registered = true;
    }

    public void disableMonitor() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        listener = null;
    }

    private void notifyListener(Intent intent) {
        if (intent == null || listener == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (the -1 default) or a zero scale would give a meaningless quarter, so no
        // update is sent.
        if (level < 0 || scale <= 0) {
            return;
        }
        // Rounds up and clamps to 1..4: level 50 of 100 gives 2, 51 gives 3, and 0 gives 0, which
        // is raised to 1.
        int quarter = Math.max(1, Math.min(4, (int) Math.ceil(level * 4.0 / scale)));
        // Any non-zero plug type counts as plugged, whatever the charger.
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        listener.onBatteryStatusChanged(quarter, plugged);
    }
}

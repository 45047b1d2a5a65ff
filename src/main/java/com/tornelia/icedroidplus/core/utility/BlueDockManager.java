/*
 * A forced reconnect is a two-step handshake. forceReconnect asks the adapter to switch off and
 * records whether that request was accepted. The receiver registered by startWatching then
 * switches Bluetooth on again once STATE_OFF arrives. Without startWatching, the second step never
 * runs and Bluetooth stays off.
 */
package com.tornelia.icedroidplus.core.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * Keeps the in-room tablet connected to its Bluetooth dock. A forced reconnect turns Bluetooth off
 * and, once it is off, on again, so that the system reconnects the bonded dock.
 */
public class BlueDockManager {

    private static final String TAG = "BlueDockManager";

    private final Context context;
    private boolean watching;
    /**
     * True only between an accepted disable and the STATE_OFF that follows it.
     */
    private boolean reconnecting;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Intermediate states such as turning off are ignored. The flag is cleared first, so a
            // later switch-off from elsewhere is not answered.
            if (reconnecting && state == BluetoothAdapter.STATE_OFF && adapter != null) {
                reconnecting = false;
                IceLogger.d(TAG, "Bluetooth off, turning it on again");
                adapter.enable();
            }
        }
    };

    public BlueDockManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Follows the Bluetooth state, which a reconnect needs; calling it again does nothing. */
    public synchronized void startWatching() {
        if (!watching) {
            watching = true;
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public synchronized void forceReconnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            IceLogger.w(TAG, "No Bluetooth on this device");
        } else if (adapter.isEnabled()) {
            // disable() returns false when the request was not started, and then no re-enable is
            // armed.
            reconnecting = adapter.disable();
        } else {
            // Bluetooth is already off, so turning it on is enough.
            adapter.enable();
        }
    }
}

// Stands in for the ASSA ABLOY mobile keys SDK (not served): registers a listener for reader connections.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReaderConnectionCallback {
    static final List<ReaderConnectionListener> LISTENERS = new CopyOnWriteArrayList<>();

    private final ReaderConnectionListener listener;

    public ReaderConnectionCallback(ReaderConnectionListener listener) {
        this.listener = listener;
    }

    public void registerReceiver(Context context) {
        // The context is ignored; the SDK registers a broadcast receiver on it.
        LISTENERS.add(listener);
    }

    public void unregisterReceiver() {
        LISTENERS.remove(listener);
    }
}

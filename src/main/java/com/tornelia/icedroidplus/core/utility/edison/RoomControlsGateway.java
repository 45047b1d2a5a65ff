/*
 * Sends room-control commands to the gateway over HTTP from a background thread. getInstance hands
 * out one shared gateway. sendCommand queues a POST of the JSON to the gateway's commands path and
 * logs the response code when the POST returns.
 */
package com.tornelia.icedroidplus.core.utility.edison;

import android.net.Uri;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The room-controls gateway ("Edison") at GlobalSettings.roomControlsUrl: the room's controls
 * (thermostat, ...) send their commands there as JSON, one after another in the order given.
 */
public class RoomControlsGateway {

    private static final String TAG = "RoomControlsGateway";
    private static RoomControlsGateway instance;

    /**
     * There is a single worker thread, so POSTs go out strictly in the order sendCommand was
     * called and never overlap; a slow answer delays every command queued after it.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static synchronized RoomControlsGateway getInstance() {
        if (instance == null) {
            instance = new RoomControlsGateway();
        }
        return instance;
    }

    /** Posts the command (roomID, viewID, controlID, commandType, value) to the gateway's "commands". */
    public void sendCommand(String json) {
        // The URL is read on the calling thread when the command is queued, so a later change to
        // the setting affects only commands queued after that change.
        final String url = GlobalSettings.getInstance().roomControlsUrl;
        sender.execute(() -> {
            ServiceResponse response = Utility.post(Uri.withAppendedPath(Uri.parse(url), "commands").toString(), json, true);
            IceLogger.d(TAG, "Command " + json + " answered " + response.mResponseCode);
        });
    }
}

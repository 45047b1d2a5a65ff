/*
 * Two chained main-thread callbacks drive the timeout. startWindowTimer cancels whatever is queued
 * and posts the dim stage, which halves the brightness and posts the dark stage. Both stages go
 * through the one pending field, so the next start cancels whichever is waiting. Nothing happens
 * unless the device is in-room, and dimming also needs brightness control enabled.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

/**
 * Inactivity handling of the in-room device: after idleDimTimeout without a touch the screen dims,
 * and after completeDimTimeout more the screen is told to go dark (it is started again with extra
 * "timeoutFlag" = 2). A touch restarts the timers (startTimer / startWindowTimer) and brings the
 * brightness back (setDimLevel 2). Guests' own phones and tablets (not in-room devices) keep their
 * brightness and are never dimmed.
 */
public class IceTimeoutManager {

    /** setDimLevel levels. */
    public static final int DIM_DARK = 0;
    public static final int DIM_HALF = 1;
    public static final int DIM_FULL = 2;

    private static IceTimeoutManager instance;

    /**
     * Main looper, so the stages run on the UI thread, where the window and activity may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the dim stage, then the dark stage once the dim stage has run, then null.
     */
    private Runnable pending;

    public static synchronized IceTimeoutManager getInstance() {
        if (instance == null) {
            instance = new IceTimeoutManager();
        }
        return instance;
    }

    private static boolean controlsDevice() {
        return GlobalSettings.getInstance().isInRoomDevice;
    }

    public void setDimLevel(Activity activity, Window window, int level) {
        GlobalSettings settings = GlobalSettings.getInstance();
        if (!controlsDevice() || !settings.brightnessControlEnabled || window == null) {
            return;
        }
        float full = settings.defaultBrightnessPercentLevel / 100f;
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Brightness is a fraction from 0 to 1: a default of 80 % gives 0.8 at full, 0.4 at half
        // and 0.01 for dark. Levels above 2 count as full.
        attributes.screenBrightness = level >= DIM_FULL ? full : level == DIM_HALF ? full / 2 : 0.01f;
        window.setAttributes(attributes);
    }

    /** Restarts the inactivity timers for the activity's own window. */
    public void startTimer(Activity activity) {
        startWindowTimer(activity, activity.getWindow());
    }

    /** Restarts the inactivity timers: dim after idleDimTimeout, then dark after completeDimTimeout. */
    public void startWindowTimer(Activity activity, Window window) {
        // Cancelled before the device check, so a device that is not in-room is left with nothing
        // queued.
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
        if (!controlsDevice()) {
            return;
        }
        GlobalSettings settings = GlobalSettings.getInstance();
        pending = () -> {
            setDimLevel(activity, window, DIM_HALF);
            pending = () -> {
                pending = null;
                if (!activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, activity.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("timeoutFlag", 2));
                }
            };
            // Delays are in milliseconds and counted from the dim. An idle timeout of 60000 and a
            // complete timeout of 30000 make the screen go dark 90 s after the last touch.
            handler.postDelayed(pending, settings.completeDimTimeout);
        };
        handler.postDelayed(pending, settings.idleDimTimeout);
    }
}

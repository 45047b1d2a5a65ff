/*
 * A replaceable, process-wide analytics sink: callers fetch getInstance() and call the hook for
 * what the guest did, and setInstance swaps in a subclass that overrides the hooks it reports.
 * recordActivity is the one hook with a body; a subclass that does not override it keeps posting
 * opened menus to the property server.
 */
package com.tornelia.icedroidplus.core.utility;

import android.os.AsyncTask;

import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.StoreItem;

import org.joda.time.DateTime;

/**
 * Records what the guest does (analytics). This base records only the menus opened (with the
 * property server); the application installs its own for the rest.
 */
public class ActivityAccess {

    public static final String TAG = "ActivityAccess";

    /**
     * Starts as this base, so hooks can be called before the application installs its own and
     * never hit null.
     */
    private static ActivityAccess sInstance = new ActivityAccess();

    public static ActivityAccess getInstance() {
        return sInstance;
    }

    public static void setInstance(ActivityAccess activityAccess) {
        sInstance = activityAccess;
    }

    /** Called whenever the guest's profile was (re)loaded. */
    public void updateUserProperties() {
    }

    /**
     * Reached from UncaughtExceptionHandler when a thread dies; the base ignores it.
     */
    public void recordException(Throwable throwable) {
    }

    /** The guest opened a message. */
    public void onNavigateMessageDetails(Message message) {
    }

    /** The guest chose to log in to the mobile key from the profile. */
    public void onLogInFromProfile() {
    }

    /** The guest logged out of the mobile key from the profile. */
    public void onLogOutFromProfile() {
    }

    /**
     * The guest opened a menu, in the app (the property server's title and id): sent to the
     * property server off the main thread; a failure is only logged.
     */
    public void recordActivity(String icsUrl, String title, String id, String guestUserId) {
        // Utility.post returns only once the request is done, so the work runs on the shared
        // AsyncTask pool to keep the calling thread free. This method returns before the post is
        // sent.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("menuId", id);
            body.addField("menuTitle", title);
            body.addField("guestId", guestUserId);
            // The path is appended directly, so icsUrl must already end with a slash.
            ServiceResponse response = Utility.post(icsUrl + "WSSystemFunction.asmx/SaveMenuAccess", body.toString());
            if (!response.success()) {
                IceLogger.e(TAG, "Menu access not recorded: " + response);
            }
        });
    }

    /**
     * Empty here; recordActivity is the call that reaches the server.
     */
    public void onMenuSelected(GenericMenu menu) {
    }

    // The store: an item opened, its notes typed, closed, added to or removed from the cart, the
    // delivery time picked, and the order opened, sent, failed or dropped.

    public void onItemSelected(StoreItem item) {
    }

    public void onNotesChanged(StoreItem item, CharSequence notes) {
    }

    public void onItemClosed(StoreItem item) {
    }

    public void onItemAdded(StoreItem item) {
    }

    public void onItemRemoved(StoreItem item) {
    }

    public void onDeliveryTimeSelected(DateTime dateTime) {
    }

    public void onOrderInitiated(IceStoreCartManager cart) {
    }

    public void onOrderSubmitted(IceStoreCartManager cart) {
    }

    public void onOrderError(IceStoreCartManager cart) {
    }

    public void onOrderCanceled(IceStoreCartManager cart) {
    }

    /** A push message of the property (with a title or text) arrived. */
    public void onIcsNotificationReceived(String title) {
    }
}

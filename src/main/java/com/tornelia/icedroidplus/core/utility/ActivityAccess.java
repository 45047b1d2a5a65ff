package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.StoreItem;

import org.joda.time.DateTime;

/**
 * Records what the guest does (analytics). This base records nothing; the application installs
 * its own.
 */
public class ActivityAccess {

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

    /** The guest opened a menu, in the app (the property server's title and id). */
    public void recordActivity(String icsUrl, String title, String id, String guestUserId) {
    }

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

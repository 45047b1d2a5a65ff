/*
 * Overrides the hooks that have something to report and turns each into a Firebase event with a
 * few string or long parameters. Hooks it leaves out stay the base's no-ops, and the inherited
 * recordActivity still posts to the property server. It only receives calls once passed to
 * ActivityAccess.setInstance.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.domain.StoreItem;

/**
 * Records the guest's activity with Firebase Analytics.
 */
public class ActivityAccessAnalytics extends ActivityAccess {

    private final FirebaseAnalytics firebaseAnalytics;

    public ActivityAccessAnalytics(Context context) {
        // FirebaseAnalytics.getInstance hands back the app-wide instance, so several of these
        // objects would share one.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void updateUserProperties() {
        // Reads the id from the GuestUserInfo singleton, so it reflects the last successful
        // GuestUserInfoStorage load.
        firebaseAnalytics.setUserId(GuestUserInfo.getInstance().guestUserId);
    }

    @Override
    public void recordException(Throwable throwable) {
        Bundle params = new Bundle();
        // String.valueOf uses toString, which gives the class name and message, or "null" for a
        // null throwable. No stack trace is sent.
        params.putString("exception", String.valueOf(throwable));
        firebaseAnalytics.logEvent("app_exception", params);
    }

    @Override
    public void onNavigateMessageDetails(Message message) {
        Bundle params = new Bundle();
        params.putString("message_subject", message.messageSubject);
        firebaseAnalytics.logEvent("message_details", params);
    }

    @Override
    public void onLogInFromProfile() {
        // A null bundle logs the event with no parameters.
        firebaseAnalytics.logEvent("profile_log_in", null);
    }

    @Override
    public void onLogOutFromProfile() {
        firebaseAnalytics.logEvent("profile_log_out", null);
    }

    @Override
    public void onItemAdded(StoreItem item) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        params.putLong(FirebaseAnalytics.Param.QUANTITY, item.quantity);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);
    }

    @Override
    public void onOrderInitiated(IceStoreCartManager cart) {
        logOrder(FirebaseAnalytics.Event.BEGIN_CHECKOUT, cart);
    }

    @Override
    public void onOrderSubmitted(IceStoreCartManager cart) {
        logOrder(FirebaseAnalytics.Event.PURCHASE, cart);
    }

    @Override
    public void onOrderError(IceStoreCartManager cart) {
        logOrder("order_error", cart);
    }

    @Override
    public void onOrderCanceled(IceStoreCartManager cart) {
        logOrder("order_canceled", cart);
    }

    /**
     * Shared by the four order hooks, so checkout, purchase, error and cancel events carry the
     * same two parameters: the cart type's constant name and its item count.
     */
    private void logOrder(String event, IceStoreCartManager cart) {
        Bundle params = new Bundle();
        params.putString("store_type", cart.getType().name());
        params.putLong(FirebaseAnalytics.Param.QUANTITY, cart.getItemCount());
        firebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void onIcsNotificationReceived(String title) {
        Bundle params = new Bundle();
        params.putString("title", title);
        firebaseAnalytics.logEvent("ics_notification", params);
    }
}

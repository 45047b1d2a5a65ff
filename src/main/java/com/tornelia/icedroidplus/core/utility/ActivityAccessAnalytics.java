package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.Message;

/**
 * Records the guest's activity with Firebase Analytics.
 */
public class ActivityAccessAnalytics extends ActivityAccess {

    private final FirebaseAnalytics firebaseAnalytics;

    public ActivityAccessAnalytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void updateUserProperties() {
        firebaseAnalytics.setUserId(GuestUserInfo.getInstance().guestUserId);
    }

    @Override
    public void recordException(Throwable throwable) {
        Bundle params = new Bundle();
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
        firebaseAnalytics.logEvent("profile_log_in", null);
    }

    @Override
    public void onLogOutFromProfile() {
        firebaseAnalytics.logEvent("profile_log_out", null);
    }

    @Override
    public void onIcsNotificationReceived(String title) {
        Bundle params = new Bundle();
        params.putString("title", title);
        firebaseAnalytics.logEvent("ics_notification", params);
    }
}

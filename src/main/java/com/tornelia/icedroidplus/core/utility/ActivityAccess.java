package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.global.domain.Message;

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

    /** A push message of the property (with a title or text) arrived. */
    public void onIcsNotificationReceived(String title) {
    }
}

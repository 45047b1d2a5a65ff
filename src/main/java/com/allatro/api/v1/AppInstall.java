/*
 * Attributes of an app-install resource; the enums serialize via @SerializedName, e.g. ANDROID as
 * "android" and GCM as "gcm".
 */
package com.allatro.api.v1;

/**
 * An installation of the app on a device, with its push-message address.
 */
public class AppInstall {
    public AppInstallPlatform deviceType;
    public String applicationId;
    public String certificateSigningRequest;
    public PushMessagePlatform messagePlatform;
    public boolean isHidden;
    public String messagePlatformId;
}

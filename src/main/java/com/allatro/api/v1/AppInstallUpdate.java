/*
 * The two app-install attributes an update sends: hidden flag and push address.
 */
package com.allatro.api.v1;

public class AppInstallUpdate {
    public boolean isHidden;
    public String messagePlatformId;
}

/*
 * The data member of CreateAppInstallRequest: resource type plus AppInstall attributes.
 */
package com.allatro.api.v1;

public class AppInstallRequestData {
    public String type;
    public AppInstall attributes;
}

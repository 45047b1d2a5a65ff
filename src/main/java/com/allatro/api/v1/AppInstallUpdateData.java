/*
 * Update resource: type and id name the install, attributes hold the changes.
 */
package com.allatro.api.v1;

public class AppInstallUpdateData {
    public String type;
    public String id;
    public AppInstallUpdate attributes;
}

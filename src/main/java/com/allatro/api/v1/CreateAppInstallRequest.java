/*
 * Top-level JSON:API document that creates an app install from AppInstallRequestData.
 */
package com.allatro.api.v1;

public class CreateAppInstallRequest {
    public AppInstallRequestData data;
}

/*
 * Reply wrapper whose data carries an app install's id and type.
 */
package com.allatro.api.v1;

public class AppInstallResponse {
    public Entity data;
}

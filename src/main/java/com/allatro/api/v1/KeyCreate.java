/*
 * Key-creation attributes: the app install id plus the reservation and locations as Entity
 * references.
 */
package com.allatro.api.v1;

public class KeyCreate {
    public String appInstallId;
    public Entity reservation;
    public Entity[] locations;
}

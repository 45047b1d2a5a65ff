/*
 * Plain holder of a carrier's id and display name.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * A mobile carrier the guest can pick for SMS order notifications.
 */
public class SMSProvider {

    public String id;
    public String name;
}

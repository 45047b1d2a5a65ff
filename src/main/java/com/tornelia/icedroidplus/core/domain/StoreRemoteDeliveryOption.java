/*
 * Plain data holder with no logic; Gson fills its fields by name when StoreRemotePages is parsed,
 * and id tells the options apart.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * A choice on the remote-delivery pages: a delivery option ("inroom", "poolside", "pickup"), a way
 * to give the location ("manual", "qr", "nfc") or an answer ("yes", "no").
 */
public class StoreRemoteDeliveryOption {

    public String id;
    public String label;
    public String hint;
    public String instruction;
}

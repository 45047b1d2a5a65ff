/*
 * A plain mutable holder with public fields and no logic. The checkout dialog fills it and reads
 * it back, so any field not yet set is false or null.
 */
package com.tornelia.icedroidplus.core.model;

import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;

/**
 * What the checkout dialog has worked out and what the guest entered: whether and how the guest
 * is checked (name and room, access code, or full name when the menu overrides the check), whether
 * the order is picked up and how it is paid, the delivery method, and the contact fields sent with
 * the order.
 */
public class StoreOrderDialogModel {
    public boolean useAuthentication;
    public boolean overrideAuthentication;
    public boolean isPickUpOrder;
    public boolean useAccessCodeAuthentication;
    /**
     * Null until the dialog has set a payment type.
     */
    public StoreOrderDialogFragment.PaymentType paymentType;
    public String selectedDeliveryMethod;
    public String accessCode;
    public String name;
    public String roomNo;
    public String smsParam;
    public String providerParam;
    public String guestPhoneParam;
}

/*
 * Callback contract: implementers refresh premium menus when access to them changes.
 */
package com.tornelia.icedroidplus.core.adapters;

/** Shows premium menus; told when the guest's premium access starts or ends. */
public interface PremiumAdapter {
    void notifyPremiumChanged(boolean premiumAllowed);
}

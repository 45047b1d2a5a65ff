/*
 * Holds the state for one store as a plain mutable bean: its id, its StoreInfo, the
 * IceStoreCartManager cart, a custom menu id, delivery pages as StoreRemotePages, and a flag that
 * overrides authentication. Every field is public and also has a getter and a setter, so code may
 * read or write it either way and sees the same value.
 */
package com.tornelia.icedroidplus.core.model;

import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.domain.StoreRemotePages;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

public class StoreIceModel {
    public String STORE_ID;
    public StoreInfo STORE_INFO;
    public IceStoreCartManager CART;
    public String CUSTOM_STORE_MENU_ID;
    public StoreRemotePages STORE_DELIVERY_INFO;

    public boolean overrideAuthentication;

    /**
     * Sets nothing, so all references start null and overrideAuthentication starts false until a
     * setter or a direct assignment fills them.
     */
    public StoreIceModel(){

    }

    public String getSTORE_ID() {
        return STORE_ID;
    }

    public void setSTORE_ID(String STORE_ID) {
        this.STORE_ID = STORE_ID;
    }

    public StoreInfo getSTORE_INFO() {
        return STORE_INFO;
    }

    public void setSTORE_INFO(StoreInfo STORE_INFO) {
        this.STORE_INFO = STORE_INFO;
    }

    public IceStoreCartManager getCART() {
        return CART;
    }

    public void setCART(IceStoreCartManager CART) {
        this.CART = CART;
    }

    public String getCUSTOM_STORE_MENU_ID() {
        return CUSTOM_STORE_MENU_ID;
    }

    public void setCUSTOM_STORE_MENU_ID(String CUSTOM_STORE_MENU_ID) {
        this.CUSTOM_STORE_MENU_ID = CUSTOM_STORE_MENU_ID;
    }

    public StoreRemotePages getSTORE_DELIVERY_INFO() {
        return STORE_DELIVERY_INFO;
    }

    public void setSTORE_DELIVERY_INFO(StoreRemotePages STORE_DELIVERY_INFO) {
        this.STORE_DELIVERY_INFO = STORE_DELIVERY_INFO;
    }

    public boolean isOverrideAuthentication() {
        return overrideAuthentication;
    }

    public void setOverrideAuthentication(boolean overrideAuthentication) {
        this.overrideAuthentication = overrideAuthentication;
    }
}

/*
 * Gives each store kind the service paths of its calls by joining a shared service prefix with a
 * method name. The getters return paths relative to the ICS URL; callers prepend that URL.
 * getConfirmation looks its key up in the "stores" descriptions on every call. Kinds that lack a
 * call hold null for it.
 */
package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The kinds of store the guest orders from. Each names the property server's script service
 * calls for its store details, menus, items, option sets, (dining) upsell categories and their
 * items, and the saving of an order; the paths are relative to the ICS URL.
 */
public enum StoreType {
    /**
     * DINING is the only kind with categories and category items; every other kind holds null for
     * both.
     */
    DINING("WSDiningService.asmx/", "getDiningStoreInfo", "getDiningMenus", "getDiningItems", "getDiningOptionSets",
            "getDiningCategories", "getDiningCategoryItems", "SaveDiningOrder", "diningConfirmationText"),
    SPA("WSSpaService.asmx/", "getSpaStoreInfo", "getSpaMenus", "getSpaItems", "getSpaOptionSets",
            null, null, "SaveSpaOrder", "spaConfirmationText"),
    /**
     * Laundry shares its service prefix with REQUEST_ITEM but uses its own method names.
     */
    LAUNDRY_VALET("WSHouseKeeping.asmx/", "getLaundryStoreInfo", "getLaundryMenus", "getLaundryItems", "getLaundryOptionSets",
            null, null, "SaveLaundryOrder", "laundryConfirmationText"),
    CUSTOM("WSStoreService.asmx/", "getStoreInfo", "getStoreMenus", "getStoreItems", "getStoreOptionSets",
            null, null, "SaveStoreOrder", "storeConfirmationText"),
    /**
     * REQUEST_ITEM has no menus or option sets, so its items come straight from getRequestItems.
     */
    REQUEST_ITEM("WSHouseKeeping.asmx/", "getRequestItemStoreInfo", null, "getRequestItems", null,
            null, null, "SaveRequestItems", "requestItemConfirmationText");

    private final String service;
    /**
     * All fields are set once by the constructor; the constants are shared by the whole app.
     */
    private final String storeInfo, menus, items, optionSets, categories, itemsByCategory, saveOrder, confirmationKey;

    StoreType(String service, String storeInfo, String menus, String items, String optionSets, String categories,
              String itemsByCategory, String saveOrder, String confirmationKey) {
        this.service = service;
        this.storeInfo = storeInfo;
        this.menus = menus;
        this.items = items;
        this.optionSets = optionSets;
        this.categories = categories;
        this.itemsByCategory = itemsByCategory;
        this.saveOrder = saveOrder;
        this.confirmationKey = confirmationKey;
    }

    public String getStoreInfoUrl() {
        // For example, DINING gives "WSDiningService.asmx/getDiningStoreInfo".
        return service + storeInfo;
    }

    public String getStoreMenusUrl() {
        return service + menus;
    }

    public String getStoreItemsUrl() {
        return service + items;
    }

    public String getStoreOptionSetsUrl() {
        return service + optionSets;
    }

    public String getStoreCategoriesUrl() {
        return service + categories;
    }

    public String getStoreItemsByCategoryUrl() {
        return service + itemsByCategory;
    }

    public String getStoreSaveOrder() {
        return service + saveOrder;
    }

    /** The text shown once an order of this store went through. */
    public String getConfirmation() {
        // Looked up each time, so the text reflects the descriptions loaded at the moment of the
        // call.
        return IceDescriptions.get("stores", confirmationKey);
    }
}

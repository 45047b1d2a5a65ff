/*
 * Maps the remote-delivery JSON document onto one nested class per page using Gson, with no custom
 * adapters. parseJson is the only entry point. It accepts the result only when the delivery
 * selection page is present; the other three pages may be null.
 */
package com.tornelia.icedroidplus.core.domain;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's remote-delivery pages (the document its details link to): the choice of delivery
 * option, the capture of the guest's location, its help and the offer to reuse a remembered one.
 * The document's keys are the field names.
 */
public class StoreRemotePages {

    public DeliverySelection deliverySelection;
    public LocationCapture locationCapture;
    public LocationCaptureHelp locationCaptureHelp;
    public LocationRemembered locationRemembered;

    public static class DeliverySelection {
        public String title;
        /**
         * The option, item and option lists start empty, so a page whose JSON lacks the key still
         * gives an empty list when iterated.
         */
        public List<StoreRemoteDeliveryOption> options = new ArrayList<>();
    }

    public static class LocationCapture {
        public String title;
        public String detail;
        public String imageOriginal;
        public String helpAction;
        public String cancelAction;
        public String saveAction;
        public List<StoreRemoteDeliveryOption> options = new ArrayList<>();
    }

    public static class LocationCaptureHelp {
        public String title;
        public List<StoreRemoteDeliveryHelpItem> items = new ArrayList<>();
    }

    public static class LocationRemembered {
        public String title;
        public String detail;
        public String imageOriginal;
        public List<StoreRemoteDeliveryOption> options = new ArrayList<>();
    }

    /** Null when the body is no such document. */
    public static StoreRemotePages parseJson(String json) {
        try {
            // Gson returns null for empty input.
            StoreRemotePages pages = new Gson().fromJson(json, StoreRemotePages.class);
            // A document without deliverySelection is refused as well, so callers that get pages
            // can always show the first page.
            return pages != null && pages.deliverySelection != null ? pages : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

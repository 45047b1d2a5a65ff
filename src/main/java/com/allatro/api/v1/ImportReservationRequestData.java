/*
 * The data member of ImportReservationRequest: resource type plus attributes.
 */
package com.allatro.api.v1;

public class ImportReservationRequestData {
    public String type;
    public ImportReservationRequestAttrs attributes;
}

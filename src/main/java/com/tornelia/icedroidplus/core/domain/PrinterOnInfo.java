/*
 * Plain holder of one printer's id, display name and address.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * A printer found by the PrinterOn directory search.
 */
public class PrinterOnInfo {

    public String printerId;
    public String printerName;
    public String address;
}

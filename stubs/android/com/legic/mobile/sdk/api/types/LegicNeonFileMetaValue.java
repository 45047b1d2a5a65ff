// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): a meta-data value of a file.
package com.legic.mobile.sdk.api.types;

public final class LegicNeonFileMetaValue {
    private final String stringValue;

    LegicNeonFileMetaValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}

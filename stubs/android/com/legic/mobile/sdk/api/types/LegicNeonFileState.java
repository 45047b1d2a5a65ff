// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): the state of a file on the phone.
package com.legic.mobile.sdk.api.types;

public enum LegicNeonFileState {
    DEPLOYED
}

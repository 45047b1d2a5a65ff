// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): how a reader addresses files.
package com.legic.mobile.sdk.api.types;

public enum LegicMobileSdkFileAddressingMode {
    LC_PROJECT
}

// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): which default a file is made.
package com.legic.mobile.sdk.api.types;

public enum LegicNeonFileDefaultMode {
    LC_PROJECT_DEFAULT
}

// Stands in for Acuant's document side (Acuant SDK, not served).
package com.acuant.acuantcommon.type;

public enum CardSide {
    Front,
    Back
}

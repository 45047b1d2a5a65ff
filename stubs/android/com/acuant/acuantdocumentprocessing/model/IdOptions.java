// Stands in for the options of an Acuant document upload (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.model;

import com.acuant.acuantcommon.type.CardSide;

public class IdOptions {
    public CardSide cardSide = CardSide.Front;
    public boolean isHealthCard;
}

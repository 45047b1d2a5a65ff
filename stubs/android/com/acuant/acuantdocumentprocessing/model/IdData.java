// Stands in for the image data sent to Acuant's document processing (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.model;

import android.graphics.Bitmap;

public class IdData {
    public Bitmap image;
    public String barcodeString;
}

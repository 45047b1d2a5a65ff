// Stands in for the extras of Acuant's document camera (Acuant SDK, not served).
package com.acuant.acuantcamera.constant;

public final class Constants {
    public static final String ACUANT_EXTRA_CAMERA_OPTIONS = "ACUANT_EXTRA_CAMERA_OPTIONS";
    public static final String ACUANT_EXTRA_IMAGE_URL = "ACUANT_EXTRA_IMAGE_URL";
    public static final String ACUANT_EXTRA_PDF417_BARCODE = "ACUANT_EXTRA_PDF417_BARCODE";

    private Constants() {
    }
}

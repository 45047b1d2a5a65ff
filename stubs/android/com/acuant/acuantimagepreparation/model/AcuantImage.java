// Stands in for Acuant's evaluated document image (Acuant SDK, not served): the cropped image and its
// sharpness and glare scores (0-100, lower is worse).
package com.acuant.acuantimagepreparation.model;

import android.graphics.Bitmap;

public class AcuantImage {
    public Bitmap image;
    public int sharpness;
    public int glare;
}

/*
 * ImageSwitcher that can be handed to Picasso as the load target. A loaded bitmap is wrapped in a
 * drawable and switched in, so the switcher's in and out animations run if they are set. Failures
 * and placeholders are ignored, leaving the current image shown.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * An ImageSwitcher that is its own Picasso target: a loaded bitmap is switched in.
 */
public class PicassoImageSwitcher extends ImageSwitcher implements Target {

    public PicassoImageSwitcher(Context context) {
        super(context);
    }

    public PicassoImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // getResources gives the drawable the display's density.
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}

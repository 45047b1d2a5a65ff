/*
 * Declares a single callback that receives the close-button View that was tapped.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.View;

/** Told when a screen's close button is tapped (the activity or parent fragment closes the screen). */
public interface OnCloseClickListener {
    void onCloseClick(View view);
}

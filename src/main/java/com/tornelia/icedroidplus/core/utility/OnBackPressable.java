package com.tornelia.icedroidplus.core.utility;

/**
 * A screen that handles Back itself.
 */
public interface OnBackPressable {

    /** @return true when the screen handled Back, false to leave it to the host. */
    boolean onBackPressed();
}

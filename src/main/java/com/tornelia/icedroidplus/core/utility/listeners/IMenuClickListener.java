/*
 * Extends View.OnClickListener with two menu entry points, each taking the GenericMenu to act on
 * and returning a boolean result.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.View;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/** A menu button's click listener: a tap opens the button's menu. */
public interface IMenuClickListener extends View.OnClickListener {

    boolean onItemClick(GenericMenu menu);

    boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck);
}

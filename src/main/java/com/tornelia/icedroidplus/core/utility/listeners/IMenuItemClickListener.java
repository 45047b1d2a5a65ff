/*
 * Extends AdapterView.OnItemClickListener with the same two menu entry points;
 * onItemClick(GenericMenu) is an overload next to the adapter's four-argument callback.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/** A menu list's item click listener: a tap opens the tapped menu. */
public interface IMenuItemClickListener extends AdapterView.OnItemClickListener {

    boolean onItemClick(GenericMenu menu);

    boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck);
}

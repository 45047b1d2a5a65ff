/*
 * Lays out the main menu cards in a two-column grid; everything else comes from MainMenuFragment.
 */
package com.tornelia.icedroidplus.core.fragments;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The phone home screen's main menus: two columns of cards; a menu's screen goes on the activity's fragment stack. */
public class MainPhoneMenuFragment extends MainMenuFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(context, 2);
    }
}

/*
 * Lays out the main menu cards as a single, non-reversed, horizontally scrolling row; the rest
 * comes from MainMenuFragment.
 */
package com.tornelia.icedroidplus.core.fragments;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The tablet home screen's main menus: one row of cards; a menu's screen replaces the menus (fragment change). */
public class MainTabletMenuFragment extends MainMenuFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
    }
}

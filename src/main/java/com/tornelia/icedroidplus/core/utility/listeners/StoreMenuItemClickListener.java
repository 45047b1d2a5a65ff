/*
 * Turns a tap in a store menu's sub-menu list into a StoreItemsFragment. onItemClick takes the
 * tapped GenericMenu from the adapter, and determineMenuAction records it, copies the menu's
 * serving times into the shared cart of StoreIceViewModel, and asks changeFragmentListener to show
 * the items screen with that menu selected among all the sub menus. Every input is fixed at
 * construction, so a change to the menu, its times or its enabled flag needs a new listener.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemsFragment;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A tap on a sub menu of a store menu: the cart takes the menu's times, and the sub menu's items
 * open (with the menu's other sub menus to switch between). Menus not served now stay closed.
 */
public class StoreMenuItemClickListener implements AdapterView.OnItemClickListener {

    private final BaseIceFragment fragment;
    private final String menuName;
    private final List<GenericMenu> children;
    private final String storeId;
    private final List<StoreMenuTime> menuTimes;
    private final BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    private final boolean enabled;
    private final StoreIceViewModel storeIceViewModel;
    private final DeepLinkStack deepLinkStack;

    public StoreMenuItemClickListener(BaseIceFragment fragment, String menuName, List<GenericMenu> children, String storeId,
                                      List<StoreMenuTime> menuTimes, BaseIceFragment.ChangeFragmentListener changeFragmentListener,
                                      boolean enabled, StoreIceViewModel storeIceViewModel, DeepLinkStack deepLinkStack) {
        this.fragment = fragment;
        this.menuName = menuName;
        this.children = children;
        this.storeId = storeId;
        this.menuTimes = menuTimes;
        this.changeFragmentListener = changeFragmentListener;
        this.enabled = enabled;
        this.storeIceViewModel = storeIceViewModel;
        this.deepLinkStack = deepLinkStack;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at this position must be a GenericMenu, or the cast throws.
        determineMenuAction((GenericMenu) parent.getItemAtPosition(position), false);
    }

    /** Opens the sub menu's items; true when they opened. */
    public boolean determineMenuAction(GenericMenu clickedItem, boolean pinVerified) {
        // A closed menu, a missing fragment listener or a detached fragment returns false before
        // anything is recorded or changed.
        if (!enabled || changeFragmentListener == null || !fragment.isAdded()) {
            return false;
        }
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, clickedItem.title, clickedItem.id, GuestUserInfo.getInstance().guestUserId);
        ActivityAccess.getInstance().onMenuSelected(clickedItem);
        // The cart's times are set before the items screen is built, replacing any times left by a
        // menu opened earlier.
        storeIceViewModel.mStoreIceModel.CART.currentMenuTimes = menuTimes;
        Bundle args = new Bundle();
        args.putParcelable("selectedMenu", clickedItem);
        // Copied into a new ArrayList because putParcelableArrayList accepts only an ArrayList,
        // whatever List type children is.
        args.putParcelableArrayList("menus", new ArrayList<>(children));
        args.putParcelable("deep-link-stack", deepLinkStack);
        StoreItemsFragment itemsFragment = new StoreItemsFragment();
        itemsFragment.setArguments(args);
        // The new screen is titled with the parent menu's name, and the number of sub menus is
        // passed along with it.
        changeFragmentListener.changeFragment(itemsFragment, menuName, null, children.size());
        return true;
    }
}

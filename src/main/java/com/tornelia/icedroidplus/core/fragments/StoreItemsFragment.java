/*
 * Shows a store's items in a grid, either for one selected submenu with a paged strip of its
 * sibling submenus above it, or for the whole store when no menu was passed in. onCreate reads the
 * selected menu, the menu list and a deep-link stack from the arguments, and loadFragment then
 * builds the views and starts a background request built from the view model's store settings. The
 * result is applied on the main thread only if the fragment still has a context and the request's
 * menu is still the selected one. Tapping a submenu updates the selection, title and pager,
 * records the choice and reloads the items, while the page dots follow the pager position.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.StoreItemsAdapter;
import com.tornelia.icedroidplus.core.adapters.StoreSubmenuPagerAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenu;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.listeners.StoreItemAddListener;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoreItemsFragment extends BaseIceFragment {

    public static final String TAG = "StoreItemsFragment";

    private StoreIceViewModel mStoreIceViewModel;

    private TextSwitcher submenuTitle;
    private ViewPager submenus;
    private LinearLayout pageIndicatorLayout;
    private List<ImageView> pageIndicators;
    private ScrollView content;
    private ProgressBar progress;
    private GridView itemsList;
    private StoreSubmenuPagerAdapter pagerAdapter;

    private List<GenericMenu> menus;
    private GenericMenu selectedMenu;
    private List<StoreItem> items;

    /**
     * Number of submenus per pager page: 4 in landscape, otherwise 3 on tablets and 2 on phones.
     * It also sets the starting page and the number of indicator dots.
     */
    private int gridSize;

    /**
     * Holds an item id to open once after the first successful load. It is set to null after that
     * one attempt, so later reloads do not open it again.
     */
    private DeepLinkStack deepLinkStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);

        if (getArguments() != null) {
            selectedMenu = getArguments().getParcelable("selectedMenu");
            menus = getArguments().getParcelableArrayList("menus");
            deepLinkStack = (DeepLinkStack) requireArguments().getParcelable("deep-link-stack");
        }

        if (savedInstanceState != null) {
            // A saved stack replaces the one from the arguments. If the stack was already used up,
            // it was saved as null, so it stays used up after the fragment is recreated.
            deepLinkStack = savedInstanceState.getParcelable("deep-link-stack");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.store_items_fragment_layout);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ((ViewGroup) getView()).removeAllViewsInLayout();
        // Inflating with a root attaches the layout to that root and returns the root, so view
        // keeps pointing at the same container. loadFragment then looks up every view again and
        // reloads items for the current selectedMenu.
        view = LayoutInflater.from(context).inflate(R.layout.store_items_fragment_layout, (ViewGroup) getView());
        loadFragment();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("deep-link-stack", deepLinkStack);
    }

    @Override
    protected void setIceDescriptions() {
        // Do nothing
    }

    @Override
    public void loadFragment() {
        view.setBackground(mTheme.colorServicesBgGradient(context));

        // The number of submenus per page and the grid's column count are chosen separately. In
        // landscape the pager shows 4 menus while the item grid below has 2 columns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            gridSize = 4;
        else
            gridSize = Utility.isTabletDevice(context) ? 3 : 2;

        itemsList = view.findViewById(R.id.storeitemsfragment_items);
        // The item grid has 2 columns in landscape and 1 in portrait, whatever gridSize is.
        itemsList.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
        LinearLayout menuArea = view.findViewById(R.id.storeitemsfragment_menuarea);
        progress = view.findViewById(R.id.storeitemsfragment_progress);
        content = view.findViewById(R.id.storeitemsfragment_content);

        if (selectedMenu != null) {
            pageIndicatorLayout = view.findViewById(R.id.storeitemsfragment_pageindicators);

            pagerAdapter = new StoreSubmenuPagerAdapter(getParentFragmentManager(), menus, selectedMenu, gridSize, submenuItemClickListener);
            submenus = view.findViewById(R.id.storeitemsfragment_submenus);
            // Keeps up to five pages on each side of the current one alive.
            submenus.setOffscreenPageLimit(5);
            submenus.setAdapter(pagerAdapter);
            // Opens the page that holds the selected menu: at index 5 with gridSize 2, the page is
            // 5 / 2 = 2. If the menu is not in the list, indexOf gives -1, and integer division
            // turns that into page 0.
            submenus.setCurrentItem(menus.indexOf(selectedMenu) / gridSize);

            initializePaging();

            // The fade-in starts 250 ms late, so the old title finishes fading out before the new
            // one appears.
            Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            in.setDuration(250);
            in.setStartOffset(250);
            Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            out.setDuration(250);

            submenuTitle = view.findViewById(R.id.storeitemsfragment_submenutitle);
            submenuTitle.setBackground(mTheme.colorActiveBgGradient(context));
            submenuTitle.setText(selectedMenu.name);
            submenuTitle.setInAnimation(in);
            submenuTitle.setOutAnimation(out);
            loadDiningMenuItems(selectedMenu);
        } else {
            menuArea.setVisibility(View.GONE);
            // With no menu, the request carries only the store id, if there is one, and the
            // language id.
            loadDiningMenuItems(null);
        }
    }

    private void loadDiningMenuItems(final GenericMenu menu) {
        new AsyncTask<StoreType, Void, Void>() {
            // Result of this one request. It stays null when the call fails.
            private List<StoreItem> loaded;

            @Override
            protected void onPreExecute() {
                // The content stays hidden and the spinner stays visible until a list is
                // available.
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(StoreType[] storeType) {
                JSONBuilder param = new JSONBuilder();
                // The store id from the model is used when it is non-empty. Otherwise, and only
                // when a menu is given, the menu's own store id is sent further down.
                if(mStoreIceViewModel.mStoreIceModel.STORE_ID != null && !mStoreIceViewModel.mStoreIceModel.STORE_ID.equals("")) {
                    param.addField("storeId", mStoreIceViewModel.mStoreIceModel.STORE_ID);
                }

                param.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                if (menu != null) {
                    if (mStoreIceViewModel.mStoreIceModel.STORE_ID == null || mStoreIceViewModel.mStoreIceModel.STORE_ID.equals("")) {
                        param.addField("storeId", ((StoreMenu) menu).storeId);
                    }

                    // A CUSTOM store sends the model's main menu id plus the tapped submenu id.
                    // Any other store type sends the menu id alone.
                    if (storeType[0] == StoreType.CUSTOM) {
                        param.addField("mainMenuId", mStoreIceViewModel.mStoreIceModel.CUSTOM_STORE_MENU_ID);
                        param.addField("subMenuId", menu.id);
                    } else {
                        param.addField("menuId", menu.id);
                    }
                }

                // The URL is the global base URL followed by the store type's items path. The task
                // runs on the thread pool, so loads for different menus can overlap, which is why
                // onPostExecute checks which menu is current.
                ServiceResponse serviceResponse = Utility.post(GlobalSettings.getInstance().icsUrl + storeType[0].getStoreItemsUrl(), param.toString());

                if (serviceResponse.success()) {
                    // items is replaced in onPostExecute only on success, so after a failed request
                    // onPostExecute sees the previous list, or null on the first load.
                    loaded = StoreItem.parseJsonList(serviceResponse.mResponse, storeType[0], mStoreIceViewModel.mStoreIceModel.STORE_INFO);
                    if (menu != null) {
                        StoreItem temp;
                        // Each parsed item is stamped with the menu's parent, store and submenu
                        // ids and names. The menu's times replace the item's availability only
                        // when they are present. The menu must be a StoreMenu, or these casts
                        // throw ClassCastException.
                        for (StoreItem item : loaded) {
                            temp = item;
                            temp.topMenuId = ((StoreMenu) menu).parentId;
                            temp.topMenuName = ((StoreMenu) menu).parentName;
                            temp.storeId = ((StoreMenu) menu).storeId;
                            temp.subMenuId = menu.id;
                            temp.subMenuName = menu.name;
                            if (((StoreMenu) menu).menuTimes != null) {
                                temp.itemAvailability = ((StoreMenu) menu).menuTimes;
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void ignored) {
                // With a null context the result is dropped and no view is touched.
                if (context == null)
                    return;

                // A result for a menu that is no longer selected is dropped.
                if (menu != selectedMenu)
                    return;

                // If this load failed and no earlier list exists, both lists are null, so nothing
                // below runs and the spinner stays visible.
                if (loaded != null)
                    items = loaded;

                if (items != null) {
                    itemsList.setAdapter(new StoreItemsAdapter(StoreItemsFragment.this, items, false));
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                    // The deep link runs once, after the first list shown. The item whose id
                    // matches the consumed id goes through the same path as its add action, with
                    // the grid passed as the clicked view.
                    if (deepLinkStack != null) {
                        if (!deepLinkStack.isCurrentEntryConsumed()) {
                            String itemId = deepLinkStack.consume();

                            StoreItem item;
                            for (Iterator<StoreItem> iterator = items.iterator(); iterator.hasNext(); ) {
                                item = iterator.next();
                                if (itemId.equals(item.id)) {
                                    new StoreItemAddListener(StoreItemsFragment.this, item, false, null, null).onClick(itemsList);
                                    break;
                                }
                            }
                            // The stack is cleared whether or not a matching item was found.
                            deepLinkStack = null;
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mStoreIceViewModel.STORE_TYPE);
    }

    private AdapterView.OnItemClickListener submenuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The tapped cell's adapter item is the new submenu. Changing selectedMenu here makes
            // any load still running for the previous menu drop its result.
            selectedMenu = (GenericMenu) adapterView.getItemAtPosition(i);
            submenuTitle.setText(selectedMenu.name);
            pagerAdapter.setCurrentSelection(selectedMenu);
            // Scrolls the item area back to the top before the new list arrives.
            content.fullScroll(ScrollView.FOCUS_UP);
            // Records the menu choice with the base URL and the guest user id, then notifies the
            // activity access helper before items reload.
            ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, selectedMenu.title, selectedMenu.id, GuestUserInfo.getInstance().guestUserId);
            ActivityAccess.getInstance().onMenuSelected(selectedMenu);
            loadDiningMenuItems(selectedMenu);
        }
    };

    private void initializePaging() {
        // Rounds up the page count: 7 menus with gridSize 3 gives 7 / 3 = 2, and since 7 > 6 this
        // becomes 3 pages.
        int pages = menus.size() / gridSize;
        if (menus.size() > gridSize * pages) {
            pages++;
        }

        pageIndicators = new ArrayList<>();
        ImageView imageView;
        for (int i = 0; i < pages; i++) {
            imageView = new ImageView(context);
            imageView.setPadding(10, 10, 10, 10);
            imageView.setImageDrawable(mTheme.pageIndicatorSelector(context));
            pageIndicatorLayout.addView(imageView);
            pageIndicators.add(imageView);
        }

        // With at most one page the dots are hidden. Otherwise the dot for the pager's current
        // page is activated, but only when that index is within range.
        if(pageIndicators.size() <= 1){
            pageIndicatorLayout.setVisibility(View.GONE);
        } else {
            if(submenus.getCurrentItem() >= 0 && submenus.getCurrentItem() < (pageIndicators.size())){
                pageIndicators.get(submenus.getCurrentItem()).setActivated(true);
            }
        }

        // Replaces any earlier page listener on the pager. On each page change, only the new
        // page's dot stays activated.
        submenus.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int x = 0; x < pageIndicators.size(); x++) {
                    if (x == position) {
                        pageIndicators.get(x).setActivated(true);
                    } else {
                        pageIndicators.get(x).setActivated(false);
                    }
                }
            }
        });
    }
}

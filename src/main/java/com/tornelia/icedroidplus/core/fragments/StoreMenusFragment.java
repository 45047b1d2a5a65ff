/*
 * Shows a store's menus as a column of child section fragments, one per menu, after loading them
 * on a background thread from a service chosen by the view model's store type. A deep link stack
 * (menu id, then item id) or a store with a single menu holding a single item can skip the list: a
 * StoreMenuItemClickListener acts on the matched item directly. When that happens for a lone menu
 * and item, popMySelfAfterPassThrough is set, the menu sections are not built, and the next
 * visible onStart, onResume or visibility change finishes the activity. The flag and the deep link
 * stack survive recreation through the saved state.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenu;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.utility.listeners.StoreMenuItemClickListener;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.List;

import org.joda.time.DateTime;

public class StoreMenusFragment extends BaseIceFragment {
    public static final String TAG = "StoreMenusFragment";

    //Widgets
    private LinearLayout sections;
    /**
     * Spinner shown while the menus load; it is hidden only when onPostExecute runs to its end.
     */
    private ProgressBar progress;

    //Store model
    private List<GenericMenu> menus;
    /**
     * Scoped to the activity, so the cart, store ids and store type are shared with the host
     * activity and its other fragments.
     */
    private StoreIceViewModel mStoreIceViewModel;

    /**
     * Holds the deep link path; its first entry is matched against menu ids and the next against
     * item ids of that menu.
     */
    private DeepLinkStack deepLinkStack;
    /**
     * Set only after a direct action for a store with exactly one menu and one item. While set,
     * getMenus does nothing, and the next visible start or resume finishes the activity.
     */
    private boolean popMySelfAfterPassThrough = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);

        // Saved state takes precedence over the arguments, so a recreated fragment uses the stack
        // and flag stored in onSaveInstanceState.
        if (savedInstanceState != null) {
            popMySelfAfterPassThrough = savedInstanceState.getBoolean("popMySelfAfterPassThrough", false);

            deepLinkStack = savedInstanceState.getParcelable("deep-link-stack");
        } else if (getArguments() != null) {
            deepLinkStack = requireArguments().getParcelable("deep-link-stack");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.store_menus_fragment_layout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Remove any existing fragments
        FragmentManager fm = getChildFragmentManager();
        // Child fragments restored after recreation target section containers that the fresh
        // layout does not yet have. They are removed synchronously so the rebuilt sections start
        // from an empty manager.
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            ft.remove(fragment);
        }
        ft.commitNowAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are needed on restore: the flag to finish instead of reloading, and the
        // stack so the deep link is not taken from the arguments again.
        outState.putBoolean("popMySelfAfterPassThrough", popMySelfAfterPassThrough);
        outState.putParcelable("deep-link-stack", deepLinkStack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked on both start and resume, since either may be the first callback after returning
        // from the screen the pass-through opened.
        popMySelfAfterPassThroughIfRequired();
    }

    @Override
    public void onResume() {
        super.onResume();

        popMySelfAfterPassThroughIfRequired();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        //Only react when the fragment becomes visible while already resumed
        boolean wasVisible = getUserVisibleHint();

        super.setUserVisibleHint(isVisibleToUser);

        // Reacts only to a hidden-to-visible change while already resumed. Other cases are covered
        // by onStart and onResume, where the visibility hint is checked inside the helper.
        if (!wasVisible && isVisibleToUser && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            popMySelfAfterPassThroughIfRequired();
        }
    }

    private void popMySelfAfterPassThroughIfRequired() {
        // Requiring the visible hint keeps a page that is not shown from closing the activity. The
        // flag is cleared first so only one finish is ever posted per pass-through.
        if (popMySelfAfterPassThrough && getUserVisibleHint()) {
            popMySelfAfterPassThrough = false;

            // Posting defers finish() until after the current lifecycle or visibility callback
            // returns.
            handler.post(() -> requireActivity().finish());
        }
    }

    @Override
    public void loadFragment() {
        this.sections = view.findViewById(R.id.storemenus_sections);
        this.progress = view.findViewById(R.id.storemenus_progress);

        //On phones reset the title to the base title
        if (!Utility.isTabletDevice(getActivity()))
            ((StoreIceActivity) getActivity()).popToBaseTitle();

        //Get the menus
        getMenus();
    }

    private void getMenus() {

        // A pending pop means the direct action already happened, so building the list would only
        // flash it before the activity closes.
        if (popMySelfAfterPassThrough) {

            //No need to load the menus if popping this fragment
            return;
        }

        // Runs on the thread pool. doInBackground reads and writes the menus field off the main
        // thread, and that field doubles as a cache across reloads.
        AsyncTask<StoreType, Object, List<GenericMenu>> getMenusTask = new AsyncTask<StoreType, Object, List<GenericMenu>>() {
            @Override
            protected List<GenericMenu> doInBackground(StoreType[] storeType) {
                StoreType st = storeType[0];
                // With no store type, whatever is cached is returned, which may be null and then
                // skips building sections.
                if (st == null) {
                    return menus;
                }

                //Return the cached menus if they are already loaded
                if (menus != null && menus.size() != 0)
                    return menus;

                //Build key-values for the call
                JSONBuilder jb = new JSONBuilder();
                jb.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                jb.addField("device", GlobalSettings.getInstance().deviceId);
                // Laundry/valet and spa menus are keyed by guest, custom and dining by store id.
                // Any other type sends only language and device.
                if (st == StoreType.LAUNDRY_VALET || st == StoreType.SPA) {
                    jb.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                } else if (st == StoreType.CUSTOM) {
                    jb.addField("storeId", mStoreIceViewModel.mStoreIceModel.CUSTOM_STORE_MENU_ID);
                } else if (st == StoreType.DINING) {
                    jb.addField("storeId", mStoreIceViewModel.mStoreIceModel.STORE_ID);
                }

                //Get menus
                ServiceResponse sr = Utility.post(GlobalSettings.getInstance().icsUrl + st.getStoreMenusUrl(), jb.toString());

                //initialize the menus list if there was a successful response
                if (sr.success()) {
                    // Success replaces the cache. Failure returns null and leaves the cache as it
                    // was, so onPostExecute builds nothing but still filters and hides the
                    // progress bar.
                    menus = StoreMenu.parseJsonList(sr.mResponse);
                } else {
                    return null;
                }

                return menus;
            }

            @Override
            protected void onPostExecute(List<GenericMenu> menus) {

                //Check to see that activity is still valid
                if (getActivity() != null && mStoreIceViewModel.mStoreIceModel.CART != null && isAdded()) {

                    //If valid menus then populate
                    if (menus != null && menus.size() > 0) {

                        StoreMenu matchedMenu = null;
                        GenericMenu matchedItem = null;
                        DeepLinkStack itemStack = null;

                        if (deepLinkStack != null && !deepLinkStack.isCurrentEntryConsumed()) {

                            // Consuming the menu id marks this level used, so a later reload (for
                            // example after returning) shows the plain list instead of following
                            // the link again.
                            final String menuId = deepLinkStack.consume();
                            for (GenericMenu menu : menus) {
                                if (menuId.equals(menu.id)) {

                                    matchedMenu = (StoreMenu) menu;

                                    // incIndex yields the stack positioned at the next level. A
                                    // null result means there is no item id to match, so only the
                                    // menu is matched.
                                    itemStack = deepLinkStack.incIndex();

                                    //Start looking for a matched item
                                    if (itemStack != null && matchedMenu.children != null) {
                                        final String itemId = itemStack.consume();

                                        for (GenericMenu child : matchedMenu.children) {
                                            if (itemId.equals(child.id)) {

                                                matchedItem = child;

                                                // Advanced once more so the listener can follow any
                                                // deeper entries below the item.
                                                itemStack = itemStack.incIndex();

                                                break;
                                            }
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        //Fall back to the only menu and its only item
                        if (matchedMenu == null && menus.size() == 1) {
                            matchedMenu = (StoreMenu) menus.get(0);
                        }
                        if (matchedMenu != null && matchedItem == null && matchedMenu.children != null && matchedMenu.children.size() == 1) {
                            matchedItem = matchedMenu.children.get(0);
                        }

                        if (matchedMenu != null && matchedItem != null) {

                            StoreMenuItemClickListener listener = new StoreMenuItemClickListener(
                                    StoreMenusFragment.this,
                                    matchedMenu.name,
                                    matchedMenu.children,
                                    matchedMenu.storeId,
                                    matchedMenu.menuTimes,
                                    changeFragmentListener,
                                    true,
                                    mStoreIceViewModel,
                                    itemStack
                            );

                            // The direct action runs even when the list is also built. Example: a
                            // deep link to an item in a store with three menus opens that item,
                            // the flag ends false, and the sections are still created beneath it.
                            popMySelfAfterPassThrough = listener.determineMenuAction(matchedItem, false);

                            //Only pop when there is a single menu with a single item
                            popMySelfAfterPassThrough = popMySelfAfterPassThrough
                                    & menus.size() == 1 & matchedMenu.children.size() == 1;

                            if (popMySelfAfterPassThrough) {

                                // Leaves the sections and the progress bar untouched. The activity
                                // finishes from popMySelfAfterPassThroughIfRequired the next time
                                // this fragment is started, resumed or made visible.
                                return;
                            }
                        }

                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        //Remove any existing fragments
                        for (Fragment fragment : fm.getFragments()) {
                            ft.remove(fragment);
                        }

                        //Remove existing views
                        sections.removeAllViews();

                        //Create views per menu
                        for (int i = 0; i < menus.size(); i++) {
                            final StoreMenu menu = (StoreMenu) menus.get(i);

                            //Create the layout view
                            LinearLayout section = new LinearLayout(getActivity());
                            // Squares of the 1-based index give distinct non-zero container ids:
                            // menus 0, 1 and 2 get 1, 4 and 9. The same ids are targets of
                            // ft.replace below.
                            int viewId = (i + 1) * (i + 1);
                            section.setId(viewId);
                            section.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            ));
                            // filterSections reads this tag to recheck the menu's times later.
                            section.setTag(menu); //Set the tag so we have access to times

                            //Add to the layout
                            sections.addView(section);

                            boolean isAvailable;

                            //Menus without times are always available
                            if (menu.menuTimes != null && menu.menuTimes.size() > 0) {
                                // Availability is judged against the cart's order time. An
                                // unavailable menu is still shown, but as disabled, and its
                                // listener is told it is unavailable.
                                isAvailable = mStoreIceViewModel.mStoreIceModel.CART.isMenuAvailableAtOrderTime(menu.menuTimes);
                            } else {
                                isAvailable = true;
                            }

                            DateTime orderTime = mStoreIceViewModel.mStoreIceModel.CART.orderDateTime;

                            if (orderTime == null) {
                                // Without a chosen order time, the current trimmed time picks
                                // which menu time range is labelled.
                                orderTime = IceCalendarManager.getTrimmedInstance();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("header", menus.get(i).name);
                            bundle.putBoolean("enabled", isAvailable);
                            // The label is null when IceStoreCartManager finds no menu time for
                            // that moment.
                            bundle.putString("timeRange",
                                    getMenuTimeRange(IceStoreCartManager.getMenuTime(menu.menuTimes, orderTime)));

                            MenuSectionFragment frag = new MenuSectionFragment();
                            frag.setArguments(bundle);
                            frag.setAdapter(new MenuAdapter(getActivity(), menu.children));

                            // A null stack means ordinary taps on the list never follow the deep
                            // link.
                            StoreMenuItemClickListener listener = new StoreMenuItemClickListener(StoreMenusFragment.this, menus.get(i).name, menu.children, menu.storeId, menu.menuTimes, changeFragmentListener, isAvailable, mStoreIceViewModel, null);
                            frag.setOnItemClickListener(listener);

                            ft.replace(viewId, frag);
                        }

                        // Committed immediately so the new sections are attached to the containers
                        // just added before filterSections runs.
                        ft.commitNowAllowingStateLoss();
                    }

                    //Filter the sections against availability
                    filterSections();

                    progress.setVisibility(View.GONE);
                }
            }
        };
        getMenusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mStoreIceViewModel.STORE_TYPE);
    }

    /**
     * Formats the chosen menu time as "start - end" in the context's locale, or returns null when
     * there is no time.
     */
    private String getMenuTimeRange(StoreMenuTime time) {

        if (time != null) {

            String str = IceCalendarManager.printTimeWithLocale(context, time.startTime);
            str = str + " - ";
            str = str + IceCalendarManager.printTimeWithLocale(context, time.endTime);

            return str;
        }

        return null;
    }

    private void filterSections() {

        // Filtering happens only when the global setting is on and the cart is a dining cart. It
        // uses the current time, whereas the enabled state in onPostExecute uses the cart's order
        // time, so a menu can be enabled yet hidden or the reverse.
        if (GlobalSettings.getInstance().filterMenusByAvailability && mStoreIceViewModel.mStoreIceModel.CART.getType() == StoreType.DINING) {

            DateTime now = IceCalendarManager.getTrimmedInstance();

            //Go through every section and make sure the section is still available
            for (int i = 0; i < sections.getChildCount(); i++) {

                View section = sections.getChildAt(i);

                if (section.getTag() instanceof StoreMenu) {
                    StoreMenu menu = (StoreMenu) section.getTag();

                    if (mStoreIceViewModel.mStoreIceModel.CART.checkMenuTimesValid(now, menu.menuTimes)) {
                        section.setVisibility(View.VISIBLE);
                    } else {
                        section.setVisibility(View.GONE);
                    }
                } else {
                    // Views without a StoreMenu tag are always shown.
                    section.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Nothing on this screen takes descriptions from setIceDescriptions, so the override is left
     * empty.
     */
    @Override
    protected void setIceDescriptions() {

    }
}

/*
 * Shows a horizontally scrolling list of menus and can open one of them automatically. The menus
 * come from the fragment arguments or from a web service that is called on a background thread.
 * onCreate reads the arguments and any saved state. loadFragment binds the views and calls
 * getMenus, which loads menus off the UI thread and then, on the UI thread, either runs
 * initializePaging or shows the no-data label. initializePaging opens the menu that matches the
 * next deep link id, or the only menu, through MenuClickListener. When the list holds a single
 * menu, the fragment marks itself to press back once it is visible again, and that flag and the
 * deep link stack are kept in the saved state.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.SubMenuAdapter;
import com.tornelia.icedroidplus.core.domain.AirlineInfo;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.TransportationInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MenuClickListener;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment to show menus
 *
 */
public class MenuFragment extends BaseIceFragment {
    public static final String TAG = "MenuFragment";

    /**
     * Starts empty, but onCreate can replace it with the argument list, which may be null.
     * getMenus writes it on a background thread and initializePaging reads it on the UI thread.
     */
    private List<GenericMenu> menus = Collections.emptyList();

    // UI References
    private ProgressBar progress;
    private TextView noDataLabel;
    private Button viewAllButton;
    private RecyclerView recyclerView;

    // Detail Variables
    private String systemFunction;
    private String url;
    private String menuId;
    private String mainMenuId;

    private String storeId;
    private StoreIceViewModel mStoreIceViewModel;

    /**
     * True when the menus came from the arguments or a pop is pending, so that getMenus skips the
     * web service. getMenus clears it after skipping once.
     */
    private boolean skipLoadingMenus = false;

    // The deep link menu ids still to be followed and the current position in them.
    @Nullable
    private DeepLinkStack deepLinkStack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so the store id written below is seen by other users of
        // StoreIceViewModel in the same activity.
        mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);

        //Obtain fragment variables
        Bundle args = getArguments();
        if (args != null) {
            systemFunction = args.getString("systemFunction");
            url = args.getString("url");
            menuId = args.getString("menuId");
            menus = args.getParcelableArrayList("menus");
            mainMenuId = args.getString("mainMenuId");
            storeId = args.getString("storeTypeId");
            mStoreIceViewModel.mStoreIceModel.STORE_ID = args.getString("storeTypeId");

            //Set default menuId
            if (Utility.isStringNullOrEmpty(mainMenuId))
                mainMenuId = "00000000-0000-0000-0000-000000000000";

            // Any non-null argument list, even an empty one, makes the first load skip the
            // service. An empty list then goes straight to the no-data label.
            if(menus != null)
                skipLoadingMenus = true;

            // Taken from the arguments here; a saved state read below replaces it, even with null.
            deepLinkStack = requireArguments().getParcelable("deep-link-stack");
        }
        // If the fragment had already opened its single menu before recreation, it does not load
        // again and only waits to pop itself.
        if (savedInstanceState != null) {
            popMySelfAfterPassThrough = savedInstanceState.getBoolean("popMySelfAfterPassThrough", false);
            if (popMySelfAfterPassThrough)
                skipLoadingMenus = true;

            // restore the deep link stack
            deepLinkStack = savedInstanceState.getParcelable("deep-link-stack");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.menus_fragment_layout);
        return this.view;
    }

    @Override
    public void loadFragment() {

        //Cast ui elements
        progress = (ProgressBar) view.findViewById(R.id.menusProgressIndicator);
        noDataLabel = (TextView) view.findViewById(R.id.menusNoData);
        recyclerView = (RecyclerView) view.findViewById(R.id.menusRecylerView);
        // The menus scroll sideways, one row, in normal order.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));


        //ViewAll Button
        viewAllButton = (Button) view.findViewById(R.id.menusViewAllButton);
        viewAllButton.setCompoundDrawablesWithIntrinsicBounds(mTheme.iconViewAll(context), null, null, null);
        // Opens AllMenusFragment through this fragment's listener and passes that fragment's own
        // navigation requests back through the same listener. Does nothing when no listener is
        // set.
        viewAllButton.setOnClickListener(view -> {

            //Call to change fragment if supported
            if (changeFragmentListener != null) {
                AllMenusFragment fragment = new AllMenusFragment();
                fragment.setChangeFragmentListener((fragment1, tag, backStack, weight) -> {
                    if (changeFragmentListener != null)
                        changeFragmentListener.changeFragment(fragment1, tag, backStack, weight);
                });
                changeFragmentListener.changeFragment(fragment, IceDescriptions.get("home", "viewAllLabel"), null,  1);
            }
        });
        // Keeps spinning until getMenus hides it, either in initializePaging or in the no-data
        // branch.
        progress.setIndeterminate(true);
        getMenus();
    }

    @Override
    protected void setIceDescriptions() {
        noDataLabel.setText(IceDescriptions.get("home", "noDataText"));
        viewAllButton.setText(IceDescriptions.get("home", "viewAllLabel"));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // On tablets the list is laid out again so the vertical margins follow the new screen
        // height. The adapter is rebuilt as well.
        super.onConfigurationChanged(newConfig);
        //If a tablet, then re-initialize paging
        if (Utility.isTabletDevice(getActivity()))
            initializePaging();
    }

    // Set when a menu was opened automatically from this single-menu list; this fragment then
    // pops itself once it is visible again instead of showing the menu.
    private boolean popMySelfAfterPassThrough = false;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment pops itself instead of reloading and showing the list
        // again.
        outState.putBoolean("popMySelfAfterPassThrough", popMySelfAfterPassThrough);
        outState.putParcelable("deep-link-stack", deepLinkStack);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume try to pop, and the flag is cleared on the first success, so
        // only one back press is posted.
        popMySelfAfterPassThroughIfRequired(); // the fragment has become visible, try to pop it
    }

    @Override
    public void onResume() {
        super.onResume();
        popMySelfAfterPassThroughIfRequired();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The previous hint is kept so that only a change from hidden to visible triggers a pop.
        boolean was = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);

        // only react when becoming visible after onResume(); otherwise onResume() handles it
        if (!was && isVisibleToUser
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
           ) {
            popMySelfAfterPassThroughIfRequired();
        }
    }

    private void popMySelfAfterPassThroughIfRequired() {
        // The visible hint stops a page that is not showing, for example inside a pager, from
        // popping. Clearing the flag before posting stops a second back press.
        if (popMySelfAfterPassThrough && getUserVisibleHint()) {
            popMySelfAfterPassThrough = false;

            // Posted to the handler, so the back press runs after the current lifecycle callback
            // has returned.
            handler.post(() -> {
                Activity activity = requireActivity();
                activity.onBackPressed();
            });
        }
    }

    /**
     * Initialize paging controls, auto-opening a deep-linked or single menu
     */
    private void initializePaging() {
        // Skipped when there are no menus, or when a pop is already pending and the list should
        // not be shown.
        if (menus != null && !popMySelfAfterPassThrough) {
            GenericMenu menuToMatch = null;
            DeepLinkStack dls = null;

            // The current deep link entry is read only once: consume() is called whether or not a
            // menu matches. On a match, the stack returned by incIndex goes to the click listener.
            // With no match, dls stays null and the single-menu rule below still applies.
            if (deepLinkStack != null && !deepLinkStack.isCurrentEntryConsumed()) {
                String menuIdToMatch = deepLinkStack.consume();
                for (GenericMenu m : menus) {
                    if (menuIdToMatch.equals(m.id)) {
                        menuToMatch = m;
                        dls = deepLinkStack.incIndex();
                        break;
                    }
                }
            }

            // if no deep-linked menu was found and there is only one menu, open it directly
            if (menuToMatch == null && menus.size() == 1)
                menuToMatch = menus.get(0);

            if (menuToMatch != null) {
                // onItemClick's result becomes the pop flag, which is kept only when the list has
                // exactly one menu. For example, a deep-linked match in a three-menu list opens
                // that menu but leaves this list in place for when the user returns.
                popMySelfAfterPassThrough = new MenuClickListener(this, systemFunction, changeFragmentListener, menuToMatch, dls).onItemClick(menuToMatch);
                popMySelfAfterPassThrough &= menus.size() == 1; // only pop myself when this list has a single menu
            }

            if (!popMySelfAfterPassThrough) {
                TypedValue menuV = new TypedValue();
                getResources().getValue(R.dimen.menu_vertical_margin_pct, menuV, true);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
                // Margin is screen height times the fraction in the dimen resource. For example,
                // 0.1 on a screen 2000 pixels high gives 200 pixels above and below the list.
                int margin = (int)(getResources().getDisplayMetrics().heightPixels * menuV.getFloat());
                lp.bottomMargin = lp.topMargin = margin;
                progress.setVisibility(View.GONE);

                //Set adapters and show the recycler view.
                recyclerView.setAdapter(new SubMenuAdapter(context, menus, systemFunction, changeFragmentListener));
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Make call to get menus
     */
    private void getMenus() {
        /** Get menu's either from the arguments of executing a web service call to get them.*/

        if (popMySelfAfterPassThrough) return; // this fragment is about to pop itself, no work needed

        //Obtain menus from web service call on non ui thread
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {

            // if menus already existed in setArguments, don't overwrite them by not calling
            // the web service again.
            if (skipLoadingMenus) {
                // Cleared so the skip applies to one load only.
                IceLogger.d(TAG, "skipped loading menus");
                skipLoadingMenus = false;
            } else {
                // Read into a local variable; the service is called only when there are no menus
                // yet, null or empty, and the field is set once at the end.
                List<GenericMenu> loadedMenus = menus;
                if (loadedMenus == null || loadedMenus.size() == 0) {
                    // build request
                    if (systemFunction.equalsIgnoreCase("viewalltransportation")) {
                        ServiceResponse response;
                        JSONBuilder body = new JSONBuilder();
                        body.addField("guestId", user.guestUserId);
                        body.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        body.addField("device", GlobalSettings.getInstance().deviceId);
                        // The transportation view-all screen lists boarding pass details as its
                        // menus; a failed call leaves loadedMenus unchanged, so the no-data label is
                        // shown.
                        response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/getUserAirlineInfo", body.toString()); // api call to get all Airline Information
                        // Only the success path changes loadedMenus, and a null parse gives an
                        // empty list, so both cases end in the no-data label.
                        if (response.success()) {

                            AirlineInfo airlineInfo = AirlineInfo.parseJson(response.mResponse);
                            if (airlineInfo == null)
                                loadedMenus = Collections.emptyList();
                            else {
                                // use the boarding pass details as menus
                                loadedMenus = new ArrayList<>(airlineInfo.passBoardingInfo.passBoardingDetail);
                            }
                        }
                    } else {
                        // Posts to the url argument relative to the service base url, with guest,
                        // language and device fields.
                        ServiceResponse response;
                        JSONBuilder body = new JSONBuilder();
                        body.addField("guestId", user.guestUserId);
                        body.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        body.addField("device", GlobalSettings.getInstance().deviceId);
                        // only add the MenuId and MainMenuId fields for the links menu
                        if (systemFunction.equals("Links Menu")) {
                            body.addField("menuId", menuId);
                            // mainMenuId carries the default set in onCreate when none was passed.
                            body.addField("mainmenuId", mainMenuId);
                        }
                        // The store id is left out when it is null or empty.
                        if (!TextUtils.isEmpty(storeId))
                            body.addField("storeId", storeId);
                        response = Utility.post(GlobalSettings.getInstance().icsUrl + url, body.toString());

                        if (response.success()) {
                            // Copied into an ArrayList so the airline entries can be inserted into
                            // it below.
                            loadedMenus = new ArrayList<>(CardMenu.parseJsonList(response.mResponse));
                            // If system function is Transportation, we need to check for AirLine Information section.
                            if (systemFunction.equalsIgnoreCase("Transportation"))// Check for Transportation Sections
                            {
                                JSONBuilder jsonBuilder = new JSONBuilder();
                                jsonBuilder.addField("guestId", user.guestUserId);
                                jsonBuilder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                                jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                                response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/GetTransportationSections", jsonBuilder.toString());
                                if (response.success()) {
                                    TransportationInfo transportationInfo = TransportationInfo.parseJson(response.mResponse);

                                    if (transportationInfo != null && transportationInfo.transportationSections != null) {
                                        boolean boolAriline = false;
                                        int airlineIndex = 0;

                                        for (int i = 0; i < transportationInfo.transportationSections.size(); i++) {
                                            // Finds the first section whose system function is the
                                            // airline one, ignoring case.
                                            if (transportationInfo.transportationSections.get(i).systemFunction.equalsIgnoreCase("Airline Information")) {
                                                airlineIndex = i;
                                                boolAriline = true;
                                                break;
                                            }
                                        }

                                        //If Airline Information exists add to menu
                                        if (boolAriline) {
                                            jsonBuilder=new JSONBuilder();
                                            jsonBuilder.addField("guestId", user.guestUserId);
                                            jsonBuilder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                                            jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                                            response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/getUserAirlineInfo", jsonBuilder.toString()); // api call to get all Airline Information
                                            // An airline section first in the section list puts
                                            // the airline menus at the front, otherwise at the
                                            // end. For example, sections [Airline, Taxi] give
                                            // index 0, and [Taxi, Airline] with 4 menus give index
                                            // 4.
                                            int indexToAdd = airlineIndex == 0 ? 0 : loadedMenus.size();
                                            if (response.success()) {
                                                AirlineInfo airlineInfo = AirlineInfo.parseJson(response.mResponse);
                                                if (airlineInfo != null) {
                                                    if (airlineInfo.orderedAirlineMenus != null) {
                                                        // Walking backwards while always inserting at the
                                                        // same index keeps the list's order. For example,
                                                        // [X, Y] inserted at 0 adds Y, then X in front of
                                                        // it, giving X, Y.
                                                        for (int i = (airlineInfo.orderedAirlineMenus.size() - 1); i >= 0; i--) {
                                                            loadedMenus.add(indexToAdd, airlineInfo.orderedAirlineMenus.get(i));
                                                        }
                                                    } else if (airlineInfo.arrivalDeparturesInfo.sectionOrder.equals("null") && airlineInfo.arrivalDeparturesInfo.systemFunction.equals("Flight Information"))
                                                        loadedMenus.add(indexToAdd, airlineInfo.passBoardingInfo);
                                                    else if (airlineInfo.passBoardingInfo.sectionOrder.equals("null") && airlineInfo.passBoardingInfo.systemFunction.equals("Airline Information")) {
                                                        // When one section's sectionOrder is the text "null"
                                                        // with the matching system function, only the other
                                                        // section is added.
                                                        loadedMenus.add(indexToAdd, airlineInfo.arrivalDeparturesInfo);
                                                    } else {
                                                        // Both are added at the same index, and
                                                        // arrivalDeparturesInfo goes in last, so it ends up
                                                        // in front of passBoardingInfo.
                                                        loadedMenus.add(indexToAdd, airlineInfo.passBoardingInfo);
                                                        loadedMenus.add(indexToAdd, airlineInfo.arrivalDeparturesInfo);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Set only after a load attempt. When a call fails, the list as it was read
                    // into loadedMenus is put back.
                    menus = loadedMenus;
                }
            }

            // Read into a local variable so the check uses one value of the field, which this
            // background thread has just written.
            List<GenericMenu> currentMenus = menus;
            if (currentMenus != null && currentMenus.size() > 0)
                //We have menus, so let's build on UI thread
                safeRunOnUiThread(this::initializePaging);
            else
                //We do not have results
                safeRunOnUiThread(() -> {
                    // With no menus, the view-all button is hidden too, not only the list.
                    progress.setVisibility(View.GONE);
                    viewAllButton.setVisibility(View.GONE);
                    noDataLabel.setVisibility(View.VISIBLE);
                });
        });
    }

    /**
     * Get this {@link MenuFragment} id tag for tracking purposes
     *
     * @return Returns fragment id tag
     */
    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

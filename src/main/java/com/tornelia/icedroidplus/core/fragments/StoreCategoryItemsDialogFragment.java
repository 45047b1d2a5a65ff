/*
 * Shows the items of one store category in a grid, loaded from the store service for the cart's
 * order time, and lets the user finish with a Done button. onCreate gets the activity-scoped
 * StoreIceViewModel and reads the "category" and "upsell" arguments, and onCreateView sizes the
 * dialog. loadFragment wires the buttons and starts an AsyncTask. The task posts store, language,
 * category and a UTC order time, then parses the reply into StoreItem objects tagged with the
 * category. onPostExecute either fills the grid and swaps the progress bar for the content, or
 * dismisses the dialog when no items came back.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.StoreItemsAdapter;
import com.tornelia.icedroidplus.core.domain.StoreCategory;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.utility.SnackBarUtils;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.List;

import org.joda.time.DateTimeZone;

public class StoreCategoryItemsDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "StoreCategoryItemsDialogFragment";

    /**
     * Called when the user taps Done, just before the dialog dismisses; the close button and the
     * automatic dismiss on an empty result do not call it.
     */
    public interface OnStoreCategoryDialogCompletedListener {
        void onStoreCategoryDialogCompleted();
    }

    private LinearLayout content;
    private ProgressBar progress;
    private GridView categoryItemList;
    private ButtonPlus done;

    private StoreCategory selectedCategory;
    /**
     * Passed to the adapter unchanged; it does not affect the request or the upsell flag set on
     * each item.
     */
    private boolean isUpSell;

    private StoreIceViewModel mStoreIceViewModel;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute. It stays null when there is no cart or the request fails, and that makes
     * onPostExecute close the dialog.
     */
    private List<StoreItem> storeItems;


    private OnStoreCategoryDialogCompletedListener onStoreCategoryDialogCompletedListener;

    /**
     * Handed to the adapter. It reads view when it fires, so the snackbar anchors to the main
     * content only while the fragment's view exists.
     */
    private final StoreItemDetailDialogFragment.OnUpSellItemAddedListener onUpSellItemAddedListener = () -> SnackBarUtils.showStoreItemAddedSnackbar(view.findViewById(R.id.storecategoryitemsdialog_mainContent), requireActivity());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping the provider to the activity makes the fragment share one StoreIceViewModel
        // instance, which supplies the cart, store id, store info and store type used below.
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);

        if (getArguments() != null) {
            // Stays null without arguments, yet loadFragment and the background task read its
            // fields directly.
            selectedCategory = getArguments().getParcelable("category");
            isUpSell = getArguments().getBoolean("upsell");
        }
    }

    @Override
    protected void setIceDescriptions() {
        done.setText(IceDescriptions.get("stores", "upsellDoneLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_category_items_dialog_fragment_layout);

        ViewGroup.LayoutParams params = view.getWrappedView().getLayoutParams();

        int width;
        int height;
        // Tablets get a fixed dp size from resources. Phones take the full display size in pixels,
        // and COMPLEX_UNIT_PX returns it unchanged, so 1080 stays 1080.
        if (Utility.isTabletDevice(getActivity())) {
            width = getResources().getInteger(R.integer.form_dialog_width);
            height = getResources().getInteger(R.integer.form_dialog_height);

            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        } else {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;

            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }

        view.getWrappedView().setLayoutParams(params);
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    /**
     * May stay unset or be null; the Done handler checks before calling it.
     */
    public void setOnStoreCategoryDialogCompletedListener(OnStoreCategoryDialogCompletedListener listener) {
        onStoreCategoryDialogCompletedListener = listener;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storecategoryitemsdialog_main).setBackground(mTheme.colorServicesBgGradient(context));
        view.findViewById(R.id.storecategoryitemsdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

        // On tablets the header back button closes the dialog. On phones the Done container is
        // styled with the header gradient instead.
        if (Utility.isTabletDevice(getActivity())) {
            ImageButton close = view.findViewById(R.id.storecategoryitemsdialog_back);
            close.setImageDrawable(mTheme.navBackButtonSelector(context));
            close.setOnClickListener(v -> dismissAllowingStateLoss());
        } else {
            view.findViewById(R.id.storecategoryitemsdialog_donecontainer).setBackground(mTheme.colorHeaderBgGradient(context));
        }

        done = (ButtonPlus) view.findViewById(R.id.storecategoryitemsdialog_done);
        done.setBackground(mTheme.rectRoundCornerActiveColor(context));
        done.setOnClickListener(v ->
        {
            if (onStoreCategoryDialogCompletedListener != null) {
                onStoreCategoryDialogCompletedListener.onStoreCategoryDialogCompleted();
            }

            dismissAllowingStateLoss();
        });

        categoryItemList = (GridView) view.findViewById(R.id.storecategoryitemsdialog_categoryitems);
        ((TextView) view.findViewById(R.id.storecategoryitemsdialog_title)).setText(selectedCategory.title);

        content = (LinearLayout) view.findViewById(R.id.storecategoryitemsdialog_content);
        progress = (ProgressBar) view.findViewById(R.id.storecategoryitemsdialog_progress);

        // executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
        // instead of queuing on the serial default. The store type it receives is read as
        // params[0].
        new AsyncTask<StoreType, Void, Void>() {
            @Override
            protected Void doInBackground(StoreType[] params) {
                IceStoreCartManager cart = mStoreIceViewModel.mStoreIceModel.CART;

                // With no cart, storeItems is never set, so onPostExecute dismisses the dialog.
                if (cart == null) {
                    return null;
                }

                JSONBuilder builder = new JSONBuilder();

                builder.addField("storeId", mStoreIceViewModel.mStoreIceModel.STORE_ID);
                builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                builder.addField("categoryId", selectedCategory.id);

                // The cart's order time is moved to UTC before the ICS formatter prints it, so the
                // value sent does not depend on the device's time zone.
                String dateTime = IceCalendarManager.getDateTimeFormatICS("EH:m:s").print(cart.orderDateTime.withZone(DateTimeZone.UTC));
                builder.addField("dateTime", dateTime);
                // The endpoint is the ICS base URL plus the path that the store type supplies for
                // items by category.
                ServiceResponse serviceResponse = Utility.post(GlobalSettings.getInstance().icsUrl + params[0].getStoreItemsByCategoryUrl(), builder.toString());

                if (serviceResponse.success()) {
                    storeItems = StoreItem.parseJsonList(serviceResponse.mResponse, params[0], mStoreIceViewModel.mStoreIceModel.getSTORE_INFO());

                    // Each parsed item gets the category id as both top and sub menu id and the
                    // category name as sub menu name, and is always marked upsell.
                    for (StoreItem item : storeItems) {
                        item.topMenuId = selectedCategory.id;
                        item.subMenuId = selectedCategory.id;
                        item.subMenuName = selectedCategory.name;
                        item.upsell = true;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment may have been detached while the request ran; in that case the
                // views are left untouched.
                if (getActivity() != null) {
                    // A null or empty list, from a failed request, a missing cart or a category
                    // with no items, closes the dialog instead of showing an empty grid.
                    if (storeItems != null && storeItems.size() > 0) {
                        categoryItemList.setAdapter(new StoreItemsAdapter(StoreCategoryItemsDialogFragment.this, storeItems, isUpSell, onUpSellItemAddedListener));
                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mStoreIceViewModel.STORE_TYPE);
    }
}

/*
 * Shows a dialog listing store categories that the cart does not yet contain, so the guest can add
 * items from them. loadFragment wires the views, then fetches the store's categories on a
 * background thread and drops each one already named by a cart item. Back on the main thread it
 * either fills the grid or dismisses the dialog when nothing is left. The store id and cart come
 * from a view model scoped to the activity, and tapping a category opens a child items dialog
 * whose completion also closes this one.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.StoreCategory;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * <p/>
 * Dialog for upselling store categories not yet in the cart
 * <p/>
 */
public class StoreUpsellDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "StoreUpsellDialogFragment";

    private TextView description;
    private GridView categoryList;
    private ProgressBar progress;
    private LinearLayout content;
    private Button done;

    /**
     * Written in doInBackground and read in onPostExecute; stays null when the request fails.
     */
    private List<GenericMenu> categories;

    private StoreIceViewModel mStoreIceViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the cart read here is the same one other fragments of that
        // activity hold.
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);
    }

    @Override
    protected void setIceDescriptions() {
        done.setText(IceDescriptions.get("stores", "upsellDoneLabel"));
        description.setText(IceDescriptions.get("stores", "upsellText"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_upsell_dialog_fragment_layout);

        // Get params of dialog and set them to move the dialog depending on which screen size.
        ViewGroup.LayoutParams mLayoutParams = view.getWrappedView().getLayoutParams();

        // On tablets the integer resources are taken as dp and converted to pixels, e.g. 600 at
        // density 2.0 gives 1200 px. On phones the dialog takes the full display size, and
        // applyDimension with COMPLEX_UNIT_PX returns the pixel count unchanged.
        if (Utility.isTabletDevice(getActivity())) {
            int mWidth = getResources().getInteger(R.integer.form_dialog_width);
            int mHeight = getResources().getInteger(R.integer.form_dialog_height);
            mLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidth, getResources().getDisplayMetrics());
            mLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeight, getResources().getDisplayMetrics());
        } else {
            int mWidth = getResources().getDisplayMetrics().widthPixels;
            int mHeight = getResources().getDisplayMetrics().heightPixels;
            mLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mWidth, getResources().getDisplayMetrics());
            mLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mHeight, getResources().getDisplayMetrics());
        }

        view.getWrappedView().setLayoutParams(mLayoutParams);

        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storeupselldialog_main).setBackground(mTheme.colorServicesBgGradient(context));
        view.findViewById(R.id.storeupselldialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

        // Tablets get a close button in the header; phones instead get the header gradient on the
        // done bar.
        if (Utility.isTabletDevice(getActivity())) {
            ImageButton close = view.findViewById(R.id.storeupselldialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(v -> dismissAllowingStateLoss());
        } else {
            view.findViewById(R.id.storeupselldialog_donecontainer).setBackground(mTheme.colorHeaderBgGradient(context));
        }

        done = (Button) view.findViewById(R.id.storeupselldialog_done);
        done.setBackground(mTheme.rectRoundCornerActiveColor(context));
        done.setOnClickListener(v -> completeUpsell());

        description = (TextView) view.findViewById(R.id.storeupselldialog_description);
        categoryList = (GridView) view.findViewById(R.id.storeupselldialog_categories);
        // Two columns on tablets, one on phones.
        categoryList.setNumColumns(Utility.isTabletDevice(getActivity()) ? 2 : 1);
        categoryList.setOnItemClickListener((parent, v, position, id) -> {
            GenericMenu category = (GenericMenu) parent.getItemAtPosition(position);

            //Show store items dialog for this category
            Bundle data = new Bundle();
            data.putParcelable("category", category);
            // Marks the items dialog as opened from the upsell flow.
            data.putBoolean("upsell", true);

            StoreCategoryItemsDialogFragment dialogFragment = new StoreCategoryItemsDialogFragment();
            dialogFragment.setArguments(data);
            // Finishing the items dialog also dismisses this upsell dialog rather than returning
            // to the category list.
            dialogFragment.setOnStoreCategoryDialogCompletedListener(() -> completeUpsell());

            // Shown through the child fragment manager, so it is tied to this dialog's lifecycle.
            dialogFragment.show(getChildFragmentManager(), "StoreCategoryItemsDialogFragment");
        });

        content = (LinearLayout) view.findViewById(R.id.storeupselldialog_content);

        //Set loading progress
        progress = (ProgressBar) view.findViewById(R.id.storeupselldialog_progress);

        //Download store categories
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                //Load store categories from server
                JSONBuilder args = new JSONBuilder();
                args.addField("storeId", mStoreIceViewModel.mStoreIceModel.STORE_ID);
                args.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                args.addField("device", GlobalSettings.getInstance().deviceId);
                // The cart's order time is converted to UTC before formatting, so the server
                // receives the same value whatever the device time zone.
                args.addField("dateTime", IceCalendarManager.getDateTimeFormatICS("EH:m:s").print(mStoreIceViewModel.mStoreIceModel.CART.orderDateTime.withZone(DateTimeZone.UTC))); //We need to adjust to UTC

                // Blocking post made on the pool thread; the URL path depends on the store type
                // held by the view model.
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + mStoreIceViewModel.STORE_TYPE.getStoreCategoriesUrl(), args.toString());

                if (response.success()) {
                    categories = StoreCategory.parseJsonList(response.mResponse);

                    //Remove any store categories from list that already exists in cart
                    for (StoreItem item : mStoreIceViewModel.mStoreIceModel.CART.getItems()) {

                        // Each cart item removes at most the first category whose name equals the
                        // item's category.
                        GenericMenu exists = null;

                        for (GenericMenu existing : categories) {
                            if (item.category.equals(existing.name)) {
                                exists = existing;
                                break;
                            }
                        }

                        // With no match, exists stays null and remove(null) drops only a null
                        // element if the list holds one. A second cart item of an already removed
                        // category therefore removes nothing.
                        categories.remove(exists);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The task can finish after the fragment is detached; with no activity the result
                // is dropped and no view is touched.
                if (getActivity() != null) {
                    if (categories != null && categories.size() > 0) {
                        categoryList.setAdapter(new MenuAdapter(getActivity(), categories));

                        //Show content
                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                    } else {
                        // An empty or failed load closes the dialog straight away, since there is
                        // nothing to offer.
                        completeUpsell();
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void completeUpsell() {
        // Dismissing with state loss allowed lets this run even after the activity has saved its
        // state, as can happen from the background task's callback.
        dismissAllowingStateLoss();
    }
}

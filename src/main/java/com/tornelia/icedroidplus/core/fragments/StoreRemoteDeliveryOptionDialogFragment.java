/*
 * Dialog that lists the store's delivery options and records the guest's pick in the cart. It
 * reads the delivery selection from the activity-scoped StoreIceViewModel shared with the other
 * store screens, and shows the selection's title and each option's label. A tap stores the option
 * id in CART.deliveryOption. Poolside then opens the location dialog; any other option clears the
 * cart's delivery location. setIceDescriptions is empty because all the text comes from the store
 * data.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.domain.StoreRemotePages;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice of delivery option (the store's delivery selection page). Poolside asks for the
 * location next; the others drop a location given before.
 */
public class StoreRemoteDeliveryOptionDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";

    private StoreIceViewModel mStoreIceViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this dialog and the other store fragments of that activity
        // share one model and one cart.
        mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_remote_delivery_option_dialog_fragment_layout);
        // Tapping outside does not close the dialog; a choice in the list ends it.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storedeliveryoptiondialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        // Read once: the rows and the click handler both index this same options list.
        final StoreRemotePages.DeliverySelection selection = mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection;
        ((TextView) view.findViewById(R.id.storedeliveryoptiondialog_title)).setText(selection.title);
        List<String> labels = new ArrayList<>();
        for (StoreRemoteDeliveryOption option : selection.options) {
            labels.add(option.label);
        }
        ListView list = view.findViewById(R.id.storedeliveryoptiondialog_options);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.options_list_item_layout, R.id.optionslistitem_text, labels));
        list.setOnItemClickListener((parent, row, position, id) -> {
            String optionId = selection.options.get(position).id;
            mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = optionId;
            // Matching ignores case, so "Poolside" also opens the location step. The location
            // dialog goes on the parent's fragment manager so it outlives this dialog, which
            // dismisses right after.
            if ("poolside".equalsIgnoreCase(optionId)) {
                new StoreRemoteDeliveryLocationDialogFragment().show(getParentFragmentManager(), StoreRemoteDeliveryLocationDialogFragment.TAG);
            } else {
                // Clears a location left from an earlier poolside choice, so it is not kept with
                // an option that has no location.
                mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = "";
            }
            dismissAllowingStateLoss();
        });
    }

    @Override
    protected void setIceDescriptions() {
    }
}

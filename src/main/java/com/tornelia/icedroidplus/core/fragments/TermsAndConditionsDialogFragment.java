/*
 * Shows the current store's policy title and description in a dialog, taking both from the store
 * info in an activity-scoped view model. onCreate obtains the view model, onCreateView inflates
 * and sizes the dialog, and loadFragment colours the header, sets up the tablet back button and
 * fills the two texts.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

public class TermsAndConditionsDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "TermsAndConditionsDialogFragment";

    private StoreIceViewModel mStoreIceViewModel;

    @Override
    protected void setIceDescriptions() {
        //NOOP
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_terms_and_conditions_dialog_fragment_layout);

        // Get params of dialog and set them to move the dialog depending on which screen size.
        ViewGroup.LayoutParams mLayoutParams = view.getWrappedView().getLayoutParams();

        // Tablets use the integer resources as dp, e.g. 600 at density 2.0 becomes 1200 px. Phones
        // take the full display size, which applyDimension with COMPLEX_UNIT_PX passes through
        // unchanged.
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

        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException when no activity is attached, instead of
        // passing null to the provider.
        mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storetermsdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

        // Only tablets show and wire the back button; on phones it keeps whatever visibility the
        // layout gives it.
        if (Utility.isTabletDevice(getActivity())) {
            ImageButton back = view.findViewById(R.id.storetermsdialog_back);
            back.setImageDrawable(mTheme.navBackButtonSelector(context));
            back.setOnClickListener(v -> dismissAllowingStateLoss());
            back.setVisibility(View.VISIBLE);
        }

        TextView title = view.findViewById(R.id.storetermsdialog_title);
        // Needs mStoreIceViewModel, assigned in onCreate.
        title.setText(mStoreIceViewModel.mStoreIceModel.STORE_INFO.policyTitle);

        TextView description = view.findViewById(R.id.storetermsdialog_description);
        description.setText(mStoreIceViewModel.mStoreIceModel.STORE_INFO.policyDescription);

    }
}

/*
 * Asks the user whether to keep the delivery location remembered under the IceCache key
 * "deliveryLocation". Title, detail, image and button labels come from locationRemembered in the
 * activity-scoped store view model. Keep copies the cached location into the cart. Change clears
 * both the cache and the cart and opens StoreRemoteDeliveryLocationDialogFragment. When a parent
 * StoreOrderDialogFragment was given, it is told about each dismissal. Back is swallowed unless
 * the "DeliveryOptLocation" argument was true.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

public class StoreRemoteDeliveryLocationRememberedDialogFragment
        extends BaseIceDialogFragment {

    public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";
    /**
     * Read from the "DeliveryOptLocation" argument and cleared after the first back press it
     * handles.
     */
    private boolean isDeliveryOptionLocation = false;
    /**
     * Null when the no-argument constructor is used, which is also how the framework recreates
     * fragments, so every use checks for null.
     */
    private StoreOrderDialogFragment mStoreOrderDialogFragment;

    private StoreIceViewModel mStoreIceViewModel;

    /**
     * No-argument constructor the framework needs to recreate this fragment.
     */
    public StoreRemoteDeliveryLocationRememberedDialogFragment() {
        // Explicit Constructor
    }

    public StoreRemoteDeliveryLocationRememberedDialogFragment(StoreOrderDialogFragment parentDialogFragment) {
        this.mStoreOrderDialogFragment = parentDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        super.onCreateView(inflater, R.layout.store_remote_delivery_location_remembered);

        // With no arguments bundle the call throws and the exception is swallowed, so the flag
        // stays false and back stays blocked.
        try {
            isDeliveryOptionLocation = getArguments().getBoolean("DeliveryOptLocation",false);
        }
        catch(Exception ex) {
        }

        // set layout state
        ViewGroup.LayoutParams layout = view.getWrappedView().getLayoutParams();
        // Same sizing as the help dialog but with the form dialog resource values: dip on tablets,
        // full display pixels on phones.
        if(Utility.isTabletDevice(getActivity())) {
            Integer width = getResources().getInteger(R.integer.form_dialog_width);
            Integer height = getResources().getInteger(R.integer.form_dialog_height);
            layout.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            layout.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        }
        else {
            Integer width = getResources().getDisplayMetrics().widthPixels;
            Integer height = getResources().getDisplayMetrics().heightPixels;
            layout.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            layout.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }
        view.getWrappedView().setLayoutParams(layout);

        // do not cancel dialog when touched outside
        getDialog().setCanceledOnTouchOutside(false);

        // The listener gets every key event, down and up. Clearing the flag during the first back
        // event means a later event for the same key is consumed instead of dismissing a second
        // time.
        getDialog().setOnKeyListener((dialogInterface, i, event) -> {

            boolean consume = false;

            if (i == KeyEvent.KEYCODE_BACK ) {

                // consume the back key unless this screen was opened as the delivery option location
                consume = true;
                if(isDeliveryOptionLocation )
                {
                    // Returning false lets the dialog's own back handling run too, after the
                    // parent has been told about the forced dismissal.
                    consume = false;
                    isDeliveryOptionLocation = false;
                    if (mStoreOrderDialogFragment != null)
                        mStoreOrderDialogFragment.locationScreenForcedDismissed();
                    dismissAllowingStateLoss();
                }

            }
            return consume;
        });

        return view;
    }

    @Override
    protected void setIceDescriptions() {
        ;
    }

    @Override
    protected void loadFragment() {

        // header
        view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_header)
                .setBackground(mTheme.colorHeaderBgGradient(context));

        ImageView background = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_image);
        TextView title = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_title);
        TextView subtitle = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_subtitle);
        TextView location = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_location);

        Button change = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_change_location);
        change.setBackground(mTheme.rectRoundCornerActiveColor(context));
        Button keep = view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_keep_location);
        keep.setBackground(mTheme.rectRoundCornerActiveColor(context));


        // load background image
        IceImageManager.getInstance().loadImage(
                getActivity(), mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationRemembered.imageOriginal,
                background);
        title.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationRemembered.title);
        subtitle.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationRemembered.detail);
        // Shows an empty location when nothing has been cached.
        location.setText(IceCache.get(context,
                "deliveryLocation", ""));

        // Options are matched by id ignoring case: "yes" sets up the keep button and "no" the
        // change button. Any other id is ignored, and a button with no matching option keeps its
        // layout text and has no click action.
        for(StoreRemoteDeliveryOption option : mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationRemembered.options) {
            if(option.id.equalsIgnoreCase("yes")) {
                keep.setText(option.label);
                keep.setOnClickListener(click -> {
                    // The cache is read again when the button is clicked, so the cart gets the
                    // value stored at that moment.
                    mStoreIceViewModel.mStoreIceModel.CART.deliverLocation =
                            IceCache.get(context,
                                    "deliveryLocation", "");
                    if (mStoreOrderDialogFragment != null)
                        mStoreOrderDialogFragment.locationScreenDismissed();
                    dismissAllowingStateLoss();
                });
            }

            if(option.id.equalsIgnoreCase("no")) {
                change.setText(option.label);
                change.setOnClickListener(click -> {
                    // clear location cache
                    IceCache.put(context, "deliveryLocation", "");
                    mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = "";
                    // Without a parent the location dialog is shown on its own. With one, the
                    // parent is passed on to it and told this screen has closed before it is
                    // dismissed.
                    if (mStoreOrderDialogFragment == null) {
                        StoreRemoteDeliveryLocationDialogFragment fragment = new StoreRemoteDeliveryLocationDialogFragment();
                        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), fragment.getTag());
                    } else {
                        StoreRemoteDeliveryLocationDialogFragment fragment = new StoreRemoteDeliveryLocationDialogFragment(mStoreOrderDialogFragment);
                        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), fragment.getTag());
                        mStoreOrderDialogFragment.locationScreenDismissed();
                    }
                    dismissAllowingStateLoss();
                });
            }
        }

        view.findViewById(R.id.store_remote_delivery_location_remembered_dialog_imagegradient)
                .setBackground(mTheme.blackTransGradient(context));

        // image used by the base dialog fragment
        baseImage = background;
    }
}

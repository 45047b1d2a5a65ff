/*
 * Captures where a remote store order should be delivered, by typed text, a QR scan in the capture
 * activity, or an NFC read in NFCIceActivity. Each path writes the chosen value to the cart's
 * deliverLocation in the activity-scoped view model, tells the parent order dialog, and dismisses.
 * onCreate gets the view model first, because onCreateView and loadFragment both read its model.
 * onCreateView sizes the dialog and installs the back-key rules, while loadFragment shows only the
 * capture options named in STORE_DELIVERY_INFO.locationCapture. Scan results come back through
 * onRequestPermissionsResult and onActivityResult, keyed by request codes 1111, 240 and 1112.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.acker.simplezxing.activity.CaptureActivity;
import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.ActiveImageButton;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.NFCIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

public class StoreRemoteDeliveryLocationDialogFragment extends BaseIceDialogFragment {
    /**
     * Used as the log tag for every IceLogger call in this class.
     */
    public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";

    /**
     * Set while the clear-cart confirmation is showing, so repeated back presses do not stack a
     * second alert; the gray button and the location-option back path reset it.
     */
    private boolean cancelInProgress = false;

    /**
     * Filled in loadFragment from the matching option's instruction text, and left null when that
     * option is not offered.
     */
    private String qrScanPrompt;
    private String nfcScanPrompt;

    /**
     * True when the argument "DeliveryOptLocation" is set; the back key then just closes the
     * dialog instead of offering to clear the cart.
     */
    private boolean isDeliveryOptionLocation = false;
    private EditTextPlus manualEditText;
    private LinearLayout qrLayout;
    private StoreIceViewModel mStoreIceViewModel;

    /**
     * Parent order dialog to notify on dismissal; it is null when the no-argument constructor is
     * used, so every call on it is null-checked.
     */
    private StoreOrderDialogFragment mStoreOrderDialogFragment;
    public StoreRemoteDeliveryLocationDialogFragment() {}
    public StoreRemoteDeliveryLocationDialogFragment(StoreOrderDialogFragment storeOrderDialogFragment) {
        this.mStoreOrderDialogFragment = storeOrderDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the provider to the activity makes this fragment share the same cart and store
        // model as the activity's other screens.
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        super.onCreateView(inflater, R.layout.store_remote_delivery_location);
        try {
            // getArguments() returns null when no bundle was attached; the catch absorbs that and
            // leaves the flag false.
            isDeliveryOptionLocation = getArguments().getBoolean("DeliveryOptLocation", false);
        } catch (Exception e) {
            //Just in case..
        }

        // Set the size and positioning (resize) for absolute position layout
        ViewGroup.LayoutParams layoutParams = this.view.getWrappedView().getLayoutParams();

        // On tablets the dialog takes fixed dp sizes from resources, converted to pixels; for
        // example, 600 dp at density 2.0 gives 1200 px.
        if (Utility.isTabletDevice(getActivity())) {
            int dpWidth = getResources().getInteger(R.integer.form_dialog_width);
            int dpHeight = getResources().getInteger(R.integer.form_dialog_height);
            int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getResources().getDisplayMetrics());
            int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics());
            layoutParams.width = pxWidth;
            layoutParams.height = pxHeight;
        } else {
            // On phones the dialog fills the display; applyDimension with COMPLEX_UNIT_PX returns
            // the value unchanged, so the "dp" variables actually hold pixels.
            int pxWidth = getResources().getDisplayMetrics().widthPixels;
            int pxHeight = getResources().getDisplayMetrics().heightPixels;
            int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxWidth, getResources().getDisplayMetrics());
            int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxHeight, getResources().getDisplayMetrics());
            layoutParams.width = dpWidth;
            layoutParams.height = dpHeight;
        }

        this.view.getWrappedView().setLayoutParams(layoutParams);
        // Outside touches cannot close it, so only the controls and the back rules below end the
        // dialog.
        getDialog().setCanceledOnTouchOutside(false);

        // Returning true consumes the key and keeps the dialog open; returning false lets normal
        // back handling continue.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK){
                // In location-option mode, back clears both flags, reports a forced dismissal to
                // the parent and closes the dialog.
                if (isDeliveryOptionLocation) {
                    isDeliveryOptionLocation = false;
                    cancelInProgress = false;
                    if (mStoreOrderDialogFragment != null) {
                        mStoreOrderDialogFragment.locationScreenForcedDismissed();
                    }
                    dismissAllowingStateLoss();
                    return false;
                }
                // With no delivery location yet and no prompt open, back asks whether to clear the
                // cart. If a location is already set, or the prompt is showing, back is swallowed
                // by the final return true.
                if (Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation) && cancelInProgress == false) {
                    cancelInProgress = true;
                    IceAlertDialog alertDialog = new IceAlertDialog(getActivity());
                    alertDialog.setMessage(IceDescriptions.get("stores", "clearCartConfirmationText"));
                    alertDialog.setGrayButton(IceDescriptions.get("stores", "cancelLabel"));
                    alertDialog.setGrayButtonClickListener((v1) -> {
                        cancelInProgress = false;
                        alertDialog.dismiss();
                    });
                    alertDialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
                    alertDialog.setRedButtonClickListener((v1) -> {
                        // The cancellation is reported with the cart before clearCart empties it.
                        // The alert, this dialog and the host activity are then closed in that
                        // order.
                        ActivityAccess.getInstance().onOrderCanceled(mStoreIceViewModel.mStoreIceModel.CART);
                        mStoreIceViewModel.mStoreIceModel.CART.clearCart();
                        alertDialog.dismiss();
                        getDialog().dismiss();
                        getActivity().finish();
                    });
                    alertDialog.show();
                    return false;
                }
                return true;
            }
            return false;
        });
        return this.view;
    }

    @Override
    protected void loadFragment() {
        // Location capture header
        this.view.findViewById(R.id.store_remote_delivery_location_dialog_header).setBackground(this.mTheme.colorHeaderBgGradient(this.context));

        // Setup layout options
        final LinearLayout manualLayout = this.view.findViewById(R.id.store_remote_delivery_location_dialog_manual_layout);
        // Kept as a field because the permission callback hides it when camera access is denied.
        this.qrLayout = (LinearLayout) this.view.findViewById(R.id.store_remote_delivery_location_dialog_qr_layout);
        final LinearLayout nfcLayout = this.view.findViewById(R.id.store_remote_delivery_location_dialog_nfc_layout);
        final LinearLayout submitContainer = this.view.findViewById(R.id.store_remote_delivery_location_dialog_submit_container);
        this.qrLayout.setOnClickListener((v) -> triggerQRScan());
        nfcLayout.setOnClickListener((v) -> triggerNfcScan());

        // Setup fields
        ImageView locationImageView = this.view.findViewById(R.id.store_remote_delivery_location_dialog_image);
        TextView locationTitleView = this.view.findViewById(R.id.store_remote_delivery_location_dialog_title);
        TextView locationSubtitleView = this.view.findViewById(R.id.store_remote_delivery_location_dialog_subtitle);

        final TextView manualLabel = this.view.findViewById(R.id.store_remote_delivery_location_dialog_manual_label);
        final TextView qrLabel = this.view.findViewById(R.id.store_remote_delivery_location_dialog_qr_label);
        final TextView nfcLabel = this.view.findViewById(R.id.store_remote_delivery_location_dialog_nfc_label);

        final TextView helpLabel = this.view.findViewById(R.id.store_remote_delivery_location_dialog_help_label);
        final TextView changeDeliveryLabel = this.view.findViewById(R.id.store_remote_delivery_location_dialog_change_delivery_label);
        // With only one delivery option there is nothing to change to; INVISIBLE hides the link
        // but keeps its space in the layout.
        if (mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1) {
            //Then do not show link to Select Delivery (change option)
            changeDeliveryLabel.setVisibility(View.INVISIBLE);
        }

        this.manualEditText = (EditTextPlus) this.view.findViewById(R.id.store_remote_delivery_location_dialog_manual_edittext);
        this.manualEditText.setHintTextColor(this.mTheme.textHintSelector(this.context));
        this.manualEditText.setBackground(this.mTheme.fieldBgSelector(this.context));

        ActiveButtonPlus submitButton = this.view.findViewById(R.id.store_remote_delivery_location_dialog_submit);
        submitButton.setBackground(this.mTheme.rectRoundCornerActiveColor(this.context));

        ActiveImageButton closeButton = this.view.findViewById(R.id.store_remote_delivery_close);
        // Null-checked, so a layout without this view still loads.
        if (closeButton != null) {
            closeButton.setImageDrawable(this.mTheme.closePressedSelector(this.context));
            // A forced dismissal is reported, then the cart is asked to show the location dialog
            // again if it still requires one.
            closeButton.setOnClickListener((v) -> {
                if (mStoreOrderDialogFragment != null) {
                    mStoreOrderDialogFragment.locationScreenForcedDismissed();
                }
                dismissAllowingStateLoss();
                if (mStoreIceViewModel.mStoreIceModel.CART != null) {
                    mStoreIceViewModel.mStoreIceModel.CART.showDeliveryLocationDialogIfRequired(getActivity());
                }
            });
        }

        // When locationCapture is null, texts stay at their layout defaults and no option layout
        // is revealed here, though the submit handler below is still wired.
        if (mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture != null) {
            // Setup the large location image
            IceImageManager.getInstance().loadImage(getActivity(), mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.imageOriginal, locationImageView);

            // Setup location title and description
            locationTitleView.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.title);
            locationSubtitleView.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.detail);

            // Setup the layout options
            for (final StoreRemoteDeliveryOption option : mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.options) {
                if (option.id.equalsIgnoreCase("manual")) {
                    manualLabel.setText(option.label);
                    this.manualEditText.setHint(option.hint);
                    // The hint is cleared on first focus and is not restored when focus leaves.
                    this.manualEditText.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) this.manualEditText.setHint("");
                    });
                    manualLayout.setVisibility(View.VISIBLE);
                    // Tablets show only the submit button, while phones reveal the whole submit
                    // container, which gets a header gradient further down.
                    if (Utility.isTabletDevice(this.context)) {
                        submitButton.setVisibility(View.VISIBLE);
                    } else {
                        submitContainer.setVisibility(View.VISIBLE);
                    }
                }
                if (option.id.equalsIgnoreCase("qr")) {
                    this.qrScanPrompt = option.instruction;
                    qrLabel.setText(option.label);
                    this.qrLayout.setVisibility(View.VISIBLE);
                }
                if (option.id.equalsIgnoreCase("nfc")) {
                    // check for nfc
                    if (NfcAdapter.getDefaultAdapter(getActivity()) != null) {
                        this.nfcScanPrompt = option.instruction;
                        nfcLabel.setText(option.label);
                        nfcLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            helpLabel.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.helpAction);
            helpLabel.setOnClickListener((v) -> {
                StoreRemoteDeliveryLocationHelpDialogFragment locationHelpDialog = new StoreRemoteDeliveryLocationHelpDialogFragment();
                locationHelpDialog.show(((FragmentActivity)this.context).getSupportFragmentManager(), locationHelpDialog.getTag());
            });
            changeDeliveryLabel.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.cancelAction);
            // Switching delivery type opens the option picker and reports a normal, not forced,
            // dismissal before this dialog closes.
            changeDeliveryLabel.setOnClickListener((v) -> {
                StoreRemoteDeliveryOptionDialogFragment remoteDeliveryOptionDialog = new StoreRemoteDeliveryOptionDialogFragment();
                remoteDeliveryOptionDialog.show(((FragmentActivity)this.context).getSupportFragmentManager(), remoteDeliveryOptionDialog.getTag());
                if (mStoreOrderDialogFragment != null) {
                    mStoreOrderDialogFragment.locationScreenDismissed();
                }

                dismissAllowingStateLoss();
            });

            submitButton.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCapture.saveAction);
        }

        // Setup the submit button for manual entry
        submitButton.setOnClickListener((v) -> {
            // Empty text is ignored and the dialog stays open; otherwise this follows
            // setLocation's steps without logging.
            final String manualText = this.manualEditText.getText().toString();
            if (!Utility.isStringNullOrEmpty(manualText)) {
                this.mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = manualText;

                if (mStoreOrderDialogFragment != null) {
                    mStoreOrderDialogFragment.locationScreenDismissed();
                }
                dismissAllowingStateLoss();
            }
        });

        this.view.findViewById(R.id.store_remote_delivery_location_dialog_imagegradient).setBackground(this.mTheme.blackTransGradient(this.context));

        if (!Utility.isTabletDevice(getActivity())) {
            this.view.findViewById(R.id.store_remote_delivery_location_dialog_submit_container).setBackground(this.mTheme.colorHeaderBgGradient(this.context));
        }
        this.baseImage = locationImageView;
    }

    /**
     * Without camera permission this only requests it; onRequestPermissionsResult calls back here
     * once it is granted.
     */
    private void triggerQRScan() {
        // check for camera
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CHECK_CAMERA_PERMISSION_CODE);
        } else {
            final Intent qrScanIntent = new Intent(getActivity(), CaptureActivity.class);
            final Bundle bundle = new Bundle();
            // These bundle keys tell the capture activity to show qrScanPrompt as its hint;
            // request code 240 routes the result in onActivityResult.
            bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
            bundle.putString("KEY_HINT_TEXT", this.qrScanPrompt);
            qrScanIntent.putExtra("SETTING_BUNDLE", bundle);
            startActivityForResult(qrScanIntent, 240);
        }
    }

    private void triggerNfcScan() {
        // The NFC activity receives the prompt under KEY_PROMPT, and its result returns under
        // request code 1112.
        final Intent nfcScanIntent = new Intent(getActivity(), NFCIceActivity.class);
        nfcScanIntent.putExtra("KEY_PROMPT", this.nfcScanPrompt);
        startActivityForResult(nfcScanIntent, 1112);
    }

    /**
     * Shared end step for QR and NFC results: it stores the location, notifies the parent and
     * closes the dialog.
     */
    private void setLocation(final String location) {
        IceLogger.d(TAG, "Setting location: " + location);
        this.mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = location;
        if (mStoreOrderDialogFragment != null) {
            mStoreOrderDialogFragment.locationScreenDismissed();
        }

        dismissAllowingStateLoss();
    }

    /**
     * Distinguishes the camera request in onRequestPermissionsResult.
     */
    public static final int CHECK_CAMERA_PERMISSION_CODE = 1111;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CHECK_CAMERA_PERMISSION_CODE: {
                // An empty result array, as when the request is interrupted, changes nothing. A
                // denial hides the QR option so it cannot be tapped again in this dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerQRScan();
                } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    qrLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 240: {
                if (resultCode == Activity.RESULT_OK) {
                    // The QR text arrives in the "SCAN_RESULT" extra; any non-OK result is only
                    // logged and the dialog stays open.
                    IceLogger.d(TAG, "Results from qr scan: " + data.getStringExtra("SCAN_RESULT"));
                    this.setLocation(data.getStringExtra("SCAN_RESULT"));
                } else {
                    IceLogger.e(TAG, "Error from qr scanner");
                }
                break;
            }
            case 1112: {
                if (resultCode == Activity.RESULT_OK) {
                    // The NFC activity returns the location as the intent's data URI, stored in
                    // its string form.
                    IceLogger.d(TAG, "Results from nfc scan: " + data.getData().toString());
                    this.setLocation(data.getData().toString());
                } else {
                    IceLogger.e(TAG, "Error from nfc scanner");
                }
                break;
            }
            default:
                IceLogger.d(TAG, "Unknown activity returning results, ignore.");
        }
    }
    @Override
    protected void setIceDescriptions() {
    }

}

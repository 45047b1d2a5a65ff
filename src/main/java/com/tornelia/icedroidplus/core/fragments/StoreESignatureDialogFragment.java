/*
 * Dialog that stands between the cart and checkout, showing hotel instructions and an agreement
 * checkbox when GlobalSettings enables each. loadFragment finds the views, applies the two flags
 * and wires the Next button. Next refuses to go on while the box is unticked; otherwise it calls
 * the listener and closes. setIceDescriptions sets text on the fields loadFragment assigns, so it
 * relies on running after it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Before the checkout (where the layout puts it on its own): the hotel's instructions and the
 * guest's agreement to the charges, each when the settings ask for it. Going on needs the
 * agreement ticked.
 */
public class StoreESignatureDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "StoreESignatureDialogFragment";

    public interface OnOrderSignedListener {
        void onOrderSigned();
    }

    /**
     * Optional; when null, a valid Next only dismisses the dialog.
     */
    private OnOrderSignedListener onOrderSignedListener;
    private CheckBox signature;
    private TextView signatureError;
    private TextView instructions;
    private Button next;

    public void setOnOrderSignedListener(OnOrderSignedListener listener) {
        this.onOrderSignedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_esignature_dialog_fragment_layout);
        // getDialog() is null when the fragment is not shown as a dialog, hence the check.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storeesignaturedialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        boolean signatureEnabled = GlobalSettings.getInstance().storesESignatureEnabled;
        signature = view.findViewById(R.id.storeesignaturedialog_signature);
        signature.setVisibility(signatureEnabled ? View.VISIBLE : View.GONE);
        // With the agreement disabled, the hidden box starts ticked so Next passes straight
        // through. With it enabled, the box starts unticked and the guest must tick it.
        signature.setChecked(!signatureEnabled);
        signatureError = view.findViewById(R.id.storeesignaturedialog_signature_error);
        // Unticking after a tick shows the error again; ticking hides it.
        signature.setOnCheckedChangeListener((button, checked) -> signatureError.setVisibility(checked ? View.GONE : View.VISIBLE));
        instructions = view.findViewById(R.id.storeesignaturedialog_instructions);
        instructions.setVisibility(GlobalSettings.getInstance().storesHotelInstructionsEnabled ? View.VISIBLE : View.GONE);
        next = view.findViewById(R.id.storeesignaturedialog_next);
        next.setBackground(mTheme.rectRoundCornerActiveColor(context));
        next.setOnClickListener(v -> {
            // Unticked: the error is shown, the listener is not called and the dialog stays open.
            if (!signature.isChecked()) {
                signatureError.setVisibility(View.VISIBLE);
                return;
            }
            if (onOrderSignedListener != null) {
                onOrderSignedListener.onOrderSigned();
            }
            // The loss-tolerant dismiss avoids an exception if the click arrives after state is
            // saved.
            dismissAllowingStateLoss();
        });
    }

    @Override
    protected void setIceDescriptions() {
        signature.setText(IceDescriptions.get("stores", "eSignatureLabel"));
        signatureError.setText(IceDescriptions.get("stores", "requiredLabel"));
        instructions.setText(IceDescriptions.get("stores", "hotelInstructionsText"));
        next.setText(IceDescriptions.get("stores", "doneLabel"));
    }
}

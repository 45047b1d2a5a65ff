/*
 * Checks a typed PIN against the "pin" argument and records a match in a flag that the caller
 * reads after the dialog closes. A match dismisses the dialog, and a mismatch clears the field and
 * shows the error text. The close button dismisses without touching the flag.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Asks for a menu's PIN ("pin") before the menu opens. The right PIN closes the dialog with
 * isPinSubmitted() true; a wrong one is cleared and the error shown. Closing it any other way leaves
 * isPinSubmitted() false, so the menu stays shut.
 */
public class PinDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "PinDialogFragment";

    /**
     * With no "pin" argument this stays null and no entry can match, so the dialog closes only
     * through its close button.
     */
    private String pin;
    /**
     * Set only on a match and never reset, so once true it stays true for this instance.
     */
    private boolean pinSubmitted;
    private EditText pinField;
    private TextView error;
    private TextView title;
    private Button submit;

    public boolean isPinSubmitted() {
        return pinSubmitted;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pin = requireArguments().getString("pin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.pin_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.pindialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        title = view.findViewById(R.id.pindialog_title);
        pinField = view.findViewById(R.id.pindialog_pin);
        pinField.setBackground(mTheme.fieldBgSelector(context));
        error = view.findViewById(R.id.pindialog_error);
        submit = view.findViewById(R.id.pindialog_submit);
        submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
        submit.setOnClickListener(v -> {
            // Only the typed text is trimmed, and the comparison is exact. With pin "1234", " 1234
            // " matches, while "12345" or an empty field does not.
            if (pin != null && pin.equals(pinField.getText().toString().trim())) {
                pinSubmitted = true;
                dismissAllowingStateLoss();
            } else {
                // Clearing the field lets the guest retype at once. Nothing hides the error again,
                // so it stays visible until the dialog closes.
                pinField.setText("");
                error.setVisibility(View.VISIBLE);
            }
        });
        ImageButton close = view.findViewById(R.id.pindialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        title.setText(IceDescriptions.get("pin", "title"));
        pinField.setHint(IceDescriptions.get("pin", "pinHint"));
        error.setText(IceDescriptions.get("global", "invalidLabel"));
        submit.setText(IceDescriptions.get("pin", "submitLabel"));
    }
}

/*
 * Gathers a message, two button texts, their click listeners and a cancel listener through
 * setters, then binds them into the shared alert layout when the view is created. The setters must
 * run before the view is built, because later values are not bound again. The window is made
 * transparent so only the layout's own background shows. A cancel from back or an outside tap
 * reaches the optional listener after the base class has handled it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;

/**
 * The alert of IceAlertDialog as a fragment, so it lives with its screen: a message, a gray and a
 * red button (each shown once its text is set), and an optional cancel listener (back or a tap
 * outside).
 */
public class IceModalDialog extends DialogFragment {

    private String message;
    private String grayText;
    private String redText;
    private View.OnClickListener grayListener;
    private View.OnClickListener redListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setGrayButton(String text) {
        grayText = text;
    }

    public void setGrayButtonClickListener(View.OnClickListener listener) {
        grayListener = listener;
    }

    public void setRedButton(String text) {
        redText = text;
    }

    public void setRedButtonClickListener(View.OnClickListener listener) {
        redListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the inflated layout draws the whole dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.alert_dialog, container, false);
        IceAlertDialog.bind(root, message, grayText, grayListener, redText, redListener);
        // getDialog and its window can both be null, so the background is only changed when both
        // exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return root;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The base handling comes first, then the listener, which is skipped when none was set.
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }
}

/*
 * Dialog that keeps its message, button texts and listeners in fields and applies them only when
 * it is created, through the static bind. bind also styles the layout from the theme. Because bind
 * runs only from onCreate, setters called after the dialog has first been shown do not reach the
 * built view. Listeners are set exactly as given, so a listener that should close the alert must
 * call dismiss itself.
 */
package com.tornelia.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * The app's alert: a message with up to two buttons, a gray one (cancel, OK) and a red one (the
 * action). A button shows only once its text is set; its listener decides whether the alert closes.
 */
public class IceAlertDialog extends Dialog {

    private String message;
    private String grayText;
    private String redText;
    private View.OnClickListener grayListener;
    private View.OnClickListener redListener;

    public IceAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the themed background that bind sets on
            // the root visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        bind(findViewById(R.id.alertdialog_root), message, grayText, grayListener, redText, redListener);
    }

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

    /** Fills the alert layout (also used by IceModalDialog). */
    public static void bind(View root, String message, String grayText, View.OnClickListener grayListener,
                            String redText, View.OnClickListener redListener) {
        // bind reads only the views it finds under root, so any layout passed in must carry the
        // alertdialog_* ids.
        Context context = root.getContext();
        IceThemeUtils theme = new IceThemeUtils();
        root.setBackground(theme.alertDialogBg(context));
        ((TextView) root.findViewById(R.id.alertdialog_message)).setText(message);
        Button gray = root.findViewById(R.id.alertdialog_graybutton);
        // A null text hides the button; an empty string still shows it, with no label.
        gray.setVisibility(grayText == null ? View.GONE : View.VISIBLE);
        gray.setText(grayText);
        gray.setBackground(theme.buttonBgPressedSelector(context));
        gray.setTextColor(theme.buttonTextPressedSelector(context));
        gray.setOnClickListener(grayListener);
        Button red = root.findViewById(R.id.alertdialog_redbutton);
        red.setVisibility(redText == null ? View.GONE : View.VISIBLE);
        red.setText(redText);
        red.setBackground(theme.buttonRedBgPressedSelector(context));
        red.setOnClickListener(redListener);
    }
}

/*
 * Shows a fixed-size dialog where the user enters an email address and an optional comment, then
 * sends the shared content as a JSON POST to the guest-user email service. The text to share comes
 * from the "content" argument in onCreate. loadFragment looks up and themes the views and wires
 * the send and close buttons, and setIceDescriptions fills in their labels. Sending first runs
 * valid(), which shows an error under the address field and stops the send if the address is empty
 * or malformed. The request runs on its own thread, and the dialog closes at once without waiting
 * for the reply.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.regex.Pattern;

public class ShareDialogFragment extends BaseIceDialogFragment
{
    public static final String TAG = "ShareDialogFragment";

    private TextView emailAddressHeader;
    private TextView emailAddressError;
    private EditText emailAddress;
    private EditText comment;
    private TextView commentHeader;
    private Button send;



    /**
     * Body text supplied by the caller through the "content" argument; it stays null when the
     * fragment is created without arguments.
     */
    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            content = getArguments().getString("content");
        }
    }

    /**
     * Every field used here is assigned in loadFragment, so this only works after loadFragment has
     * run.
     */
    @Override
    protected void setIceDescriptions()
    {
        emailAddressHeader.setText(IceDescriptions.get("share", "emailAddressLabel"));
        emailAddress.setHint(IceDescriptions.get("share", "emailAddressHintLabel"));
        comment.setHint(IceDescriptions.get("share", "commentHintLabel"));
        commentHeader.setText(IceDescriptions.get("share", "commentLabel"));
        send.setText(IceDescriptions.get("share", "sendLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, R.layout.share_dialog_fragment_layout);

        ViewGroup.LayoutParams params = view.getWrappedView().getLayoutParams();

        // Both values are plain integers in dp; applyDimension turns them into pixels for the
        // screen density, so 400 at density 2.0 becomes 800 px.
        int width = getResources().getInteger(R.integer.share_dialog_width);
        int height = getResources().getInteger(R.integer.share_dialog_height);

        params.width= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        view.getWrappedView().setLayoutParams(params);

        // A stray tap outside the dialog cannot throw away the address and comment the user has
        // typed.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    protected void loadFragment()
    {
        view.findViewById(R.id.sharedialog).requestFocus();
        view.findViewById(R.id.sharedialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

        emailAddressHeader = (TextView) view.findViewById(R.id.sharedialog_emailaddressheader);
        emailAddressError = (TextView) view.findViewById(R.id.sharedialog_emailaddresserror);
        emailAddress = (EditText) view.findViewById(R.id.sharedialog_emailaddress);
        emailAddress.setBackground(mTheme.fieldBgSelector(context));
        emailAddress.setHintTextColor(mTheme.textHintSelector(context));
        // Hides the validation message once the field regains focus, so an old error does not
        // linger while the address is corrected; INVISIBLE keeps its space so the layout does not
        // shift.
        emailAddress.setOnFocusChangeListener((v, hasFocus) ->
        {
            if(hasFocus)
            {
                emailAddressError.setVisibility(View.INVISIBLE);
            }
        });

        comment = (EditText) view.findViewById(R.id.sharedialog_comment);
        comment.setBackground(mTheme.fieldBgSelector(context));
        comment.setHintTextColor(mTheme.textHintSelector(context));
        commentHeader = (TextView) view.findViewById(R.id.sharedialog_commentheader);
        send = (Button) view.findViewById(R.id.sharedialog_send);
        send.setBackground(mTheme.rectRoundCornerActiveColor(context));
        send.setOnClickListener(v ->
        {
            if(valid())
            {
                final String bodyText;
                // With no comment the body is just the content; otherwise it is the comment, two
                // HTML line breaks, then the content, so "Look" and "X" give "Look<br><br>X".
                if(comment.getText() == null || comment.getText().toString().isEmpty())
                {
                    bodyText = content;
                }
                else
                {
                    String body = "" + comment.getText().toString();
                    body += "<br><br>";
                    body += content;
                    bodyText = body;
                }

                // The url, subject and body are read on the UI thread before the background thread starts.
                final String url = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/sendEmail";
                // The subject is the string resource formatted with the current guest's name.
                final String subject = getString(R.string.share_email_subject, GuestUserInfo.getInstance().guestName);
                // The POST runs off the UI thread because it is a network call; the response it
                // returns is not checked.
                new Thread(() ->
                {
                    JSONBuilder builder = new JSONBuilder();
                    builder.addField("emailaddress", emailAddress.getText().toString());
                    builder.addField("subject", subject);
                    builder.addField("body", bodyText);
                    Utility.post(url, builder.toString());
                }
                ).start();

                // The dialog closes right after the thread starts, so this screen never shows
                // whether the email was sent.
                dismissAllowingStateLoss();
            }



        });

        ImageButton close = view.findViewById(R.id.sharedialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    /**
     * Returns true only for a non-empty address that matches the pattern; otherwise it sets the
     * matching error text, shows it and returns false. The comment field is never checked.
     */
    private boolean valid()
    {
        boolean isValid = false;

        if(emailAddress.getText() == null || emailAddress.getText().toString().isEmpty())
        {
            emailAddressError.setText(IceDescriptions.get("share", "validationRequiredLabel"));
            emailAddressError.setVisibility(View.VISIBLE);
        }
        else if(!Pattern.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", emailAddress.getText()))
        {
            emailAddressError.setText(IceDescriptions.get("share", "validationInvalidLabel"));
            emailAddressError.setVisibility(View.VISIBLE);
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }
}

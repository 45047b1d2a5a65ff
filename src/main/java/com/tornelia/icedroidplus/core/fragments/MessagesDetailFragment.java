/*
 * Shows one message passed in as the "selectedMessage" argument: its subject, send date and parsed
 * content with clickable links. A back button removes this fragment through the parent fragment
 * manager. onCreate reports the navigation to ActivityAccess on first creation only.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;

/**
 * A Fragment used to display the details concerning a {@link Message}
 *
 */
public class MessagesDetailFragment extends BaseIceFragment {
    public static final String TAG = "MessagesDetailFragment";

    // Variables
    private Message selectedMessage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Obtain fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            selectedMessage = args.getParcelable("selectedMessage");
            // Reported only when a message is present and there is no saved state, so recreating
            // the fragment, for example after rotation, does not report the same view again.
            if (selectedMessage != null)
                if (savedInstanceState == null)
                    ActivityAccess.getInstance().onNavigateMessageDetails(selectedMessage);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.messages_detail_fragment_layout);
        return this.view;
    }

    @Override
    public void loadFragment() {
        //Set the back button drawable and click listener
        ImageButton backButton = view.findViewById(R.id.MessagesDetailFragmentLayout_Back);
        backButton.setImageDrawable(mTheme.browserBackSelector(context));
        // Removes only this fragment in a new transaction, rather than popping the back stack.
        backButton.setOnClickListener(view -> {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.remove(MessagesDetailFragment.this);
            transaction.commit();
        });
        // setDetails needs selectedMessage to be set. It uses sendDateTime when present, else
        // sendDate, both printed as M/d/yyyy, and gives the content a CustomLinkMovementMethod so
        // links inside it respond to taps.
        setDetails();
    }

    /**
     * Sets the message details
     */
    private void setDetails() {
        //Display message content
        //Title
        ((TextView) view.findViewById(R.id.MessagesDetailFragmentLayout_Title)).setText(selectedMessage.messageSubject);
        //Date
        if(selectedMessage.sendDateTime == null)
        ((TextView) view.findViewById(R.id.MessagesDetailFragmentLayout_Date)).setText(IceCalendarManager.printDateWithLocale(selectedMessage.sendDate, "M/d/yyyy"));
        else
            ((TextView) view.findViewById(R.id.MessagesDetailFragmentLayout_Date)).setText(IceCalendarManager.getDateTimeFormat("M/d/yyyy").print(selectedMessage.sendDateTime));
        //Message
        ((TextView) view.findViewById(R.id.MessagesDetailFragmentLayout_Content)).setText(selectedMessage.parsedContent);
        ((TextView) view.findViewById(R.id.MessagesDetailFragmentLayout_Content)).setMovementMethod(new CustomLinkMovementMethod(requireActivity()));
    }

    /**
     * Nothing on this screen is filled from IceDescriptions.
     */
    @Override
    protected void setIceDescriptions() {

    }

}

/*
 * Shows the session's messages as rows and rebuilds them from scratch on each showMessages call.
 * That call runs when the load started in loadFragment succeeds or fails, and on every session
 * messages update. Read state lives in messagesReadCache, keyed by message id, and a row without
 * an entry is bold. Tapping a row records it as read, asks the session to recount unread messages
 * and adds a detail fragment in this fragment's container. The list is then redrawn so the row
 * loses its bold. The listener and the pending load are dropped in onDestroyView.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The guest's messages (profile, dashboard, idle drawer), newest first, unread ones in bold. The
 * list is reloaded when shown and follows the session's updates. Opening a message marks it read
 * (messages read cache) and shows it (MessagesDetailFragment) over the list.
 */
public class MessagesFragment extends BaseIceFragment {

    public static final String TAG = "MessagesFragment";

    private LinearLayout list;
    private ProgressBar progress;
    private TextView noData;
    /**
     * The load's subscription, disposed in onDestroyView so its callback cannot run after the view
     * is gone.
     */
    private Disposable loading;

    private final OnSessionUpdatedListener messagesListener = new OnSessionUpdatedListener() {
        @Override
        public void onMessagesUpdated(boolean success, int unreadCount) {
            safeRunOnUiThread(MessagesFragment.this::showMessages);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.profile_list_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        list = view.findViewById(R.id.profilelist_items);
        progress = view.findViewById(R.id.profilelist_progress);
        noData = view.findViewById(R.id.profilelist_nodata);
        Session.addOnSessionUpdatedListener(messagesListener);
        // The work runs on an io thread and the result on the main thread. Success and error both
        // redraw from the session's list.
        loading = Session.getInstance().updateMessages(context.getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMessages, error -> showMessages());
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.profilelist_title)).setText(IceDescriptions.get("profile", "messagesLabel"));
        noData.setText(IceDescriptions.get("home", "noDataText"));
    }

    private void showMessages() {
        // Returns early when there is no view to draw into.
        if (view == null) {
            return;
        }
        progress.setVisibility(View.GONE);
        // Cleared first so repeated updates do not pile up duplicate rows.
        list.removeAllViews();
        List<Message> messages = Session.getInstance().mMessages;
        // The no-data text shows for a null or empty list; only null also stops here, and an empty
        // list simply adds no rows.
        noData.setVisibility(messages == null || messages.isEmpty() ? View.VISIBLE : View.GONE);
        if (messages == null) {
            return;
        }
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (Message message : messages) {
            // No stored value means unread; open stores "read" under the id.
            boolean unread = messagesReadCache.getString(message.messageId, null) == null;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setBackground(mTheme.profileListItemSelector(context));
            TextViewPlus subject = new TextViewPlus(context);
            subject.setText(message.messageSubject);
            subject.setTextColor(mTheme.getStyleColor(context, R.attr.content_bg_font));
            subject.setTypeface(subject.getTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL);
            TextViewPlus date = new TextViewPlus(context);
            // The formatted send time is used when present, otherwise the raw sendDate text.
            date.setText(message.sendDateTime != null ? IceCalendarManager.printDateWithLocale(message.sendDateTime) : message.sendDate);
            date.setTextColor(mTheme.getStyleColor(context, R.attr.content_bg_font_light));
            row.addView(subject);
            row.addView(date);
            row.setOnClickListener(v -> open(message));
            list.addView(row);
        }
    }

    private void open(Message message) {
        messagesReadCache.edit().putString(message.messageId, "read").apply();
        Session.getInstance().getMessageUnreadCount(context);
        Bundle args = new Bundle();
        args.putParcelable("selectedMessage", message);
        MessagesDetailFragment detail = new MessagesDetailFragment();
        detail.setArguments(args);
        // add, not replace: the list stays beneath the detail in the same container, the one getId
        // names.
        getParentFragmentManager().beginTransaction().add(getId(), detail, "MessagesDetailFragment").commit();
        // Redrawn so the row just opened no longer shows as unread.
        showMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed so later session updates no longer reach this screen.
        Session.removeOnSessionUpdatedListener(messagesListener);
        if (loading != null) {
            loading.dispose();
        }
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

package com.tornelia.icedroidplus.core.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

import java.util.List;

/**
 * Base of the app's screens. A subclass calls onCreate(state, layout) (or, when it needs to do work
 * between, onCreate(state) and later initLayout(state, layout)): the layout is set, then getViews,
 * setListeners and setIceDescriptions run in that order. The unread-message badge
 * ({@code R.id.messagescount}) follows the session through handleMessagesUpdate.
 */
public abstract class BaseIceActivity extends AppCompatActivity {

    public static final String TAG = "BaseIceActivity";

    protected Context context;
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected GuestUserInfo user;
    protected PropertyLanguage language;
    /** Set by a screen that owns the radio when the radio should stop with it. */
    protected boolean killRadio;

    private final OnSessionUpdatedListener sessionUpdatedListener = new OnSessionUpdatedListener() {
        @Override
        public void onMessagesUpdated(boolean success, int unreadCount) {
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    handleMessagesUpdate(unreadCount);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        user = GuestUserInfo.getInstance();
        PropertyLanguage languages = PropertyLanguage.getInstance();
        language = languages.findById(languages.getLanguageId(this));
        Session.addOnSessionUpdatedListener(sessionUpdatedListener);
    }

    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        onCreate(savedInstanceState);
        initLayout(savedInstanceState, layoutResId);
    }

    protected void initLayout(Bundle savedInstanceState, int layoutResId) {
        setContentView(layoutResId);
        getViews();
        setListeners();
        setIceDescriptions();
    }

    protected abstract void getViews();

    protected abstract void setListeners();

    protected abstract void setIceDescriptions();

    @Override
    protected void onDestroy() {
        Session.removeOnSessionUpdatedListener(sessionUpdatedListener);
        super.onDestroy();
    }

    /** Shows the unread count on the screen's badge, if it has one; none unread hides it. */
    protected void handleMessagesUpdate(int unreadCount) {
        View badge = findViewById(R.id.messagescount);
        if (badge instanceof TextView) {
            badge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            ((TextView) badge).setText(IceNumberManager.formatNumber(unreadCount));
        }
    }

    /**
     * Starts the app over from its launcher (the package's launch intent, carrying this screen's
     * extras) in a fresh task, and closes this screen.
     */
    public void reloadApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            IceLogger.e(TAG, "No launch intent for " + getPackageName());
        } else {
            passExtrasTo(launch);
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }

    /** Copies this screen's intent extras into the intent. */
    protected void passExtrasTo(Intent intent) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
    }

    /** Removes every fragment at once, e.g. ones restored from a previous instance. */
    protected void removeAllFragmentsNow() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
    }

    /** Closes the screens stacked on this one (the fragment back stack). */
    protected void clearFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** A message with an OK button. */
    protected void showMessageDialog(String message) {
        final IceAlertDialog dialog = new IceAlertDialog(this);
        dialog.setMessage(message);
        dialog.setGrayButton(IceDescriptions.get("global", "okLabel"));
        dialog.setGrayButtonClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** Closes the app's other tasks (e.g. one a notification opened), keeping this screen's task. */
    protected void finishAndRemoveSecondaryTask() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            if (task.getTaskInfo().id != getTaskId()) {
                task.finishAndRemoveTask();
            }
        }
    }
}

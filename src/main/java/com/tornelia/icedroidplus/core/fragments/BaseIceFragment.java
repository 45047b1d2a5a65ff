/*
 * Supplies the shared setup for app screens built as fragments: onCreateView(inflater, container,
 * layoutResourceId) inflates a layout, caches the activity, resources, preferences and singletons
 * in protected fields, themes the profile button and unread-message badge, then calls the subclass
 * hooks loadFragment and setIceDescriptions in that order. While its view exists it subscribes to
 * description, language and session events, and it unsubscribes in onDestroyView. Each of those
 * callbacks is re-posted to the UI thread through safeRunOnUiThread. Close clicks are forwarded to
 * a parent fragment or the host context, and setter-injected listeners let subclasses ask a host
 * to switch or push fragments.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.Language;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnCloseClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

public abstract class BaseIceFragment extends Fragment implements OnCloseClickListener {

    public static final String TAG = "BaseIceFragment";

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Root of the inflated layout; it stays null until onCreateView succeeds and is never set when
     * the fragment removes itself for a missing service URL.
     */
    protected View view;
    protected Context context;
    protected ChangeFragmentListener changeFragmentListener;
    protected PhoneFragmentStackListener phoneFragmentStackListener;
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected Resources resources;
    protected SharedPreferences settings;
    protected SharedPreferences messagesReadCache;
    protected GuestUserInfo user;
    protected PropertyLanguage language;
    protected OnDataLoadedListener dataLoadedListener;
    protected View baseImage;
    protected IceScrollView iceScrollView;
    public String baseImageUrl;

    private OnCloseClickListener closeClickListener;

    /**
     * Description loads may finish on another thread, so the refresh is re-posted to the UI thread
     * before touching views.
     */
    private final IceDescriptions.OnIceDescriptionsLoadedListener mOnIceDescriptionsLoadedListener = () -> {
        safeRunOnUiThread(() -> setIceDescriptions());
    };

    private final Language.OnLanguageChangedListener mOnLanguageChangedListener = () -> {
        safeRunOnUiThread(() -> handleLanguageChange());
    };

    /**
     * Default does nothing; subclasses override it to re-render text when the language changes,
     * and it always runs on the UI thread.
     */
    protected void handleLanguageChange() {
    }

    private final OnSessionUpdatedListener mOnSessionUpdatedListener = new OnSessionUpdatedListener() {
        @Override
        public void onMessagesUpdated(boolean success, int unreadMessageCount) {
            // Keeps the badge in step with session updates: a count of 5 shows the formatted
            // number, while 0 or a negative count hides the badge; layouts without the badge are
            // skipped.
            safeRunOnUiThread(() -> {
                TextView unreadMessages = view.findViewById(R.id.messagescount);
                if (unreadMessages != null) {
                    if (unreadMessageCount > 0) {
                        unreadMessages.setVisibility(View.VISIBLE);
                        unreadMessages.setText(IceNumberManager.formatNumber(unreadMessageCount));
                    } else {
                        unreadMessages.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onUserUpdated(boolean success) {

        }

        @Override
        public void onMenusUpdated(boolean success) {

        }

        @Override
        public void onSessionUpdated(boolean success) {

        }

        @Override
        public void onGuestUserUnavailable() {

        }
    };

    @Override
    public void onAttach(Context context) {
        // A parent fragment that handles close clicks wins over the host activity or context; if
        // neither does, closeClickListener stays null and onCloseClick does nothing.
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof OnCloseClickListener) {
            closeClickListener = (OnCloseClickListener) parentFragment;
        } else if (context instanceof OnCloseClickListener) {
            closeClickListener = (OnCloseClickListener) context;
        }
    }

    @Override
    public void onCloseClick(View view) {
        if (closeClickListener != null) {
            closeClickListener.onCloseClick(view);
        }
    }

    protected abstract void loadFragment();

    protected abstract void setIceDescriptions();

    /**
     * Not the framework callback, because of the extra layout id; subclasses call it from their
     * own onCreateView and must handle a null return.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutResourceId) {
        if (GlobalSettings.getInstance().icsUrl == null) {
            IceLogger.e(TAG, "REMOVING FRAGMENT: " + toString());
            // Without a service URL the screen cannot work, so it removes itself and skips all
            // setup, including listener registration.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }

        view = inflater.inflate(layoutResourceId, container, false);
        context = getActivity();
        user = GuestUserInfo.getInstance();
        language = PropertyLanguage.getInstance();
        resources = context.getResources();
        // Two separate private preference files: general settings and the record of messages
        // already read.
        settings = getActivity().getSharedPreferences(getString(R.string.general_preferences), Context.MODE_PRIVATE);
        messagesReadCache = getActivity().getSharedPreferences(getString(R.string.messages_read_cache), Context.MODE_PRIVATE);

        //<editor-fold desc="Theme View Setting">
        ImageButton profile = view.findViewById(R.id.profile);
        if (profile != null) {
            profile.setImageDrawable(mTheme.profileSelector(context));
        }

        TextView unreadMessages = view.findViewById(R.id.messagescount);
        if (unreadMessages != null) {
            unreadMessages.setBackground(mTheme.messageIndicatorSelector(context));
            // Seeds the badge from the current session count; later changes arrive through
            // mOnSessionUpdatedListener.
            if (Session.getInstance().mUnreadMessageCount > 0) {
                unreadMessages.setVisibility(View.VISIBLE);
                unreadMessages.setText(IceNumberManager.formatNumber(Integer.toString(Session.getInstance().mUnreadMessageCount)));
            } else {
                unreadMessages.setVisibility(View.GONE);
            }
        }
        //</editor-fold>

        IceDescriptions.addOnIceDescriptionLoadedListener(mOnIceDescriptionsLoadedListener);
        // Each registration here is paired with a removal in onDestroyView, so callbacks stop once
        // the view is gone.
        Language.addOnLanguageChangedListener(mOnLanguageChangedListener);
        Session.addOnSessionUpdatedListener(mOnSessionUpdatedListener);

        // Consumes every touch that reaches the root view (returns true) and hides the soft
        // keyboard, so tapping empty space dismisses it.
        view.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });

        // Must run before the parallax check below, because subclasses assign iceScrollView and
        // baseImage inside loadFragment.
        loadFragment();

        if (!Utility.isTabletDevice(context) && iceScrollView != null && baseImage != null) {
            // Parallax on phones only: the header image moves at half the scroll speed, e.g.
            // scrolling to y=300 places it at y=150.
            iceScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> baseImage.setY(y / 2f));
        }

        // Runs after loadFragment because subclasses fill in text on views they look up there.
        setIceDescriptions();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IceDescriptions.removeOnIceDescriptionLoadedListener(mOnIceDescriptionsLoadedListener);
        Language.removeOnLanguageChangedListener(mOnLanguageChangedListener);
        Session.removeOnSessionUpdatedListener(mOnSessionUpdatedListener);
    }

    /**
     * Checks for an activity twice: before posting, and again when the runnable runs, since the
     * fragment can detach between the two moments.
     */
    protected void safeRunOnUiThread(final Runnable r) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (getActivity() != null) {
                    r.run();
                }
            });
        }
    }

    public void setChangeFragmentListener(ChangeFragmentListener listener) {
        changeFragmentListener = listener;
    }

    public void setPhoneFragmentStackListener(PhoneFragmentStackListener listener) {
        phoneFragmentStackListener = listener;
    }

    public interface ChangeFragmentListener {
        void changeFragment(BaseIceFragment fragment, String titleIdentifier, String titleSubIdentifier, float amount);
    }

    public interface PhoneFragmentStackListener {
        void pushFragment(BaseIceFragment fragment, String titleIdentifier);
    }

    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        this.dataLoadedListener = listener;
    }

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }

    /**
     * Uses the context field, so it only works after onCreateView has run; the gray button just
     * dismisses the dialog.
     */
    protected void showErrorDialog(String message) {
        final IceAlertDialog errorDialog = new IceAlertDialog(context);
        errorDialog.setMessage(message);
        errorDialog.setGrayButton(IceDescriptions.get("global", "okLabel"));
        errorDialog.setGrayButtonClickListener(view -> {
            errorDialog.dismiss();
        });

        errorDialog.show();
    }

    /**
     * Returns this class's TAG constant; a subclass that declares its own static TAG still gets
     * this value unless it overrides the method.
     */
    public String getIdentifierTag() {
        return TAG;
    }
}

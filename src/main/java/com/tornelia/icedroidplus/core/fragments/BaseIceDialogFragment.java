/*
 * Runs the lifecycle shared by the app's dialogs. onCreate sets the style and locks the
 * orientation, remembering the earlier request so onDestroy can restore it. onCreateView builds
 * the container, registers for description reloads and calls the subclass hooks; onDestroyView
 * removes that registration. onStart stretches the window to fill the screen, and onDismiss tells
 * every listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tornelia.android.widget.IceFragmentDialogContainer;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's dialogs. The dialog fills the window; its layout sits centred in an
 * IceFragmentDialogContainer ({@link #view}, whose wrapped view the subclass sizes). Subclasses call
 * onCreateView(inflater, layout), which inflates the layout, then runs loadFragment and
 * setIceDescriptions. The activity's orientation is locked while the dialog is open
 * (lockOrientation). Dismiss listeners hear when the dialog goes away.
 */
public abstract class BaseIceDialogFragment extends DialogFragment {

    public static final String TAG = "BaseIceDialogFragment";

    protected IceFragmentDialogContainer view;
    protected Context context;
    /**
     * One theme helper per dialog, ready before any subclass code runs.
     */
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected LayoutInflater inflater;
    protected View baseImage;
    protected IceScrollView iceScrollView;

    /**
     * Only touched from the lifecycle and public setters; onDismiss iterates over a copy.
     */
    private final List<OnIceDialogDismissListener> dismissListeners = new ArrayList<>();
    /**
     * Set only by lockOrientation, so onDestroy restores only an orientation this dialog changed.
     */
    private boolean orientationLocked;
    private int previousOrientation;

    /**
     * Kept in a field so the same instance can be removed in onDestroyView.
     */
    private final IceDescriptions.OnIceDescriptionsLoadedListener descriptionsLoadedListener = () -> {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Checked again when the post runs, since the dialog may be detached, or its view
                // gone, by then.
                if (getActivity() != null && view != null) {
                    setIceDescriptions();
                }
            });
        }
    };

    protected abstract void loadFragment();

    protected abstract void setIceDescriptions();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, so it belongs in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.IceDialog);
        lockOrientation();
    }

    /** Keeps the activity in its current orientation while the dialog is open. */
    protected void lockOrientation() {
        // requireActivity throws if the fragment is not attached; onCreate runs while it is
        // attached.
        Activity activity = requireActivity();
        // For example, SCREEN_ORIENTATION_UNSPECIFIED is remembered here and set back in
        // onDestroy.
        previousOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        orientationLocked = true;
    }

    public View onCreateView(LayoutInflater inflater, int layoutResourceId) {
        this.inflater = inflater;
        // The context is the host activity, taken anew on each view creation.
        context = getActivity();
        view = new IceFragmentDialogContainer(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // attachToRoot true makes the layout a child of the container, which is returned as the
        // dialog's view.
        inflater.inflate(layoutResourceId, view, true);

        // Added here and removed in onDestroyView, giving one registration per view lifetime.
        IceDescriptions.addOnIceDescriptionLoadedListener(descriptionsLoadedListener);

        // loadFragment runs first: subclasses assign iceScrollView and baseImage in it.
        loadFragment();

        // Both views must be assigned by loadFragment; on tablets the image stays still.
        if (!Utility.isTabletDevice(context) && iceScrollView != null && baseImage != null) {
            // Parallax on phones: the image moves at half the scroll speed.
            iceScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> baseImage.setY(y / 2f));
        }

        // Runs after loadFragment so the views the texts go into already exist.
        setIceDescriptions();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Overrides the style's default size so the dialog covers the whole window.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IceDescriptions.removeOnIceDescriptionLoadedListener(descriptionsLoadedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        // If the activity is already gone, nothing is restored.
        if (orientationLocked && activity != null) {
            activity.setRequestedOrientation(previousOrientation);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Iterating over a copy lets a listener add or remove listeners during the call without a
        // ConcurrentModificationException.
        for (OnIceDialogDismissListener listener : new ArrayList<>(dismissListeners)) {
            listener.onIceDialogDismiss();
        }
    }

    /** The only dismiss listener from now on. */
    public void setOnIceDialogDismissListener(OnIceDialogDismissListener listener) {
        // Clears, then adds; passing null leaves no listener at all.
        dismissListeners.clear();
        addOnIceDialogDismissListener(listener);
    }

    public void addOnIceDialogDismissListener(OnIceDialogDismissListener listener) {
        // Null listeners are ignored, so onDismiss never calls through a null.
        if (listener != null) {
            dismissListeners.add(listener);
        }
    }

    public interface OnIceDialogDismissListener {
        void onIceDialogDismiss();
    }
}

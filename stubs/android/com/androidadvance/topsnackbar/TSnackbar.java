// Stand-in for topsnackbar's TSnackbar (com.androidadvance:topsnackbar, not served): a message bar shown at the
// top of the screen with an action button (id "snackbar_action", hidden until asked for), removed after its duration.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TSnackbar {

    public static final int LENGTH_LONG = 0;
    private static final int LONG_DURATION_MS = 2750;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView message;
    private final Button action;
    private int maxWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    private TSnackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        Context context = parent.getContext();
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        message = new TextView(context);
        message.setText(text);
        view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new Button(context);
        action.setId(context.getResources().getIdentifier("snackbar_action", "id", context.getPackageName()));
        action.setVisibility(View.GONE);
        view.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The duration is ignored and every bar stays LONG_DURATION_MS, while topsnackbar's make keeps
     * LENGTH_SHORT and LENGTH_INDEFINITE apart.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(findSuitableParent(view), text);
    }

    /** The content frame above {@code view}, or the outermost frame found on the way up. */
    private static ViewGroup findSuitableParent(View view) {
        // Unlike topsnackbar, which prefers a CoordinatorLayout found on the way up, this walk
        // looks only at frames.
        ViewGroup fallback = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) return (ViewGroup) v;
                fallback = (ViewGroup) v;
            }
        }
        return fallback != null ? fallback : (ViewGroup) view;
    }

    public TSnackbar setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public void setTextColor(int color) {
        message.setTextColor(color);
    }

    /** Shows the action button; a tap runs the listener and dismisses the bar. */
    public TSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        // An empty text or null listener still shows the button here; topsnackbar hides the action
        // then.
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public boolean isShown() {
        return view.getParent() != null;
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(this::dismiss, LONG_DURATION_MS);
    }

    public void dismiss() {
        parent.removeView(view);
    }
}

/*
 * Builds one row per property language, each with a flag image and a display name, and marks the
 * current language through the activated state. A tap goes to select. When the host has set
 * mOnLanguageSelectedListener, the language is only handed to it. Otherwise a different language
 * is cached, set as the locale and announced, and a BaseIceActivity host reloads the app. The list
 * is built synchronously, so the progress bar is hidden at once.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BaseIceActivity;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The property's languages with their flags, the guest's one marked. A tap hands the language to
 * mOnLanguageSelectedListener when the screen set one (the dashboard); otherwise the choice is kept,
 * the locale set and the app started over in that language.
 */
public class LanguagesFragment extends BaseIceFragment {

    public static final String TAG = "LanguagesFragment";

    /**
     * A public field set directly by the host; while it is null, a tap switches the app's language
     * itself.
     */
    public OnLanguageSelectedListener mOnLanguageSelectedListener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(PropertyLanguage language);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.profile_list_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.profilelist_progress).setVisibility(View.GONE);
        LinearLayout list = view.findViewById(R.id.profilelist_items);
        String current = PropertyLanguage.getInstance().getLanguageId(context);
        // 12 dp converted to pixels. For example, density 2.0 gives 24 px, which makes the flag 72
        // by 48 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (PropertyLanguage language : PropertyLanguage.getInstance().getLanguages()) {
            LinearLayout row = new LinearLayout(context);
            row.setPadding(padding, padding, padding, padding);
            row.setBackground(mTheme.profileItemSelector(context));
            // The activated state marks the current language, which the theme selectors draw
            // differently.
            row.setActivated(language.mId.equals(current));
            ImageView flag = new ImageView(context);
            IceImageManager.getInstance().loadImage(context, language.mFlag, flag);
            row.addView(flag, new LinearLayout.LayoutParams(padding * 3, padding * 2));
            TextViewPlus name = new TextViewPlus(context);
            name.setText(language.mDisplayName);
            name.setTextColor(mTheme.profileTextSelector(context));
            name.setPadding(padding, 0, 0, 0);
            row.addView(name);
            // language is a fresh variable on each loop pass, so each row's lambda captures its
            // own entry.
            row.setOnClickListener(v -> select(language));
            list.addView(row);
        }
    }

    private void select(PropertyLanguage language) {
        if (mOnLanguageSelectedListener != null) {
            mOnLanguageSelectedListener.onLanguageSelected(language);
            return;
        }
        // Picking the language already in use does nothing, so no restart happens.
        if (language.mId.equals(PropertyLanguage.getInstance().getLanguageId(context))) {
            return;
        }
        // The order matters: the choice is stored first so it survives the restart, then the
        // locale is set and listeners are told, and the reload comes last.
        IceCache.put(context, "language", language.mId);
        GlobalSettings.getInstance().setLocale(language.mCode);
        PropertyLanguage.notifyLanguageChanged();
        // Only a BaseIceActivity host is reloaded; under any other activity the language changes
        // without a restart.
        if (getActivity() instanceof BaseIceActivity) {
            ((BaseIceActivity) getActivity()).reloadApp();
        }
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.profilelist_title)).setText(IceDescriptions.get("profile", "languagesLabel"));
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

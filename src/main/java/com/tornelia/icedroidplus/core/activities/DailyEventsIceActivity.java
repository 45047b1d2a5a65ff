/*
 * Hosts DailyEventsFragment in the shared fragment host layout and passes it a copy of the launch
 * intent's extras as its arguments. The view hooks are empty because the fragment owns the
 * screen's views and texts.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;

/**
 * "Daily Events" on phones: the hotel's events of the day (DailyEventsFragment) as a screen of its
 * own, given the menu's "title" and "cardImage".
 */
public class DailyEventsIceActivity extends BaseIceActivity {

    public static final String TAG = "DailyEventsIceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_host_activity_layout);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment with its state. Replacing it here would throw that state away.
        if (savedInstanceState == null) {
            DailyEventsFragment fragment = new DailyEventsFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmenthost_content, fragment, DailyEventsFragment.TAG).commit();
        }
    }

    @Override
    protected void getViews() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void setIceDescriptions() {
    }
}

/*
 * Shows one day's hotel events, fetched from the guest service for each day shown. showDay updates
 * the date header and the back arrow, clears the list and posts a request on a pool thread. The
 * answer returns on the UI thread through safeRunOnUiThread, and showEvents builds one row per
 * event. A request counter makes sure only the answer for the day now shown is drawn when the
 * guest steps quickly.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hotel's events of one day ("Daily Events" menu), today first; the arrows step a day back or
 * forward (not before today). Each event shows its time, title, place and description.
 */
public class DailyEventsFragment extends BaseIceFragment {

    public static final String TAG = "DailyEventsFragment";

    /**
     * Start of today, from IceCalendarManager's trimmed instance; it always holds the day shown.
     */
    private DateTime day = IceCalendarManager.getTrimmedInstance().withTimeAtStartOfDay();
    private TextView date;
    private View previous;
    private LinearLayout events;
    private ProgressBar progress;
    private TextView noData;
    /**
     * Incremented on the UI thread by every showDay and compared only there, so no locking is
     * needed.
     */
    private int request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.daily_events_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.dailyevents_header).setBackground(mTheme.colorActiveBgGradient(context));
        date = view.findViewById(R.id.dailyevents_date);
        previous = view.findViewById(R.id.dailyevents_previous);
        View next = view.findViewById(R.id.dailyevents_next);
        // The arrows read day when clicked, so each tap steps from the day shown then.
        previous.setOnClickListener(v -> showDay(day.minusDays(1)));
        // Forward has no upper limit.
        next.setOnClickListener(v -> showDay(day.plusDays(1)));
        events = view.findViewById(R.id.dailyevents_events);
        progress = view.findViewById(R.id.dailyevents_progress);
        noData = view.findViewById(R.id.dailyevents_nodata);
        showDay(day);
    }

    @Override
    protected void setIceDescriptions() {
        noData.setText(IceDescriptions.get("dailyEvents", "noEventsText"));
    }

    private void showDay(DateTime newDay) {
        day = newDay;
        // Enabled only for a day strictly after the start of today, e.g. enabled on tomorrow and
        // disabled on today, so the guest cannot step before today.
        previous.setEnabled(day.isAfter(IceCalendarManager.getTrimmedInstance().withTimeAtStartOfDay()));
        // Faded to 30% opacity while disabled, since the disabled view gives no visual cue on its
        // own.
        previous.setAlpha(previous.isEnabled() ? 1f : 0.3f);
        date.setText(IceCalendarManager.printDateWithLocale(day));
        events.removeAllViews();
        noData.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // For example, two quick taps make requests 1 and 2; the answer for 1 arrives while
        // request is 2 and is dropped.
        final int thisRequest = ++request;
        final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
        // Formatted on the UI thread as month/day/year without leading zeros, the form the service
        // is sent.
        final String requestedDay = IceCalendarManager.getDateTimeFormatICS("M/d/yyyy").print(day);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("guestId", user.guestUserId);
            body.addField("languageId", languageId);
            body.addField("date", requestedDay);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/getDailyEvents", body.toString());
            JSONArray found;
            try {
                // A failed call and a body that is not a JSON array both become null, which shows
                // as no events.
                found = response.success() ? new JSONArray(response.mResponse) : null;
            } catch (Exception e) {
                found = null;
            }
            final JSONArray items = found;
            // only the answer for the day shown now is used
            safeRunOnUiThread(() -> {
                // A stale answer is dropped without hiding the progress bar; the newest request's
                // answer hides it.
                if (thisRequest == request) {
                    showEvents(items);
                }
            });
        });
    }

    private void showEvents(JSONArray items) {
        progress.setVisibility(View.GONE);
        // Null and empty both show the no-data text and build no rows.
        if (items == null || items.length() == 0) {
            noData.setVisibility(View.VISIBLE);
            return;
        }
        // Looked up once and reused for the title and description of every row.
        int colour = mTheme.getStyleColor(context, R.attr.content_bg_font);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes pixels, so the gap is not scaled by screen density.
            row.setPadding(0, 16, 0, 16);
            TextViewPlus when = new TextViewPlus(context);
            // For example, "7:00 PM - 9:00 PM  Pool Deck"; missing keys give empty parts.
            when.setText(item.optString("StartTime") + " - " + item.optString("EndTime") + "  " + item.optString("Location"));
            when.setTextColor(mTheme.getStyleColor(context, R.attr.active_text));
            TextViewPlus title = new TextViewPlus(context);
            title.setText(item.optString("Title"));
            title.setTextColor(colour);
            title.setTextSize(18);
            TextViewPlus description = new TextViewPlus(context);
            // The description arrives as HTML and is rendered, not shown as raw markup.
            description.setText(IceHtmlRenderer.fromHtml(item.optString("Description")));
            description.setTextColor(colour);
            row.addView(when);
            row.addView(title);
            row.addView(description);
            events.addView(row);
        }
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

/*
 * Fetches the guest's requests from the property server's getGuestRequests service on a background
 * thread. It lists them as pairs of text rows: type and status, then time and comment. A progress
 * bar shows until the answer arrives. A failed call, an unparseable body or an empty array shows
 * the no-data text instead.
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
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.json.JSONArray;
import org.json.JSONObject;

/** The guest's requests (profile, idle drawer): each one's kind, time, comment and status, newest first. */
public class RequestFragment extends BaseIceFragment {

    public static final String TAG = "RequestFragment";

    private LinearLayout requests;
    private ProgressBar progress;
    private TextView noData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.profile_list_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        requests = view.findViewById(R.id.profilelist_items);
        progress = view.findViewById(R.id.profilelist_progress);
        noData = view.findViewById(R.id.profilelist_nodata);
        // Guest and language ids are captured on the main thread before the background task
        // starts.
        final String guestId = user.guestUserId;
        final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("guestId", guestId);
            body.addField("languageId", languageId);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/getGuestRequests", body.toString());
            JSONArray found;
            // Any parse failure is folded into null, so the display path only has to tell null
            // from a filled array.
            try {
                found = response.success() ? new JSONArray(response.mResponse) : null;
            } catch (Exception e) {
                found = null;
            }
            // Copied into a final local because the lambda below can capture only effectively
            // final values.
            final JSONArray items = found;
            safeRunOnUiThread(() -> show(items));
        });
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.profilelist_title)).setText(IceDescriptions.get("profile", "requestsLabel"));
        noData.setText(IceDescriptions.get("home", "noDataText"));
    }

    private void show(JSONArray items) {
        progress.setVisibility(View.GONE);
        // The progress bar is hidden in every case before choosing between the list and the
        // no-data text.
        if (items == null || items.length() == 0) {
            noData.setVisibility(View.VISIBLE);
            return;
        }
        int colour = mTheme.getStyleColor(context, R.attr.content_bg_font);
        // Walks the array from last to first, so the server's last element lands at the top. For
        // [A, B, C] the rows read C, B, A.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            TextViewPlus title = new TextViewPlus(context);
            // optString returns "" for missing keys, so {"RequestType":"Valet"} with no status
            // shows "Valet - ".
            title.setText(item.optString("RequestType") + " - " + item.optString("Status"));
            title.setTextColor(colour);
            title.setTextSize(16);
            // 16 pixels of top padding separate each title from the entry above it.
            title.setPadding(0, 16, 0, 0);
            TextViewPlus detail = new TextViewPlus(context);
            detail.setText(item.optString("RequestDateTime") + "\n" + item.optString("Comments"));
            detail.setTextColor(colour);
            // Rows are appended to whatever the container already holds, because nothing here
            // clears earlier rows.
            requests.addView(title);
            requests.addView(detail);
        }
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

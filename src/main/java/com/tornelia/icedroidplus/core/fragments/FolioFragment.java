/*
 * Fetches the guest's folio from the property server's getGuestFolio service on a pool thread,
 * then lists each charge as a row on the UI thread, with the balance as a bold last row.
 * loadFragment reads the guest and language first, posts them as JSON, and passes show the parsed
 * object, or null on any failure. A failed request, an unparsable reply or an empty Items array
 * all end in the no-data text. The progress bar is hidden in every case.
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
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.json.JSONArray;
import org.json.JSONObject;

/** The guest's bill (profile): the folio's charges (date, description, amount) and the balance. */
public class FolioFragment extends BaseIceFragment {

    public static final String TAG = "FolioFragment";

    private LinearLayout charges;
    private ProgressBar progress;
    private TextView noData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.profile_list_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        charges = view.findViewById(R.id.profilelist_items);
        progress = view.findViewById(R.id.profilelist_progress);
        noData = view.findViewById(R.id.profilelist_nodata);
        // Read here, before the background task starts, so the worker only touches these captured
        // values.
        final String guestId = user.guestUserId;
        final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("guestId", guestId);
            body.addField("languageId", languageId);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/getGuestFolio", body.toString());
            JSONObject found;
            try {
                // A non-success reply and a parse error both become null, which show turns into
                // the no-data message.
                found = response.success() ? new JSONObject(response.mResponse) : null;
            } catch (Exception e) {
                found = null;
            }
            final JSONObject folio = found;
            // The lambda needs an effectively final value, hence the copy into folio; the views
            // are then changed on the UI thread.
            safeRunOnUiThread(() -> show(folio));
        });
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.profilelist_title)).setText(IceDescriptions.get("profile", "folioLabel"));
        noData.setText(IceDescriptions.get("home", "noDataText"));
    }

    private void show(JSONObject folio) {
        progress.setVisibility(View.GONE);
        JSONArray items = folio == null ? null : folio.optJSONArray("Items");
        if (items == null || items.length() == 0) {
            noData.setVisibility(View.VISIBLE);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Each label joins date and description with two spaces, e.g. "03/04  Room charge";
            // row formats the amount.
            charges.addView(row(item.optString("Date") + "  " + item.optString("Description"), item.optString("Amount"), false));
        }
        // The balance row is only reached when at least one charge exists, because the empty case
        // returned above.
        charges.addView(row(IceDescriptions.get("folio", "balanceLabel"), folio.optString("Balance"), true));
    }

    private View row(String label, String amount, boolean total) {
        int colour = mTheme.getStyleColor(context, R.attr.content_bg_font);
        LinearLayout row = new LinearLayout(context);
        // A total row gets 24 px of top padding instead of 8, which sets it apart from the
        // charges.
        row.setPadding(0, total ? 24 : 8, 0, 8);
        TextViewPlus text = new TextViewPlus(context);
        text.setText(label);
        text.setTextColor(colour);
        TextViewPlus value = new TextViewPlus(context);
        // Only plain decimal strings such as "-12.50" or "40" go through Money. Anything else,
        // such as text that is already formatted or an empty string, is shown as received.
        value.setText(amount.matches("-?\\d+(\\.\\d+)?") ? new Money(amount).toCurrencyString() : amount);
        value.setTextColor(colour);
        if (total) {
            text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
            value.setTypeface(value.getTypeface(), android.graphics.Typeface.BOLD);
        }
        // Zero width with weight 1 lets the label take all the space left over, which pushes the
        // amount to the row's right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(value);
        return row;
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

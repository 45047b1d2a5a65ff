/*
 * Shows a titled screen with a header image, then fetches a JSON array of sections from the server
 * path passed in the arguments and appends each section's title and HTML description. The
 * arguments are read in onCreate, the views are looked up in loadFragment, and loadSections posts
 * the guest, language and device on a pool thread. The parsed array, or null on any failure, goes
 * to showSections on the UI thread. An empty or failed result shows the no-data text.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hotel's information ("Hotel Information" menu): the sections the property server sends for the
 * guest's language from "url" (each a Title and an HTML Description), under the menu's name and
 * picture ("name", "cardImage").
 */
public class InfoFragment extends BaseIceFragment {

    public static final String TAG = "InfoFragment";

    /**
     * Path appended to the server base URL; any endpoint that returns a JSON array of sections can
     * be shown here.
     */
    private String url;
    private String name;
    private LinearLayout sections;
    private ProgressBar progress;
    private TextView noData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was created without arguments, so callers must
        // always supply url, name and cardImage.
        Bundle args = requireArguments();
        url = args.getString("url");
        name = args.getString("name");
        // baseImageUrl, baseImage and iceScrollView are fields of the base fragment, filled by
        // this screen.
        baseImageUrl = args.getString("cardImage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.info_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        ((TextView) view.findViewById(R.id.infofragment_title)).setText(name);
        ImageView image = view.findViewById(R.id.infofragment_image);
        IceImageManager.getInstance().loadImage(context, baseImageUrl, image);
        // Handed to inherited fields so the base fragment can work with this screen's header image
        // and scroll view.
        baseImage = image;
        iceScrollView = view.findViewById(R.id.infofragment_scrollview);
        sections = view.findViewById(R.id.infofragment_sections);
        progress = view.findViewById(R.id.infofragment_progress);
        noData = view.findViewById(R.id.infofragment_nodata);
        loadSections();
    }

    @Override
    protected void setIceDescriptions() {
        noData.setText(IceDescriptions.get("home", "noDataText"));
    }

    private void loadSections() {
        // The language is read on the UI thread before the task starts, whereas user.guestUserId
        // is read inside the task.
        final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("guestId", user.guestUserId);
            body.addField("languageId", languageId);
            body.addField("device", GlobalSettings.getInstance().deviceId);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, body.toString());
            JSONArray found = null;
            try {
                // Only a JSON array parses here; an object reply or bad text falls into the catch
                // and becomes null.
                found = response.success() ? new JSONArray(response.mResponse) : null;
            } catch (Exception e) {
                found = null;
            }
            final JSONArray items = found;
            safeRunOnUiThread(() -> showSections(items));
        });
    }

    private void showSections(JSONArray items) {
        progress.setVisibility(View.GONE);
        if (items == null || items.length() == 0) {
            noData.setVisibility(View.VISIBLE);
            return;
        }
        int colour = mTheme.getStyleColor(context, R.attr.content_bg_font);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            TextViewPlus title = new TextViewPlus(context);
            title.setText(item.optString("Title"));
            title.setTextColor(colour);
            title.setTextSize(18);
            // The first title has no top gap; each later title gets 24 px to separate it from the
            // previous section's text.
            title.setPadding(0, i == 0 ? 0 : 24, 0, 8);
            TextViewPlus description = new TextViewPlus(context);
            // The description arrives as HTML and is rendered to styled text by IceHtmlRenderer.
            description.setText(IceHtmlRenderer.fromHtml(item.optString("Description")));
            description.setTextColor(colour);
            sections.addView(title);
            sections.addView(description);
        }
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}

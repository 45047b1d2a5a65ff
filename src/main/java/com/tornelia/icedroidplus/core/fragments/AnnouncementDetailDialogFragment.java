/*
 * Shows the one AdvertisingInfo.advertisings entry picked by the "announcementIndex" argument.
 * onCreateView checks the index before calling the base onCreateView, so loadFragment and
 * setIceDescriptions always have an announcement. Tapping the action opens the link, posts an
 * access record on a pool thread, and dismisses at once without waiting for the post.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder;

/**
 * The announcement the home screen shows ("announcementIndex" into AdvertisingInfo.advertisings) in
 * full: its image, title and text, and its call to action, which opens the announcement's link and
 * tells the property server of the access.
 */
public class AnnouncementDetailDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "AnnouncementDetailDialogFragment";

    /**
     * Set in onCreateView before the base class inflates; both base callbacks rely on it.
     */
    private AdvertisingInfo advertising;
    /**
     * Assigned in loadFragment, which the base class runs before setIceDescriptions, so the text
     * can be set on it there.
     */
    private Button action;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing key gives index 0; requireArguments throws if the fragment has no arguments
        // bundle at all.
        int index = requireArguments().getInt("announcementIndex", 0);
        // An index equal to the size, e.g. 3 in a list of 3, or any index into an empty list
        // dismisses the dialog.
        if (index < 0 || index >= AdvertisingInfo.advertisings.size()) {
            dismissAllowingStateLoss();
            // Returning null skips the base onCreateView, so loadFragment never runs without an
            // announcement.
            return null;
        }
        advertising = AdvertisingInfo.advertisings.get(index);
        return super.onCreateView(inflater, R.layout.announcement_detail_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        ((TextView) view.findViewById(R.id.announcementdetail_title)).setText(advertising.title);
        ((TextView) view.findViewById(R.id.announcementdetail_subtitle)).setText(advertising.subtitle);
        ImageView image = view.findViewById(R.id.announcementdetail_image);
        // Without a full image the view is hidden instead of being given an empty path.
        if (TextUtils.isEmpty(advertising.fullImage)) {
            image.setVisibility(View.GONE);
        } else {
            IceImageManager.getInstance().loadImage(context, advertising.fullImage, image);
        }
        action = view.findViewById(R.id.announcementdetail_action);
        action.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // Hidden when there is no link; the click listener below is still attached but cannot be
        // reached while the button is hidden.
        action.setVisibility(TextUtils.isEmpty(advertising.linkUrl) ? View.GONE : View.VISIBLE);
        action.setOnClickListener(v -> {
            new CustomLinkMovementMethod(context).handleUrl(advertising.linkUrl);
            // Guest and language are read on the UI thread at tap time and captured for the
            // background task.
            final String guestId = GuestUserInfo.getInstance().guestUserId;
            final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
            // The server's answer is never read; a failed post changes nothing on screen.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                XMLRequestBuilder builder = new XMLRequestBuilder();
                builder.writeTag("advertisingId", advertising.advertisingId);
                builder.writeTag("advertisingName", advertising.advertisingName);
                builder.writeTag("GuestId", guestId);
                builder.writeTag("LanguageId", languageId);
                Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingAccess", builder.toString());
            });
            // The dismiss does not wait; the background task keeps its own reference to the
            // announcement.
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.announcementdetail_close).setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        // An empty call-to-action text falls back to the global OK label.
        action.setText(TextUtils.isEmpty(advertising.ctaText) ? IceDescriptions.get("global", "okLabel") : advertising.ctaText);
    }
}

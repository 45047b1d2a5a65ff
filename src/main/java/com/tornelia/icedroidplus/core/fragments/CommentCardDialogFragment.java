/*
 * Shows a comment card as a dialog. It reads an image reference from its arguments, sizes itself
 * for tablet or phone, and builds and themes its views. It then fetches the card's title, subtitle
 * and questions on a background thread and lists them through CommentCardAdapter. Submit stays
 * disabled until that fetch ends; pressing it checks that at least one question has an answer or a
 * rating, then posts every answer as XML on a background thread. Success opens a confirmation
 * dialog whose dismissal also closes this one; failure shows a toast and restores the form.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.CommentCardAdapter;
import com.tornelia.icedroidplus.core.domain.CommentCard;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder;

public class CommentCardDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "CommentCardDialogFragment";

    private TextView title;
    private TextView subTitle;
    private TextView error;
    private ListView questions;
    private ProgressBar progress;
    private LinearLayout content;
    /**
     * Written on a background thread in doInBackground and read on the UI thread afterwards; it
     * stays null if the fetch fails.
     */
    private CommentCard commentCard;
    private Button submit;
    /**
     * Null when no arguments were supplied or the key is absent; it is passed to the image loader
     * as is.
     */
    private String cardImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardImage = getArguments().getString("cardImage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        super.onCreateView(inflater, R.layout.comment_card_dialog_fragment_layout);

        // Tablets get a fixed dialog size from resources, while phones take the whole display.
        ViewGroup.LayoutParams layoutParameters = view.getWrappedView().getLayoutParams();
        if (Utility.isTabletDevice(getActivity())) {
            int width = getResources().getInteger(R.integer.form_dialog_width);
            int height = getResources().getInteger(R.integer.form_dialog_height);

            // Resource values are in dp, so with a 600 dp width on a density-2.0 screen the dialog
            // becomes 1200 px wide.
            layoutParameters.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            layoutParameters.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        } else {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // With COMPLEX_UNIT_PX applyDimension returns its input unchanged, so on a 1080x2340
            // phone the dialog is 1080x2340 px.
            layoutParameters.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            layoutParameters.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }

        view.getWrappedView().setLayoutParams(layoutParameters);

        // Taps outside do not close the form, so partly filled answers are not lost by accident.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.commentcarddialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ImageView image = view.findViewById(R.id.commentcarddialog_image);
        IceImageManager.getInstance().loadImage(getActivity(), cardImage, image);

        title = view.findViewById(R.id.commentcarddialog_title);
        subTitle = view.findViewById(R.id.commentcarddialog_subtitle);
        submit = view.findViewById(R.id.commentcarddialog_submit);
        // Stays disabled until loadCommentCard finishes, so submitCommentCard cannot run before
        // the questions are known.
        submit.setEnabled(false);
        submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // The listener uses error, which is assigned a few lines below; that is fine because the
        // listener only runs on a later click.
        submit.setOnClickListener(v -> {
            if (!hasAnswer()) {
                error.setVisibility(View.VISIBLE);
            } else {
                error.setVisibility(View.GONE);
                submitCommentCard();
            }
        });

        error = view.findViewById(R.id.commentcarddialog_error);
        questions = view.findViewById(R.id.commentcarddialog_questions);
        progress = view.findViewById(R.id.commentcarddialog_progress);
        content = view.findViewById(R.id.commentcarddialog_content);

        //region Setting UI for Tablets or Phones
        if (Utility.isTabletDevice(getActivity())) {
            title.setBackground(mTheme.blackTransGradient(context));

            ImageButton closeButton = view.findViewById(R.id.commentcarddialog_close);
            closeButton.setImageDrawable(mTheme.closePressedSelector(context));
            closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        } else {
            view.findViewById(R.id.commentcarddialog_imagegradient).setBackground(mTheme.blackTransGradient(context));
            view.findViewById(R.id.commentcarddialog_submitcontainer).setBackground(mTheme.colorHeaderBgGradient(context));

            iceScrollView = view.findViewById(R.id.commentcarddialog_scrollview);
            baseImage = image;
        }
        //endregion

        loadCommentCard();
    }

    @Override
    protected void setIceDescriptions() {
        // Reads submit and error, which are found in loadFragment, so it must run after that
        // method.
        submit.setText(IceDescriptions.get("commentcard", "submitLabel"));
        error.setText(IceDescriptions.get("commentcard", "answerRequiredText"));
    }

    private void loadCommentCard() {
        // Hides the form behind a progress bar, fetches the card as JSON, then shows the form
        // again whatever the outcome.
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Object doInBackground(Object[] param) {
                JSONBuilder commentCardRequest = new JSONBuilder();
                commentCardRequest.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/getCommentCards",
                        commentCardRequest.toString());

                // A failed request leaves commentCard as it was, which is null on the first load.
                if (response.success()) {
                    commentCard = CommentCard.parseJson(response.mResponse);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                // If the fetch failed, the title and questions stay empty but the form is still
                // shown and submit enabled; hasAnswer then returns false, so a press only shows
                // the error text.
                if (commentCard != null) {
                    if (!Utility.isStringNullOrEmpty(commentCard.subtitle)) {
                        subTitle.setText(commentCard.subtitle);
                    } else {
                        subTitle.setVisibility(View.GONE);
                    }

                    title.setText(commentCard.title);

                    // The adapter needs a live activity; if the dialog was closed during the
                    // fetch, no list is set.
                    if (getActivity() != null) {
                        questions.setAdapter(new CommentCardAdapter(getActivity(), commentCard.questions));
                    }
                }

                content.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                submit.setEnabled(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void submitCommentCard() {
        // Sends the guest's details and every question's answer, then shows either a confirmation
        // or an error.
        new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected void onPreExecute() {
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object[] param) {
                XMLRequestBuilder commentCardRequest = new XMLRequestBuilder();

                commentCardRequest.writeTag("GuestID", GuestUserInfo.getInstance().guestUserId);
                commentCardRequest.writeTag("GuestName", GuestUserInfo.getInstance().guestName);
                commentCardRequest.writeTag("RoomNo", GuestUserInfo.getInstance().roomNo);
                commentCardRequest.writeTag("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                commentCardRequest.startTag("CommentCardRecorderItems");
                for (CommentCardQuestion item : commentCard.questions) {
                    commentCardRequest.startTag("item");
                    commentCardRequest.writeTag("CommentItemId", item.id);
                    // Free Form questions send their typed text; any other type sends its rating,
                    // e.g. a scale question rated 4 sends "4".
                    commentCardRequest.writeTag("CommentAnswer", item.type.equals("Free Form") ? item.answer : item.rating);
                    commentCardRequest.endTag("item");
                }

                commentCardRequest.endTag("CommentCardRecorderItems");

                // The Boolean result comes from the parsed XML response and drives onPostExecute.
                return Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/SaveCommentCardRecorder", commentCardRequest.toString()).mXmlResponse.getResult();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog may have closed while the request ran. The toast and the confirmation
                // need a live activity.
                if (getActivity() == null) {
                    return;
                }
                // On success the progress bar stays visible behind the confirmation until this
                // dialog is dismissed.
                if (success) {
                    String title = IceDescriptions.get("request", "commentCardConfirmationTitle");
                    String subtitle = IceDescriptions.get("request", "commentCardConfirmationSubtitle");

                    SubmitConfirmationDialogFragment submitConfirmationDialog = SubmitConfirmationDialogFragment.Companion.createSubmitConfirmationDialog(title, subtitle);
                    // Closing the confirmation also closes this dialog; state loss is allowed
                    // because this may happen after the activity has saved its state.
                    submitConfirmationDialog.addOnIceDialogDismissListener(() -> dismissAllowingStateLoss());
                    submitConfirmationDialog.show(getChildFragmentManager(), "SubmitConfirmationDialogFragment");
                } else {
                    String errorMessage = IceDescriptions.get("commentcard", "errorMessage");
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    content.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true once any question has a non-empty answer or rating. For example, three
     * questions where only the second has rating "4" give true; no questions or a null card give
     * false.
     */
    private boolean hasAnswer() {
        if (commentCard != null) {
            for (CommentCardQuestion question : commentCard.questions) {
                if (!Utility.isStringNullOrEmpty(question.answer) || !Utility.isStringNullOrEmpty(question.rating)) {
                    return true;
                }
            }
        }

        return false;
    }
}

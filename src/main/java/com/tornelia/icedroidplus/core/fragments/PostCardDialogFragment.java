package com.tornelia.icedroidplus.core.fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PostCard;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the post card creation dialog for ICE.
 */
public class PostCardDialogFragment extends BaseIceDialogFragment {

	/**
	 * The tag for logging.
	 */
	public static final String TAG = "PostCardDialogFragment";

	/**
	 * The text view used for displaying the title of this dialog.
	 */
	private TextView title;

	/**
	 * The text view used for response messages to the user.
	 */
	private TextView responseMessage;

	/**
	 * The text view for title displayed above the user email input.
	 */
	private TextView userEmailTitle;

	/**
	 * The text view for title displayed above the recipient email input.
	 */
	private TextView recipientEmailTitle;

	/**
	 * The progress bar displayed before the post card template is retrieved.
	 */
	private ProgressBar progress;

	/**
	 * The layout containing the content of the ICE form.
	 */
	private LinearLayout content;

	/**
	 * The button for submitting the post card.
	 */
	private ButtonPlus submit;

	/**
	 * The email input field for the recipient.
	 */
	private EditTextPlus recipientEmail;

	/**
	 * The text view displaying the error for the user email field, if one is
	 * present.
	 */
	private TextView userEmailError;

	/**
	 * The text view displaying the error for the recipient email field, if one
	 * is present.
	 */
	private TextView recipientEmailError;

	/**
	 * The email input field for the user submitting the post card.
	 */
	private EditTextPlus userEmail;

	/**
	 * The text input field for the display name of the recipient being sent the
	 * post card.
	 */
	private EditTextPlus toField;

	/**
	 * The text input field for the display name of the author/sender.
	 */
	private EditTextPlus fromField;

	/**
	 * The text input field for the body of the post card message.
	 */
	private EditTextPlus messageField;

	/**
	 * The error message shown if the to field is empty.
	 */
	private TextView toFieldError;

	/**
	 * The error message shown if the from field is empty.
	 */
	private TextView fromFieldError;

	/**
	 * The error message shown if the message body field is empty.
	 */
	private TextView messageFieldError;

	/**
	 * The text label displayed above the from name field.
	 */
	private TextView fromLabel;

	/**
	 * The text label displayed above the to name field.
	 */
	private TextView toLabel;

	/**
	 * The ID of the post card to be used in the template creation.
	 */
	private String postCardId;

	/**
	 * The list of post card images available to choose from.
	 */
	private List<PostCard> postCardList;

	/**
	 * The image view containing the post card image currently selected.
	 */
	private ImageView selectedImage;

	/**
	 * The layout, contained in a scroller, containing the images to select
	 * post cards from.
	 */
	private LinearLayout imagePickerLayout;

	/**
	 * The layout displaying the response message to the user.
	 */
	private LinearLayout responseMessageLayout;

	/**
	 * The image switcher for displaying the post card pending sending.
	 */
	private ImageSwitcher imageSwitcher;

	/**
	 * The subject used when sending the message to ICS.
	 */
	private String messageSubject;


	/**
	 * The image manager Utility class.
	 */
	private IceImageManager imageManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without arguments postCardId stays null and is sent as is in the template request.
		if (getArguments() != null) {
			// get the ID from the parameters
			postCardId = getArguments().getString("id");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		this.inflater = inflater;
		super.onCreateView(inflater, R.layout.post_card_dialog_fragment_layout);

		final ViewGroup.LayoutParams params = view.getWrappedView().getLayoutParams();

		// On tablets the width and height resources are read as dp and converted to pixels. For
		// example, 600 at density 2.0 becomes 1200 px.
		if (Utility.isTabletDevice(getActivity())) {
			final int width = getActivity().getResources().getInteger(R.integer.post_card_dialog_width);
			final int height = getActivity().getResources().getInteger(R.integer.post_card_dialog_height);

			// TABLET

			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity()
					.getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity()
					.getResources().getDisplayMetrics());

		} else {

			// On phones the dialog fills the screen. Applying COMPLEX_UNIT_PX returns the pixel
			// value unchanged, so these are the raw display dimensions.
			final int width = getActivity().getResources().getDisplayMetrics().widthPixels;
			final int height = getActivity().getResources().getDisplayMetrics().heightPixels;

			// PHONE

			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getActivity()
					.getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getActivity()
					.getResources().getDisplayMetrics());
		}

		view.getWrappedView().setLayoutParams(params);

		// Pan mode shifts the window so the focused field stays visible above the keyboard without
		// resizing the dialog.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Prevents an outside tap from discarding a partly written postcard.
		getDialog().setCanceledOnTouchOutside(false);

		return view;
	}

	@Override
	protected void loadFragment() {

		view.findViewById(R.id.postcarddialog_header).setBackground(
				mTheme.colorHeaderBgGradient(context));

		// initialize views
		view.findViewById(R.id.postcarddialog_imagepickerscroll).setBackground(
				mTheme.postcardScrollviewGradient(context));
		submit = (ButtonPlus) view.findViewById(R.id.postcarddialog_submit);
		submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
		progress = (ProgressBar) view.findViewById(R.id.postcarddialog_progress);
		content = (LinearLayout) view.findViewById(R.id.postcarddialog_content);
		userEmailError = (TextView) view.findViewById(R.id.postcarddialog_useremailerror);
		userEmail = (EditTextPlus) view.findViewById(R.id.postcarddialog_useremail);
		userEmail.setBackground(mTheme.fieldBgSelector(context));
		userEmail.setHintTextColor(mTheme.textHintSelector(context));
		userEmailTitle = (TextView) view.findViewById(R.id.postcarddialog_useremailtitle);
		recipientEmailError = (TextView) view.findViewById(R.id.postcarddialog_recipientemailerror);
		recipientEmail = (EditTextPlus) view.findViewById(R.id.postcarddialog_recipientemail);
		recipientEmail.setBackground(mTheme.fieldBgSelector(context));
		recipientEmail.setHintTextColor(mTheme.textHintSelector(context));
		recipientEmailTitle = (TextView) view.findViewById(R.id.postcarddialog_recipientemailtitle);
		title = (TextView) view.findViewById(R.id.postcarddialog_title);
		fromField = (EditTextPlus) view.findViewById(R.id.postcarddialog_fromfield);
		fromLabel = (TextView) view.findViewById(R.id.postcarddialog_fromlabel);
		toField = (EditTextPlus) view.findViewById(R.id.postcarddialog_tofield);
		toLabel = (TextView) view.findViewById(R.id.postcarddialog_tolabel);
		imagePickerLayout = (LinearLayout) view.findViewById(R.id.postcarddialog_imagepickerlayout);
		messageField = (EditTextPlus) view.findViewById(R.id.postcarddialog_messagebodyfield);
		messageField.setHintTextColor(mTheme.textHintSelector(context));

		responseMessageLayout = (LinearLayout) view.findViewById(R.id.postcarddialog_responsemessagelayout);
		responseMessage = (TextView) view.findViewById(R.id.postcarddialog_responsemessage);
		toFieldError = (TextView) view.findViewById(R.id.postcarddialog_tofielderror);
		fromFieldError = (TextView) view.findViewById(R.id.postcarddialog_fromfielderror);
		messageFieldError = (TextView) view.findViewById(R.id.postcarddialog_messagefielderror);

		// init the image switcher and its animations
		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.postcarddialog_imageswitcher);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

		// set the image switcher factory to build views when needed
		imageSwitcher.setFactory(() -> {
			// create new image view to feed ImageSwitcher for displaying the image
			final ImageView myView = new ImageView(getActivity());

			// set scale type of the image
			myView.setScaleType(ImageView.ScaleType.FIT_XY);

			if (Utility.isTabletDevice(context)) {
				// set layout params
				myView.setLayoutParams(new ImageSwitcher.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			} else {
				// On phones the image is a square whose side is the viewport width, rounded to
				// whole pixels.
				myView.setLayoutParams(new ImageSwitcher.LayoutParams(
						Math.round(Utility.getViewportWidth(context)), Math.round(Utility.getViewportWidth(context))));
			}
			// return the image view
			return myView;
		});

		if (Utility.isTabletDevice(getActivity())) {
			// button listeners for tablets only
			final ImageButton close = view.findViewById(R.id.postcarddialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			// This is the only close button, and it exists only on tablets.
			// dismissAllowingStateLoss avoids an exception if the dialog is closed after state has
			// been saved.
			close.setOnClickListener(v -> dismissAllowingStateLoss());
		} else {
			view.findViewById(R.id.postcarddialog_submitcontainer).setBackground(
					mTheme.colorHeaderBgGradient(context));
		}

		// hide invalid errors after focus is acquired
		userEmail.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				// Email errors become INVISIBLE rather than GONE, so their space is kept and the
				// layout does not shift. The name and message errors below use GONE.
				userEmailError.setVisibility(View.INVISIBLE);
			}
		});

		// hide invalid errors after focus is acquired
		recipientEmail.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				recipientEmailError.setVisibility(View.INVISIBLE);
			}
		});

		// hide invalid errors after focus is acquired
		toField.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				toFieldError.setVisibility(View.GONE);
			}
		});

		// purge the error if it is clicked on
		toFieldError.setOnClickListener(view -> toField.requestFocus());

		// hide invalid errors after focus is acquired
		messageField.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				// valid() hides the message field while its error is shown, so the field must be
				// made visible again here.
				messageFieldError.setVisibility(View.GONE);
				messageField.setVisibility(View.VISIBLE);
			}
		});

		// purge the error if it is clicked on, set the corresponding
		// edittext back to visible so the cursor and hint can be seen
		messageFieldError.setOnClickListener(view -> {
			messageFieldError.setVisibility(View.GONE);
			messageField.setVisibility(View.VISIBLE);
			messageField.requestFocus();
		});

		// hide invalid errors after focus is acquired
		fromField.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				fromFieldError.setVisibility(View.GONE);
			}
		});

		// purge the error if it is clicked on
		fromFieldError.setOnClickListener(view -> fromField.requestFocus());

		submit.setOnClickListener(view -> {

			if(valid()) {
				submitPostCard();
			}
		});

		// This must be set before loadPostCardDialogContent, whose results use imageManager when
		// building the image views.
		imageManager = IceImageManager.getInstance();

		loadPostCardDialogContent();
	}


	@Override
	protected void setIceDescriptions() {
		// set the post card labels through the ICE descriptions utility class
		submit.setText(IceDescriptions.get("postcard", "submitLabel"));
		// A " :" suffix is appended to the to and from labels.
		toLabel.setText(IceDescriptions.get("postcard", "toLabel") + " :");
		fromLabel.setText(IceDescriptions.get("postcard", "fromLabel") + " :");
		recipientEmailTitle.setText(IceDescriptions.get("postcard", "recipientEmailLabel"));
		userEmailTitle.setText(IceDescriptions.get("postcard", "userEmailLabel"));
		// The subject is captured here and sent later with the submission, so this must run before
		// any submit.
		messageSubject = IceDescriptions.get("postcard", "subject");
		messageField.setHint(IceDescriptions.get("postcard", "messageHint"));
		toFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		fromFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		messageFieldError.setText(IceDescriptions.get("global", "requiredLabel"));

		if (Utility.isTabletDevice(getActivity())) {
			title.setText(IceDescriptions.get("postcard", "title"));
		} else {
			title.setText(IceDescriptions
					.get("postcard", "mobileTitle"));
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		return new AppCompatDialog(requireContext(), getTheme());
	}

	/**
	 * Retrieves the necessary content for the post card dialog.
	 */
	private void loadPostCardDialogContent() {
		// The request runs on the thread pool so it is not queued behind other AsyncTasks on the
		// default serial executor.
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(final Object... params) {

				// build the JSON post data to send to ICS
				final JSONBuilder builder = new JSONBuilder();
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				builder.addField("postCardId", postCardId);

				// run the post data and retrieve a response from the server
				final ServiceResponse service = Utility.post(
						GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/GetPostCard", builder
								.toString());

				if (!service.success()) {
					return false;
				}

				// store the json response
				postCardList = PostCard.parseJsonList(service.mResponse);

				return true;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					final List<ImageView> postCardImages = buildPostCardImageViews();
					// A null list means the activity was gone when the views were built. Both null
					// and an empty card list fall through to the retrieval error message below.
					if ((postCardImages != null) && (postCardImages.size() > 0)) {
						// add all of the images to the linear layout
						for (final ImageView image : postCardImages) {
							imagePickerLayout.addView(image);
						}
						// The empty check cannot fail after adding at least one image; it guards
						// the cast and click below. Sound effects are muted only around the
						// simulated click so the automatic selection makes no click sound, then
						// restored for real taps.
						if (imagePickerLayout.getChildCount() > 0) {
							// simulate a click on the first image in the layout
							final ImageView firstImage = (ImageView) imagePickerLayout
									.getChildAt(0);
							firstImage.setSoundEffectsEnabled(false);
							// Selecting the first card through its listener highlights it and
							// loads its large image into the switcher. Without this, selectedImage
							// stays null and submitting would fail when reading its tag.
							firstImage.performClick();
							firstImage.setSoundEffectsEnabled(true);
							// The listener has already set selectedImage to this view, so this
							// assignment only restates it.
							selectedImage = firstImage;
						}
						progress.setVisibility(View.GONE);
						content.setVisibility(View.VISIBLE);
						return;
					}
				}
				// Reached when the request failed, when no cards came back, or when the activity
				// had detached. The submit button is hidden so nothing can be sent without a
				// selected card.
				responseMessage.setText(IceDescriptions.get("postcard",
						"retrievalError"));
				progress.setVisibility(View.GONE);
				submit.setVisibility(View.INVISIBLE);
				responseMessageLayout.setVisibility(View.VISIBLE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Submits the necessary content to ICS and shows the result to the user.
	 */
	private void submitPostCard() {
		// Submit is disabled and dimmed before the request starts so a second tap cannot send a
		// duplicate postcard while the first is in flight.
		submit.setEnabled(false);
		submit.setAlpha(0.5f);
		content.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(final Object... params) {

				// build the JSON post data to send to ICS
				final JSONBuilder builder = new JSONBuilder();
				builder.addField("subject", messageSubject);
				// The field text is read on the worker thread. The form is hidden and submit
				// disabled before the task starts, so the values cannot change while it runs.
				builder.addField("toEmail", recipientEmail.getText().toString());
				builder.addField("toName", toField.getText().toString());
				builder.addField("fromEmail", userEmail.getText().toString());
				builder.addField("fromName", fromField.getText().toString());
				builder.addField("message", messageField.getText().toString());
				// The tag holds the PostCard set in buildPostCardImageViews. This relies on
				// valid() having been reached only after a card was selected during loading.
				builder.addField("imageUrl", ((PostCard) selectedImage.getTag()).largeImageUrl);

				// run the post data and retrieve a response from the server
				final ServiceResponse service = Utility.post(
						GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/SendPostcard", builder
								.toString());

				IceLogger.d(TAG, "Post Card submission response code: "
						+ service);

				return service.success();
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				// Success and failure differ only in the message shown. In both cases the submit
				// button stays hidden, so the dialog allows one attempt per opening.
				if (result) {
					responseMessage.setText(IceDescriptions.get("postcard",
							"confirmation"));
					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);
				} else {
					responseMessage.setText(IceDescriptions.get("postcard",
							"submissionError"));
					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The click listener used for the images to identify when a post card image
	 * is selected. It should then highlight and show the selected post card, and
	 * reset the highlight of the previously selected one.
	 */
	private View.OnClickListener postCardSelectedListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// A tap on the card that is already selected does nothing, which avoids reloading the
			// same large image into the switcher.
			if ((selectedImage != null) && selectedImage.equals(view)) {
				return;
			}

			if ((selectedImage != null) && !selectedImage.equals(view)) {
				// reset background color
				selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
			}

			// get the post card which corresponds to the clicked image
			final PostCard card = (PostCard) view.getTag();

			// make the set this view to the selected image
			selectedImage = (ImageView) view;

			// set background color
			selectedImage.setBackgroundColor(mTheme.getStyleColor(context, R.attr.active_bg_bottom));

			// requireActivity() throws if the fragment is detached. The first call comes from
			// onPostExecute while the fragment is still attached.
			imageManager.loadImage(requireActivity(), card.largeImageUrl, imageSwitcher);
		}
	};

	/**
	 * Creates the image views to choose the post card image to send.
	 *
	 * @return the list of {@link ImageView} objects, each of which represent an
	 * image in the image picker horizontal scroll layout.
	 */
	private List<ImageView> buildPostCardImageViews() {

		// The load may finish after the fragment has detached. Returning null here makes the
		// caller show the retrieval error instead of creating views with no context.
		if (getActivity() == null) {
			return null;
		}

		final List<ImageView> postCardImages = new ArrayList<>();

		for (PostCard card : postCardList) {
			// create the image views for the post cards
			final ImageView image = new ImageView(getActivity());
			image.setPadding(3, 3, 3, 3);

			image.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setTag(card);
			image.setOnClickListener(postCardSelectedListener);
			imageManager.loadImage(getActivity(), card.smallImageUrl, image, true);

			final LinearLayout.LayoutParams layout;
			if (Utility.isTabletDevice(context)) {
				// These are raw pixel sizes, not dp: 75x75 on tablets and 150x150 on phones, each
				// with a 10 px margin and 3 px padding.
				layout = new LinearLayout.LayoutParams(75, 75);
			} else {
				layout = new LinearLayout.LayoutParams(150, 150);
			}
			layout.setMargins(10, 10, 10, 10);

			image.setLayoutParams(layout);
			postCardImages.add(image);
		}
		return postCardImages;
	}

	/**
	 * Tests if the inputs of the ICE form are valid. If any of them are not,
	 * then appropriate measures should be taken to notify the user.
	 *
	 * @return true if valid, false otherwise.
	 */
	private boolean valid() {

		// Every check runs instead of stopping at the first failure, so all invalid fields show
		// their errors at once. An email address is first checked for emptiness and only then for
		// format, so each field shows one error message.
		boolean allValid = true;

		if (IceValidator.isFieldEmpty(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			allValid = false;
		} else if (!IceValidator.isEmailValid(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			allValid = false;
		}

		if (IceValidator.isFieldEmpty(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			allValid = false;
		} else if (!IceValidator.isEmailValid(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			allValid = false;
		}

		if (IceValidator.isFieldEmpty(toField)) {
			toFieldError.setVisibility(View.VISIBLE);
			allValid = false;
		}

		// fields are required for completion if empty
		if (IceValidator.isFieldEmpty(messageField)) {
			// The empty message field is replaced by its error view. The error listeners restore
			// the field when it is tapped or focused.
			messageField.setVisibility(View.GONE);
			messageFieldError.setVisibility(View.VISIBLE);
			allValid = false;
		}

		if (IceValidator.isFieldEmpty(fromField)) {
			fromFieldError.setVisibility(View.VISIBLE);
			allValid = false;
		}

		return allValid;
	}
}

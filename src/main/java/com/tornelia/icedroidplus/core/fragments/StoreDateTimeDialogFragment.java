/*
 * Shows a dialog in which a guest picks a date and time, presets it to the earliest allowed slot,
 * and reports the choice to a registered listener and to ActivityAccess. The nested
 * DateTimeDeliveryUtils holds the allowed daily window, the lead time and the single current
 * selection. The date and time popups, the first-slot calculation and validation all read and
 * write those fields directly. Validation runs from valid() through validateDateTime into the
 * helper's validate, and shows errors on the date and time labels. loadFragment must find the
 * views before the first slot is calculated, because that step writes into them. onDismiss reports
 * a valid selection for dismissals that came from neither Done nor Close.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.PopupWindowPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.utility.listeners.OnDateTimeSelectedListener;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalTime;

/**
 * Implements OnDateTimeSelectedListener so the next-day warning dialog can hand its confirmation
 * back to this fragment.
 */
public class StoreDateTimeDialogFragment extends BaseIceDialogFragment implements OnDateTimeSelectedListener {
	public static final String TAG = "StoreDateTimeDialogFrag";

	/**
	 * Keeps the window (startTime to endTime), the lead time in minutes and the chosen DateTime.
	 * The enclosing fragment also changes startTime, endTime and selectedDateTime directly.
	 */
	public static class DateTimeDeliveryUtils {
		private final Bundle args;

		private LocalTime startTime = null;
		private LocalTime endTime = null;
		/**
		 * Minutes added to the current time before any slot counts as reachable; it stays 0 when
		 * the Bundle lacks the key.
		 */
		private int leadTime = 0;

		public DateTimeDeliveryUtils(Bundle args) {
			this.args = args;
			parseArgs();
		}

		/**
		 * Times are parsed with the pattern "h:mm a". A missing key leaves that bound null, and a
		 * null Bundle clears everything.
		 */
		private void parseArgs() {
			if (args != null) {
				leadTime = args.getInt("leadTime");
				String startTimeArg = args.getString("startTime");
				String endTimeArg = args.getString("endTime");
				if (startTimeArg != null) {
					IceLogger.d(TAG, "startTime passed in: " + startTimeArg);
					startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(startTimeArg);
				} else {
					startTime = null;
				}
				if (endTimeArg != null) {
					IceLogger.d(TAG, "endTime passed in: " + endTimeArg);
					endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(endTimeArg);
				} else {
					endTime = null;
				}
			} else {
				startTime = null;
				endTime = null;
				leadTime = 0;
			}
			// Clearing the selection here means every recalculation starts from nothing. Because
			// calculateFirstAvailableDateTime calls this first, any menu window set earlier is
			// replaced by the arguments' window.
			selectedDateTime = null;
		}

		/**
		 * The one current choice. It is set by the first-slot calculation and by both pickers, and
		 * read by every validation step.
		 */
		private DateTime selectedDateTime = null;

		/**
		 * Returns the earliest slot, or null when none is found, and stores it as
		 * selectedDateTime. It may also replace startTime and endTime with a menu's times.
		 */
		public DateTime calculateFirstAvailableDateTime(DateTime nowDateTime, IceStoreCartManager CART, StoreType STORE_TYPE) {
			parseArgs();
			if (startTime != null && endTime != null) {
				// Rounds up to the next multiple of five minutes, always strictly later. At minute
				// 17 it adds 5 + 15 - 17 = 3, giving :20. At minute 20 it adds 5, giving :25.
				DateTime todayStartTime = nowDateTime.plusMinutes(5 + (nowDateTime.getMinuteOfHour() / 5) * 5 - nowDateTime.getMinuteOfHour());
				DateTime todayStartDateTime = todayStartTime.withTime(startTime);
				DateTime todayEndDateTime = todayStartTime.withTime(endTime);

				IceLogger.d(TAG, "comparing: " + todayStartDateTime + " <= " + todayStartTime + " <= " + todayEndDateTime);
				// The rounded time is past today's end, so the search moves to the next day. For
				// example, with a 9:00 AM to 5:00 PM window, 4:58 PM rounds to 5:00 PM, which is
				// not after the end and so stays today.
				if (todayStartTime.isAfter(todayEndDateTime)) {
					DateTime future = todayStartDateTime.plusDays(1).withTimeAtStartOfDay();
					if (STORE_TYPE.equals(StoreType.DINING)) {
						// The cart is asked from midnight of the next day. If it finds no menu,
						// selectedDateTime stays null from parseArgs.
						StoreMenuAvailability storeMenuAvailability = CART.getNextMenuAvailability(future);
						if (storeMenuAvailability != null) {
							IceLogger.d(TAG, "Changing start and end time for menu times");
							startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuAvailability.mStoreMenuTime.startTime);
							endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuAvailability.mStoreMenuTime.endTime);
							selectedDateTime = storeMenuAvailability.mDay.withTime(startTime);
						}
					} else {
						selectedDateTime = future.withTime(startTime);
					}
				}
				else if (todayStartDateTime.isBefore(todayStartTime)) {
					// The window has already opened, so the rounded time is used. For example,
					// 10:03 AM in a 9:00 AM window gives 10:05 AM.
					selectedDateTime = todayStartTime;
				}
				else {
					// The window opens later today, so its start is used. For example, 7:12 AM
					// with a 9:00 AM start gives 9:00 AM.
					selectedDateTime = todayStartDateTime;
				}
			} else {
				// The arguments gave no complete window, so the cart's next menu from now supplies
				// both the window and the day.
				StoreMenuAvailability storeMenuAvailability = CART.getNextMenuAvailability(nowDateTime);
				if (storeMenuAvailability != null) {
					startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuAvailability.mStoreMenuTime.startTime);
					endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuAvailability.mStoreMenuTime.endTime);
					selectedDateTime = storeMenuAvailability.mDay.withTime(startTime);
				}
			}
			return selectedDateTime;
		}

		public boolean isValid() {
			return validate(selectedDateTime) == DateValidationResult.VALID;
		}

		/**
		 * Compares calendar dates only, against now plus the lead time. With a 30-minute lead at
		 * 11:50 PM, the reference falls on the following day, so a selection on that day does not
		 * count as next day.
		 */
		public boolean isNextDaySelected() {
			if (selectedDateTime == null) return false;
			DateTime nowDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			return (DateTimeComparator.getDateOnlyInstance().compare(selectedDateTime, nowDateTime) > 0);
		}

		/**
		 * The date is checked first, and the time is checked only when the date passes, so at most
		 * one kind of error comes back.
		 */
		public DateValidationResult validate(DateTime dateTimeToValidate) {
			DateValidationResult validationResult = validateDate(dateTimeToValidate);
			if (validationResult == DateValidationResult.VALID) {
				validationResult = validateTime(dateTimeToValidate);
			}
			return validationResult;
		}

		public DateValidationResult validateDate(DateTime dateToValidate) {
			if (dateToValidate == null) {
				return DateValidationResult.INVALID_DATE;
			}

			// Using the start of today lets any time today pass this check; the hour is left to
			// validateTime.
			DateTime nowDateTime = IceCalendarManager.getTrimmedInstance().withTimeAtStartOfDay();
			if (dateToValidate.isBefore(nowDateTime)) {
				return DateValidationResult.INVALID_DATE;
			}
			IceLogger.d(TAG, "comparing: " + dateToValidate + " <= " + GuestUserInfo.getInstance().checkOutDate);
			// The comparison uses the date only, so any time on the checkout date itself is still
			// accepted.
			if (DateTimeComparator.getDateOnlyInstance().compare(dateToValidate, GuestUserInfo.getInstance().checkOutDate) > 0) {

				return DateValidationResult.INVALID_DATE;
			}

			return DateValidationResult.VALID;
		}

		public DateValidationResult validateTime(DateTime dateTimeToValidate) {
			// A window and an existing selection are both required, whatever value is being
			// checked.
			if (dateTimeToValidate == null || startTime == null || endTime == null || selectedDateTime == null) {
				return DateValidationResult.INVALID_TIME;
			}

			DateTime nowPlusLeadTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			if (dateTimeToValidate.isBefore(nowPlusLeadTime)) {
				return DateValidationResult.INVALID_TIME;
			}

			// compare time
			DateTime selectedStartDateTime = selectedDateTime.withTime(startTime);
			// The window is built on the day of selectedDateTime, not the day of the value
			// checked. Both ends are inclusive, so 9:00 AM and 5:00 PM pass for a 9:00 AM to 5:00
			// PM window.
			DateTime selectedEndDateTime = selectedDateTime.withTime(endTime);
			IceLogger.d(TAG, "comparing: " + selectedStartDateTime + " <= " + dateTimeToValidate + " <= " + selectedEndDateTime);

			if (selectedStartDateTime.isAfter(dateTimeToValidate) || dateTimeToValidate.isAfter(selectedEndDateTime)) {
				return DateValidationResult.INVALID_TIME;
			}

			return DateValidationResult.VALID;
		}

		public DateTime getSelectedDateTime() {
			return selectedDateTime;
		}
	}

	public enum DateValidationResult {
		VALID, INVALID_DATE, INVALID_TIME;
	}

	private LayoutInflater inflater;
	private StoreIceViewModel mStoreIceViewModel;
	private DateTimeDeliveryUtils dateTimeUtils;

	private TextView dateHeader;
	private TextView dateError;
	private TextView date;

	private TextView timeHeader;
	private TextView timeError;
	private TextView time;

	private TextView description;
	private ButtonPlus done;

	/**
	 * Result of the first calculation, handed to the date picker as its first selectable day.
	 */
	private DateTime firstAvailableDate = null;

	private PopupWindow datePickerPw;
	private PopupWindow timePickerPw;

	private OnDateTimeSelectedListener onDateTimeSelectedListener;

	/**
	 * Set by Done and Close before they report, so onDismiss does not report the same selection
	 * again. It is never reset.
	 */
	private Boolean done_close_click = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view model is scoped to the activity; the store type and the cart are read from it.
		mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);
		// Built once per fragment instance from the arguments, so the lead time and the initial
		// window come from the Bundle.
		dateTimeUtils = new DateTimeDeliveryUtils(getArguments());
	}

	@Override
	protected void setIceDescriptions(){
		// Writes into views that loadFragment assigns, so it can only run after them.
		dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
		timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
		description.setText(IceDescriptions.get("stores", "selectDateTimeText"));
		done.setText(IceDescriptions.get("stores","doneLabel"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		 super.onCreateView(inflater, R.layout.store_date_time_dialog_fragment_layout);
        // prepare dialog
        ViewGroup.LayoutParams params = this.view.getWrappedView().getLayoutParams();
        // Tablets get a fixed size in dp from integer resources; phones get the full display size.
        if (Utility.isTabletDevice(getActivity())) {
            int width = getResources().getInteger(R.integer.form_dialog_width);
            int height = getResources().getInteger(R.integer.form_dialog_height);
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        } else {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // COMPLEX_UNIT_PX returns the value unchanged, so these are the display's own pixel
            // sizes.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }
        this.view.getWrappedView().setLayoutParams(params);
		// Taps outside the dialog do not dismiss it, so it closes only through Done, Close or
		// other dismissals.
		getDialog().setCanceledOnTouchOutside(false);
		return this.view;
	}

	@Override
	protected void loadFragment() {
		view.findViewById(R.id.storedatetimedialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

		view.findViewById(R.id.storedatetimedialog_datebg).setBackground(mTheme.rectRoundCornerGradientForm(context));
		this.dateHeader = (TextView) view.findViewById(R.id.storedatetimedialog_dateheader);
		this.dateError = (TextView) view.findViewById(R.id.storedatetimedialog_dateerror);
		this.date = (TextView) view.findViewById(R.id.storedatetimedialog_date);
		date.setHintTextColor(mTheme.textHintSelector(context));
		this.date.setOnClickListener(dateFieldClickListener);
		ImageView datePicker = view.findViewById(R.id.imgDatePicker);
		datePicker.setOnClickListener(dateFieldClickListener);

		view.findViewById(R.id.storedatetimedialog_timebg).setBackground(mTheme.rectRoundCornerGradientForm(context));
		this.timeHeader = (TextView) view.findViewById(R.id.storedatetimedialog_timeheader);
		this.timeError = (TextView) view.findViewById(R.id.storedatetimedialog_timeerror);
		this.time = (TextView) view.findViewById(R.id.storedatetimedialog_time);
		time.setHintTextColor(mTheme.textHintSelector(context));
		this.time.setOnClickListener(timeFiledClickListener);
		ImageView timePicker = view.findViewById(R.id.imgTimePicker);
		timePicker.setOnClickListener(timeFiledClickListener);
		this.description = (TextView) view.findViewById(R.id.storedatetimedialog_description);

		this.done = (ButtonPlus) view.findViewById(R.id.storedatetimedialog_done);
        this.done.setBackground(mTheme.rectRoundCornerActiveColor(context));
		// Done acts only when valid() passes, which also shows any error labels. An invalid
		// selection leaves the dialog open.
		this.done.setOnClickListener((v) -> { if (valid()) { done_close_click = true;
			// A selection on a later day than now plus the lead time is first confirmed in a
			// warning dialog, which calls back into onDateTimeSelected here.
			if (dateTimeUtils.isNextDaySelected()) {
				StoreNextDayWarningDialogFragment nextDayWarningDialogFragment = StoreNextDayWarningDialogFragment.newInstance(dateTimeUtils.getSelectedDateTime());
				nextDayWarningDialogFragment.setOnDateTimeSelectedListener(this);
				nextDayWarningDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), nextDayWarningDialogFragment.getTag());
			} else { onDateTimeSelected(dateTimeUtils.selectedDateTime); } }});

		if (Utility.isTabletDevice(getActivity())) {
            ImageButton close = view.findViewById(R.id.storedatetimedialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            // Close reports the selection only when it is valid; else the dialog closes without one.
            close.setOnClickListener(myView -> { done_close_click = true;
				if (valid()) onDateTimeSelected(dateTimeUtils.selectedDateTime); else dismissAllowingStateLoss(); });
        } else {
            view.findViewById(R.id.storedatetimedialog_donecontainer).setBackground(mTheme.colorHeaderBgGradient(context));
        }

		// Runs last because it writes into the date and time views found above.
		calculateFirstAvailableDateTime();
	}

	private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A new popup and picker are built on each tap, so picker state comes only from the
			// fields set below.
			final View popupView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

			int pw_width = (int) getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
			int pw_height = (int) getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
			pw_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pw_width, getActivity().getResources().getDisplayMetrics());
			pw_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pw_height, getActivity().getResources().getDisplayMetrics());

			// The popup is never larger than the dialog window that hosts it.
			pw_width = Math.min(pw_width, getDialog().getWindow().getDecorView().getWidth());
			pw_height = Math.min(pw_height, getDialog().getWindow().getDecorView().getHeight());

			datePickerPw = new PopupWindowPlus(popupView, pw_width, pw_height, true);

			final DatePicker datePicker = popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
			datePicker.build();

			if (firstAvailableDate != null) {
				// Days before the first computed slot are offered as unavailable by the picker.
				datePicker.firstAvailableDay = firstAvailableDate;
			}
			if (dateTimeUtils.selectedDateTime != null) {
				datePicker.setDate(dateTimeUtils.selectedDateTime);
			}

			datePicker.outsideArea.setOnClickListener(v1 -> datePickerPw.dismiss());

			datePickerPw.setClippingEnabled(false);
			datePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
			datePickerPw.setOnDismissListener(() -> dateError.setVisibility(View.INVISIBLE));

			dateError.setVisibility(View.INVISIBLE);

			datePicker.setOnDateChangedListener(() -> {
				final DateTime selectedDateTime = datePicker.selectedDate;
				// The picker's date replaces the whole selection, and the time field is not
				// refreshed here.
				dateTimeUtils.selectedDateTime = selectedDateTime;

				date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
				datePickerPw.dismiss();

				// change start and end time and enabled if dining and we're in an available menu menuTimes
				if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING)) {
					StoreMenuTime storeMenuTime = mStoreIceViewModel.mStoreIceModel.CART.getMenuTime(selectedDateTime);
					// if menuTime, change time and enable, otherwise make invalid and disable
					if (storeMenuTime != null) {
						dateTimeUtils.startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuTime.startTime);
						dateTimeUtils.endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeMenuTime.endTime);
						IceLogger.d(TAG, "Setting start and end from menu time");
						IceLogger.d(TAG, "Start: " + dateTimeUtils.startTime);
						IceLogger.d(TAG, "End: " + dateTimeUtils.endTime);
						time.setEnabled(true);
					} else {
						// With no window, the time field is disabled and validateDateTime reports
						// the date as invalid.
						dateTimeUtils.startTime = null;
						dateTimeUtils.endTime = null;
						time.setEnabled(false);
					}
				}

				// Called only to refresh the error labels; its result is ignored.
				valid();
			});


		}
	};

	private View.OnClickListener timeFiledClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final View popupView = inflater.inflate(R.layout.time_picker_popup_layout, null, false);

			int pw_width = (int) getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
			int pw_height = (int) getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
			pw_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pw_width, getActivity().getResources().getDisplayMetrics());
			pw_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pw_height, getActivity().getResources().getDisplayMetrics());

			pw_width = Math.min(pw_width, getDialog().getWindow().getDecorView().getWidth());
			pw_height = Math.min(pw_height, getDialog().getWindow().getDecorView().getHeight());

			timePickerPw = new PopupWindowPlus(popupView, pw_width, pw_height, true);

			final TimePicker timePicker = popupView.findViewById(R.id.timePickerPopupLayout_timePicker);
			timePicker.build();
			
			// Restrictions are laid onto the current selection's day, or onto now plus the lead
			// time when nothing is selected yet.
			DateTime baseDateTime = null;
			if (dateTimeUtils.selectedDateTime != null) {
				baseDateTime = dateTimeUtils.selectedDateTime;
				timePicker.setTime(dateTimeUtils.selectedDateTime);
				timePicker.leadTime = dateTimeUtils.leadTime;
			} else {
				baseDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(dateTimeUtils.leadTime);
				timePicker.leadTime = dateTimeUtils.leadTime;
				timePicker.setTime(baseDateTime);
			}
			
			timePicker.outsideArea.setOnClickListener(v2 -> timePickerPw.dismiss());
			// set restrictions
			if (dateTimeUtils.startTime != null && dateTimeUtils.endTime != null) {
				timePicker.restrictedStartTime = baseDateTime.withTime(dateTimeUtils.startTime);
				timePicker.restrictedEndTime = baseDateTime.withTime(dateTimeUtils.endTime);
			} else {
				// Without a window, the picker allows the whole day from 00:00 to 23:59.
				timePicker.restrictedStartTime = baseDateTime.withTimeAtStartOfDay();
				timePicker.restrictedEndTime = baseDateTime.withHourOfDay(23).withMinuteOfHour(59);
			}

			timePicker.setTimeRestrictions();
			timePicker.doneButton.setOnClickListener(v2 -> {
				// Errors are not shown here. An invalid time just leaves the popup open, and only
				// a valid time is stored and printed.
				final DateValidationResult validationResult = validateDateTime(timePicker.dateTime, false);
				if (validationResult == DateValidationResult.VALID) {
					dateTimeUtils.selectedDateTime = timePicker.dateTime;
					time.setText(IceCalendarManager.printTimeWithLocale(context, dateTimeUtils.selectedDateTime));
					timeError.setVisibility(View.INVISIBLE);
					timePickerPw.dismiss();
				}
			});
			timePickerPw.setClippingEnabled(false);
			timePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
			timePickerPw.setOnDismissListener(() -> timeError.setVisibility(View.INVISIBLE));
			timeError.setVisibility(View.INVISIBLE);
		}
	};

	private void calculateFirstAvailableDateTime() {
		// The lead time is added before rounding. For example, 10:03 AM with a 30-minute lead
		// becomes 10:33 AM, which rounds to 10:35 AM.
		DateTime nowDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(dateTimeUtils.leadTime);
		dateTimeUtils.calculateFirstAvailableDateTime(nowDateTime, mStoreIceViewModel.mStoreIceModel.CART, mStoreIceViewModel.STORE_TYPE);
		this.firstAvailableDate = dateTimeUtils.selectedDateTime;
		// When no slot is found, both fields keep their hint text.
		if (dateTimeUtils.selectedDateTime != null) {
			date.setText(IceCalendarManager.printDateWithLocale(dateTimeUtils.selectedDateTime));
			time.setText(IceCalendarManager.printTimeWithLocale(context, dateTimeUtils.selectedDateTime));
		}
	}

	/**
	 * A missing selection marks both fields as required and skips further checks. Otherwise the
	 * full check runs with errors shown.
	 */
	private boolean valid() {
		boolean isValid = true;
		if (dateTimeUtils.selectedDateTime == null) {
			isValid = false;
			dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
			dateError.setVisibility(View.VISIBLE);
		}

		// The same null test is repeated so the time label is flagged as well as the date label.
		if (dateTimeUtils.selectedDateTime == null) {
			isValid = false;
			timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
			timeError.setVisibility(View.VISIBLE);
		}

		if (isValid) {
			isValid = (validateDateTime(dateTimeUtils.selectedDateTime, true) == DateValidationResult.VALID);
		}

		return isValid;
	}

	/**
	 * When the selected day has no start or end time, the date field is flagged even if
	 * showError is false, and the candidate value is not checked at all.
	 */
	private DateValidationResult validateDateTime(DateTime dateTimeToValidate, boolean showError) {
		DateValidationResult validationResult = DateValidationResult.VALID;

		if (dateTimeUtils.startTime != null && dateTimeUtils.endTime != null) {
			validationResult = dateTimeUtils.validate(dateTimeToValidate);

			IceLogger.d(TAG, "Date validation result = " + validationResult);
			// Only one label is flagged, matching the single result returned by validate.
			if (showError) {
				if (validationResult == DateValidationResult.INVALID_DATE) {
					dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
					dateError.setVisibility(View.VISIBLE);
				} else if (validationResult == DateValidationResult.INVALID_TIME) {
					timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
					timeError.setVisibility(View.VISIBLE);
				}
			}
		} else {
			validationResult = DateValidationResult.INVALID_TIME;
			dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
			dateError.setVisibility(View.VISIBLE);
			IceLogger.d(TAG, "There was no matched store menu time for the selected day");
		}

		return validationResult;
	}


	@Override
	public void onDateTimeSelected(DateTime dateTime) {
		if (onDateTimeSelectedListener != null) {
			onDateTimeSelectedListener.onDateTimeSelected(dateTimeUtils.selectedDateTime);
		}

		ActivityAccess.getInstance().onDeliveryTimeSelected(dateTimeUtils.selectedDateTime);

		// Dismissing also triggers onDismiss, where done_close_click decides whether to report
		// again.
		dismissAllowingStateLoss();
	}

	/**
	 * Optional. When it is unset, only ActivityAccess hears of the choice.
	 */
	public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener onDateTimeSelectedListener) {
		this.onDateTimeSelectedListener = onDateTimeSelectedListener;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Covers dismissals that did not come from Done or Close, so the listener is still told
		// the current selection when it is valid.
		if (!done_close_click && valid()){
			onDateTimeSelected(dateTimeUtils.selectedDateTime);
		}
	}

}

/*
 * Collects a day, a time and a comment for a guest request, starting at the next full hour. It
 * posts them with guest, room, language and menu details to the property server's SaveGuestRequest
 * service. Date and time come from popup pickers that write back through setRequestDateTime, which
 * keeps the stored value and both labels in step. Submit checks that a time is set and not already
 * past, then disables itself and posts on a background thread. Success shows a confirmation whose
 * dismissal also closes this dialog; failure shows an error and re-enables submit. On tablets the
 * dialog gets a fixed size from integer resources.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.PopupWindowPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;

/**
 * A guest request from a menu (wake-up call, valet, concierge...: "type" is the RequestType's
 * function): the day and time it is wanted and a comment, sent to the property server, then
 * confirmed. The time must lie ahead.
 */
public class RequestDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "RequestDialogFragment";

    /**
     * Shown as the dialog title and sent as "requestType".
     */
    private String type;
    private String systemFunction;
    private String menuId;
    private String cardImage;
    /**
     * Null only until loadFragment sets the default. Both pickers read it, so they rely on that
     * default being in place.
     */
    private DateTime requestDateTime;
    private TextView date;
    private TextView time;
    private TextView timeHeader;
    private TextView dateHeader;
    private TextView error;
    private EditText comments;
    private Button submit;
    private ProgressBar progress;
    private PopupWindowPlus picker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        type = args.getString("type");
        systemFunction = args.getString("systemFunction");
        menuId = args.getString("menuId");
        cardImage = args.getString("cardImage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call fills the view field. Its return value is dropped, and view is returned
        // instead once the size and outside-touch changes below are applied.
        super.onCreateView(inflater, R.layout.request_dialog_fragment_layout);
        // Tablets get a fixed width and height; phones keep the layout's own size.
        if (Utility.isTabletDevice(context)) {
            ViewGroup.LayoutParams params = view.getWrappedView().getLayoutParams();
            params.width = dp(getResources().getInteger(R.integer.form_dialog_width));
            params.height = dp(getResources().getInteger(R.integer.form_dialog_height));
            view.getWrappedView().setLayoutParams(params);
        }
        // Touches outside do not close the form, so a tap beside it cannot discard what the guest
        // entered.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    /**
     * Turns a density-independent value into pixels for this screen and truncates the result. For
     * example, 300 at density 2.0 gives 600, and at 1.5 gives 450.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.requestdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        IceImageManager.getInstance().loadImage(context, cardImage, (ImageView) view.findViewById(R.id.requestdialog_image));
        ((TextView) view.findViewById(R.id.requestdialog_title)).setText(type);
        dateHeader = view.findViewById(R.id.requestdialog_dateheader);
        timeHeader = view.findViewById(R.id.requestdialog_timeheader);
        date = view.findViewById(R.id.requestdialog_date);
        time = view.findViewById(R.id.requestdialog_time);
        date.setBackground(mTheme.fieldBgSelector(context));
        time.setBackground(mTheme.fieldBgSelector(context));
        date.setOnClickListener(v -> pickDate());
        time.setOnClickListener(v -> pickTime());
        comments = view.findViewById(R.id.requestdialog_comments);
        comments.setBackground(mTheme.fieldBgSelector(context));
        error = view.findViewById(R.id.requestdialog_error);
        progress = view.findViewById(R.id.requestdialog_progress);
        submit = view.findViewById(R.id.requestdialog_submit);
        submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
        submit.setOnClickListener(v -> {
            // The check runs at submit time, so a time that lay ahead when picked but has since
            // passed is refused with the invalid text.
            if (requestDateTime == null || requestDateTime.isBeforeNow()) {
                error.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                error.setVisibility(View.VISIBLE);
            } else {
                error.setVisibility(View.GONE);
                // The error is hidden before sending, so a later failure message replaces any old
                // validation text.
                sendRequest();
            }
        });
        ImageButton close = view.findViewById(R.id.requestdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        // The default is the next full hour. At 14:37 the trimmed now plus one hour is 15:37, and
        // setting minute 0 gives 15:00. At 23:37 this rolls over into the next day.
        setRequestDateTime(IceCalendarManager.getTrimmedInstance().plusHours(1).withMinuteOfHour(0));
    }

    @Override
    protected void setIceDescriptions() {
        dateHeader.setText(IceDescriptions.get("request", "dateHeaderLabel"));
        timeHeader.setText(IceDescriptions.get("request", "timeHeaderLabel"));
        comments.setHint(IceDescriptions.get("request", "commentsHintLabel"));
        submit.setText(IceDescriptions.get("request", "confirmLabel"));
    }

    /**
     * All date and time changes go through here, so the labels never show a value other than the
     * one that will be submitted.
     */
    private void setRequestDateTime(DateTime dateTime) {
        requestDateTime = dateTime;
        date.setText(IceCalendarManager.printDateWithLocale(dateTime));
        time.setText(IceCalendarManager.printTimeWithLocale(context, dateTime));
    }

    private void pickDate() {
        // Each open inflates a fresh popup and replaces the picker field, so the dismiss listeners
        // close the popup just shown.
        View popup = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
        picker = new PopupWindowPlus(popup, dp(getResources().getInteger(R.integer.date_picker_popup_width)),
                dp(getResources().getInteger(R.integer.date_picker_popup_height)), true);
        picker.setLifecycle(getLifecycle());
        DatePicker datePicker = popup.findViewById(R.id.datePickerPopupLayout_datePicker);
        datePicker.build();
        datePicker.setDate(requestDateTime);
        datePicker.outsideArea.setOnClickListener(v -> picker.dismiss());
        datePicker.setOnDateChangedListener(() -> {
            // Picking a date stores selectedDate at once and closes the popup, with no separate
            // confirm step.
            setRequestDateTime(datePicker.selectedDate);
            picker.dismiss();
        });
        picker.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void pickTime() {
        View popup = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
        picker = new PopupWindowPlus(popup, dp(getResources().getInteger(R.integer.time_picker_popup_width)),
                dp(getResources().getInteger(R.integer.time_picker_popup_height)), true);
        picker.setLifecycle(getLifecycle());
        TimePicker timePicker = popup.findViewById(R.id.timePickerPopupLayout_timePicker);
        timePicker.build();
        timePicker.setTime(requestDateTime);
        // Limits the choice to the already chosen day, from midnight to 23:59, so changing the
        // time never changes the date. Only the date picker moves the day.
        timePicker.restrictedStartTime = requestDateTime.withTimeAtStartOfDay();
        timePicker.restrictedEndTime = requestDateTime.withTime(23, 59, 0, 0);
        timePicker.setTimeRestrictions();
        timePicker.outsideArea.setOnClickListener(v -> picker.dismiss());
        timePicker.doneButton.setOnClickListener(v -> {
            // The time changes only on "done"; tapping outside closes the popup and leaves the
            // stored value as it was.
            setRequestDateTime(timePicker.dateTime);
            picker.dismiss();
        });
        picker.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void sendRequest() {
        // Disabled while posting so a second tap cannot send the same request twice. onPostExecute
        // re-enables it on both outcomes.
        submit.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // Language, formatted time and comment are read here on the main thread, because the
        // background work must not touch views.
        final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
        // Sent as text with month/day/year and a 12-hour clock with an AM/PM marker, so the
        // default 15:00 slot prints its time as 3:00:00 PM.
        final String when = IceCalendarManager.getDateTimeFormatICS("M/d/yyyy h:mm:ss a").print(requestDateTime);
        final String comment = comments.getText().toString();
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                JSONBuilder body = new JSONBuilder();
                // GuestUserInfo is read on the background thread at send time, not when the dialog
                // opened.
                body.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                body.addField("roomNo", GuestUserInfo.getInstance().roomNo);
                body.addField("languageId", languageId);
                body.addField("requestType", type);
                body.addField("systemFunction", systemFunction);
                body.addField("menuId", menuId);
                body.addField("requestDateTime", when);
                body.addField("comments", comment);
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/SaveGuestRequest", body.toString());
                return response.success();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progress.setVisibility(View.GONE);
                submit.setEnabled(true);
                // Progress and button are reset first. When the dialog has lost its activity,
                // nothing else is shown.
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    SubmitConfirmationDialogFragment confirmation = SubmitConfirmationDialogFragment.Companion.createSubmitConfirmationDialog(
                            IceDescriptions.get("request", "requestConfirmationTitle"), IceDescriptions.get("request", "requestConfirmationSubtitle"));
                    // Dismissing the confirmation also closes this form, so one dismissal clears
                    // both dialogs.
                    confirmation.addOnIceDialogDismissListener(() -> dismissAllowingStateLoss());
                    // Shown through the child fragment manager, so the confirmation belongs to
                    // this dialog.
                    confirmation.show(getChildFragmentManager(), "SubmitConfirmationDialogFragment");
                } else {
                    // A failed post leaves the form filled in, so the guest can retry with the
                    // same values.
                    error.setText(IceDescriptions.get("request", "errorText"));
                    error.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

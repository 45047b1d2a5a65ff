/*
 * Builds its popup in build() rather than in the constructors, except in the layout editor, so the
 * public views are null until the owner calls it. Every step passes through moveTo and clamp,
 * which keep dateTime between the lower bound from earliest() and restrictedEndTime. earliest()
 * takes the later of restrictedStartTime and the lead-time limit, and uses the lead-time limit
 * only when it falls on the chosen date. updateTime then redraws the label and enables each step
 * direction only while it can still move.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import org.joda.time.DateTime;

/**
 * Time picker shown in a popup, built like DatePicker: the owner calls build(), setTime, sets the
 * window (restrictedStartTime..restrictedEndTime, and leadTime minutes from now on today's date),
 * calls setTimeRestrictions and listens on doneButton and outsideArea. Hours step by one, minutes
 * by five; the chosen time (dateTime) always stays on its date and inside the window.
 */
public class TimePicker extends RelativeLayout {

    public static final String TAG = "TimePicker";

    /**
     * Minute buttons move to the next or previous multiple of this step.
     */
    private static final int MINUTE_STEP = 5;

    private final IceThemeUtils mTheme = new IceThemeUtils();

    public View outsideArea;
    public View doneButton;
    public DateTime dateTime = IceCalendarManager.getTrimmedInstance();
    public DateTime restrictedStartTime;
    public DateTime restrictedEndTime;
    /**
     * Minutes added to the current time to give the earliest allowed time on today's date.
     */
    public int leadTime;

    private TextView timeView;
    private View hourUp, hourDown, minuteUp, minuteDown;

    public TimePicker(Context context) {
        super(context);
        if (isInEditMode()) {
            build();
        }
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            build();
        }
    }

    public void build() {
        IceFragmentDialogContainer container = new IceFragmentDialogContainer(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        View.inflate(getContext(), R.layout.time_picker_layout, container);
        outsideArea = container.findViewById(R.id.timepicker_shadow);
        View body = container.findViewById(R.id.timepicker_bg);
        body.setBackground(mTheme.popupWindowBg(getContext()));
        // swallow clicks on the popup body
        body.setOnClickListener(v -> {
        });
        timeView = container.findViewById(R.id.timepicker_time);
        hourUp = container.findViewById(R.id.timepicker_hourup);
        hourDown = container.findViewById(R.id.timepicker_hourdown);
        minuteUp = container.findViewById(R.id.timepicker_minuteup);
        minuteDown = container.findViewById(R.id.timepicker_minutedown);
        for (View step : new View[] {hourUp, hourDown, minuteUp, minuteDown}) {
            step.setBackground(mTheme.calenderButtonOnclickBackground(getContext()));
        }
        // An hour step that crosses midnight is dropped by moveTo, so 23:30 cannot go up an hour.
        hourUp.setOnClickListener(v -> moveTo(dateTime.plusHours(1)));
        hourDown.setOnClickListener(v -> moveTo(dateTime.minusHours(1)));
        // Rounds up to the next step: at 10:07, 7 % 5 = 2, so 3 minutes are added, giving 10:10;
        // at 10:10 the offset is 0 and a full 5 is added.
        minuteUp.setOnClickListener(v -> moveTo(dateTime.plusMinutes(MINUTE_STEP - dateTime.getMinuteOfHour() % MINUTE_STEP)));
        minuteDown.setOnClickListener(v -> {
            // Rounds down: at 10:07 the offset of 2 gives 10:05; at 10:05 the offset is 0, so a
            // full step gives 10:00.
            int offset = dateTime.getMinuteOfHour() % MINUTE_STEP;
            moveTo(dateTime.minusMinutes(offset == 0 ? MINUTE_STEP : offset));
        });
        doneButton = container.findViewById(R.id.timepicker_done);
        doneButton.setBackground(mTheme.rectRoundCornerActiveColor(getContext()));
        String doneLabel = IceDescriptions.get("stores", "doneLabel");
        // The layout's own label stays when no description text is configured.
        if (doneLabel != null && !doneLabel.isEmpty()) {
            ((TextView) doneButton).setText(doneLabel);
        }
        addView(container);
        // Before build, updateTime returns at once because timeView is null; this call draws the
        // first state.
        updateTime();
    }

    public void setTime(DateTime time) {
        // Seconds and milliseconds are dropped so the minute arithmetic and comparisons work on
        // whole minutes; no clamping happens here.
        dateTime = time.withSecondOfMinute(0).withMillisOfSecond(0);
        updateTime();
    }

    /** Moves the chosen time into the window and greys out the steps that would leave it. */
    public void setTimeRestrictions() {
        dateTime = clamp(dateTime);
        updateTime();
    }

    /** A step never leaves the chosen date. */
    private void moveTo(DateTime time) {
        // Steps across midnight are ignored rather than clamped: at 23:57 a minute step up would
        // give 00:00 of the next day, so nothing changes.
        if (!time.toLocalDate().equals(dateTime.toLocalDate())) {
            return;
        }
        dateTime = clamp(time);
        updateTime();
    }

    private DateTime earliest() {
        DateTime earliest = restrictedStartTime;
        // Recomputed on every call, so the limit moves forward as the clock runs.
        DateTime leadLimit = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
        // The lead limit counts only on its own date. With a lead time of 30 at 10:00 today it is
        // 10:30, which limits a time chosen for today but not one for tomorrow. It replaces
        // restrictedStartTime only when it is later.
        if (leadLimit.toLocalDate().equals(dateTime.toLocalDate()) && (earliest == null || leadLimit.isAfter(earliest))) {
            earliest = leadLimit;
        }
        return earliest;
    }

    private DateTime clamp(DateTime time) {
        DateTime earliest = earliest();
        // The end check runs last, so if the earliest time lies after restrictedEndTime the result
        // is restrictedEndTime.
        if (earliest != null && time.isBefore(earliest)) {
            time = earliest;
        }
        if (restrictedEndTime != null && time.isAfter(restrictedEndTime)) {
            time = restrictedEndTime;
        }
        return time;
    }

    private void updateTime() {
        // Until build has run there are no views to update.
        if (timeView == null) {
            return;
        }
        timeView.setText(IceCalendarManager.printTimeWithLocale(getContext(), dateTime));
        DateTime earliest = earliest();
        // Being equal to a limit counts as being at it: at exactly the earliest time, both down
        // steps are disabled.
        boolean canGoBack = earliest == null || dateTime.isAfter(earliest);
        boolean canGoForward = restrictedEndTime == null || dateTime.isBefore(restrictedEndTime);
        hourDown.setEnabled(canGoBack);
        minuteDown.setEnabled(canGoBack);
        hourUp.setEnabled(canGoForward);
        minuteUp.setEnabled(canGoForward);
    }
}

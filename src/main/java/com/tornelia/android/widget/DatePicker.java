/*
 * Renders a month calendar popup as a 42-cell grid of days and lets the user pick one day inside
 * an allowed range. The constructors call build() only in edit mode, so at runtime a caller must
 * call build() before setDate(), because every grid redraw writes to views that build() looks up.
 * Each redraw goes through updateGrid(): a background task shifts the shared dateTime field by a
 * month offset and computes the cells, then the UI-thread step sets the month title, a new adapter
 * and the back button's visibility. Clicks on cells change selectedDate only within
 * firstAvailableDay..lastAvailableDay and keep the previous selection's time of day.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.DatePickerAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;

public class DatePicker extends RelativeLayout {
    public static final String TAG = "DatePicker";

    /**
     * Six weeks of seven days; calculateDates always pads its list to this many cells.
     */
    private static final int GRID_SIZE = 42;

    private final IceThemeUtils mTheme = new IceThemeUtils();

    public LinearLayout outsideArea;
    private GridView dayGrid;
    private TextView monthView;
    private View monthBack;
    /**
     * Month currently shown; each updateGrid offset is added to it, on the background thread.
     */
    private DateTime dateTime = IceCalendarManager.getTrimmedInstance();
    private DateTime dateTimeToday = IceCalendarManager.getTrimmedInstance();
    private OnDateChangedListener onDateChangedListener;
    public DateTime firstAvailableDay = IceCalendarManager.getTrimmedInstance();
    /**
     * Default upper bound is the guest's check-out date, read once when the view is created.
     */
    public DateTime lastAvailableDay = GuestUserInfo.getInstance().checkOutDate;
    public DateTime selectedDate = IceCalendarManager.getTrimmedInstance();

    public DatePicker(Context context) {
        super(context);
        // Only the layout preview builds here; at runtime the owner calls build() explicitly.
        if (isInEditMode()) {
            build();
        }
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            build();
        }
    }

    /**
     * Moves both the selection and the shown month to the given date; offset 0 redraws without
     * shifting.
     */
    public void setDate(DateTime dateTime) {
        IceLogger.d(TAG, "Setting date: " + dateTime.toString());
        selectedDate = dateTime;
        this.dateTime = dateTime;
        updateGrid(0);
    }

    public void setFirstAvailableDay(DateTime firstDay) {
        firstAvailableDay = firstDay;
    }

    public void setLastAvailableDay(DateTime lastDay) {
        lastAvailableDay = lastDay;
    }

    public void build() {
        IceFragmentDialogContainer container = new IceFragmentDialogContainer(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        View.inflate(getContext(), R.layout.date_picker_layout, container);
        dayGrid = container.findViewById(R.id.datepicker_daygrid);
        monthBack = container.findViewById(R.id.datepicker_monthback);
        View monthForward = container.findViewById(R.id.datepicker_monthforward);
        monthBack.setBackground(mTheme.calenderButtonOnclickBackground(getContext()));
        monthForward.setBackground(mTheme.calenderButtonOnclickBackground(getContext()));
        monthView = container.findViewById(R.id.datepicker_month);
        DateTimeFormatter dayNameFormat = IceCalendarManager.getDateTimeFormatWithLocale("E");
        ((TextView) container.findViewById(R.id.datepicker_sunday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.SUNDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_monday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.MONDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_tuesday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.TUESDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_wednesday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.WEDNESDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_thursday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.THURSDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_friday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.FRIDAY).toString(dayNameFormat));
        ((TextView) container.findViewById(R.id.datepicker_saturday)).setText(dateTimeToday.withDayOfWeek(DateTimeConstants.SATURDAY).toString(dayNameFormat));
        // Bounds are normalised here, so setFirstAvailableDay() or setLastAvailableDay() must be
        // called before build() for the click check to see normalised values.
        dateTimeToday = dateTimeToday.withTimeAtStartOfDay();
        firstAvailableDay = firstAvailableDay.withTimeAtStartOfDay();

        // the last available day stays selectable up to its final second
        lastAvailableDay = lastAvailableDay.withTime(23, 59, 59, 0);

        // A cell is accepted only if its instant is not before firstAvailableDay and its date,
        // ignoring time, is not after lastAvailableDay; with the last day being the 10th, a click
        // on the 10th gives difference 0 and is accepted, while a click on the 11th gives 1 and is
        // ignored.
        dayGrid.setOnItemClickListener((parent, view, position, id) -> {
            DateTime adapterItem = (DateTime) parent.getItemAtPosition(position);
            int difference= DateTimeComparator.getDateOnlyInstance().compare(adapterItem, lastAvailableDay);
            if (!(((DateTime) parent.getItemAtPosition(position)).getMillis() < firstAvailableDay.getMillis()) && difference <=0) {
                // Clears every visible cell first, so only the clicked cell stays highlighted.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setActivated(false);
                }
                // The new date takes the time of day of the old selection, so picking a day never
                // resets the time.
                LocalTime time = selectedDate.toLocalTime();
                selectedDate = (DateTime) parent.getItemAtPosition(position);
                selectedDate = selectedDate.withTime(time);
                view.setActivated(true);
                if (null != onDateChangedListener) {
                    onDateChangedListener.onDateChanged();
                }
            }
        });
        // Each arrow shifts the shown month by one relative to the current one.
        monthBack.setOnClickListener(v -> updateGrid(-1));
        monthForward.setOnClickListener(v -> updateGrid(1));
        outsideArea = container.findViewById(R.id.datepicker_shadow);
        container.findViewById(R.id.datepicker_bg).setBackground(mTheme.popupWindowBg(getContext()));
        // swallow clicks on the popup body
        container.findViewById(R.id.datepicker_bg).setOnClickListener(v -> {
        });
        // First draw uses offset 0; the container is attached to this layout only after its
        // handlers are wired.
        updateGrid(0);
        addView(container);
    }

    /**
     * The offset is in months and relative to dateTime, not to the selection; 0 just redraws.
     */
    private void updateGrid(final int valueToMoveCalendar) {
        new UpdateGridAsyncTask().execute(valueToMoveCalendar);
    }

    /**
     * Example: a 31-day month whose first day is a Wednesday steps back three days to Sunday, adds
     * those 3 days, then 31 days to reach 34, then 8 days of the next month to reach 42. A month
     * starting on Sunday gets no leading days.
     */
    private static List<DateTime> calculateDates(final DateTime dateTime) {
        List<DateTime> dates = new ArrayList<>();
        // Moves to the first of the month while keeping the time of day, which every cell then
        // inherits.
        DateTime datePositionPointer = dateTime.dayOfMonth().setCopy(1);
        // step back to the Sunday on or before the first of the month
        while (datePositionPointer.getDayOfWeek() != DateTimeConstants.SUNDAY) {
            datePositionPointer = datePositionPointer.plusDays(-1);
        }
        // add the trailing days of the previous month
        while (datePositionPointer.getDayOfMonth() != 1) {
            dates.add(datePositionPointer);
            datePositionPointer = datePositionPointer.plusDays(1);
        }
        // add every day of this month
        dates.add(datePositionPointer);
        // Steps past day 1 before the loop, since the loop stops when it reaches a day 1 again, at
        // the next month.
        datePositionPointer = datePositionPointer.plusDays(1);
        while (datePositionPointer.getDayOfMonth() != 1) {
            dates.add(datePositionPointer);
            datePositionPointer = datePositionPointer.plusDays(1);
        }
        // fill the rest of the grid with days of the following month
        for (int i = dates.size(); i < GRID_SIZE; i++) {
            dates.add(datePositionPointer);
            datePositionPointer = datePositionPointer.plusDays(1);
        }
        // At most 6 leading days plus 31 month days is 37, so the fill loop always brings the list
        // to exactly 42.
        return dates;
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.onDateChangedListener = onDateChangedListener;
    }

    public interface OnDateChangedListener {
        void onDateChanged();
    }

    class UpdateGridAsyncTask extends AsyncTask<Integer, Void, List<DateTime>> {

        @Override
        protected List<DateTime> doInBackground(Integer... monthToAdd) {
            // Mutates the outer field off the UI thread; onPostExecute then reads the updated
            // value.
            dateTime = dateTime.plusMonths(monthToAdd[0]);
            return calculateDates(dateTime);
        }

        @Override
        protected void onPostExecute(List<DateTime> dates) {
            // Shadows the field for logging and the title; the visibility test below reads the
            // field directly.
            DateTime dateTime = DatePicker.this.dateTime;
            IceLogger.d(TAG, "Current date: " + IceCalendarManager.printDateTime(dateTime));
            SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("MMMM yyyy");
            monthView.setText(IceCalendarManager.printDateTimeForDisplay(dateTime, dateFormat));
            // A fresh adapter gets the range bounds, today and the selection so it can style each
            // cell.
            dayGrid.setAdapter(new DatePickerAdapter(getContext(), dates, selectedDate, dateTimeToday, firstAvailableDay, lastAvailableDay));
            // The back arrow shows when the shown month number is greater than the one from
            // IceCalendarManager.getInstance(), or the year is greater, or the shown date is past
            // lastAvailableDay; in the same month and year it is hidden, which stops browsing
            // backwards from there.
            if (DatePicker.this.dateTime.getMonthOfYear() > IceCalendarManager.getInstance().getMonthOfYear()||DatePicker.this.dateTime.getYear() > IceCalendarManager.getInstance().getYear()||DatePicker.this.dateTime.isAfter(lastAvailableDay) ) {
                monthBack.setVisibility(VISIBLE);
            }else{
                monthBack.setVisibility(INVISIBLE);
            }

        }
    }
}

/*
 * Works over a caller-supplied list of days and compares them only through a date-only comparator,
 * so the time of day in any DateTime is ignored. Cells are recycled from convertView and restyled
 * on each call. A null selected date, today or range end means none or open-ended.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

import java.util.List;

/**
 * The day cells of DatePicker's month grid: each item is the DateTime of one day. The selected day
 * is shown activated, today in bold, and days outside firstAvailableDay..lastAvailableDay faded
 * (DatePicker ignores taps on them).
 */
public class DatePickerAdapter extends BaseAdapter {

    /**
     * Alpha for days outside the available range; days inside it are fully opaque.
     */
    private static final float UNAVAILABLE_ALPHA = 0.3f;

    private final Context context;
    private final List<DateTime> dates;
    private final DateTime selectedDate;
    private final DateTime today;
    private final DateTime firstAvailableDay;
    private final DateTime lastAvailableDay;
    private final IceThemeUtils mTheme = new IceThemeUtils();
    /**
     * Compares date fields only, so 23:00 and 01:00 on the same day count as equal.
     */
    private final DateTimeComparator dateOnly = DateTimeComparator.getDateOnlyInstance();

    public DatePickerAdapter(Context context, List<DateTime> dates, DateTime selectedDate, DateTime today,
                             DateTime firstAvailableDay, DateTime lastAvailableDay) {
        this.context = context;
        this.dates = dates;
        this.selectedDate = selectedDate;
        this.today = today;
        this.firstAvailableDay = firstAvailableDay;
        this.lastAvailableDay = lastAvailableDay;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public DateTime getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        // Styling that does not depend on the day is set once, when the cell is created;
        // everything below runs for recycled cells too.
        if (cell == null) {
            cell = new TextViewPlus(context);
            cell.setGravity(Gravity.CENTER);
            // 40dp minimum height, for example 120 pixels at density 3.0.
            cell.setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setBackground(mTheme.dateItemBgSelector(context));
            cell.setTextColor(mTheme.dateItemTextSelector(context));
        }
        DateTime day = getItem(position);
        cell.setText(String.valueOf(day.getDayOfMonth()));
        cell.setTypeface(cell.getTypeface(), today != null && dateOnly.compare(day, today) == 0 ? Typeface.BOLD : Typeface.NORMAL);
        // Set on every call, so a recycled cell drops a previous selection.
        cell.setActivated(selectedDate != null && dateOnly.compare(day, selectedDate) == 0);
        // Both ends are inclusive and a null end is open. With the 5th as first day and the 20th
        // as last, the 5th and 20th stay available and the 21st is faded.
        boolean available = (firstAvailableDay == null || dateOnly.compare(day, firstAvailableDay) >= 0)
                && (lastAvailableDay == null || dateOnly.compare(day, lastAvailableDay) <= 0);
        cell.setAlpha(available ? 1f : UNAVAILABLE_ALPHA);
        return cell;
    }
}

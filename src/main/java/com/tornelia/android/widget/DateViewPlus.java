/*
 * TextViewPlus that prints the hotel's current time with a settable pattern. The text changes only
 * when updateClock is called, so a caller must call it again after setDateString and as time
 * passes.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

/** A clock: shows the hotel's current time in the pattern given (e.g. "HH:mm" or "hh:mm a"). */
public class DateViewPlus extends TextViewPlus {

    /**
     * Pattern used until setDateString replaces it.
     */
    private String dateString = "HH:mm";

    public DateViewPlus(Context context) {
        super(context);
    }

    public DateViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDateString(String pattern) {
        dateString = pattern;
    }

    /** Shows the time now; the screen calls it again as the time changes. */
    public void updateClock() {
        setText(IceCalendarManager.printDateTimeForDisplay(IceCalendarManager.getInstance(), dateString));
    }
}

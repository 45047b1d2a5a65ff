/*
 * Lists nearby printers without a layout file. Each row is a vertical LinearLayout built in code
 * on first use, holding two text views: the printer name above the address. Recycled rows are
 * reused as they are, and only their texts are refreshed.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.List;

/** The printers found near the guest: each row shows the printer's name and address. */
public class PrinterAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<PrinterOnInfo> printers;
    /**
     * Supplies the theme's content font colour for both texts.
     */
    private final IceThemeUtils mTheme = new IceThemeUtils();

    public PrinterAdapter(Activity activity, List<PrinterOnInfo> printers) {
        this.activity = activity;
        this.printers = printers;
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public PrinterOnInfo getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // Twelve density-independent pixels turned into pixels and cut down to a whole number:
            // a density of 1.5 gives 18, and a density of 2 gives 24.
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextViewPlus name = new TextViewPlus(activity);
            name.setTextColor(mTheme.getStyleColor(activity, R.attr.content_bg_font));
            name.setTextSize(16);
            TextViewPlus address = new TextViewPlus(activity);
            address.setTextColor(mTheme.getStyleColor(activity, R.attr.content_bg_font));
            // The child order matters: getView reads the name at index 0 and the address at index
            // 1.
            row.addView(name);
            row.addView(address);
        }
        // When printerName is null, the printerId is shown instead.
        PrinterOnInfo printer = getItem(position);
        ((TextViewPlus) row.getChildAt(0)).setText(printer.printerName != null ? printer.printerName : printer.printerId);
        ((TextViewPlus) row.getChildAt(1)).setText(printer.address);
        return row;
    }
}

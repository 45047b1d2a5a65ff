// Stands in for rapidfloatingactionbutton's RapidFloatingActionContentLabelList (library not
// served): a menu of labelled icons; tapping an entry tells the listener.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionContent;

import java.util.List;

public class RapidFloatingActionContentLabelList extends RapidFloatingActionContent {

    public interface OnRapidFloatingActionContentLabelListListener<T> {
        void onRFACItemLabelClick(int position, RFACLabelItem<T> item);

        void onRFACItemIconClick(int position, RFACLabelItem<T> item);
    }

    private final LinearLayout list;
    private OnRapidFloatingActionContentLabelListListener<?> listener;

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        setRootView(list);
    }

    public <T> void setOnRapidFloatingActionContentLabelListListener(OnRapidFloatingActionContentLabelListListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public <T> void setItems(List<RFACLabelItem<T>> items) {
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final RFACLabelItem<T> item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            label.setOnClickListener(v -> {
                if (listener != null) ((OnRapidFloatingActionContentLabelListListener<T>) listener).onRFACItemLabelClick(position, item);
            });
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getDrawable());
            // Only the normal colour is applied; an item's pressed colour is never read, unlike
            // the library, which shows it while the icon is pressed.
            if (item.getIconNormalColor() != null) icon.setBackgroundTintList(ColorStateList.valueOf(item.getIconNormalColor()));
            icon.setOnClickListener(v -> {
                if (listener != null) ((OnRapidFloatingActionContentLabelListListener<T>) listener).onRFACItemIconClick(position, item);
            });
            row.addView(label);
            row.addView(icon);
            list.addView(row);
        }
    }
}

/*
 * Works over a caller-owned list of GenericMenu entries. It inflates store_menu_item_layout for
 * new rows, reuses convertView otherwise, and applies the theme's active list selectors to every
 * row.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.List;

/**
 * The entries of a store menu (its sub menus) or the upsell categories, by title.
 */
public class MenuAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<GenericMenu> menus;
    private final IceThemeUtils theme = new IceThemeUtils();

    public MenuAdapter(Activity activity, List<GenericMenu> menus) {
        this.activity = activity;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public GenericMenu getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.store_menu_item_layout, parent, false);
        GenericMenu menu = getItem(position);
        TextView name = row.findViewById(R.id.storemenuitem_name);
        // A null or empty title falls back to the menu's name; for example, title "" with name
        // "Spa" shows "Spa".
        name.setText(TextUtils.isEmpty(menu.title) ? menu.name : menu.title);
        // Selectors are applied on every call, so new and recycled rows alike carry them.
        row.setBackground(theme.listItemActiveBgSelector(activity));
        name.setTextColor(theme.listItemActiveTextSelector(activity));
        return row;
    }
}

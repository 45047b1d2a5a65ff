/*
 * Builds one menu section from its arguments and from the adapter and click listener set
 * beforehand. The list is sized to the summed height of all its rows, so every row shows without
 * the list scrolling. setAdapter and setOnItemClickListener must be called before the view is
 * created, since they are only read there.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.R;

/**
 * One menu of a store's menu list: its name, the hours it is served ("timeRange", if any) and its
 * sub menus, shown in full (the list grows to fit its rows) and dimmed when the menu is not
 * served at the order's time ("enabled").
 */
public class MenuSectionFragment extends Fragment {

    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_section_fragment_layout, container, false);
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.menusection_header)).setText(args.getString("header"));
        TextView timeRange = view.findViewById(R.id.menusection_timerange);
        timeRange.setText(args.getString("timeRange"));
        // Hidden only when no timeRange argument exists; an empty string still takes a visible,
        // blank line.
        timeRange.setVisibility(args.getString("timeRange") == null ? View.GONE : View.VISIBLE);
        // A missing "enabled" counts as enabled; a disabled section is drawn at half opacity.
        view.setAlpha(args.getBoolean("enabled", true) ? 1f : 0.5f);
        ListView list = view.findViewById(R.id.menusection_list);
        if (adapter != null) {
            list.setAdapter(adapter);
            int height = 0;
            // Each row is built and measured without constraints. For example, three 60 px rows
            // with a 1 px divider give 3 × (60 + 1) = 183 px.
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += row.getMeasuredHeight() + list.getDividerHeight();
            }
            // The height goes into the layout params before the view is attached, so it applies at
            // the first layout.
            list.getLayoutParams().height = height;
        }
        list.setOnItemClickListener(onItemClickListener);
        return view;
    }
}

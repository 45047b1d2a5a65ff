/*
 * Works over a caller-owned list of route steps. Each row is built once with two text views, the
 * instruction at child 0 and distance and time at child 1, and getView fills them by position on
 * every call, recycled rows included.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.List;

/** A route's steps: the numbered instruction (HTML) and its distance and time. */
public class MapDirectionsAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<GoogleDirectionsRouteStep> steps;
    private final IceThemeUtils mTheme = new IceThemeUtils();

    public MapDirectionsAdapter(Activity activity, List<GoogleDirectionsRouteStep> steps) {
        this.activity = activity;
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public GoogleDirectionsRouteStep getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is always the LinearLayout built below, because this adapter has a single
        // view type.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            // The theme colour is resolved once per new row; the distance line uses it at 70%
            // opacity.
            int colour = mTheme.getStyleColor(activity, R.attr.content_bg_font);
            TextViewPlus instruction = new TextViewPlus(activity);
            instruction.setTextColor(colour);
            TextViewPlus distance = new TextViewPlus(activity);
            distance.setTextColor(colour);
            distance.setAlpha(0.7f);
            row.addView(instruction);
            row.addView(distance);
        }
        // Numbering starts at 1, so position 0 reads "1. " followed by the step's HTML
        // instructions rendered as text. The second line joins distance and duration with " - ".
        GoogleDirectionsRouteStep step = getItem(position);
        ((TextViewPlus) row.getChildAt(0)).setText(new StringBuilder().append(position + 1).append(". ")
                .append(IceHtmlRenderer.fromHtml(step.instructions)));
        ((TextViewPlus) row.getChildAt(1)).setText(step.distance + " - " + step.duration);
        return row;
    }
}

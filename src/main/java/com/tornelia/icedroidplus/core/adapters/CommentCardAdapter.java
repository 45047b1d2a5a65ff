/*
 * Works over a caller-owned list of CommentCardQuestion objects. getView builds a fresh row on
 * every call and binds its inputs directly to the question, so the question objects hold the
 * guest's answers. Two view types are reported, free form and rating, but convertView is never
 * reused.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.List;

/**
 * The comment card's questions: a "Free Form" question gets a text field (its answer), every other
 * question a row of five stars (its rating, "1" to "5"). What the guest enters is written into the
 * question at once.
 */
public class CommentCardAdapter extends BaseAdapter {

    /**
     * Number of stars in each row; a stored rating above this value lights every star.
     */
    public static final int STARS = 5;

    private final Activity activity;
    private final List<CommentCardQuestion> questions;
    private final IceThemeUtils mTheme = new IceThemeUtils();

    public CommentCardAdapter(Activity activity, List<CommentCardQuestion> questions) {
        this.activity = activity;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public CommentCardQuestion getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 0 for free form and 1 for ratings, matching the two types that
        // getViewTypeCount reports.
        return isFreeForm(getItem(position)) ? 0 : 1;
    }

    private static boolean isFreeForm(CommentCardQuestion question) {
        // The comparison is exact and case-sensitive, so any other type, including null, gets
        // stars.
        return "Free Form".equals(question.type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is built for its question (answers are bound to the question object).
        final CommentCardQuestion question = getItem(position);
        // Converts 8dp to pixels, for example 16 at density 2.0; the value pads both the row and
        // each star.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        TextViewPlus label = new TextViewPlus(activity);
        label.setText(question.question);
        label.setTextColor(mTheme.getStyleColor(activity, com.tornelia.icedroidplus.core.R.attr.content_bg_font));
        row.addView(label);

        if (isFreeForm(question)) {
            EditTextPlus answer = new EditTextPlus(activity);
            answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            answer.setBackground(mTheme.fieldBgSelector(activity));
            answer.setText(question.answer);
            answer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is written back at once, so the answer survives when the row
                    // scrolls away and is rebuilt.
                    question.answer = s.toString();
                }
            });
            row.addView(answer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final LinearLayout stars = new LinearLayout(activity);
            // Parses only a string of digits. null, "" or "4.5" count as 0 stars, while "3" lights
            // stars 1 to 3.
            int rating = question.rating == null || !question.rating.matches("\\d+") ? 0 : Integer.parseInt(question.rating);
            for (int i = 1; i <= STARS; i++) {
                final int value = i;
                ImageView star = new ImageView(activity);
                star.setImageDrawable(mTheme.starSelector(activity));
                star.setActivated(i <= rating);
                star.setContentDescription(Integer.toString(i));
                star.setPadding(padding, padding, padding, padding);
                star.setOnClickListener(v -> {
                    // Stores the rating as a string and relights the row. Child s is star s+1, so
                    // tapping star 4 activates children 0 to 3.
                    question.rating = Integer.toString(value);
                    for (int s = 0; s < stars.getChildCount(); s++) {
                        stars.getChildAt(s).setActivated(s < value);
                    }
                });
                stars.addView(star);
            }
            row.addView(stars);
        }
        return row;
    }
}

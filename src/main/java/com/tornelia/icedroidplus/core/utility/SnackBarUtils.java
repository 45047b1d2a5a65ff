/*
 * Shows a top-anchored snackbar telling the user that an item was added to their order. Themed
 * colours and fonts are read from the context's style attributes and applied to a two-line text,
 * with the title above the message. The snackbar's action button is then turned into a small close
 * button that dismisses it. The caller supplies the parent view that the snackbar attaches to and
 * a context that can resolve the theme attributes.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.androidadvance.topsnackbar.TSnackbar;
import com.tornelia.android.widget.CustomTypefaceSpan;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

public class SnackBarUtils {

    public static void showStoreItemAddedSnackbar(View parent, Context context) {
        // Both strings come from the "stores" section of the descriptions; the keys are used
        // exactly as spelled, so they must match the stored keys character for character.
        String title = IceDescriptions.get("stores", "itemAddedToOrderNotifcationTitleLabel");
        String message = IceDescriptions.get("stores", "itemAddedToOrderNotifcationMessageLabel");

        IceThemeUtils theme = new IceThemeUtils(context);
        int backgroundColor = theme.getStyleColor(context, R.attr.section_bg);
        String titleFont = theme.getStyleFont(context, R.attr.font_1_bold);
        int activeTextColor = theme.getStyleColor(context, R.attr.active_bg_font);
        String messageFont = theme.getStyleFont(context, R.attr.font_1);
        int messageTextColor = theme.getStyleColor(context, R.attr.content_bg_font);

        // The title span gets the bold theme font and the active colour, and the message span gets
        // the regular font and the content colour. Each span covers its whole string, from 0 to
        // length(), so an empty title or message yields an empty line with no styling.
        SpannableStringBuilder stb = new SpannableStringBuilder();
        SpannableString sitTitle = new SpannableString(title);
        sitTitle.setSpan(new CustomTypefaceSpan(title, FontCacheKt.getFontFromAssets(titleFont, context), Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sitTitle.setSpan(new ForegroundColorSpan(activeTextColor), 0, title.length(), 0);
        SpannableString sitMessage = new SpannableString(message);
        sitMessage.setSpan(new CustomTypefaceSpan(message, FontCacheKt.getFontFromAssets(messageFont, context), Typeface.NORMAL), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sitMessage.setSpan(new ForegroundColorSpan(messageTextColor), 0, message.length(), 0);
        stb.append(sitTitle);
        stb.append("\n");
        stb.append(sitMessage);
        // The styled builder is passed whole, so the spans survive into the snackbar text, and
        // LENGTH_LONG makes the snackbar dismiss itself after the long duration.
        final TSnackbar snackbar = TSnackbar.make(parent, stb, TSnackbar.LENGTH_LONG);
        snackbar.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(backgroundColor);

        // The snackbar's own action button is reused as the close control instead of adding a new
        // view. It is made visible because no action text is ever set on it.
        Button dismiss = snackbar.getView().findViewById(R.id.snackbar_action);
        dismiss.setVisibility(View.VISIBLE);

        // The cast assumes the button's layout params are MarginLayoutParams, since setMargins
        // needs them. The button is sized to a 15 dp square, with 25 dp of margin above and below
        // and 15 dp on the right.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dismiss.getLayoutParams();
        params.width = IceThemeUtils.dpToPx(context, 15);
        params.height = IceThemeUtils.dpToPx(context, 15);
        params.setMargins(0, IceThemeUtils.dpToPx(context, 25), IceThemeUtils.dpToPx(context, 15), IceThemeUtils.dpToPx(context, 25));
        dismiss.setLayoutParams(params);

        Drawable background = theme.closeSelector(context);
        dismiss.setBackground(background);
        // The lambda captures the final snackbar reference, so a tap dismisses this particular
        // snackbar before its timeout.
        dismiss.setOnClickListener(view -> snackbar.dismiss());

        snackbar.show();
    }

}

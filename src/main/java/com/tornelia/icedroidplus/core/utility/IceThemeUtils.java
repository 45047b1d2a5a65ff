/*
 * Builds Android drawables and color state lists for a themed UI from a set of named theme color
 * attributes. loadStyle reads 37 color attributes from a Context's theme into instance fields and
 * falls back to the DEFAULT_ constants. Most builder methods call it first, then assemble
 * GradientDrawable, LayerDrawable, InsetDrawable and ClipDrawable shapes from those fields or from
 * fixed color resources. State-aware results come from a small family of selector helpers
 * (pressedSelector, activatedSelector, checkedSelector, multiStateSelector), each of which wraps a
 * normal and an active drawable in a StateListDrawable with the wildcard fallback added last. The
 * cached fields are shared across calls on one instance, so getters and builders that skip
 * loadStyle see whatever the last load left, or 0 before any load; static helpers convert dp to
 * pixels and derive corner radii, lightness and scaled colors.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;

public class IceThemeUtils {
	/**
	 * Fallback colors that loadStyle hands to getStyleAttributes. Each one is used only when the
	 * current theme does not resolve the attribute of the matching name. The defaults list inside
	 * loadStyle must keep the same order as its attribute list.
	 */
	public static final int DEFAULT_PAGE_TITLE_FONT = 0xffffff;

	public static final int DEFAULT_SERVICES_BG_TOP = 0xeaeef2;
	public static final int DEFAULT_SERVICES_BG_BOTTOM = 0xeaeef2;
	public static final int DEFAULT_SERVICES_BG_FONT = 0x333333;
	public static final int DEFAULT_SERVICES_BG_FONT_LIGHT = 0x40333333;
	
	public static final int DEFAULT_CARD_BG_TOP = 0xffffff;;
	public static final int DEFAULT_CARD_BG_BOTTOM = 0xffffff;;
	public static final int DEFAULT_CARD_BG_FONT = 0x333333;
	
	public static final int DEFAULT_ACTIVE_BG_BOTTOM = 0x44bbff;
	public static final int DEFAULT_ACTIVE_BG_TOP = 0x44bbff;
	public static final int DEFAULT_LIGHT_ACTIVE_BG_BOTTOM = 0x4d44bbff;
	public static final int DEFAULT_LIGHT_ACTIVE_BG_TOP = 0x4d44bbff;
	public static final int DEFAULT_ACTIVE_BG_FONT = 0xffffff;
	public static final int DEFAULT_ACTIVE_TEXT = 0x44bbff;
	
	public static final int DEFAULT_SECTION_BG = 0xeaeef2;
	public static final int DEFAULT_SECTION_BG_FONT = 0x333333;
	public static final int DEFAULT_SECTION_BG_FONT_LIGHT = 0x40333333;
	
	public static final int DEFAULT_IMAGE_BG = 0x333333;
	
	public static final int DEFAULT_CONTENT_BG = 0xffffff;
	public static final int DEFAULT_CONTENT_BG_FONT = 0x333333;
	public static final int DEFAULT_CONTENT_BG_FONT_LIGHT = 0x40333333;

	public static final int DEFAULT_BASE_BG = 0x333333;
	public static final int DEFAULT_BASE_BG_FONT = 0xffffff;
	public static final int DEFAULT_BASE_BG_FONT_LIGHT = 0x40ffffff;
	
	public static final int DEFAULT_DASHBOARD_GRADIENT_TOP = 0x80000000;
	public static final int DEFAULT_DASHBOARD_GRADIENT_MIDDLE = 0xcd000000;
	public static final int DEFAULT_DASHBOARD_GRADIENT_BOTTOM = 0xff000000;
	public static final int DEFAULT_DASHBOARD_BG_FONT = 0xffffff00;
	public static final int DEFAULT_DASHBOARD_BG_FONT_LIGHT = 0x80ffffff;
	
	public static final int DEFAULT_ANNOUNCEMENT_BG_TOP = 0x222222;
	public static final int DEFAULT_ANNOUNCEMENT_BG_BOTTOM = 0x222222;
	public static final int DEFAULT_ANNOUNCEMENT_BG_FONT = 0xffffff;
	
	public static final int DEFAULT_ANNOUNCEMENT_BG_TOP_TRANS = 0x80222222;
	public static final int DEFAULT_ANNOUNCEMENT_BG_BOTTOM_TRANS = 0x80222222;

	public static final int DEFAULT_HEADER_BAR_BG_TOP = 0x446688;
	public static final int DEFAULT_HEADER_BAR_BG_BOTTOM = 0x113355;
	public static final int DEFAULT_HEADER_BAR_BG_FONT = 0xffffff;

    public static int propertyTheme = R.style.AppTheme;


    /**
     * Selects which corners the rounded-rectangle builders round. ALL_CORNERS uses
     * setCornerRadius, while LEFT_CORNERS and RIGHT_CORNERS use the radii arrays from leftRadii
     * and rightRadii.
     */
    public enum CornerRadiusOrientation {
        ALL_CORNERS, LEFT_CORNERS, RIGHT_CORNERS
    }
    public static String TAG = "IceThemeUtils";

    /**
     * Theme colors cached by loadStyle, one per theme attribute. Each holds the DEFAULT_ constant
     * with the same suffix when the theme lacks that attribute, and stays 0 until the first
     * loadStyle call on this instance.
     */
    private int STYLE_PAGE_TITLE_FONT;

	private int STYLE_SERVICES_BG_TOP;
	private int STYLE_SERVICES_BG_BOTTOM;
	private int STYLE_SERVICES_BG_FONT;
	private int STYLE_SERVICES_BG_FONT_LIGHT;
	
	private int STYLE_CARD_BG_TOP;
	private int STYLE_CARD_BG_BOTTOM;
	private int STYLE_CARD_BG_FONT;
	
	private int STYLE_ACTIVE_BG_BOTTOM;
	private int STYLE_ACTIVE_BG_TOP;
	private int STYLE_LIGHT_ACTIVE_BG_BOTTOM;
	private int STYLE_LIGHT_ACTIVE_BG_TOP;
	private int STYLE_ACTIVE_BG_FONT;
	private int STYLE_ACTIVE_TEXT;
	
	private int STYLE_SECTION_BG;
	private int STYLE_SECTION_BG_FONT;
	private int STYLE_SECTION_BG_FONT_LIGHT;
	
	private int STYLE_IMAGE_BG;
	
	private int STYLE_CONTENT_BG;
	private int STYLE_CONTENT_BG_FONT;
	private int STYLE_CONTENT_BG_FONT_LIGHT;

	private int STYLE_BASE_BG;
	private int STYLE_BASE_BG_FONT;
	private int STYLE_BASE_BG_FONT_LIGHT;
	
	private int STYLE_DASHBOARD_GRADIENT_TOP;
	private int STYLE_DASHBOARD_GRADIENT_MIDDLE;
	private int STYLE_DASHBOARD_GRADIENT_BOTTOM;
	private int STYLE_DASHBOARD_BG_FONT;
	private int STYLE_DASHBOARD_BG_FONT_LIGHT;
	
	private int STYLE_ANNOUNCEMENT_BG_TOP;
	private int STYLE_ANNOUNCEMENT_BG_BOTTOM;
	private int STYLE_ANNOUNCEMENT_BG_FONT;
	
	private int STYLE_ANNOUNCEMENT_BG_TOP_TRANS;
	private int STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS;

	private int STYLE_HEADER_BAR_BG_TOP;
	private int STYLE_HEADER_BAR_BG_BOTTOM;
	private int STYLE_HEADER_BAR_BG_FONT;

	/**
	 * Loads the theme colors at once, so the getters below return themed values straight after
	 * construction.
	 */
	public IceThemeUtils(Context context) {

		loadStyle(context);
	}

	/**
	 * Leaves every cached color at 0. Getters and builders that do not call loadStyle themselves
	 * return or draw with 0 until some loading method has run on this instance.
	 */
	public IceThemeUtils() {}


	/**
	 * Puts the active-color rounded rectangle at the bottom, then draws the checkmark on top of it
	 * with a 3dp inset on every side. LayerDrawable draws its array in order, so the first entry
	 * is the lowest layer.
	 */
	public Drawable activeCheckmark(Context context) {
		return new LayerDrawable(new Drawable[] {
				rectRoundCornerActiveColor(context),
				new InsetDrawable(context.getResources().getDrawable(R.drawable.checkmark_option_sets), dpToPx(context, 3)) });
	}

	/**
	 * When the view is activated or pressed, shows the active circle with the alarm-on icon; in
	 * any other state it shows the neutral gradient circle with the alarm-off icon. Each icon is
	 * inset 2dp on all sides so it sits inside the circle.
	 */
	public Drawable alarmIconSelector(Context context) {
		return multiStateSelector(
				new int[] { android.R.attr.state_activated, android.R.attr.state_pressed },
				new LayerDrawable(new Drawable[] {
						circleGradientButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.alarm_off_icon), dpToPx(context, 2), dpToPx(context, 2), dpToPx(context, 2), dpToPx(context, 2)) }),
						new LayerDrawable(new Drawable[] {
								circleActiveButton(context),
								new InsetDrawable(context.getResources().getDrawable(R.drawable.alarm_on_icon), dpToPx(context, 2), dpToPx(context, 2), dpToPx(context, 2), dpToPx(context, 2)) }));
	}

	/**
	 * Reads base_bg through getStyleColor rather than the cached field, so it does not depend on
	 * loadStyle. It falls back to 0 if the theme lacks the attribute.
	 */
	public Drawable alertDialogBg(Context context) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(getStyleColor(context, R.attr.base_bg));
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	/**
	 * Fades from the trans color resource at the top to the black resource at the bottom.
	 */
	public Drawable blackTransGradient(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.trans), getColor(context, R.color.black) });
	}

	/**
	 * Transition mode returns the field-style gradient with a 100dp radius, which rounds the ends
	 * of a bar of ordinary height. Otherwise it returns a flat fill of the section background
	 * color.
	 */
	public Drawable browserAddressBarBg(Context context, boolean transition) {
		Drawable drawable;

		loadStyle(context);

		if(transition)
			drawable = rectRoundCornerGradientForm(context, 100, CornerRadiusOrientation.ALL_CORNERS);
		else
			drawable = new ColorDrawable(STYLE_SECTION_BG);

		return drawable;
	}
	/**
	 * Returns the header bar font color, not a background color, after refreshing the cache from
	 * this Context.
	 */
	public int mobileKeyToolBarColor(Context context) {
		loadStyle(context);
		return STYLE_HEADER_BAR_BG_FONT;
	}
	/**
	 * Refreshes the cache and returns the image background color.
	 */
	public int menuImageBg(Context context) {
		loadStyle(context);
		return STYLE_IMAGE_BG;
	}

	public Drawable browserBackSelector(Context context) {
		return pressedSelector(context, R.drawable.browser_back, R.drawable.browser_back_press);
	}

	public Drawable browserForwardSelector(Context context) {
		return pressedSelector(context, R.drawable.browser_forward, R.drawable.browser_forward_press);
	}

	public Drawable browserPrintSelector(Context context) {
		return pressedSelector(context, R.drawable.printer_light, R.drawable.printer_dark);
	}

	public Drawable browserRefreshSelector(Context context) {
		return pressedSelector(context, R.drawable.browser_refresh, R.drawable.browser_refresh_pressed);
	}

	/**
	 * Same images as browserRefreshSelector in swapped roles: the pressed artwork is shown at rest
	 * and the normal artwork while pressed.
	 */
	public Drawable browserRefreshSelectorInverse(Context context) {
		return pressedSelector(context, R.drawable.browser_refresh_pressed, R.drawable.browser_refresh);
	}

	public Drawable browserShareSelector(Context context) {
		return pressedSelector(context, R.drawable.export_light, R.drawable.export_dark);
	}

	/**
	 * ColorStateList uses the first state set that matches. Pressed maps to the active background
	 * bottom color, and the empty set matches everything else with the announcement font color, so
	 * it must stay last.
	 */
	public ColorStateList buttonAnnouncementTextPressedSelectorToActive(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] { STYLE_ACTIVE_BG_BOTTOM, STYLE_ANNOUNCEMENT_BG_FONT });
	}

	/**
	 * Activated shows the 3dp active-color rectangle; otherwise it shows the neutral button
	 * gradient with the same corners, so the outline does not change between states.
	 */
	public Drawable buttonBgActivatedSelector(Context context) {
		return activatedSelector(rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.ALL_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS));
	}

	/**
	 * Form variants use the field-colored, stroked gradient drawn bottom-to-top. The plain
	 * variants use the default button gradient with no stroke. Only the left corners are rounded,
	 * for the first button in a row.
	 */
	public Drawable buttonBgLeftCheckedFormSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.LEFT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
	}

	public Drawable buttonBgLeftCheckedSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.LEFT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
	}

	public Drawable buttonBgLeftPressedFormSelector(Context context) {
		return pressedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.LEFT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
	}

	/**
	 * Plain black at rest and the square active gradient while pressed. Neither layer has rounded
	 * corners.
	 */
	public Drawable buttonBgPressedBlackActiveSelector(Context context) {
		return pressedSelector(new ColorDrawable(getColor(context, R.color.black)), colorActiveBgGradient(context));
	}

	public Drawable buttonBgPressedFormSelector(Context context) {
		return pressedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.ALL_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS));
	}

	public Drawable buttonBgPressedSelector(Context context) {
		return pressedSelector(rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.ALL_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS));
	}

	public Drawable buttonBgRightCheckedFormSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.RIGHT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
	}

	public Drawable buttonBgRightCheckedSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.RIGHT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
	}

	public Drawable buttonBgRightPressedFormSelector(Context context) {
		return pressedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.RIGHT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
	}

	/**
	 * Square-cornered pair for a checked state: the button gradient at rest and the active
	 * gradient when checked, for middle buttons in a row.
	 */
	public Drawable buttonBgStraightCheckedSelector(Context context) {
		return checkedSelector(rectGradientButton(context), colorActiveBgGradient(context));
	}

	public Drawable buttonLightBgLeftCheckedSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.LEFT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
	}

	/**
	 * Middle-of-row counterpart of the light left and right variants: square field-style button
	 * with the active gradient when checked.
	 */
	public Drawable buttonLightBgCenterCheckedSelector(Context context) {
		return checkedSelector(rectGradientFormButton(context), rectActiveColor(context));
	}

	public Drawable buttonLightBgRightCheckedSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.RIGHT_CORNERS), rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
	}

	/**
	 * A 3dp radius here versus 10dp in buttonStopBgPressedSelector; both swap the red gradient for
	 * the pressed red gradient.
	 */
	public Drawable buttonRedBgPressedSelector(Context context) {
		return pressedSelector(rectRoundCornerRed(context, 3), rectRoundCornerRedPressed(context, 3));
	}

	/**
	 * Neutral 10dp-rounded button at rest and a solid active-bottom fill while pressed. The
	 * pressed shape calls loadStyle, so it follows the theme.
	 */
	public Drawable buttonSnoozeBgPressedSelector(Context context) {
		return pressedSelector(rectRoundCornerSnooze(context), rectRoundCornerSnoozePressed(context));
	}

	public Drawable buttonStopBgPressedSelector(Context context) {
		return pressedSelector(rectRoundCornerRed(context, 10), rectRoundCornerRedPressed(context, 10));
	}

	/**
	 * Checked text uses the active background font color so it reads on the active fill. Unchecked
	 * text uses the fixed default button font resource.
	 */
	public ColorStateList buttonTextCheckedSelector(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} }, new int[] { STYLE_ACTIVE_BG_FONT, getColor(context, R.color.default_button_bg_font) });
	}

	/**
	 * Checked text takes the active text color and unchecked text takes the base background font
	 * color, for buttons without an active fill behind them.
	 */
	public ColorStateList buttonTextCheckedSelectorToActive(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} }, new int[] { STYLE_ACTIVE_TEXT, STYLE_BASE_BG_FONT });
	}

	public ColorStateList buttonTextPressedSelector(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] { STYLE_ACTIVE_BG_FONT, getColor(context, R.color.default_button_bg_font) });
	}

	/**
	 * Unchecked shows an empty rounded field box; checked shows the activeCheckmark layers, the
	 * active fill plus checkmark.
	 */
	public Drawable checkboxBgCheckedSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientForm(context, 3, CornerRadiusOrientation.ALL_CORNERS), activeCheckmark(context));
	}

	/**
	 * Transparent unless activated, then the checkmark_dark image.
	 */
	public Drawable checkmarkSelector(Context context) {
		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), context.getResources().getDrawable(R.drawable.checkmark_dark));
	}

	/**
	 * Oval filled with the theme's active gradient, top to bottom. It is used as the pressed or
	 * active background in the round button builders below.
	 */
	public Drawable circleActiveButton(Context context) {
		GradientDrawable drawable;
		loadStyle(context);

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });
		drawable.setShape(GradientDrawable.OVAL);

		return drawable;
	}

	/**
	 * Oval with the fixed default button gradient from color resources. It needs no theme load
	 * because it reads no cached fields.
	 */
	public Drawable circleGradientButton(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {getColor(context, R.color.default_button_bg_top), getColor(context, R.color.default_button_bg_bottom) });
		drawable.setShape(GradientDrawable.OVAL);

		return drawable;
	}

	public Drawable closeSelector(Context context) {
		return pressedSelector(context, R.drawable.close_light, R.drawable.close_dark);
	}

	/**
	 * Tints close_dark with the header bar font color so the icon matches the header text.
	 */
	public Drawable closePressedSelector(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.close_dark);
		// mutate gives this drawable its own state, so the color filter does not spread to other
		// drawables loaded from the same resource, which share state by default.
		drawable.mutate();
		drawable.setColorFilter(STYLE_HEADER_BAR_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Square, top-to-bottom theme active gradient, reused as the active layer by many selectors.
	 */
	public Drawable colorActiveBgGradient(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });
	}

	public Drawable colorAnnouncementBgGradient(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ANNOUNCEMENT_BG_TOP, STYLE_ANNOUNCEMENT_BG_BOTTOM });
	}

	public Drawable colorAnnouncementBgGradientTrans(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ANNOUNCEMENT_BG_TOP_TRANS, STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS });
	}

	public Drawable colorCardBgGradient(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_CARD_BG_TOP, STYLE_CARD_BG_BOTTOM });
	}

	public Drawable colorHeaderBgGradient(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_HEADER_BAR_BG_TOP, STYLE_HEADER_BAR_BG_BOTTOM });
	}

	public Drawable colorServicesBgGradient(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_SERVICES_BG_TOP, STYLE_SERVICES_BG_BOTTOM });
	}

	/**
	 * Reads the three dashboard gradient fields without reloading them, so a prior loadStyle on
	 * this instance (the Context constructor or any loading method) must have run, or the gradient
	 * is built from zeros.
	 */
	public Drawable dashboardGradientBg(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_DASHBOARD_GRADIENT_TOP, STYLE_DASHBOARD_GRADIENT_MIDDLE, STYLE_DASHBOARD_GRADIENT_BOTTOM });
	}

	public Drawable dashboardSelector(Context context) {
		return pressedSelector(context, R.drawable.dashboard, R.drawable.dashboard_press);
	}

	/**
	 * Checked or activated maps to the active text color, otherwise gray. The color is read from
	 * the cached field without a reload, so a prior loadStyle is needed.
	 */
	public ColorStateList dashboardSettingsTextColorSelector(Context context) {
		int color;

		// The assignment inside the array initializer stores the active text color once and reuses
		// it for the second state.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] { android.R.attr.state_activated }, new int[] {} }, new int[] { (color = STYLE_ACTIVE_TEXT),
				color, getColor(context, R.color.gray) });
	}

	/**
	 * Activated or pressed each gets its own one-state entry pointing to the active gradient; any
	 * other state shows a flat content background.
	 */
	public Drawable dateItemBgSelector(Context context) {
		loadStyle(context);
		
		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new ColorDrawable(STYLE_CONTENT_BG), colorActiveBgGradient(context));
	}

	public Drawable dateItemPressedBgSelector(Context context) {
		return pressedSelector(rectGradientForm(context), colorActiveBgGradient(context));
	}

	public ColorStateList dateItemTextSelector(Context context) {
		loadStyle(context);

		int color;

		// Activated and pressed text share the active background font color; the empty set last
		// gives the content font color for every other state.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] { (color = STYLE_ACTIVE_BG_FONT), color,
				STYLE_CONTENT_BG_FONT });
	}

	/**
	 * Three-stop shadow from fully transparent at the top to mostly opaque black at the bottom,
	 * for a horizontal edge.
	 */
	public Drawable dropShadowHori(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0x44000000, 0xcc000000 });
	}

	/**
	 * Left-to-right fade from 70 percent black to the trans color, for a vertical edge.
	 * dropShadowVertLight is the same with 25 percent black.
	 */
	public Drawable dropShadowVert(Context context) {
		return new GradientDrawable(Orientation.LEFT_RIGHT, new int[] { getColor(context, R.color.black_70_percent), getColor(context, R.color.trans) });
	}

	public Drawable dropShadowVertLight(Context context) {
		return new GradientDrawable(Orientation.LEFT_RIGHT, new int[] { getColor(context, R.color.black_25_percent), getColor(context, R.color.trans) });
	}

	/**
	 * White sits under the active form rectangle, so any translucency in the theme's light active
	 * color blends over white rather than over whatever lies behind the view.
	 */
	public Drawable editBoxActive(Context context) {
		return new LayerDrawable(new Drawable[] { new ColorDrawable(getColor(context, R.color.white)), rectRoundCornerActiveColorForm(context) });
	}

	/**
	 * Same white base, under the red-stroked error box.
	 */
	public Drawable editBoxError(Context context) {
		return new LayerDrawable(new Drawable[] { new ColorDrawable(getColor(context, R.color.white)), rectRoundCornerErrorForm(context) });
	}

	/**
	 * Returns the plain 3dp rounded field box; despite the name it has no state entries.
	 */
	public Drawable fieldBgSelector(Context context) {
		return rectRoundCornerGradientForm(context);
	}

	/**
	 * The checked image is tinted with the cached active background font color, while the
	 * unchecked image keeps its own colors.
	 */
	public Drawable flightStatsArrivalSelector(Context context) {
		return checkedSelector(context, R.drawable.arrivals, R.drawable.arrivals_on);
	}

	public Drawable flightStatsDepartureSelector(Context context) {
		return checkedSelector(context, R.drawable.departures, R.drawable.departures_on);
	}

	public Drawable directionsDrivingSelector(Context context) {
		return checkedSelector(context, R.drawable.car, R.drawable.car_active);
	}

	public Drawable directionsBusSelector(Context context) {
		return checkedSelector(context, R.drawable.bus, R.drawable.bus_active);
	}

	public Drawable directionsWalkingSelector(Context context) {
		return checkedSelector(context, R.drawable.walk, R.drawable.walk_active);
	}

	/**
	 * Activated shows the error box, focused shows the active box, and anything else shows the
	 * plain field box. Because activated is checked first, an activated field keeps the error look
	 * even while focused.
	 */
	public Drawable globalSettingsFieldBgSelector(Context context) {
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(new int[] { android.R.attr.state_activated }, editBoxError(context));
		drawable.addState(new int[] { android.R.attr.state_focused }, editBoxActive(context));
		drawable.addState(StateSet.WILD_CARD, rectRoundCornerGradientForm(context));

		return drawable;
	}

	/**
	 * Like globalSettingsFieldBgSelector but keyed on enabled instead of focused. Any enabled,
	 * non-activated wrapper shows the active box, and the plain box appears only when disabled.
	 */
	public Drawable globalSettingsFieldWrapperBgSelector(Context context) {
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(new int[] { android.R.attr.state_activated }, editBoxError(context));
		drawable.addState(new int[] { android.R.attr.state_enabled }, editBoxActive(context));
		drawable.addState(StateSet.WILD_CARD, rectRoundCornerGradientForm(context));

		return drawable;
	}

	/**
	 * Builds three recolored copies of the folio icon into new ARGB_8888 bitmaps and returns them
	 * as a state list: activated, then pressed, then a normal fallback.
	 */
	public Drawable iconFolioSelector(Context context) {
		loadStyle(context);

		// On tablets the normal state starts from the plain icon; on other devices it reuses the
		// active artwork, so only the tint differs between states.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Utility.isTabletDevice(context) ? R.drawable.ic_folio : R.drawable.ic_folio_active);
		Bitmap bitmapNormal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvasNormal = new Canvas(bitmapNormal);
		Paint paintNormal = new Paint();
		// A SRC_ATOP color filter recolors the icon's pixels while keeping their alpha, so the
		// icon's shape is drawn in the base background font color.
		paintNormal.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
		canvasNormal.drawBitmap(bitmap, 0, 0, paintNormal);

		// Both the pressed and activated copies come from the active artwork.
		Bitmap bitmapPress = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folio_active);

		Bitmap bitmapPressTemp = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPressTemp = new Canvas(bitmapPressTemp);
		Paint paintPressTemp = new Paint();
		// Pressed copy: the icon drawn in the active background bottom color.
		paintPressTemp.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
		canvasPressTemp.drawBitmap(bitmapPress, 0, 0, paintPressTemp);

		Bitmap bitmapPressIcon = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPress = new Canvas(bitmapPressIcon);
		Paint paintPress = new Paint();
		// Activated copy: the icon drawn in the active background font color.
		paintPress.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
		canvasPress.drawBitmap(bitmapPress, 0, 0, paintPress);

		// Arrays are paired by index: activated gets the font-colored icon and pressed gets the
		// active-colored icon. Both arrays have two entries, so the length check in
		// multiStateSelector passes.
		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new Drawable[] { new BitmapDrawable(bitmapPressIcon), new BitmapDrawable(bitmapPressTemp)} , 
				new BitmapDrawable(bitmapNormal));
	}

	/**
	 * Same three-bitmap recoloring as iconFolioSelector, applied to the language icons.
	 */
	public Drawable iconLanguageSelector(Context context) {
		loadStyle(context);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Utility.isTabletDevice(context) ? R.drawable.ic_language : R.drawable.ic_language_active);
		Bitmap bitmapNormal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvasNormal = new Canvas(bitmapNormal);
		Paint paintNormal = new Paint();
		paintNormal.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
		canvasNormal.drawBitmap(bitmap, 0, 0, paintNormal);

		Bitmap bitmapPress = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_language_active);

		Bitmap bitmapPressTemp = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPressTemp = new Canvas(bitmapPressTemp);
		Paint paintPressTemp = new Paint();
		paintPressTemp.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
		canvasPressTemp.drawBitmap(bitmapPress, 0, 0, paintPressTemp);

		Bitmap bitmapPressIcon = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPress = new Canvas(bitmapPressIcon);
		Paint paintPress = new Paint();
		paintPress.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
		canvasPress.drawBitmap(bitmapPress, 0, 0, paintPress);

		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new Drawable[] { new BitmapDrawable(bitmapPressIcon), new BitmapDrawable(bitmapPressTemp)} , 
				new BitmapDrawable(bitmapNormal));
	}

	/**
	 * Same three-bitmap recoloring as iconFolioSelector, applied to the messages icons.
	 */
	public Drawable iconMessagesSelector(Context context) {
		loadStyle(context);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Utility.isTabletDevice(context) ? R.drawable.ic_messages : R.drawable.ic_messages_active);
		Bitmap bitmapNormal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvasNormal = new Canvas(bitmapNormal);
		Paint paintNormal = new Paint();
		paintNormal.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
		canvasNormal.drawBitmap(bitmap, 0, 0, paintNormal);

		Bitmap bitmapPress = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_messages_active);
		
		Bitmap bitmapPressTemp = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPressTemp = new Canvas(bitmapPressTemp);
		Paint paintPressTemp = new Paint();
		paintPressTemp.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
		canvasPressTemp.drawBitmap(bitmapPress, 0, 0, paintPressTemp);

		Bitmap bitmapPressIcon = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPress = new Canvas(bitmapPressIcon);
		Paint paintPress = new Paint();
		paintPress.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
		canvasPress.drawBitmap(bitmapPress, 0, 0, paintPress);

		// These BitmapDrawables receive the Resources, so they take the display density from it.
		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new Drawable[] { 
				new BitmapDrawable(context.getResources(), bitmapPressIcon),
				new BitmapDrawable(context.getResources(), bitmapPressTemp)} , 
				new BitmapDrawable(context.getResources(), bitmapNormal));
	}

	/**
	 * Same three-bitmap recoloring as iconMessagesSelector, applied to the requests icons.
	 */
	public Drawable iconRequestselector(Context context) {
		loadStyle(context);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Utility.isTabletDevice(context) ? R.drawable.ic_requests : R.drawable.ic_requests_active);
		Bitmap bitmapNormal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvasNormal = new Canvas(bitmapNormal);
		Paint paintNormal = new Paint();
		paintNormal.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
		canvasNormal.drawBitmap(bitmap, 0, 0, paintNormal);

		Bitmap bitmapPress = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_requests_active);
		
		Bitmap bitmapPressTemp = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPressTemp = new Canvas(bitmapPressTemp);
		Paint paintPressTemp = new Paint();
		paintPressTemp.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
		canvasPressTemp.drawBitmap(bitmapPress, 0, 0, paintPressTemp);

		Bitmap bitmapPressIcon = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPress = new Canvas(bitmapPressIcon);
		Paint paintPress = new Paint();
		paintPress.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
		canvasPress.drawBitmap(bitmapPress, 0, 0, paintPress);

		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new Drawable[] { 
				new BitmapDrawable(context.getResources(), bitmapPressIcon),
				new BitmapDrawable(context.getResources(), bitmapPressTemp)} , 
				new BitmapDrawable(context.getResources(), bitmapNormal));
	}

	/**
	 * Same three-bitmap recoloring as iconMessagesSelector, applied to the settings icons.
	 */
	public Drawable iconSettingsSelector(Context context) {
		loadStyle(context);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Utility.isTabletDevice(context) ? R.drawable.ic_settings : R.drawable.ic_settings_active);
		Bitmap bitmapNormal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvasNormal = new Canvas(bitmapNormal);
		Paint paintNormal = new Paint();
		paintNormal.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
		canvasNormal.drawBitmap(bitmap, 0, 0, paintNormal);

		Bitmap bitmapPress = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_settings_active);

		Bitmap bitmapPressTemp = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPressTemp = new Canvas(bitmapPressTemp);
		Paint paintPressTemp = new Paint();
		paintPressTemp.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
		canvasPressTemp.drawBitmap(bitmapPress, 0, 0, paintPressTemp);

		Bitmap bitmapPressIcon = Bitmap.createBitmap(bitmapPress.getWidth(), bitmapPress.getHeight(), Config.ARGB_8888);
		Canvas canvasPress = new Canvas(bitmapPressIcon);
		Paint paintPress = new Paint();
		paintPress.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
		canvasPress.drawBitmap(bitmapPress, 0, 0, paintPress);

		return multiStateSelector(new int[] { android.R.attr.state_activated, android.R.attr.state_pressed }, new Drawable[] { 
				new BitmapDrawable(context.getResources(), bitmapPressIcon),
				new BitmapDrawable(context.getResources(), bitmapPressTemp)} , 
				new BitmapDrawable(context.getResources(), bitmapNormal));
	}

	/**
	 * The play icon is tinted with the base background font color. iconVideoStop does the same for
	 * the stop icon.
	 */
	public Drawable iconVideoPlay(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.radio_play);
		drawable.mutate();
		drawable.setColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Tints the refresh icon with the fixed white resource and does not load the theme.
	 */
	public Drawable iconVideoReplay(Context context) {
		Drawable drawable;

		drawable = context.getResources().getDrawable(R.drawable.browser_refresh);
		drawable.mutate();
		drawable.setColorFilter(getColor(context, R.color.white), Mode.SRC_ATOP);

		return drawable;
	}

	public Drawable iconVideoStop(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.radio_stop);
		drawable.mutate();
		drawable.setColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Tints the view-all icon with the light services font color.
	 */
	public Drawable iconViewAll(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.viewall_small);
		drawable.mutate();
		drawable.setColorFilter(STYLE_SERVICES_BG_FONT_LIGHT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Tints with the services font color and then sets the alpha to 100 of 255, which draws the
	 * icon at about 39 percent opacity.
	 */
	public Drawable iconStoreOrderRemove(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.modal_close);
		drawable.mutate();
		drawable.setColorFilter(STYLE_SERVICES_BG_FONT, Mode.SRC_ATOP);
		drawable.setAlpha(100);
		return drawable;
	}

	/**
	 * Tints any icon the caller passes with the content font color. The null theme means the
	 * drawable is loaded without theme attribute resolution.
	 */
	public Drawable iconInfoScreen(Context context, int resId) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(resId, null);
		drawable.mutate();
		drawable.setColorFilter(STYLE_CONTENT_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Same as iconInfoScreen but uses the light content font color.
	 */
	public Drawable iconHotelLocationReservationListItem(Context context, int resId) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(resId, null);
		drawable.mutate();
		drawable.setColorFilter(STYLE_CONTENT_BG_FONT_LIGHT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * Activated shows the active gradient; otherwise it shows the flat section background.
	 */
	public Drawable infoListBgSelector(Context context) {
		loadStyle(context);

		return activatedSelector(new ColorDrawable(STYLE_SECTION_BG), colorActiveBgGradient(context));
	}

	/**
	 * Pressed or selected shows the active gradient, otherwise the flat content background. The
	 * matching text colors come from listItemActiveTextSelector.
	 */
	public Drawable listItemActiveBgSelector(Context context) {
		loadStyle(context);

        return multiStateSelector(new int[] { android.R.attr.state_pressed, android.R.attr.state_selected }, new ColorDrawable(STYLE_CONTENT_BG), colorActiveBgGradient(context));
	}

	public ColorStateList listItemActiveTextSelector(Context context) {
		loadStyle(context);

		int color;

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[] {} }, 
									new int[] { (color = STYLE_ACTIVE_BG_FONT), color, STYLE_CONTENT_BG_FONT });
	}

	public ColorStateList listItemActiveCardViewBgSelector(Context context) {
		loadStyle(context);

		int color;

		// The negated attribute matches when the view is not enabled, so pressed and disabled
		// items both take the active top color; everything else gets the content background.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { -android.R.attr.state_enabled }, new int[] {} }, 
									new int[] { (color = STYLE_ACTIVE_BG_TOP), color, STYLE_CONTENT_BG });
	}
	/**
	 * Same state mapping as listItemActiveTextSelector, but the resting color is the active text
	 * color instead of the content font color.
	 */
	public ColorStateList listItemActiveTextSelectorInverted(Context context) {
		loadStyle(context);

		int color;

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[] {} }, 
									new int[] { (color = STYLE_ACTIVE_BG_FONT), color, STYLE_ACTIVE_TEXT });
	}

	/**
	 * Reads the active gradient fields without a reload, so it depends on an earlier loadStyle. It
	 * is transparent unless activated, then an oval dot fills the bounds.
	 */
	public Drawable listItemStatusSelector(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });
		drawable.setShape(GradientDrawable.OVAL);

		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), drawable);
	}

	/**
	 * Three stops from the 15 percent black resource through 35 percent to solid black, top to
	 * bottom.
	 */
	public Drawable lockscreenGradientBg(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.black_15_percent), getColor(context, R.color.black_35_percent), getColor(context, R.color.black) });
	}

	/**
	 * Tints the browser back arrow with the active background font color.
	 */
	public Drawable mapDirectionsBack(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.browser_back);
		drawable.mutate();
		drawable.setColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * 20dp radius gives a pill or circle shape at small sizes, filled with the base background.
	 */
	public Drawable messageIndicatorDark(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_BASE_BG);
		drawable.setCornerRadius(dpToPx(context, 20));

		return drawable;
	}

	public Drawable messageIndicatorLight(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });
		drawable.setCornerRadius(dpToPx(context, 20));

		return drawable;
	}

	/**
	 * Activated shows the dark indicator; otherwise it shows the light one, which uses the active
	 * gradient.
	 */
	public Drawable messageIndicatorSelector(Context context) {
		return activatedSelector(messageIndicatorLight(context), messageIndicatorDark(context));
	}

	/**
	 * Mirrors messageIndicatorSelector: activated text uses the base font on the dark pill, and
	 * the other states use the active font on the active pill.
	 */
	public ColorStateList messageIndicatorTextSelector(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] {} }, new int[] { STYLE_BASE_BG_FONT, STYLE_ACTIVE_BG_FONT });
	}


	/**
	 * Only the pressed state is visible, as the active gradient. The empty state set matches
	 * everything else with a ColorDrawable of 0, fully transparent.
	 */
	public Drawable calenderButtonOnclickBackground(Context context)
	{
	    loadStyle(context);

	    StateListDrawable stateListDrawable = new StateListDrawable();

	    stateListDrawable.addState(new int[]{android.R.attr.state_pressed},colorActiveBgGradient(context));
	    stateListDrawable.addState(new int[]{},new ColorDrawable(0));

	    return stateListDrawable;
	}


	/**
	 * Note the reversed naming: nav_back_off is shown at rest and nav_back while pressed.
	 */
	public Drawable navBackButtonSelector(Context context) {
		return pressedSelector(context, R.drawable.nav_back_off, R.drawable.nav_back);
	}

	/**
	 * Tints nav_back_off with the header bar font color.
	 */
	public Drawable navBackPressedSelector(Context context) {
		Drawable drawable;

		loadStyle(context);

		drawable = context.getResources().getDrawable(R.drawable.nav_back_off);
		drawable.mutate();
		drawable.setColorFilter(STYLE_HEADER_BAR_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	/**
	 * 10dp oval in the services font color. setSize gives it an intrinsic size, so it keeps 10dp
	 * when the view wraps its content.
	 */
	public Drawable pageIndicatorSelected(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_SERVICES_BG_FONT);
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setSize(dpToPx(context, 10), dpToPx(context, 10));

		return drawable;
	}

	/**
	 * Activated shows the solid-color dot, otherwise the light-color dot of the same size.
	 */
	public Drawable pageIndicatorSelector(Context context) {
		return activatedSelector(pageIndicatorUnselected(context), pageIndicatorSelected(context));
	}

	public Drawable pageIndicatorUnselected(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_SERVICES_BG_FONT_LIGHT);
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setSize(dpToPx(context, 10), dpToPx(context, 10));

		return drawable;
	}

	/**
	 * Checked shows the active gradient, otherwise the content background.
	 */
	public Drawable pickerItemCheckedBgSelector(Context context) {
		loadStyle(context);

		return checkedSelector(new ColorDrawable(STYLE_CONTENT_BG), colorActiveBgGradient(context));
	}

	public ColorStateList pickerItemCheckedTextSelector(Context context) {
		// Delegates so both picker text selectors share one mapping.
		return pickerItemTextSelector(context);
	}

	public ColorStateList pickerItemTextSelector(Context context) {
		loadStyle(context);

		int color;

		// Selected and checked both map to the active background font color, and the last entry
		// gives the content font color.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_checked }, new int[] {} },
									new int[] { (color = STYLE_ACTIVE_BG_FONT), color, STYLE_CONTENT_BG_FONT });
	}

	public ColorStateList timePickerItemTextSelector(Context context) {
		loadStyle(context);

		int color;

		// All three entries are the same color, so the text color is the same in every state.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_checked }, new int[] {} },
									new int[] { (color = STYLE_ACTIVE_BG_FONT), color, color });
	}

	/**
	 * BOTTOM_TOP puts the first color at the bottom: content color below fading to section color
	 * above. pickerListGradientUp is the mirror image.
	 */
	public Drawable pickerListGradientDown(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { STYLE_CONTENT_BG, STYLE_SECTION_BG });
	}

	public Drawable pickerListGradientUp(Context context) {
		loadStyle(context);

		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_CONTENT_BG, STYLE_SECTION_BG });
	}

	/**
	 * Flat section-color panel with 8dp rounded corners.
	 */
	public Drawable popupWindowBg(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_SECTION_BG);
		drawable.setCornerRadius(dpToPx(context, 8));

		return drawable;
	}

	/**
	 * Fades from the trans color at the top to 50 percent black at the bottom.
	 */
	public Drawable postcardScrollviewGradient(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.trans), getColor(context, R.color.black_50_percent) });
	}

	/**
	 * Tints a mutated crown with the cached active background font color, which needs an earlier
	 * loadStyle, and shows it only when activated.
	 */
	public Drawable premiumCrownSelector(Context context) {
		Drawable emptyDrawable = ContextCompat.getDrawable(context, R.drawable.premium_crown).mutate();
		DrawableCompat.setTint(emptyDrawable, getActiveBgFontColor());
		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), emptyDrawable);

	}

	/**
	 * The stroke width is given in dp and converted here. The fill is transparent, so only an
	 * outline in the active bottom color shows.
	 */
	public Drawable premiumMenuBorder(Context context, int stroke) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(getColor(context, R.color.trans));
		drawable.setStroke(dpToPx(context, stroke), STYLE_ACTIVE_BG_BOTTOM);

		return drawable;
	}

	/**
	 * Shows the outline only when activated; otherwise it is transparent.
	 */
	public Drawable premiumMenuBorderSelector(Context context, int stroke) {
		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), premiumMenuBorder(context, stroke));
	}

	/**
	 * Solid active bottom color with 3dp corners, shown only when activated by
	 * premiumMenuIndicatorSelector.
	 */
	public Drawable premiumMenuIndicator(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_ACTIVE_BG_BOTTOM);
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	public Drawable premiumMenuIndicatorSelector(Context context) {
		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), premiumMenuIndicator(context));
	}

	/**
	 * Active gradient when activated, otherwise transparent. profileListItemSelector uses the
	 * pressed state instead.
	 */
	public Drawable profileItemSelector(Context context) {
		return activatedSelector(new ColorDrawable(getColor(context, R.color.trans)), colorActiveBgGradient(context));
	}

	public Drawable profileListItemSelector(Context context) {
		return pressedSelector(new ColorDrawable(getColor(context, R.color.trans)), colorActiveBgGradient(context));
	}

	/**
	 * Tablets get a pressed/unpressed pair of fixed images. Other devices get one tinted image
	 * with no state entries.
	 */
	public Drawable profileSelector(Context context) {
		loadStyle(context);

		if (Utility.isTabletDevice(context)) {

			// The theme string account_icon_setting chooses the gear artwork when it equals gear,
			// ignoring case. Any other value, or an empty string when the attribute is missing,
			// chooses the profile artwork.
			if (getValue(context, R.attr.account_icon_setting).equalsIgnoreCase("gear"))
				return pressedSelector(context, R.drawable.settings_light, R.drawable.settings_dark);
			else{

				return pressedSelector(context, R.drawable.profile, R.drawable.profile_press);
			}
		}

		Drawable drawable;

		if (getValue(context, R.attr.account_icon_setting).equalsIgnoreCase("gear"))
			drawable = ContextCompat.getDrawable(context, R.drawable.settings_dark).mutate();
		else
			drawable = ContextCompat.getDrawable(context, R.drawable.ic_main_carousel_profile).mutate();

		// SRC_IN keeps only the image's alpha and fills it with the header bar font color, so the
		// icon matches the header text.
		drawable.setColorFilter(STYLE_HEADER_BAR_BG_FONT, Mode.SRC_IN);

		return drawable;
	}

	/**
	 * Activated uses the active font and pressed uses the active text color. At rest, tablets get
	 * the light base font and other devices the full base font.
	 */
	public ColorStateList profileTextSelector(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_pressed }, new int[] {} },
				new int[] { STYLE_ACTIVE_BG_FONT, STYLE_ACTIVE_TEXT, Utility.isTabletDevice(context) ? STYLE_BASE_BG_FONT_LIGHT : STYLE_BASE_BG_FONT });
	}

	/**
	 * Checked uses the active text color, otherwise the white resource.
	 */
	public ColorStateList radioItemTextSelector(Context context) {
        loadStyle(context);

        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{STYLE_ACTIVE_TEXT, getColor(context, R.color.white)});
	}
	
	/**
	 * InsetDrawable takes left, top, right and bottom insets. The right inset of 5dp is smaller
	 * than the left, which shifts the play glyph right of center; the device check picks 12/11
	 * instead of 14/14.
	 */
	public Drawable radioPlayButton(Context context) {
		if (Utility.isNexus7()) {
			return new LayerDrawable(new Drawable[] { circleGradientButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play), dpToPx(context, 12), dpToPx(context, 11), dpToPx(context, 5), dpToPx(context, 11)) });
		}
		else {
			return new LayerDrawable(new Drawable[] { circleGradientButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play), dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 5), dpToPx(context, 14)) });
		}
	}

	/**
	 * Same glyph placement as radioPlayButton, over the active circle instead of the neutral one.
	 */
	public Drawable radioPlayButtonPressed(Context context) {
		if (Utility.isNexus7()) {
			return new LayerDrawable(new Drawable[] { circleActiveButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play), dpToPx(context, 12), dpToPx(context, 11), dpToPx(context, 5), dpToPx(context, 11)) });
		}
		else {
			return new LayerDrawable(new Drawable[] { circleActiveButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play), dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 5), dpToPx(context, 14)) });
		}
	}

	public Drawable radioPlayButtonSelector(Context context) {
		return pressedSelector(radioPlayButton(context), radioPlayButtonPressed(context));
	}

	/**
	 * A single value insets the stop glyph equally on all four sides: 12dp on the checked device,
	 * otherwise 14dp.
	 */
	public Drawable radioStopButton(Context context) {
		if (Utility.isNexus7()) {
			return new LayerDrawable(new Drawable[] { circleGradientButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop), dpToPx(context, 12)) });
		}
		else {
			return new LayerDrawable(new Drawable[] { circleGradientButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop), dpToPx(context, 14)) });
		}
	}

	public Drawable radioStopButtonPressed(Context context) {
		if (Utility.isNexus7()) {
			return new LayerDrawable(new Drawable[] { circleActiveButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop), dpToPx(context, 12)) });
		}
		else {
			return new LayerDrawable(new Drawable[] { circleActiveButton(context), new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop), dpToPx(context, 14)) });
		}
	}

	public Drawable radioStopButtonSelector(Context context) {
		return pressedSelector(radioStopButton(context), radioStopButtonPressed(context));
	}

	/**
	 * Square, unstroked button gradient from fixed color resources; no theme load is needed.
	 */
	public Drawable rectGradientButton(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.default_button_bg_top), getColor(context, R.color.default_button_bg_bottom)});
	}

	/**
	 * Square field gradient with a 1dp stroke in the field stroke color.
	 */
	public Drawable rectGradientForm(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom)});
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

		return drawable;
	}

	public Drawable rectRoundCornerActiveColor(Context context) {
		return rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS);
	}

	/**
	 * All active-color rectangles come from here. The enum chooses between one radius for every
	 * corner and an eight-value radii array covering only the left or only the right side.
	 */
	public Drawable rectRoundCornerActiveColor(Context context, int dp, CornerRadiusOrientation orientation) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });

		switch (orientation) {
		case ALL_CORNERS:
			drawable.setCornerRadius(dpToPx(context, dp));
			break;

		case LEFT_CORNERS:
			drawable.setCornerRadii(leftRadii(context, dp));
			break;

		case RIGHT_CORNERS:
			drawable.setCornerRadii(rightRadii(context, dp));
			break;
		}

		return drawable;
	}
	/**
	 * Square version of the active gradient, with no corners set.
	 */
	public Drawable rectActiveColor(Context context) {


		loadStyle(context);

		Drawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM });

		return drawable;
	}

	/**
	 * Fades from the light active bottom color to white, outlined 1dp in the full active bottom
	 * color; used for focused input fields.
	 */
	public Drawable rectRoundCornerActiveColorForm(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { STYLE_LIGHT_ACTIVE_BG_BOTTOM, getColor(context, R.color.white)});
		drawable.setStroke(dpToPx(context, 1), STYLE_ACTIVE_BG_BOTTOM);
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	/**
	 * Translucent 50 percent black panel with 3dp corners, no theme load.
	 */
	public Drawable rectRoundCornerBlackTransBg(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable();
		drawable.setColor(getColor(context, R.color.black_50_percent));
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	/**
	 * Error counterpart of rectRoundCornerActiveColorForm: light red fading to white with a 1dp
	 * red outline.
	 */
	public Drawable rectRoundCornerErrorForm(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.light_red), getColor(context, R.color.white)});
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.red));
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	public Drawable rectRoundCornerGradientButton(Context context) {
		return rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.ALL_CORNERS);
	}

	/**
	 * Sets a 3dp radius first; the switch then sets the corners actually requested, which replace
	 * it.
	 */
	public Drawable rectRoundCornerGradientButton(Context context, int dp, CornerRadiusOrientation orientation) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.default_button_bg_top), getColor(context, R.color.default_button_bg_bottom) });
		drawable.setCornerRadius(dpToPx(context, 3));

		switch (orientation) {
		case ALL_CORNERS:
			drawable.setCornerRadius(dpToPx(context, dp));
			break;

		case LEFT_CORNERS:
			drawable.setCornerRadii(leftRadii(context, dp));
			break;

		case RIGHT_CORNERS:
			drawable.setCornerRadii(rightRadii(context, dp));
			break;
		}

		return drawable;
	}

	public Drawable rectRoundCornerGradientForm(Context context) {
		return rectRoundCornerGradientForm(context, 3, CornerRadiusOrientation.ALL_CORNERS);
	}

	/**
	 * Field-style box: field gradient top to bottom with a 1dp stroke, corners chosen by the enum.
	 */
	public Drawable rectRoundCornerGradientForm(Context context, int dp, CornerRadiusOrientation orientation) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom) });
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

		switch (orientation) {
		case ALL_CORNERS:
			drawable.setCornerRadius(dpToPx(context, dp));
			break;

		case LEFT_CORNERS:
			drawable.setCornerRadii(leftRadii(context, dp));
			break;

		case RIGHT_CORNERS:
			drawable.setCornerRadii(rightRadii(context, dp));
			break;
		}

		return drawable;
	}

	public Drawable rectRoundCornerGradientFormButton(Context context) {
		return rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.ALL_CORNERS);
	}

	/**
	 * Same colors and stroke as rectRoundCornerGradientForm, but BOTTOM_TOP places field_bg_top at
	 * the bottom, so the gradient runs the other way.
	 */
	public Drawable rectRoundCornerGradientFormButton(Context context, int dp, CornerRadiusOrientation orientation) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom) });
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

		switch (orientation) {
		case ALL_CORNERS:
			drawable.setCornerRadius(dpToPx(context, dp));
			break;

		case LEFT_CORNERS:
			drawable.setCornerRadii(leftRadii(context, dp));
			break;

		case RIGHT_CORNERS:
			drawable.setCornerRadii(rightRadii(context, dp));
			break;
		}

		return drawable;
	}

	/**
	 * Square counterpart of rectRoundCornerGradientFormButton, with the same reversed gradient
	 * direction.
	 */
	public Drawable rectGradientFormButton(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom) });
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

		return drawable;
	}

	/**
	 * BOTTOM_TOP puts the gradient start color at the bottom edge.
	 */
	public Drawable rectRoundCornerRed(Context context, int dp) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { getColor(context, R.color.red_gradient_start), getColor(context, R.color.red_gradient_end) });
		drawable.setCornerRadius(dpToPx(context, dp));

		return drawable;
	}

	public Drawable rectRoundCornerRedPressed(Context context, int dp) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { getColor(context, R.color.red_pressed_gradient_start), getColor(context, R.color.red_pressed_gradient_end) });
		drawable.setCornerRadius(dpToPx(context, dp));

		return drawable;
	}

	public Drawable rectRoundCornerSnooze(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { getColor(context, R.color.default_button_bg_top), getColor(context, R.color.default_button_bg_bottom) });
		drawable.setCornerRadius(dpToPx(context, 10));

		return drawable;
	}

	/**
	 * Pressed snooze shape: solid active bottom color with the same 10dp radius as
	 * rectRoundCornerSnooze, so the outline matches.
	 */
	public Drawable rectRoundCornerSnoozePressed(Context context) {
		GradientDrawable drawable;

		loadStyle(context);

		drawable = new GradientDrawable();
		drawable.setColor(STYLE_ACTIVE_BG_BOTTOM);
		drawable.setCornerRadius(dpToPx(context, 10));

		return drawable;
	}

	/**
	 * Transparent fill with only a 1dp field-colored outline and 3dp corners.
	 */
	public Drawable rectRoundCornerTrans(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable();
		drawable.setColor(getColor(context, R.color.trans));
		drawable.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));
		drawable.setCornerRadius(dpToPx(context, 3));

		return drawable;
	}

	/**
	 * Opaque black at the top to fully transparent at the bottom, from literal colors rather than
	 * resources.
	 */
	public Drawable reverseBlackTransGradient(Context context) {
		return new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xff000000, 0x00000000 });
	}

	/**
	 * Flat room-controls fill with a 3dp outline, in the white_05_percent color resource, and
	 * corners chosen by the enum.
	 */
	public Drawable roomControlsbuttonBg(Context context, int dp, CornerRadiusOrientation orientation) {
		GradientDrawable drawable;

		drawable = new GradientDrawable();
		drawable.setColor(getColor(context, R.color.room_controls_button_bg));
		drawable.setStroke(dpToPx(context, 3), getColor(context, R.color.white_05_percent));

		switch (orientation) {
		case ALL_CORNERS:
			drawable.setCornerRadius(dpToPx(context, dp));
			break;

		case LEFT_CORNERS:
			drawable.setCornerRadii(leftRadii(context, dp));
			break;

		case RIGHT_CORNERS:
			drawable.setCornerRadii(rightRadii(context, dp));
			break;
		}

		return drawable;
	}

	/**
	 * Pressed or checked shows the 3dp active rectangle; otherwise it shows the outlined
	 * room-controls shape with the same corners.
	 */
	public Drawable roomControlsButtonBgSelector(Context context) {
		return multiStateSelector(
				new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, roomControlsbuttonBg(context, 3, CornerRadiusOrientation.ALL_CORNERS),
				rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS));
	}

	/**
	 * Round variant: the outlined oval at rest and the active circle when pressed or checked.
	 */
	public Drawable roomControlsCircleButtonBgSelector(Context context) {
		return multiStateSelector(new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, roomControlsCircleButtonBg(context), circleActiveButton(context));
	}

	public Drawable roomControlsCircleButtonBg(Context context) {
		GradientDrawable drawable;

		drawable = new GradientDrawable();
		drawable.setColor(getColor(context, R.color.room_controls_button_bg));
		drawable.setStroke(dpToPx(context, 3), getColor(context, R.color.white_05_percent));
		drawable.setShape(GradientDrawable.OVAL);

		return drawable;
	}

	public Drawable roomControlsLeftButtonBgSelector(Context context) {
		return multiStateSelector(
				new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, roomControlsbuttonBg(context, 3, CornerRadiusOrientation.LEFT_CORNERS),
				rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
	}

	public Drawable roomControlsRightButtonBgSelector(Context context) {
		return multiStateSelector(
				new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, roomControlsbuttonBg(context, 3, CornerRadiusOrientation.RIGHT_CORNERS),
				rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
	}

	public Drawable roomControlsStraightButtonBgSelector(Context context) {
		// Passing 0dp with ALL_CORNERS gives square corners for buttons in the middle of a row.
		return multiStateSelector(
				new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, roomControlsbuttonBg(context, 0, CornerRadiusOrientation.ALL_CORNERS),
				rectRoundCornerActiveColor(context, 0, CornerRadiusOrientation.ALL_CORNERS));
	}

	/**
	 * The same rc_icon_dark glyph, inset 12dp, is used in both states; only the circle behind it
	 * changes on press. mainMenuButtonBg and diningQuickAccessButtonBg follow the same pattern
	 * with their own icons.
	 */
	public Drawable roomControlsMainButtonBg(Context context) {
		return pressedSelector(
				new LayerDrawable(new Drawable[] {
						circleGradientButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.rc_icon_dark), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12)) }),
						new LayerDrawable(new Drawable[] {
								circleActiveButton(context),
								new InsetDrawable(context.getResources().getDrawable(R.drawable.rc_icon_dark), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12)) }));
	}

	public Drawable mainMenuButtonBg(Context context) {
		return pressedSelector(
				new LayerDrawable(new Drawable[] {
						circleGradientButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.services_dark), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
				}),
				new LayerDrawable(new Drawable[] {
						circleActiveButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.services_dark), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
				}));
	}

	public Drawable diningQuickAccessButtonBg(Context context) {
		return pressedSelector(
				new LayerDrawable(new Drawable[] {
						circleGradientButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.dining_quick_access), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
				}),
				new LayerDrawable(new Drawable[] {
						circleActiveButton(context),
						new InsetDrawable(context.getResources().getDrawable(R.drawable.dining_quick_access), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
				}));
	}

	/**
	 * Activated text uses the active font, otherwise the section font.
	 */
	public ColorStateList sectionItemTextSelector(Context context) {
		loadStyle(context);

		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] {} }, new int[] { STYLE_ACTIVE_BG_FONT, STYLE_SECTION_BG_FONT });
	}

	/**
	 * Seek bar track: a rounded background layer plus a progress layer that the bar reveals from
	 * the left.
	 */
	public Drawable seekBarTransBgStyle(Context context) {
		GradientDrawable background;

		GradientDrawable progress;

		LayerDrawable layers;

		Drawable[] drawables;

		loadStyle(context);

		background = new GradientDrawable();
		background.setCornerRadius(dpToPx(context, 8));
		background.setColor(STYLE_CONTENT_BG_FONT_LIGHT);

		progress = new GradientDrawable();
		progress.setCornerRadius(dpToPx(context, 8));
		progress.setColor(STYLE_ACTIVE_BG_BOTTOM);

		// ClipDrawable shows a horizontal slice in proportion to its level, 0 to 10000. The
		// progress bar sets that level from its progress, and Gravity.LEFT anchors the visible
		// part at the left.
		drawables = new Drawable[] { background, new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
		layers = new LayerDrawable(drawables);

		// The bar finds its layers by these ids, so the ids must stay on the same indices as the
		// background and clip layers.
		layers.setId(0, android.R.id.background);
		layers.setId(1, android.R.id.progress);

		return layers;
	}

	/**
	 * Same structure as seekBarTransBgStyle, with the fixed dark gray resource as the track.
	 */
	public Drawable seekBarSolidBgStyle(Context context) {
		GradientDrawable background;

		GradientDrawable progress;

		LayerDrawable layers;

		Drawable[] drawables;

		loadStyle(context);

		background = new GradientDrawable();
		background.setCornerRadius(dpToPx(context, 8));
		background.setColor(getColor(context, R.color.dark_gray));

		progress = new GradientDrawable();
		progress.setCornerRadius(dpToPx(context, 8));
		progress.setColor(STYLE_ACTIVE_BG_BOTTOM);

		drawables = new Drawable[] { background, new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
		layers = new LayerDrawable(drawables);

		layers.setId(0, android.R.id.background);
		layers.setId(1, android.R.id.progress);

		return layers;
	}

	/**
	 * Same as seekBarSolidBgStyle but the progress uses the dashboard font color.
	 */
	public Drawable seekBarSolidBgStyleDashboard(Context context) {
		GradientDrawable background;

		GradientDrawable progress;

		LayerDrawable layers;

		Drawable[] drawables;

		loadStyle(context);

		background = new GradientDrawable();
		background.setCornerRadius(dpToPx(context, 8));
		background.setColor(getColor(context, R.color.dark_gray));

		progress = new GradientDrawable();
		progress.setCornerRadius(dpToPx(context, 8));
		progress.setColor(STYLE_DASHBOARD_BG_FONT);

		drawables = new Drawable[] { background, new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
		layers = new LayerDrawable(drawables);

		layers.setId(0, android.R.id.background);
		layers.setId(1, android.R.id.progress);

		return layers;
	}

	/**
	 * Activated shows star_on, otherwise star_off.
	 */
	public Drawable starSelector(Context context) {
		return activatedSelector(context, R.drawable.star_off, R.drawable.star_on);
	}

	/**
	 * Each status color method passes a fixed color resource to statusIndicator.
	 */
	public Drawable statusBlue(Context context) {
		return statusIndicator(getColor(context, R.color.blue_light));
	}

	public Drawable statusGray(Context context) {
		return statusIndicator(getColor(context, R.color.gray_light));
	}

	public Drawable statusGreen(Context context) {
		return statusIndicator(getColor(context, R.color.green_light));
	}

	public Drawable statusOrange(Context context) {
		return statusIndicator(getColor(context, R.color.orange_light));
	}

	public Drawable statusRed(Context context) {
		return statusIndicator(getColor(context, R.color.red_light));
	}

	public Drawable statusYellow(Context context) {
		return statusIndicator(getColor(context, R.color.yellow_light));
	}

	/**
	 * Unlike most checked selectors, the checked state here is transparent and the button gradient
	 * shows only when unchecked.
	 */
	public Drawable tempPickerBgSelector(Context context) {
		return checkedSelector(rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.ALL_CORNERS), new ColorDrawable(getColor(context, R.color.trans)));
	}

	/**
	 * Activated text is red; otherwise the transparent resource hides it, so the error text shows
	 * only while the view is activated.
	 */
	public ColorStateList textColorErrorSelector(Context context) {
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] {} }, new int[] { getColor(context, R.color.red), getColor(context, R.color.trans) });
	}

	/**
	 * Hides the hint with the transparent resource while the field is activated or focused, and
	 * shows it in the light field font color otherwise.
	 */
	public ColorStateList textHintSelector(Context context) {
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_focused }, new int[] {} },
				new int[] { getColor(context, R.color.trans), getColor(context, R.color.trans), getColor(context, R.color.field_bg_font_light) });
	}

	/**
	 * One color for every state.
	 */
	public ColorStateList dashboardFontColor(Context context) {
		loadStyle(context);

		return ColorStateList.valueOf(STYLE_DASHBOARD_BG_FONT);
	}

	/**
	 * Web page progress: a transparent background layer under a left-anchored clip layer, with no
	 * layer ids assigned.
	 */
	public Drawable webProgressBarStyle(Context context) {
		GradientDrawable background;

		GradientDrawable progress;

		Drawable[] drawables;

		loadStyle(context);

		background = new GradientDrawable();
		background.setColor(getColor(context, R.color.trans));
		
		// RIGHT_LEFT puts the first color on the right, so the full active color sits at the right
		// end and the light active color at the left.
		progress = new GradientDrawable(Orientation.RIGHT_LEFT, new int[] {STYLE_ACTIVE_BG_BOTTOM, STYLE_LIGHT_ACTIVE_BG_BOTTOM});
		progress.setCornerRadius(dpToPx(context, 100));

		drawables = new Drawable[] { background, new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL) };

		return new LayerDrawable(drawables);
	}

	/**
	 * Tints the volume icon with the dashboard font color. The volume-down, message and settings
	 * dashboard icons below follow the same pattern.
	 */
	public Drawable radioVolumeUpIconDashboard(Context context)
	{
		loadStyle(context);

		Drawable drawable = context.getResources().getDrawable(R.drawable.volume_high);
		drawable.mutate();
		drawable.setColorFilter(STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}

	public Drawable radioVolumeDownIconDashboard(Context context)
	{
		loadStyle(context);

		Drawable drawable = context.getResources().getDrawable(R.drawable.volume_low);
		drawable.mutate();
		drawable.setColorFilter(STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}
	public Drawable messageIconDashboard(Context context)
	{
		loadStyle(context);

		Drawable drawable = context.getResources().getDrawable(R.drawable.messages_white);
		drawable.mutate();
		drawable.setColorFilter(STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}
	public Drawable settingsIconDashboard(Context context)
	{
		loadStyle(context);

		Drawable drawable = context.getResources().getDrawable(R.drawable.settings_white);
		drawable.mutate();
		drawable.setColorFilter(STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);

		return drawable;
	}
	/**
	 * Tints the call icon like the other dashboard icons, then wraps it in a one-layer
	 * LayerDrawable so it can carry an inset.
	 */
	public Drawable voipIconDashboard(Context context) {
		loadStyle(context);

		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_call);
		drawable.mutate();
		drawable.setColorFilter(STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});
		// Insets the only layer by 8dp on every side, shrinking the icon inside whatever bounds
		// the view gives it.
		layerDrawable.setLayerInset(0, dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8));

		return layerDrawable;
	}

	/**
	 * Oval with no set size, so it fills the view's bounds; used by the status color methods.
	 */
	public Drawable statusIndicator(int color) {
		GradientDrawable drawable;

		drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setShape(GradientDrawable.OVAL);

		return drawable;
	}

	/**
	 * Loads both images fresh from resources on every call. Pressed is added before the wildcard
	 * because a StateListDrawable takes the first matching entry.
	 */
	public Drawable pressedSelector(Context context, int normal, int pressed) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressed));
		drawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(normal));

		return drawable;
	}

	/**
	 * Drawable form of pressedSelector. The caller's instances are used as given.
	 */
	public Drawable pressedSelector(Drawable normal, Drawable pressed) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawable.addState(StateSet.WILD_CARD, normal);

		return drawable;
	}
 
	/**
	 * Activated form of pressedSelector: the active image is added before the wildcard, which
	 * catches every other state.
	 */
	public Drawable activatedSelector(Context context, int normal, int active) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_activated }, context.getResources().getDrawable(active));
		drawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(normal));

		return drawable;
	}

	public Drawable activatedSelector(Drawable normal, Drawable active) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_activated }, active);
		drawable.addState(StateSet.WILD_CARD, normal);

		return drawable;
	}

	/**
	 * Reads the cached active background font color without reloading, so it depends on a prior
	 * loadStyle on this instance.
	 */
	public Drawable checkedSelector(Context context, int normal, int check) {
		StateListDrawable drawable;
		// Mutated before tinting so the tint stays on this instance and does not reach other
		// drawables loaded from the same resource.
		Drawable activeDrawable = ContextCompat.getDrawable(context, check).mutate();
		DrawableCompat.setTint(activeDrawable, getActiveBgFontColor());
		Drawable normalDrawable = ContextCompat.getDrawable(context, normal);
		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_checked }, activeDrawable);
		drawable.addState(StateSet.WILD_CARD, normalDrawable);

		return drawable;
	}

	/**
	 * Plain checked/unchecked pair with no tinting.
	 */
	public Drawable checkedSelector(Drawable normal, Drawable check) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_checked }, check);
		drawable.addState(StateSet.WILD_CARD, normal);

		return drawable;
	}

	/**
	 * Gives each state its own one-element state set, so any single listed state selects the
	 * active image. Each entry loads a separate instance of the active image.
	 */
	public Drawable multiStateSelector(Context context, int[] states, int normal, int active) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();

		for (int i = 0; i < states.length; i++)
			drawable.addState(new int[] { states[i] }, context.getResources().getDrawable(active));

		drawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(normal));

		return drawable;
	}

	/**
	 * Same one-state-per-entry rule, but one active Drawable instance is shared by every listed
	 * state. Note the argument order: normal comes before active.
	 */
	public Drawable multiStateSelector(int[] states, Drawable normal, Drawable active) {
		StateListDrawable drawable;

		drawable = new StateListDrawable();

		for (int i = 0; i < states.length; i++)
			drawable.addState(new int[] { states[i] }, active);

		drawable.addState(StateSet.WILD_CARD, normal);

		return drawable;
	}

	/**
	 * Pairs states[i] with active[i] in array order, so earlier states win when several match. An
	 * empty states array gives a list with only the normal fallback.
	 */
	public Drawable multiStateSelector(int[] states, Drawable[] active, Drawable normal) {
		StateListDrawable drawable;

		// Mismatched lengths return null instead of a drawable, so callers must pass arrays of
		// equal length.
		if (states.length != active.length)
			return null;

		drawable = new StateListDrawable();

		for (int i = 0; i < states.length; i++)
			drawable.addState(new int[] { states[i] }, active[i]);

		drawable.addState(StateSet.WILD_CARD, normal);

		return drawable;
	}

	/**
	 * setCornerRadii expects x,y pairs in order top-left, top-right, bottom-right, bottom-left.
	 * Here only the first and last pairs are rounded, so only the left side is curved.
	 */
	public static float[] leftRadii(Context context, int dp) {
		int px;

		px = dpToPx(context, dp);
		return new float[] { (float) px, (float) px, 0.0f, 0.0f, 0.0f, 0.0f, (float) px, (float) px };
	}

	/**
	 * Same ordering as leftRadii with only the top-right and bottom-right pairs set, rounding the
	 * right side.
	 */
	public static float[] rightRadii(Context context, int dp) {
		int px;

		px = dpToPx(context, dp);
		return new float[] { 0.0f, 0.0f, (float) px, (float) px, (float) px, (float) px, 0.0f, 0.0f };
	}
	/**
	 * Scales by the screen's horizontal dpi over the 160 dpi baseline. For example, 3dp at an xdpi
	 * of 320 is 3 times 2, which is 6 pixels.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * ((float) context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Inverse of dpToPx with the same scale: 6 pixels at an xdpi of 320 rounds to 3dp. Round trips
	 * can drift by one unit because both directions round.
	 */
	public static int pxToDp(Context context, int px) {
		return Math.round(px / ((float) context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Re-reads every theme color from the given Context on each call and overwrites all cached
	 * fields. The instance therefore reflects the theme of the most recent Context passed to any
	 * loading method.
	 */
	public void loadStyle(Context context) {
		// The attribute and default arrays run in parallel: entry i of the defaults is the
		// fallback for entry i of the attributes. Adding a color means inserting it at the same
		// position in both lists and in the assignments below.
		int[] ary = getStyleAttributes(context, new int[] {
				R.attr.announcement_bg_top,
				R.attr.announcement_bg_bottom,
				R.attr.announcement_bg_top_trans,
				R.attr.announcement_bg_bottom_trans,
				R.attr.announcement_bg_font,
				R.attr.header_bar_bg_top,
				R.attr.header_bar_bg_bottom,
				R.attr.header_bar_bg_font,
				R.attr.page_title_font,
				R.attr.services_bg_top,
				R.attr.services_bg_bottom,
				R.attr.services_bg_font,
				R.attr.services_bg_font_light,
				R.attr.card_bg_top,
				R.attr.card_bg_bottom,
				R.attr.card_bg_font,
				R.attr.active_bg_top,
				R.attr.active_bg_bottom,
				R.attr.light_active_bg_top,
				R.attr.light_active_bg_bottom,
				R.attr.active_text,
				R.attr.active_bg_font,
				R.attr.section_bg,
				R.attr.section_bg_font,
				R.attr.section_bg_font_light,
				R.attr.content_bg,
				R.attr.content_bg_font,
				R.attr.content_bg_font_light,
				R.attr.image_bg,
				R.attr.base_bg,
				R.attr.base_bg_font,
				R.attr.base_bg_font_light,
				R.attr.dashboard_gradient_top,
				R.attr.dashboard_gradient_middle,
				R.attr.dashboard_gradient_bottom,
				R.attr.dashboard_bg_font,
				R.attr.dashboard_bg_font_light
				}, new int[] { DEFAULT_ANNOUNCEMENT_BG_TOP, 
						DEFAULT_ANNOUNCEMENT_BG_BOTTOM,
						DEFAULT_ANNOUNCEMENT_BG_TOP_TRANS,
						DEFAULT_ANNOUNCEMENT_BG_BOTTOM_TRANS,
						DEFAULT_ANNOUNCEMENT_BG_FONT,
						DEFAULT_HEADER_BAR_BG_TOP,
						DEFAULT_HEADER_BAR_BG_BOTTOM,
						DEFAULT_HEADER_BAR_BG_FONT,
						DEFAULT_PAGE_TITLE_FONT, 
						DEFAULT_SERVICES_BG_TOP, 
						DEFAULT_SERVICES_BG_BOTTOM,
						DEFAULT_SERVICES_BG_FONT, 
						DEFAULT_SERVICES_BG_FONT_LIGHT,
						DEFAULT_CARD_BG_TOP, 
						DEFAULT_CARD_BG_BOTTOM, 
						DEFAULT_CARD_BG_FONT,
						DEFAULT_ACTIVE_BG_TOP,
						DEFAULT_ACTIVE_BG_BOTTOM, 
						DEFAULT_LIGHT_ACTIVE_BG_TOP,
						DEFAULT_LIGHT_ACTIVE_BG_BOTTOM,
						DEFAULT_ACTIVE_TEXT,
						DEFAULT_ACTIVE_BG_FONT, 
						DEFAULT_SECTION_BG, 
						DEFAULT_SECTION_BG_FONT,
						DEFAULT_SECTION_BG_FONT_LIGHT,
						DEFAULT_CONTENT_BG,
						DEFAULT_CONTENT_BG_FONT,
						DEFAULT_CONTENT_BG_FONT_LIGHT,
						DEFAULT_IMAGE_BG,
						DEFAULT_BASE_BG, 
						DEFAULT_BASE_BG_FONT,
						DEFAULT_BASE_BG_FONT_LIGHT,
						DEFAULT_DASHBOARD_GRADIENT_TOP,
						DEFAULT_DASHBOARD_GRADIENT_MIDDLE, 
						DEFAULT_DASHBOARD_GRADIENT_BOTTOM,
						DEFAULT_DASHBOARD_BG_FONT,
						DEFAULT_DASHBOARD_BG_FONT_LIGHT }
		);

		// Unpacks by position. Each index must match its attribute's place in the list above, and
		// inserting an attribute shifts every later index.
		STYLE_ANNOUNCEMENT_BG_TOP =  ary[0]; 
		STYLE_ANNOUNCEMENT_BG_BOTTOM =  ary[1]; 
		STYLE_ANNOUNCEMENT_BG_TOP_TRANS =  ary[2]; 
		STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS =  ary[3]; 
		STYLE_ANNOUNCEMENT_BG_FONT =  ary[4]; 
		STYLE_HEADER_BAR_BG_TOP =  ary[5]; 
		STYLE_HEADER_BAR_BG_BOTTOM =  ary[6]; 
		STYLE_HEADER_BAR_BG_FONT =  ary[7];
		STYLE_PAGE_TITLE_FONT = ary[8];
		STYLE_SERVICES_BG_TOP = ary[9];
		STYLE_SERVICES_BG_BOTTOM = ary[10];
		STYLE_SERVICES_BG_FONT = ary[11];
		STYLE_SERVICES_BG_FONT_LIGHT = ary[12];
		STYLE_CARD_BG_TOP = ary[13];
		STYLE_CARD_BG_BOTTOM = ary[14];
		STYLE_CARD_BG_FONT = ary[15];
		STYLE_ACTIVE_BG_TOP = ary[16];
		STYLE_ACTIVE_BG_BOTTOM = ary[17];
		STYLE_LIGHT_ACTIVE_BG_TOP = ary[18];
		STYLE_LIGHT_ACTIVE_BG_BOTTOM = ary[19];
		STYLE_ACTIVE_TEXT =  ary[20]; 
		STYLE_ACTIVE_BG_FONT =  ary[21]; 
		STYLE_SECTION_BG =  ary[22]; 
		STYLE_SECTION_BG_FONT =  ary[23]; 
		STYLE_SECTION_BG_FONT_LIGHT = ary[24];
		STYLE_CONTENT_BG = ary[25];
		STYLE_CONTENT_BG_FONT = ary[26];
		STYLE_CONTENT_BG_FONT_LIGHT = ary[27];
		STYLE_IMAGE_BG =  ary[28]; 
		STYLE_BASE_BG = ary[29];
		STYLE_BASE_BG_FONT = ary[30];
		STYLE_BASE_BG_FONT_LIGHT = ary[31];
		STYLE_DASHBOARD_GRADIENT_TOP = ary[32];
		STYLE_DASHBOARD_GRADIENT_MIDDLE = ary[33];
		STYLE_DASHBOARD_GRADIENT_BOTTOM = ary[34];
		STYLE_DASHBOARD_BG_FONT = ary[35];
		STYLE_DASHBOARD_BG_FONT_LIGHT = ary[36];
	}

	/**
	 * Returns one resolved color per requested attribute, in request order, using the parallel
	 * default whenever the theme does not provide the attribute.
	 */
	private int[] getStyleAttributes(Context context, int[] ary, int[] defaultColors) {
		int[] colors = new int[ary.length];

		// With mismatched lengths, returns the fresh array whose entries are all 0 and never
		// touches the theme.
		if (ary.length != defaultColors.length)
			return colors;

		// Index i of the TypedArray corresponds to ary[i], which is what lets loadStyle read the
		// results positionally.
		TypedArray typedArray = context.obtainStyledAttributes(ary);

		for (int i = 0; i < ary.length; i++)
			colors[i] = typedArray.getColor(i, defaultColors[i]);

		// The TypedArray goes back to the framework here, so no read may follow this line.
		typedArray.recycle();

		return colors;
	}

	/**
	 * Resolves a color resource id through ContextCompat, independent of the theme attributes.
	 */
	private int getColor(Context context, int color) {
		return ContextCompat.getColor(context, color);
	}

	/**
	 * Single-attribute lookup with 0 as the fallback, so a missing attribute gives 0 rather than a
	 * DEFAULT_ constant.
	 */
	public int getStyleColor(Context context, int styleAttr) {
		return getStyleAttributes(context, new int[] { styleAttr }, new int[] { 0 })[0];
	}

	/**
	 * Resolves the attribute through the theme, following references. It returns the string value
	 * as a String, or an empty string when the resolved value carries no string.
	 */
	public String getStyleFont(Context context, int styleAttr) {
		TypedValue typedValue = new TypedValue();

		context.getTheme().resolveAttribute(styleAttr, typedValue, true);

		if (typedValue.string != null)
			return new StringBuilder(typedValue.string).toString();

		return "";
	}

	/**
	 * Same resolution as getStyleFont. profileSelector uses it to read the account_icon_setting
	 * switch.
	 */
	public String getValue(Context context, int styleAttr) {
		TypedValue typedValue = new TypedValue();

		context.getTheme().resolveAttribute(styleAttr, typedValue, true);

		if (typedValue.string != null)
			return new StringBuilder(typedValue.string).toString();

		return "";
	}

	/**
	 * Weighted brightness with integer weights summing to 1000, truncated by integer division.
	 * 0x44bbff gives (299*68 + 587*187 + 114*255)/1000 = 159, which counts as light; 0x333333
	 * gives 51, which counts as dark.
	 */
	public static boolean isColorLight(int color) {
		return ((299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000) >= 125;
	}

	/**
	 * The plain getters return cached fields as they are, so an earlier loadStyle must have run on
	 * this instance.
	 */
	public int getContentBgColor() {
		return STYLE_CONTENT_BG;
	}

	public int getContentBgFontColor() {
		return STYLE_CONTENT_BG_FONT;
	}
	
	/**
	 * Content font color with its alpha halved: an opaque font, alpha 255, becomes alpha 128
	 * because 127.5 rounds up.
	 */
	public int getMediumContentBgFontColor() {
		return addTransparency(STYLE_CONTENT_BG_FONT, 0.5f);
	}
	
	/**
	 * The mask keeps the red, green and blue bytes and the OR replaces alpha with 0x30, because &
	 * binds tighter than |. For example, 0xff333333 becomes 0x30333333.
	 */
	public int getSeparatorBgColor() {
		return STYLE_CONTENT_BG_FONT & 0x00ffffff | 0x30000000;
	}

	public int getLightContentBgFontColor() {
		return STYLE_CONTENT_BG_FONT_LIGHT;
	}

	public int getActiveBgColor() {
		return STYLE_ACTIVE_BG_TOP;
	}

	public int getActiveBgFontColor() {
		return STYLE_ACTIVE_BG_FONT;
	}

	public int getActiveTextColor() {
		return STYLE_ACTIVE_TEXT;
	}

	/**
	 * Returns the light active top color, used here as the pressed tone.
	 */
	public int getPressedActiveBgColor() {
		return STYLE_LIGHT_ACTIVE_BG_TOP;
	}

	/**
	 * Active top color at a tenth of its alpha: an opaque color's 255 becomes 26, since 25.5
	 * rounds up.
	 */
	public int getVeryLightActiveBgColor() {
		return addTransparency(STYLE_ACTIVE_BG_TOP, .1f);
	}
	
	/**
	 * Active top color at 90 percent of its alpha: 255 becomes 230, since 229.5 rounds up.
	 */
	public int getMobileKeyTutorialBgColor() {
		return addTransparency(STYLE_ACTIVE_BG_TOP, .9f);
	}
	
	/**
	 * Darkens by scaling each channel to 80 percent of its value, with alpha unchanged.
	 */
	private int darkenColor(int color) {
		return manipulateColor(color, 0.8f);
	}

	/**
	 * Multiplies red, green and blue by the factor and rounds, leaving alpha unchanged. For
	 * 0x44bbff at 0.8, red 68 becomes 54, green 187 becomes 150 and blue 255 becomes 204.
	 */
	public static int manipulateColor(int color, float factor) {
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);
		// Only the upper bound is clamped, so brightening factors saturate at 255: green 187 times
		// 1.5 is 280.5, which rounds to 281 and is capped at 255.
		return Color.argb(a, Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}

	/**
	 * Multiplies only the alpha channel by the opacity and caps the result at 255, leaving red,
	 * green and blue as they are.
	 */
	private int addTransparency(int color, float opacity) {
		return Color.argb(Math.min(Math.round(Color.alpha(color) * opacity), 255), Color.red(color), Color.green(color), Color.blue(color));
	}	
}

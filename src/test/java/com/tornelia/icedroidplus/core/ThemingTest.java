/*
 * Checks that IceThemeUtils builds its selectors from the theme set on the activity: before each
 * test the activity gets propertyTheme, then a test builds a selector from it and reads the colour
 * chosen for a given view state. Icons are checked by sampling the centre pixel of the bitmap the
 * selector picks, and text by the colour list itself. The smallest-width qualifier is expected to
 * change the default text colour.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** IceThemeUtils builds its colours, selectors and icons from the app theme's attributes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemingTest {

    private Activity activity;

    @Before
    public void themedActivity() {
        activity = Robolectric.buildActivity(Activity.class).get();
        // The theme has to be set before any selector is built, because IceThemeUtils reads its
        // colours from the theme's attributes on this activity.
        activity.setTheme(IceThemeUtils.propertyTheme);
    }

    /**
     * Setting the state makes the selector switch to the drawable for it. The cast expects that
     * drawable to be a bitmap, and the centre pixel's ARGB value then shows the tint applied for
     * that state. With no states given, the selector falls back to its default item.
     */
    private static int centre(Drawable selector, int... state) {
        selector.setState(state);
        BitmapDrawable icon = (BitmapDrawable) selector.getCurrent();
        return icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, icon.getBitmap().getHeight() / 2);
    }

    @Test
    public void iconSelectorTintsTheRasterIconPerState() {
        Drawable selector = new IceThemeUtils().iconFolioSelector(activity);
        assertEquals(0xFFFFFFFF, centre(selector, android.R.attr.state_activated));
        assertEquals(0xFF44BBFF, centre(selector, android.R.attr.state_pressed));
        // No state at all gives the same colour as activated, so only pressed differs.
        assertEquals(0xFFFFFFFF, centre(selector));
    }

    @Test
    public void profileTextIsBaseFontOnPhones() {
        ColorStateList colours = new IceThemeUtils().profileTextSelector(activity);
        assertEquals(0xFF44BBFF, colours.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xFFFFFFFF, colours.getDefaultColor());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void profileTextIsLightBaseFontOnTablets() {
        // With the sw600dp qualifier the default colour has alpha 0x40, which is 64 of 255, about
        // a quarter opacity, while phones get it fully opaque.
        assertEquals(0x40FFFFFF, new IceThemeUtils().profileTextSelector(activity).getDefaultColor());
    }
}

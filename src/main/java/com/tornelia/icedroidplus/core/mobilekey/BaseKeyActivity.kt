/*
 * Applies the property theme before the activity creates its window, then continues normal
 * creation; subclasses set their content after calling super.onCreate.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/**
 * Base of the mobile-key screens that stand on their own: they are drawn in the property's theme.
 */
abstract class BaseKeyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the theme applies to every view the screen inflates.
        setTheme(IceThemeUtils.propertyTheme)
        super.onCreate(savedInstanceState)
    }
}

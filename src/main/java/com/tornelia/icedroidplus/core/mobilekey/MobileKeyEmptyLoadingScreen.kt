/*
 * A Fragment that only inflates the key loading layout, with TAG holding its class's simple name.
 */
package com.tornelia.icedroidplus.core.mobilekey

import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/**
 * An empty loading screen.
 */
class MobileKeyEmptyLoadingScreen : Fragment(R.layout.fragment_key_loading) {
    companion object { val TAG: String = MobileKeyEmptyLoadingScreen::class.java.simpleName }
}

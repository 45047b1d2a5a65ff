/*
 * Reuses the digital key layout's container to show the how-to fragment, adding it only on a fresh
 * start so that recreation does not add a second copy.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.os.Bundle
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.HowToUseDigitalKeyFragment

/** How to open a door with the phone, on its own screen (from the unlock error screen). */
class HowToUseDigitalKeyActivity : BaseKeyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_key)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.digitalKeyFragmentRoot, HowToUseDigitalKeyFragment())
                .commit()
        }
    }
}

/*
 * Hosts a BleWrapperFragment in one container and exposes the launch extras through getters that
 * the hosted fragments can read. startActivityIntent builds the launching Intent, and the getters
 * read it back with null or false defaults. Back and up go to the wrapper first. The
 * location-settings result is forwarded to the wrapper, because the system returns it to the
 * activity.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleWrapperFragment
import com.tornelia.icedroidplus.core.utility.OnBackPressable

/**
 * The digital key of a reservation: once the phone is ready for BLE (the wrapper's part), scanning for
 * its lock and opening it. The mobile-key flow and the key button start it with the key's reservation and
 * room (or lock).
 */
class DigitalKeyActivity : BaseKeyActivity() {

    companion object {
        /**
         * These keys are shared by startActivityIntent and the getters, so renaming one breaks
         * reading it back.
         */
        private const val EXTRA_RESERVATION_ID = "extra_reservation_id"
        private const val EXTRA_IS_ASSA_ABLOY = "extra_is_assa_abloy"
        private const val EXTRA_ROOM_NUMBER = "extra_room_number"
        private const val EXTRA_IS_COMMON_AREA = "extra_is_common_area"
        private const val EXTRA_SHOULD_IGNORE_OTHER_LOCKS = "extra_should_ignore_other_locks"

        /** The wrapper's location-settings request, which the system answers to this activity. */
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 102

        @JvmStatic
        fun startActivityIntent(
            context: Context,
            reservationId: String,
            isAssaAbloy: Boolean,
            roomNumber: String,
            isCommonArea: Boolean,
            shouldIgnoreOtherLocks: Boolean
        ): Intent = Intent(context, DigitalKeyActivity::class.java)
            .putExtra(EXTRA_RESERVATION_ID, reservationId)
            .putExtra(EXTRA_IS_ASSA_ABLOY, isAssaAbloy)
            .putExtra(EXTRA_ROOM_NUMBER, roomNumber)
            .putExtra(EXTRA_IS_COMMON_AREA, isCommonArea)
            .putExtra(EXTRA_SHOULD_IGNORE_OTHER_LOCKS, shouldIgnoreOtherLocks)
    }

    /**
     * Null when the screen was started without startActivityIntent.
     */
    fun getReservationId(): String? = intent.getStringExtra(EXTRA_RESERVATION_ID)

    fun getRoomNumber(): String? = intent.getStringExtra(EXTRA_ROOM_NUMBER)

    fun isAssaAbloy(): Boolean = intent.getBooleanExtra(EXTRA_IS_ASSA_ABLOY, false)

    fun isCommonArea(): Boolean = intent.getBooleanExtra(EXTRA_IS_COMMON_AREA, false)

    fun shouldIgnoreOtherLocks(): Boolean = intent.getBooleanExtra(EXTRA_SHOULD_IGNORE_OTHER_LOCKS, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_key)
        // Runs only on a fresh start: after recreation the fragment manager restores the wrapper
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.digitalKeyFragmentRoot, BleWrapperFragment(), BleWrapperFragment.TAG)
                .commit()
        }
    }

    /** The wrapper's toolbar is this screen's action bar: its up arrow leaves like Back. */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val wrapper = supportFragmentManager.findFragmentByTag(BleWrapperFragment.TAG) as? OnBackPressable
        // The wrapper keeps Back when it returns true; a missing wrapper or a false lets the
        // activity finish as usual.
        if (wrapper?.onBackPressed() != true) super.onBackPressed()
    }

    /**
     * The deprecated callback is still the path this system result takes.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes stay with the activity. The wrapper is found by its tag, so nothing
        // is forwarded when it is absent.
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            supportFragmentManager.findFragmentByTag(BleWrapperFragment.TAG)?.onActivityResult(requestCode, resultCode, data)
        }
    }
}

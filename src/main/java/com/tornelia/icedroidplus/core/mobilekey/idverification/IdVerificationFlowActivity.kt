/*
 * Hosts the ID-verification fragments, swapping them into idValidationFragment as their listener
 * callbacks arrive. It implements IdVerificationFlow for them: the reservation id from the intent,
 * the shouldUseAcuant flag set in onCreate, and a progress overlay. Callers start it through
 * IdVerificationFlowContract, and finishIdValidationButtonClicked sets RESULT_OK and finishes.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import com.acuant.acuantcommon.initializer.AcuantInitializer
import com.acuant.acuantcommon.model.Credential
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.mobilekey.BaseKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationLandingFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationStepsFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationTempFragment

/**
 * The guest's ID check for a reservation: the landing screen, then the steps (document photo, selfie); it
 * answers true once both are done. A validated check (the Incode requirement) has Acuant take and check the
 * photos when the property's Acuant credentials are accepted; otherwise the built-in camera takes them and
 * they go with the check-in.
 */
internal class IdVerificationFlowActivity : BaseKeyActivity(), IdVerificationFlow,
    IdVerificationLandingFragment.IdVerificationLandingFragmentListener,
    IdVerificationStepsFragment.IdVerificationStepsFragmentListener,
    IdVerificationTempFragment.IdVerificationTempFragmentListener {

    /** The reservation to check and whether the check is an Incode validation. */
    data class IdVerificationFlowParameters(val reservationId: String, val isIncodeValidation: Boolean)

    class IdVerificationFlowContract : ActivityResultContract<IdVerificationFlowParameters, Boolean>() {

        override fun createIntent(context: Context, input: IdVerificationFlowParameters): Intent =
            Intent(context, IdVerificationFlowActivity::class.java)
                .putExtra(EXTRA_RESERVATION_ID, input.reservationId)
                .putExtra(EXTRA_IS_INCODE_VALIDATION, input.isIncodeValidation)

        /**
         * Any other result code, including a cancel by back, maps to false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    /**
     * Read from the intent on every access; a missing extra throws.
     */
    override val reservationId: String
        get() = requireNotNull(intent.getStringExtra(EXTRA_RESERVATION_ID))

    override var shouldUseAcuant = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_verification_flow)
        // Because of the &&, AcuantInitializer runs only when EXTRA_IS_INCODE_VALIDATION is true.
        // A null return is taken as success, and anything else leaves the built-in camera in use.
        // The flag is not saved, so this runs again on every recreation.
        shouldUseAcuant = intent.getBooleanExtra(EXTRA_IS_INCODE_VALIDATION, false) && GlobalSettings.getInstance().run {
            AcuantInitializer.initialize(this@IdVerificationFlowActivity,
                Credential(acuantSdkUsername, acuantSdkPassword, acuantSdkSubscription)) == null
        }
        // After recreation the fragment manager restores the current step, so the landing screen
        // is added only on the first creation.
        if (savedInstanceState == null) showFragment(IdVerificationLandingFragment())
    }

    override fun showProgress(visibility: Boolean, text: String?) {
        findViewById<View>(R.id.idVerificationProgress).visibility = if (visibility) View.VISIBLE else View.GONE
        // The text is set even when hiding, so passing null clears it for the next time.
        findViewById<TextViewPlus>(R.id.idVerificationProgressText).text = text
    }

    override fun acceptIdValidationButtonClicked() = showFragment(IdVerificationStepsFragment())

    override fun finishIdValidationButtonClicked() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The configuration step leads back to the landing screen.
     */
    override fun configured() = showFragment(IdVerificationLandingFragment())

    private fun showFragment(fragment: Fragment) {
        // The replace has no back stack entry, so back leaves the activity instead of returning to
        // a previous step.
        supportFragmentManager.beginTransaction().replace(R.id.idValidationFragment, fragment).commit()
    }

    companion object {
        private const val EXTRA_RESERVATION_ID = "extra_reservation_id"
        private const val EXTRA_IS_INCODE_VALIDATION = "extra_is_incode_validation"
    }
}

package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.tornelia.icedroidplus.core.mobilekey.BaseKeyActivity

/**
 * The guest's ID check for a reservation (document and selfie capture, or an Incode validation);
 * it answers true once the check is done. Its steps belong to the ID-verification part of the app.
 */
class IdVerificationFlowActivity : BaseKeyActivity() {

    /** The reservation to check and whether the check is an Incode validation. */
    data class IdVerificationFlowParameters(val reservationId: String, val isIncodeValidation: Boolean)

    class IdVerificationFlowContract : ActivityResultContract<IdVerificationFlowParameters, Boolean>() {

        override fun createIntent(context: Context, input: IdVerificationFlowParameters): Intent =
            Intent(context, IdVerificationFlowActivity::class.java)
                .putExtra(EXTRA_RESERVATION_ID, input.reservationId)
                .putExtra(EXTRA_IS_INCODE_VALIDATION, input.isIncodeValidation)

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    companion object {
        private const val EXTRA_RESERVATION_ID = "extra_reservation_id"
        private const val EXTRA_IS_INCODE_VALIDATION = "extra_is_incode_validation"
    }
}

/*
 * Builds the details view model by handing it the application, the mobile key and ID verification
 * state persisters, and the logger, all taken from the IceApp glue object, through its
 * constructor.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.allatro.android.logger.Logger

internal class ReservationDetailsViewModelFactory(private val fragment: ReservationDetailsFragment) : ViewModelProvider.Factory {
    /**
     * Whatever modelClass is requested, a ReservationDetailsViewModel is returned, so asking for
     * another type fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // requireActivity throws unless the fragment is attached, so create must run only while it
        // is.
        val application: Application = fragment.requireActivity().application
        val mobileKeyStatePersister: MobileKeyFlowStatePersister =
            IceApp.get(application).iceAllatroGlue.mobileKeyStatePersister
        val idVerificationStatePersister: IdVerificationFlowStatePersister = IceApp.get(application).iceAllatroGlue.idVerificationStatePersister
        val logger: Logger = IceApp.get(application).iceAllatroGlue.logger
        return ReservationDetailsViewModel(application, mobileKeyStatePersister, idVerificationStatePersister, logger) as T
    }
}

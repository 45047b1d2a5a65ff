/*
 * Supplies the document photo screen's view model to ViewModelProvider. create ignores modelClass
 * and always builds IdVerificationDocumentPhotoViewModel from the activity's application, so it
 * only fits requests for that class.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel

/** Builds the document screen's photo view model with the application of the screen's activity. */
class DocumentPhotoViewModelFactory(private val fragment: IdVerificationDocumentPhotoFragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        IdVerificationDocumentPhotoViewModel(fragment.requireActivity().application) as T
}

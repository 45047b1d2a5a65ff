package com.tornelia.icedroidplus.core.mobilekey.persistence

/**
 * This sealed class defines the different possible states
 * of the credit card on file for a mobile key user.
 */
sealed class CreditCardState {

    // This user does not need to provide a credit card
    object NotRequired : CreditCardState()

    // No credit card on file, and this user is not allowed to manually
    // enter a credit card
    object CcIsNotOnFileAndManualEntryDenied : CreditCardState()

    // A credit card is on file, and this user is not allowed to manually
    // enter a credit card
    object CcIsOnFileAndManualEntryDenied : CreditCardState()

    // No credit card on file, and this user is allowed to manually
    // enter a credit card
    object CcIsNotOnFileAndManualEntryAllowed : CreditCardState()

    // A credit card is on file, and this user is allowed to manually
    // enter a credit card
    object CcIsOnFileAndManualEntryAllowed : CreditCardState()

    /**
     * Defines a locally added manual credit card entry.
     *
     * @property cardToken - The unique identifier for the credit card
     * @property cardType - The issuer of the card
     * @property first6Digits - The first 6 digits of the credit card number
     * @property last4Digits - The last 4 digits of the credit card number
     * @property expirationMonth - The month the card expires
     * @property expirationYear - The year the card expires
     * @property replacedCcOnFile - Set to true if this manual entry replaced a
     * credit card on file
     */
    data class ManualCcEntryIsSet(val cardToken: String,
                             val cardType: String,
                             val first6Digits: String,
                             val last4Digits: String,
                             val expirationMonth: Int,
                             val expirationYear: Int,
                             val replacedCcOnFile: Boolean
    ) : CreditCardState()
}

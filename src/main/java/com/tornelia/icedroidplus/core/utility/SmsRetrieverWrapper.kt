/*
 * Wires the Play Services SMS User Consent flow to a Fragment. startSmsUserConsent asks Play
 * Services to watch for one incoming SMS. The receiver added by registerSmsReceiver reacts to the
 * retrieved-SMS broadcast by launching the consent intent through the fragment. The fragment then
 * gets the outcome in its activity result under SMS_CONSENT_REQUEST. Every call goes through
 * requireActivity, so the fragment must be attached whenever any method runs.
 */
package com.tornelia.icedroidplus.core.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.allatro.android.logger.Logger

class SmsRetrieverWrapper(private val fragment: Fragment, private val logger: Logger) {
  /**
   * Built eagerly, so constructing the wrapper before the fragment is attached makes
   * requireActivity throw.
   */
  private val smsRetrieverClient = SmsRetriever.getClient(fragment.requireActivity())

  val isSupported: Boolean
    get() = true

  fun startSmsUserConsent() {
    // A null sender means consent is offered for a message from any sender.
    smsRetrieverClient.startSmsUserConsent(null)
      .addOnSuccessListener(fragment.requireActivity()) {
        logger.debug("Started SMS retriever")
      }.addOnFailureListener(fragment.requireActivity()) { error ->
        logger.error("Failed to start SMS retriever", error)
      }
  }

  fun registerSmsReceiver() {
    fragment.requireActivity().registerReceiver(
      smsReceiver,
      IntentFilter().apply {
        addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
      },
      SmsRetriever.SEND_PERMISSION,
      null
    )
  }

  fun unregisterSmsReceiver() {
    // Must follow a matching registerSmsReceiver, since unregistering a receiver that is not
    // registered throws.
    fragment.requireActivity().unregisterReceiver(smsReceiver)
  }

  // On a retrieved SMS, launches the user consent screen for reading the message.
  private val smsReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
        // A missing status gives a null status code, which falls to the else branch and is only
        // logged.
        val status = intent?.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS)

        when (status?.statusCode) {
          CommonStatusCodes.SUCCESS -> {
            try {
              val consentIntent = intent?.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
              // The result returns to the fragment's onActivityResult with request code 2.
              fragment.startActivityForResult(consentIntent, SMS_CONSENT_REQUEST)
            } catch (exception: Throwable) {
              logger.error("SmsReceiver failure", exception)
            }
          }
          else -> {
            logger.debug("SmsReceiver failure with status: $status")
          }
        }
      }
    }
  }

  companion object {
    const val SMS_CONSENT_REQUEST = 2

    /**
     * Extra key under which the consent activity's result intent carries the message text.
     */
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
  }
}

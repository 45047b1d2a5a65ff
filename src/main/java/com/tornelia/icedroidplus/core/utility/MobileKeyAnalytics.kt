/*
 * Reports mobile-key guest activity to Firebase Analytics by turning each MobileKeyEventHandler
 * callback into exactly one logged event. It logs three kinds of event. Milestones and taps use a
 * fixed custom event name and no parameters. Durations carry a seconds count tagged with the unit
 * "seconds". Screen visits use the standard SCREEN_VIEW event, with a fixed screen label and the
 * runtime class name of the Activity passed in. The only state is the analytics instance taken
 * from the constructor's context, so callbacks need no call order and can fire any number of
 * times.
 */
package com.tornelia.icedroidplus.core.utility

import android.app.Activity
import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler

class MobileKeyAnalytics(context: Context) : MobileKeyEventHandler() {
  /**
   * Fetched once at construction and reused by every callback, so the context only matters here.
   */
  private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

  override fun onCreateAccount() {
    // A null parameter bundle logs the bare event name with no attached parameters.
    firebaseAnalytics.logEvent("mobile_key_guest_create_account", null)
  }

  override fun onImportReservation() {
    firebaseAnalytics.logEvent("mobile_key_guest_import_reservation", null)
  }

  override fun onReservationImported() {
    firebaseAnalytics.logEvent("mobile_key_guest_reservation_imported", null)
  }

  override fun onRequestCheckIn() {
    firebaseAnalytics.logEvent("mobile_key_guest_request_check_in", null)
  }

  /**
   * Seconds is widened to Long because the ktx param builder takes Long, Double, String or Bundle
   * values, not Int. For example, 45 is sent as VALUE=45 with CONTENT_TYPE "seconds", so the unit
   * travels with the number.
   */
  override fun onCheckInTime(seconds: Int) {
    firebaseAnalytics.logEvent("mobile_key_time_check_in") {
      param(FirebaseAnalytics.Param.VALUE, seconds.toLong())
      param(FirebaseAnalytics.Param.CONTENT_TYPE, "seconds")
    }
  }

  override fun onSuccessfulCheckIn() {
    firebaseAnalytics.logEvent("mobile_key_successful_check_in", null)
  }

  override fun onCheckOutTime(seconds: Int) {
    // Same shape as the check-in timing event; only the event name differs, so the seconds value
    // lands under the same VALUE key.
    firebaseAnalytics.logEvent("mobile_key_time_check_out") {
      param(FirebaseAnalytics.Param.VALUE, seconds.toLong())
      param(FirebaseAnalytics.Param.CONTENT_TYPE, "seconds")
    }
  }

  override fun onSuccessfulCheckOut() {
    firebaseAnalytics.logEvent("mobile_key_successful_check_out", null)
  }

  override fun onKeyCreationTime(seconds: Int) {
    // Key-creation duration follows the same VALUE plus CONTENT_TYPE "seconds" layout as the
    // check-in and check-out timings.
    firebaseAnalytics.logEvent("mobile_key_time_key_creation") {
      param(FirebaseAnalytics.Param.VALUE, seconds.toLong())
      param(FirebaseAnalytics.Param.CONTENT_TYPE, "seconds")
    }
  }

  override fun onKeyCreated() {
    firebaseAnalytics.logEvent("mobile_key_key_created", null)
  }

  override fun onKeyUse() {
    firebaseAnalytics.logEvent("mobile_key_key_use", null)
  }

  override fun onFloatingKeyCreated() {
    firebaseAnalytics.logEvent("mobile_key_floating_button_created", null)
  }

  override fun onFloatingKeyTapped() {
    firebaseAnalytics.logEvent("mobile_key_floating_button_tapped", null)
  }

  override fun onLoginScreen(activity: Activity) {
    // Screen visits use the predefined SCREEN_VIEW event rather than a custom name, so reports
    // group them by the SCREEN_NAME parameter.
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      // The reported screen name is this literal exactly as written, independent of the method or
      // activity name; editing it starts a separate series in reports.
      param(FirebaseAnalytics.Param.SCREEN_NAME, "LoginScreen")
      // SCREEN_CLASS comes from the activity's runtime class, so one activity hosting several
      // screens reports different names under the same class.
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onRegistrationScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "RegistrationScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationListScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      // The label sent here is "ReservationSelectScreen", not the list name used by the callback,
      // so reports show it under that label.
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationSelectScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationDetailsScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationDetailsScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationFolioScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationFolioScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onExpeditedCheckInScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ExpeditedCheckInScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationManualImportLandingScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationManualImportLandingScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationManualImportByCodeScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationManualImporByCodetScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationManualImportValidatePhoneScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationManualImporValidatePhoneScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onReservationManualImportByPhoneScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "ReservationManualImportByPhoneScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }

  override fun onValidatePhoneNumber() {
    // Records a button tap as a plain custom event rather than a screen view.
    firebaseAnalytics.logEvent("mobile_key_validate_phone_button_tapped", null)
  }

  override fun onCreditCardScreen(activity: Activity) {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
      param(FirebaseAnalytics.Param.SCREEN_NAME, "CreditCardScreen")
      param(FirebaseAnalytics.Param.SCREEN_CLASS, activity::class.java.simpleName)
    }
  }
}

/*
 * Loads the stored reservations and asks the SDK whether each one has a key. The checked-in
 * reservations that do have one are expanded into a sorted list of unique locks. That list feeds
 * either a floating-action label menu or the launch of the scanning activity. Two onboarding
 * prompts, one for the main screen and one for offline mode, each check their own persisted flag
 * and set it from the prompt's state listener. Texts come from the description store under the
 * "mobileKey" group. getAvailableLocks does its work on the io scheduler and delivers its result
 * on the main thread.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.mobilekey.DigitalKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationLock
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.internal.toAllatroLockType
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionContent
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Sets isKeyCreated on each reservation and re-emits the same objects. Because concatMapSingle
 * runs one SDK query at a time in input order, the rebuilt list keeps the original order and
 * length.
 */
val fetchKeyStatusForReservations: (iceAllatroGlue: IceAllatroGlue) -> SingleTransformer<List<Reservation>, List<Reservation>> = { iceAllatroGlue ->
    SingleTransformer { reservations ->
        reservations.flatMapObservable {
            // Unpacks the list so that each reservation gets its own SDK query.
            Observable.fromIterable(it)
        }.concatMapSingle {
            // first(false) keeps only the first answer of the key stream, and treats a stream that
            // completes with no value as having no key.
            iceAllatroGlue.sdk.flatMap { sdk ->
                sdk.hasDigitalKey(it.id)
                    .first(false)
                    .map { hasKey ->
                        it.isKeyCreated = hasKey
                        // Returns the same reservation instance, now flagged, rather than a new
                        // object.
                        it
                    }
            }
        }.toList()
    }
}

/**
 * Emits one sorted list of locks for reservations that are CHECKED_IN and have a key. If
 * maybeGetSdk completes empty, that reservation adds no locks to the list.
 */
fun getAvailableLocks(context: Context) = IceApp.get(context).iceAllatroGlue.let { iceAllatroGlue ->
    iceAllatroGlue
        .mobileKeyStatePersister
        .getAllReservations()
        .compose(fetchKeyStatusForReservations(iceAllatroGlue))
        .flattenAsFlowable { reservations -> reservations }
        .filter { reservation ->
            reservation.state == AllatroReservationState.CHECKED_IN && reservation.isKeyCreated
        }.concatMap { reservation ->
            iceAllatroGlue
                .maybeGetSdk()
                .toFlowable()
                .concatMap { sdk ->
                    sdk.getLocksForReservation(reservation.id)
                        .flatMapPublisher { locks ->
                            /*
                                If there is a sole lock that's the default lock to the room/place,
                                that means default != common area lock, :)
                             */
                            if (locks.isEmpty() || (locks.size == 1 && locks[0].isDefaultLockAtLocation)) {
                                // A reservation with no locks, or with only the location's default
                                // lock, becomes a single entry. That entry is named after its room
                                // number, or an empty string when there is none, and is marked as
                                // the default lock and not a common area.
                                Flowable.just(
                                    ReservationLock(
                                        reservation.hotel.id,
                                        reservation.id,
                                        reservation.roomNumber.orEmpty(),
                                        reservation.keyType.toAllatroLockType(),
                                        isCommonArea = false,
                                        isDefaultLockAtLocation = true
                                    )
                                )
                            } else {
                                // Otherwise the default lock is dropped and each remaining lock
                                // becomes its own entry. For example, locks [default, "Pool",
                                // "Gym"] yield the two entries Pool and Gym.
                                Flowable.fromIterable(locks)
                                    .filter { lock -> !lock.isDefaultLockAtLocation }
                                    .map { lock ->
                                        ReservationLock(
                                            reservation.hotel.id,
                                            reservation.id,
                                            lock.lockName,
                                            lock.lockType,
                                            lock.isCommonArea,
                                            false
                                        )

                                    }
                            }
                        }
                }
        }
        .distinct { lock -> "${lock.affiliateId}.${lock.lockName}" }
        .toSortedList { lockA, lockB ->
            val lockAInt = lockA.lockName.toIntOrNull()
            // Before sorting, distinct keeps only the first lock for each affiliateId plus
            // lockName pair, so a name given by several reservations under the same affiliate
            // appears once. toIntOrNull gives null for non-numeric names such as "Pool" or "".
            val lockBInt = lockB.lockName.toIntOrNull()

            // Numeric names compare by value, so "9" sorts before "10". Two non-numeric names
            // compare as strings. In a mixed pair the numeric name comes first, so ["Pool", "10",
            // "9"] becomes ["9", "10", "Pool"].
            when {
                lockAInt != null && lockBInt != null -> lockAInt.compareTo(lockBInt)
                lockAInt == null && lockBInt == null -> lockA.lockName.compareTo(lockB.lockName)
                lockAInt == null -> {
                    /*
                        lockBInt is not null here, numeric names go first
                     */
                    1
                }
                else -> {
                    /*
                        lockAInt is not null here, numeric names go first
                     */
                    -1
                }
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Does nothing if the system service is not an InputMethodManager. The flag value 0 hides the
 * keyboard without any extra conditions.
 */
fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { inputMethodManager ->
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

fun startLockScanning(
    activityContext: Context,
    lock: ReservationLock
) {
    // Passes the reservation and lock details to DigitalKeyActivity. The last argument is true for
    // every lock that is not the location's default lock.
    activityContext.startActivity(
        DigitalKeyActivity.startActivityIntent(
            activityContext,
            lock.reservationId,
            lock.isAssaAbloyLock(),
            lock.lockName,
            lock.isCommonArea,
            !lock.isDefaultLockAtLocation
        )
    )
}

/**
 * requireNotNull throws if the drawable cannot be loaded. mutate() lets this icon take its own
 * tint without changing other drawables that share the same resource state.
 */
fun getTintedKeyIcon(context: Context, themeUtils: IceThemeUtils): Drawable = requireNotNull(
    ContextCompat.getDrawable(context, R.drawable.allatro_key)
).mutate().also { keyIcon ->
    DrawableCompat.setTint(keyIcon, themeUtils.getActiveBgFontColor())
}

/**
 * Builds a label list with one item per lock, in list order, and returns the helper that links it
 * to the given container and button.
 */
fun setupMobileKeySelectionMenu(
    context: Context,
    listener: OnRapidFloatingActionContentLabelListListener<ReservationLock>,
    locks: List<ReservationLock>,
    container: RapidFloatingActionLayout,
    button: RapidFloatingActionButton
): RapidFloatingActionHelper {
    // setRootView wraps the list in a NestedScrollView with fillViewport set, so long lists can
    // scroll. The two empty animator overrides add nothing to the animator sets they receive.
    val rfaContent = object : RapidFloatingActionContentLabelList(context) {
        override fun setRootView(rootView: View): RapidFloatingActionContent {
            val scrollView = NestedScrollView(rootView.context).apply {
                isFillViewport = true
                addView(rootView)
            }

            return super.setRootView(scrollView)
        }

        override fun onCollapseAnimator(animatorSet: AnimatorSet?) {}

        override fun onExpandAnimator(animatorSet: AnimatorSet?) {}
    }.apply {
        setOnRapidFloatingActionContentLabelListListener(
            listener
        )
    }

    val items = mutableListOf<RFACLabelItem<ReservationLock>>()
    val iceThemeUtils = IceThemeUtils(context)
    val normalTextColor = iceThemeUtils.getActiveBgColor()
    val pressedTextColor = iceThemeUtils.getPressedActiveBgColor()

    // Common-area locks show their name alone, while the others are prefixed by the "roomLabel"
    // text; if that text is "Room", lock 101 reads "Room 101". Each item keeps its lock as the
    // wrapper, so the listener receives the ReservationLock, and each gets its own freshly tinted
    // icon.
    locks.forEach { lock ->
        items += RFACLabelItem<ReservationLock>()
            .setLabel(
                if (lock.isCommonArea) {
                    lock.lockName
                } else {
                    "${getIceDescription(context, "roomLabel")} ${lock.lockName}"
                }
            )
            .setDrawable(
                getTintedKeyIcon(context, iceThemeUtils)
            )
            .setWrapper(lock)
            .setIconNormalColor(normalTextColor)
            .setIconPressedColor(pressedTextColor)
    }

    rfaContent.setItems(items)
    // The menu content wraps its width and fills the container's height.
    rfaContent.layoutParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    val rfabHelper =
        RapidFloatingActionHelper(
            context,
            container,
            button,
            rfaContent
        ).build()

    return rfabHelper
}

/**
 * Returns null once the main-screen flag is set, so callers must handle null. The flag is saved
 * only from the prompt's listener, so every call before that builds the prompt again.
 */
fun createMobileKeyOnboardingViewForMainScreenIfRequired(
    activity: Activity,
    @IdRes fabResId: Int
): MaterialTapTargetPrompt? = IceApp.get(activity.applicationContext)
    .iceAllatroGlue.mobileKeyStatePersister.let { mobileKeyFlowStatePersister ->
        if (!mobileKeyFlowStatePersister.onboardingIsShownForMainScreen) {
            activity.createMobileKeyOnboardingView(
                fabResId,
                getIceDescription(activity, "floatingActionButtonCasePrimary"),
                getIceDescription(activity, "floatingActionButtonCaseSecondary")
            ) {
                mobileKeyFlowStatePersister.saveOnboardingIsShownForMainScreen(true)
            }
        } else {
            null
        }
    }

/**
 * Works like the main-screen variant, but with the offline-mode flag and texts.
 */
fun createMobileKeyOnboardingViewForOfflineModeIfRequired(
    activity: Activity,
    @IdRes fabResId: Int
): MaterialTapTargetPrompt? = IceApp.get(activity.applicationContext)
    .iceAllatroGlue.mobileKeyStatePersister.let { mobileKeyFlowStatePersister ->
        if (!mobileKeyFlowStatePersister.onboardingIsShownForOfflineMode) {
            activity.createMobileKeyOnboardingView(
                fabResId,
                getIceDescription(activity, "floatingActionButtonOfflineCasePrimary"),
                getIceDescription(activity, "floatingActionButtonOfflineCaseSecondary")
            ) {
                mobileKeyFlowStatePersister.saveOnboardingIsShownForOfflineMode(true)
            }
        } else {
            null
        }
    }

/**
 * The context defaults to null. Literal backslash-n pairs in the stored text become real line
 * breaks, so a stored "Tap\nhere" is shown on two lines.
 */
fun getIceDescription(context: Context? = null, node: String) = IceDescriptions.get(
    context,
    "mobileKey",
    node
).replace("\\n", "\n")

/**
 * Targets the view with fabResId and takes its colours from the active theme. The text size,
 * separation and padding values are passed as dimension resource ids.
 */
private fun Activity.createMobileKeyOnboardingView(
    @IdRes fabResId: Int,
    primaryText: String,
    secondaryText: String,
    onDismissAction: () -> Unit
) = IceThemeUtils(this).let { themeUtils ->
    MaterialTapTargetPrompt.Builder(this)
        .setTarget(fabResId)
        .setPrimaryText(primaryText)
        .setSecondaryText(secondaryText)
        .setBackgroundColour(themeUtils.mobileKeyTutorialBgColor)
        .setTextGravity(Gravity.END)
        .setPrimaryTextSize(R.dimen.text_xxlarge)
        .setPrimaryTextColour(themeUtils.activeBgFontColor)
        .setSecondaryTextSize(R.dimen.text_small)
        .setSecondaryTextColour(themeUtils.activeBgFontColor)
        .setTextSeparation(R.dimen.mobile_key_onboarding_primary_secondary_text_gap)
        .setFocalPadding(R.dimen.mobile_key_button_onboarding_focal_padding)
        .setTextPadding(R.dimen.mobile_key_button_onboarding_text_padding)
        .setPromptStateChangeListener { _, state ->
            if (state == 3 || state == 8) {
                // The callback runs only when the listener reports state 3 or 8; all other states
                // are ignored.
                onDismissAction()
            }
        }
        .create()
}

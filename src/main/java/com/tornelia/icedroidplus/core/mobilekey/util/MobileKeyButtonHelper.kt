/*
 * Drives a floating mobile key button and its lock selection menu for one Activity, chosen by how
 * many reservation locks are available. create wires the button and subscribes to
 * mobileKeySubject, a queue of Consumer callbacks; each queued callback gets a freshly fetched
 * lock list, one at a time and in order. Clicks, refreshReservations and collapseAndHide all go
 * through that queue, so create must run first and destroy stops it. The menu helper is rebuilt on
 * each refresh, and a tap target prompt may be shown once per mode.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationLock
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.RapidFloatingActionButtonPlus
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Helper class handling the logic related with Mobile Key button and menu.
 */
class MobileKeyButtonHelper : RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<ReservationLock> {

    private val subscriptions = CompositeDisposable()
    /**
     * Callbacks pushed here before create subscribes, or after destroy, are dropped, since a
     * PublishProcessor keeps nothing for absent subscribers.
     */
    private val mobileKeySubject = PublishProcessor.create<Consumer<List<ReservationLock>>>()

    private var activity: Activity? = null
    private var offlineMode: Boolean = false
    private var container: RapidFloatingActionLayout? = null
    private var mobileKeyButton: RapidFloatingActionButtonPlus? = null
    private var rfabHelper: RapidFloatingActionHelper? = null
    private val theme = IceThemeUtils()
    private var mobileKeyTutorialView: MaterialTapTargetPrompt? = null

    private val handler = Handler(Looper.getMainLooper())

    fun create(activity: Activity, offlineMode: Boolean, container: RapidFloatingActionLayout?) {
        this.offlineMode = offlineMode
        this.activity = activity
        this.container = container
        // The style must be loaded before the active and pressed colours are read just below.
        this.theme.loadStyle(activity)
        // When the container is null or has no such view, the rest of create is skipped, including
        // the subscription, so every later queued callback is lost.
        this.mobileKeyButton = container?.findViewById(R.id.mobileKeyButton)

        this.mobileKeyButton?.let { mobileKeyButton ->
            mobileKeyButton.setOnClickListener { onMobileKeyButtonClick() }
            mobileKeyButton.normalColor = theme.activeBgColor
            mobileKeyButton.pressedColor = theme.pressedActiveBgColor
            mobileKeyButton.setButtonDrawable(
                getTintedKeyIcon(
                    mobileKeyButton.context,
                    theme
                )
            )
            mobileKeyButton.build()

            mobileKeyTutorialView = if (offlineMode) {
                createMobileKeyOnboardingViewForOfflineModeIfRequired(
                    activity,
                    R.id.mobileKeyButton
                )
            } else {
                createMobileKeyOnboardingViewForMainScreenIfRequired(
                    activity,
                    R.id.mobileKeyButton
                )
            }

            // concatMapSingle waits for each lock fetch and callback to finish before starting the
            // next, so a refresh queued after a click sees the click's effects. retry resubscribes
            // after any error, so one failed fetch drops only that callback and not the queue.
            subscriptions.add(
                mobileKeySubject.observeOn(AndroidSchedulers.mainThread())
                    .concatMapSingle { onNext -> getAvailableLocks(activity).doOnSuccess(onNext) }
                    .doOnError { IceLogger.e("MainIceActivity", "Mobile key issue", it) }
                    .retry()
                    .subscribe()
            )
        }
    }

    /**
     * Clearing stops all queued Consumers. After this, create must be called again before any
     * clicks or refreshes have an effect.
     */
    fun destroy() {
        subscriptions.clear()
        activity = null
    }

    private fun onMobileKeyButtonClick() {
        MobileKeyEventHandler.getInstance().onFloatingKeyTapped()

        // Three cases by lock count: none shows a toast and refreshes, which hides the button;
        // exactly one starts scanning that lock at once; two or more open or close the menu built
        // by the last refresh.
        mobileKeySubject.onNext(Consumer {
            when {
                it.isEmpty() -> {
                    IceLogger.w(TAG, "Got no reservations with keys")
                    Toast.makeText(activity, "Got no reservations with keys", Toast.LENGTH_LONG)
                        .show()

                    refreshReservations()
                }

                it.size == 1 -> {
                    startLockScanning(requireNotNull(activity), it.first())
                }

                else -> {
                    rfabHelper?.toggleContent()
                }
            }
        })
    }

    /**
     * JvmOverloads gives Java callers an overload without the tutorial callback.
     */
    @JvmOverloads
    fun refreshReservations(onTutorialShown: () -> Unit = {}) {
        mobileKeySubject.onNext(Consumer { locks ->
            this.mobileKeyButton?.let { mobileKeyButton ->

                val previousRfabHelper = rfabHelper
                // The old menu is collapsed and dropped first, so with one lock left no stale menu
                // can be toggled.
                previousRfabHelper?.collapseContent()
                rfabHelper = null

                when {
                    locks.isEmpty() -> mobileKeyButton.visibility = View.GONE

                    else -> {
                        // The created event fires only when the button turns visible, not on every
                        // refresh that keeps it shown.
                        if (mobileKeyButton.visibility != View.VISIBLE) {
                            MobileKeyEventHandler.getInstance().onFloatingKeyCreated()
                            mobileKeyButton.visibility = View.VISIBLE
                        }

                        if (locks.size > 1) {
                            val mobileKeyMenu =
                                setupMobileKeySelectionMenu(
                                    context = requireNotNull(activity),
                                    listener = this,
                                    locks = locks,
                                    container = requireNotNull(container),
                                    button = mobileKeyButton
                                )
                            // The layout's last child gets half the button's elevation, so it sits
                            // beneath the button; for example, 12 dp on the button gives 6 dp.
                            ViewCompat.setElevation(
                                mobileKeyMenu.obtainRFALayout()
                                    .getChildAt(mobileKeyMenu.obtainRFALayout().childCount - 1),
                                ViewCompat.getElevation(mobileKeyButton) / 2
                            )

                            rfabHelper = mobileKeyMenu
                        }

                        mobileKeyTutorialView?.let { view ->
                            val sp =
                                IceApp.get(requireNotNull(activity)).iceAllatroGlue.mobileKeyStatePersister
                            // The prompt is shown only while the flag for the current mode is
                            // unset, and only when at least one lock exists.
                            if ((this.offlineMode && !sp.onboardingIsShownForOfflineMode) ||
                                (!this.offlineMode && !sp.onboardingIsShownForMainScreen)
                            ) {
                                view.show()
                                onTutorialShown()
                            }
                        }
                    }
                }

                // Build runs after every refresh, whether the button was hidden or shown.
                mobileKeyButton.build()
            }
        })
    }

    fun collapseAndHide() {
        // Queued rather than run at once, so it takes effect after any refresh still waiting ahead
        // of it.
        mobileKeySubject.onNext(Consumer {
            rfabHelper?.collapseContent()
            rfabHelper = null

            mobileKeyButton?.visibility = View.GONE
        })
    }

    /**
     * Runs at once, outside the queue, and also ends the button's own animation.
     */
    fun collapseWithoutAnimation() {
        rfabHelper?.collapseContent()
        mobileKeyButton?.endAnimation()
    }

    /**
     * Returns true only when it closed an open menu, so the caller should skip its own back
     * handling.
     */
    fun onBackPressed(): Boolean {
        rfabHelper?.let {
            if (it.obtainRFALayout()?.isExpanded == true) {
                it.collapseContent()
                return true
            }
        }
        return false
    }

    override fun onRFACItemLabelClick(position: Int, item: RFACLabelItem<ReservationLock>) {
        startLockScanning(requireNotNull(activity), requireNotNull(item.wrapper))

        // Collapse waits one double tap timeout after scanning starts; the icon click below does
        // the same.
        handler.postDelayed({ collapseWithoutAnimation() }, ViewConfiguration.getDoubleTapTimeout().toLong())
    }

    override fun onRFACItemIconClick(position: Int, item: RFACLabelItem<ReservationLock>) {
        startLockScanning(requireNotNull(activity), requireNotNull(item.wrapper))

        handler.postDelayed({ collapseWithoutAnimation() }, ViewConfiguration.getDoubleTapTimeout().toLong())
    }

    fun onConfigurationChanged() {
        dismissPromptIfShowing()
    }

    private fun dismissPromptIfShowing() {
        mobileKeyTutorialView?.let {
            // Only a prompt that is revealing or fully revealed is dismissed.
            if (it.state == MaterialTapTargetPrompt.STATE_REVEALED
                || it.state == MaterialTapTargetPrompt.STATE_REVEALING
            ) {
                it.dismiss()
            }
        }
    }

    companion object {
        private const val TAG = "MobileKeyButtonHelper"
    }
}

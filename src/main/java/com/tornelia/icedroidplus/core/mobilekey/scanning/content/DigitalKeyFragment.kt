/*
 * Runs the digital-key unlock screen. A ViewModel is built from DigitalKeyActivity's extras and
 * the IceApp sdk and logger, and it emits DigitalKeyFragmentModel states. renderView turns each
 * state into a child fragment swap in fullscreenFragmentRoot, a status bar style and a vibration.
 * onPause, onResume and onDestroyView are forwarded to the same ViewModel. Back presses go to
 * whichever child carries TAG_ON_BACK_PRESSABLE.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.DigitalKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen
import com.tornelia.icedroidplus.core.utility.OnBackPressable
import timber.log.Timber

class DigitalKeyFragment : Fragment(), OnBackPressable {

    companion object {
        const val TAG_ON_BACK_PRESSABLE = "TAG_ON_BACK_PRESSABLE"
    }

    /**
     * The factory only runs when this fragment's ViewModelStore has no instance yet. Later calls
     * return the cached instance, so pause, resume and unsubscribe all reach one object. The
     * factory throws IllegalArgumentException when the activity lacks a reservation id or room
     * number. The cast throws if the host is not DigitalKeyActivity.
     */
    private fun getPresenter(): DigitalKeyFragmentViewModel {
        val factory = object : ViewModelProvider.Factory {

            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val reservationId = (requireActivity() as DigitalKeyActivity).getReservationId()
                    ?: throw IllegalArgumentException("reservationID has to be passed to DigitalKeyActivity")

                val roomNumber = (requireActivity() as DigitalKeyActivity).getRoomNumber()
                    ?: throw IllegalArgumentException("roomNumber has to be passed to DigitalKeyActivity")

                return DigitalKeyFragmentViewModelImpl(
                    reservationId,
                    (requireActivity() as DigitalKeyActivity).isAssaAbloy(),
                    roomNumber,
                    (requireActivity() as DigitalKeyActivity).isCommonArea(),
                    (requireActivity() as DigitalKeyActivity).shouldIgnoreOtherLocks(),
                    IceApp.get(requireActivity()).iceAllatroGlue.sdk,
                    IceApp.get(requireActivity()).iceAllatroGlue.logger
                ) as T
            }
        }

        return ViewModelProvider(this, factory)
            .get(DigitalKeyFragmentViewModelImpl::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_digital_key, container, false)
    }

    /**
     * Observing with viewLifecycleOwner removes the observer when the view is destroyed. A
     * recreated view therefore never gets a second, duplicate observer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LifecycleOwner - FragmentView
        getPresenter().getCurrentView().observe(viewLifecycleOwner, Observer { viewModel ->
            renderView(viewModel)
        })
    }

    override fun onPause() {
        super.onPause()
        Timber.d("DigitalKeyFragment onPause()...")
        getPresenter().pause()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("DigitalKeyFragment onResume()...")
        getPresenter().resume()
    }

    override fun onBackPressed(): Boolean {
        // findFragmentByTag may return null, which fails the is-check and falls through to false.
        // A child that returns true has accepted the back press, so its back stack entry is popped
        // right away.
        childFragmentManager.findFragmentByTag(TAG_ON_BACK_PRESSABLE).let {
            if (it is OnBackPressable && it.onBackPressed()) {
                childFragmentManager.popBackStackImmediate()
                return true
            }
        }

        // Returning false lets the host activity handle the back press itself.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with the observation set up in onViewCreated, so the ViewModel stops its work once
        // the view is gone.
        getPresenter().unsubscribe()
    }

    private fun renderView(viewModel: DigitalKeyFragmentModel) {
        if (viewModel is UnlockingModel) {
            setLightStatusBarStyle()

            var mobileKeyOpeningFragment =
                childFragmentManager.findFragmentByTag("DigitalKeyOpeningFragment") as? DigitalKeyOpeningFragment

            // The opening fragment is created only when nothing is stacked and none exists yet.
            // Repeated UnlockingModel emissions, such as key-loading changes, reuse it. commitNow
            // makes it attached before toggleKeyLoadingProgress below runs.
            if (childFragmentManager.backStackEntryCount == 0 && mobileKeyOpeningFragment == null) {
                // These keys are string literals; "show_aah_logo" has the same value as
                // DigitalKeyErrorFragment.ARG_SHOW_AAH_LOGO.
                mobileKeyOpeningFragment = bundleOf(
                    "show_aah_logo" to viewModel.assaAbloyLogoVisible,
                    "room_number" to viewModel.roomNumber,
                    "is_common_area" to viewModel.isCommonArea
                ).let {
                    DigitalKeyOpeningFragment().apply {
                        arguments = it
                        setHowToButtonListener { showHowToScreen() }
                    }
                }.also {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.fullscreenFragmentRoot, it, "DigitalKeyOpeningFragment")
                        .commitNow()
                }
            }

            mobileKeyOpeningFragment?.toggleKeyLoadingProgress(viewModel.isKeyLoading)
        } else if (viewModel is UnlockErrorModel) {
            setLightStatusBarStyle()

            // The error screen replaces whatever is in the root. It has no tag and no back stack
            // entry, so back presses are not delegated to it.
            val fragment = DigitalKeyErrorFragment()
            val args = Bundle()
            args.putBoolean(DigitalKeyErrorFragment.ARG_SHOW_AAH_LOGO, viewModel.assaAbloyLogoVisible)
            fragment.arguments = args
            childFragmentManager.beginTransaction()
                .replace(R.id.fullscreenFragmentRoot, fragment)
                .commitNow()

            performErrorVibrationFeedback()
        } else if (viewModel is UnlockSuccessModel) {
            setDarkStatusBarStyle()

            val fragment = DigitalKeySuccessFragment()
            childFragmentManager.beginTransaction()
                .replace(R.id.fullscreenFragmentRoot, fragment)
                .commitNow()

            performSuccessVibrationFeedback()
        } else if (viewModel is UnlockTimerStatus) {
            // Timer ticks are dropped when the opening fragment is not present, for example while
            // an error or success screen is showing.
            val mobileKeyOpeningFragment =
                childFragmentManager.findFragmentByTag("DigitalKeyOpeningFragment") as? DigitalKeyOpeningFragment

            mobileKeyOpeningFragment?.updateTimerCountdown(viewModel.secondsRemaining)
        } else if (viewModel is ScanningTimeoutDialog) {
            showScanningTimeoutScreen()
        } else if (viewModel is KeyExpiredDialog) {
            showKeyExpiredScreen()
        } else if (viewModel is StopScanning) {
            // StopScanning ends the whole host activity instead of swapping a child.
            requireActivity().finish()
        }
    }

    /**
     * Only runs for an AppCompatActivity. On API 23 and later, the resource colour is overridden
     * with 0 (transparent), and the light-status-bar flag is OR-ed in so the system icons draw
     * dark. The toolbar navigation icon is tinted black.
     */
    private fun setLightStatusBarStyle() {
        activity?.let {
            if (it is AppCompatActivity) {
                it.window.statusBarColor = ContextCompat.getColor(it, R.color.lollipop_status_bar_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    it.window.statusBarColor = 0
                    it.window.decorView.systemUiVisibility = it.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }

                it.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
                    toolbar.navigationIcon?.setColorFilter(ContextCompat.getColor(it, R.color.black), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    /**
     * Unlike the light style, this has no AppCompatActivity check. It sets colour 0 on every API
     * level, and clears only the light-status-bar bit by AND-ing with its inverse. The navigation
     * icon is tinted white.
     */
    private fun setDarkStatusBarStyle() {
        activity?.let {
            it.window.statusBarColor = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.window.decorView.systemUiVisibility = it.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }

            it.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
                toolbar.navigationIcon?.setColorFilter(ContextCompat.getColor(it, R.color.white), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    private fun showScanningTimeoutScreen() {
        // The opening fragment is looked up before it is replaced, so the dismiss callback can
        // still reach it after the back stack pop restores it.
        val mobileKeyOpeningFragment =
            childFragmentManager.findFragmentByTag("DigitalKeyOpeningFragment") as? DigitalKeyOpeningFragment

        setLightStatusBarStyle()

        MobileKeyInfoScreen.createLockScanningTimeoutFragment().apply {
            setListener(object : MobileKeyInfoScreen.MobileKeyInfoScreenListener {
                override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
                    // Popping the entry added below restores the previous content. The countdown
                    // is then reset to 30 and the ViewModel is told to retry.
                    childFragmentManager.popBackStackImmediate()
                    mobileKeyOpeningFragment?.updateTimerCountdown(30)
                    getPresenter().onScanningRetryResult(true)
                }
            })
        }.also {
            childFragmentManager.beginTransaction()
                .replace(R.id.fullscreenFragmentRoot, it, TAG_ON_BACK_PRESSABLE)
                .addToBackStack(null)
                .commit()

            // The vibration only fires when the timeout came from the opening screen.
            mobileKeyOpeningFragment?.let {
                performTimeoutVibrationFeedback()
            }
        }
    }

    private fun showKeyExpiredScreen() {
        setLightStatusBarStyle()

        MobileKeyInfoScreen.createKeyNoLongerAvailableFragment().apply {
            setListener(object : MobileKeyInfoScreen.MobileKeyInfoScreenListener {
                override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
                    // exit digital key feature
                    requireActivity().onBackPressed()
                }
            })
        }.also {
            // With no addToBackStack there is nothing to pop. Dismissal instead hands a back press
            // to the activity.
            childFragmentManager.beginTransaction()
                .replace(R.id.fullscreenFragmentRoot, it, TAG_ON_BACK_PRESSABLE)
                .commit()

            performTimeoutVibrationFeedback()
        }
    }

    /**
     * The how-to screen only opens while the opening fragment exists. Its tag routes back presses
     * to it, and the back stack entry lets a pop return to the opening screen.
     */
    private fun showHowToScreen() {
        childFragmentManager.findFragmentByTag("DigitalKeyOpeningFragment")?.let {
            val digitalKeyHowToUseFragment = HowToUseDigitalKeyFragment()
            childFragmentManager.beginTransaction()
                .replace(R.id.fullscreenFragmentRoot, digitalKeyHowToUseFragment, TAG_ON_BACK_PRESSABLE)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun performSuccessVibrationFeedback() {
        // In each pattern, the first value is the delay before vibrating, and the values then
        // alternate between on and off in milliseconds. Here that is an immediate 150 ms buzz.
        val pattern = longArrayOf(0, 150)
        performVibrationFeedback(pattern)
    }

    private fun performErrorVibrationFeedback() {
        // 0, 100, 50, 100 gives an immediate 100 ms buzz, a 50 ms pause, then a second 100 ms
        // buzz.
        val pattern = longArrayOf(0, 100, 50, 100)
        performVibrationFeedback(pattern)
    }

    private fun performTimeoutVibrationFeedback() {
        val pattern = longArrayOf(0, 50)
        performVibrationFeedback(pattern)
    }

    /**
     * Nothing happens when the fragment is detached (context null), the service is not a Vibrator,
     * or the device has no vibrator.
     */
    private fun performVibrationFeedback(pattern: LongArray) {
        (context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { vibrator ->
            if (vibrator.hasVibrator()) {
                // A repeat index of -1 plays the pattern once instead of looping.
                vibrator.vibrate(pattern, -1)
            }
        }
    }
}

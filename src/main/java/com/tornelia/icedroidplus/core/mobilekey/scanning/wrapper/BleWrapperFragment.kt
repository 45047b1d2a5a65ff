/*
 * Runs the Bluetooth LE readiness flow in front of the digital key screen. It watches the
 * RxBleClient adapter state and passes each state to a presenter, then acts on the commands the
 * presenter emits back. Each command either swaps in a full-screen child fragment (loading, key or
 * client error), shows an inner message fragment with an optional retry button, or starts a system
 * request for location permission, Bluetooth or location services. The outcomes of those requests
 * come back through the permission launcher or onActivityResult and are reported to the presenter.
 * The command subscription lives from onCreate to onDestroy, while the presenter's start and stop
 * follow onStart and onStop.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyFragment
import com.tornelia.icedroidplus.core.utility.OnBackPressable
import com.polidea.rxandroidble2.RxBleClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import timber.log.Timber

/**
 * Back presses go to the tagged full-screen child, if there is one.
 */
class BleWrapperFragment : Fragment(), OnBackPressable {

    /**
     * Lazy because requireContext() throws before the fragment is attached. The client is first
     * built when startListenBleState runs.
     */
    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(requireContext()) }

    private val presenter: KeyFragmentPresenter = BleWrapperPresenterImpl()

    /**
     * Holds both the command subscription and every BLE state subscription. It is cleared only in
     * onDestroy.
     */
    private val compositeSubscription = CompositeDisposable()

    /**
     * Registered in a field initializer, so the launcher exists before the fragment is created, as
     * the Activity Result API requires. Only a refusal is reported, and even a first refusal goes
     * to the presenter as permanently denied. A grant reports nothing here.
     */
    private val permissionRequestLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted.not()){
                presenter.locationPermissionPermanentlyDenied()
            }
        }

    /**
     * Stops a second enable-Bluetooth dialog from opening while one is still pending, since
     * repeated commands would otherwise stack dialogs. It is reset in onActivityResult and is not
     * saved across recreation.
     */
    private var bluetoothEnableDialogWasShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The commands are observed on the main thread because processCommand runs fragment
        // transactions and touches views.
        presenter
            .commands()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ processCommand(it) }, { Timber.e(it, "Error during command processing") })
            .addTo(compositeSubscription)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ble_wrapper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.run {
            // Inside run, plain this is the activity, so the qualified this is needed to reach the
            // fragment's own view and its toolbar.
            this@BleWrapperFragment.view?.findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeSubscription.clear()
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

    override fun onBackPressed(): Boolean {
        // Returns false, meaning not consumed, when there is no full-screen child or it does not
        // implement OnBackPressable. Inner message fragments carry no tag, so they are never
        // asked.
        return (childFragmentManager.findFragmentByTag(FULLSCREEN_FRAGMENT_TAG) as? OnBackPressable)
            ?.onBackPressed()
            ?: false
    }

    // region COMMANDS PROCESSING
    private fun processCommand(command: KeyFragmentCommand) {
        when (command) {
            // Each time this command is handled, a new state subscription is added to
            // compositeSubscription before the loading screen is shown.
            ShowLoadingAndStartBleStatusListening -> startListenBleState().also {
                showFullscreenFragment(BleLoadingFragment())
            }
            ShowKeyFragment -> showFullscreenFragment(DigitalKeyFragment())
            ShowBleStateClientError -> showFullscreenFragment(
                BleMessageFragment.create(
                    title = getString(R.string.key_ble_state_client_error_title),
                    icon = BleMessageFragment.Companion.Icon.ERROR,
                    message = getString(R.string.key_ble_state_client_error_message)
                )
            )
            ShowBluetoothNotAvailableError -> {
                showMessage(
                    title = getString(R.string.key_bluetooth_not_available_error_title),
                    icon = BleMessageFragment.Companion.Icon.BLUETOOTH,
                    message = getString(R.string.key_bluetooth_not_available_error_message),
                )
            }

            ShowLocationPermissionRequest -> {
                requestFineLocationPermission()
            }
            ShowLocationPermissionDenied -> showMessage(
                title = getString(R.string.key_location_permission_denied_title),
                icon = BleMessageFragment.Companion.Icon.LOCATION,
                message = getString(R.string.key_location_permission_denied_message),
                buttonTitle = getString(R.string.key_location_permission_denied_button),
                buttonCallback = { requestFineLocationPermission() },
            )
            // These two commands share one message, whose button opens this app's system settings
            // page.
            ShowLocationPermissionPermanentlyDenied,
            ShowLocationEnablingError -> showMessage(
                title = getString(R.string.key_location_permission_permanently_denied_title),
                icon = BleMessageFragment.Companion.Icon.LOCATION,
                message = getString(R.string.key_location_permission_permanently_denied_message),
                buttonTitle = getString(R.string.key_location_permission_permanently_denied_button),
                buttonCallback = { openAppSettings() },
            )

            // Does nothing while an earlier enable dialog is still waiting for its result.
            ShowBluetoothEnableRequest -> {
                requestEnableBluetooth()
            }
            ShowBluetoothEnablingDenied -> showMessage(
                title = getString(R.string.key_bluetooth_enabling_denied_title),
                icon = BleMessageFragment.Companion.Icon.BLUETOOTH,
                message = getString(R.string.key_bluetooth_enabling_denied_message),
                buttonTitle = getString(R.string.key_bluetooth_enabling_denied_button),
                buttonCallback = { requestEnableBluetooth() },
            )

            ShowLocationEnableRequest -> {
                requestEnableLocationService()
            }
            ShowLocationEnablingDenied -> showMessage(
                title = getString(R.string.key_location_enabling_denied_title),
                icon = BleMessageFragment.Companion.Icon.LOCATION,
                message = getString(R.string.key_location_enabling_denied_message),
                buttonTitle = getString(R.string.key_location_enabling_denied_button),
                buttonCallback = { requestEnableLocationService() },
            )
        }
    }

    /**
     * With the defaults, the message fragment gets no button title and a callback that does
     * nothing.
     */
    private fun showMessage(
        title: String,
        icon: BleMessageFragment.Companion.Icon,
        message: String,
        buttonTitle: String? = null,
        buttonCallback: () -> Unit = {}
    ) {
        showInnerFragment(BleMessageFragment.create(title, icon, message, buttonTitle, buttonCallback))
    }

    private fun openAppSettings() {
        // The package: URI points the settings screen at this app's details page. NEW_TASK lets
        // the settings open as a separate task.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireActivity().packageName)).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }.also {
            requireActivity().startActivity(it)
        }
    }

    /**
     * Replaces the inner container with an empty Fragment, so only one child screen holds content.
     * The tag is how onBackPressed finds this child.
     */
    private fun showFullscreenFragment(fragment: Fragment){
        setLightStatusBarStyle()
        // Uses commitAllowingStateLoss so commands that arrive after the state is saved do not
        // throw. Such a transaction may be lost if the fragment is recreated.
        childFragmentManager.beginTransaction()
            .replace(R.id.innerFragmentRoot, Fragment())
            .replace(R.id.fullscreenFragmentRoot, fragment, FULLSCREEN_FRAGMENT_TAG)
            .commitAllowingStateLoss()
        // The !! requires the fragment's view to exist, so a command that arrives without a view
        // throws at this point.
        view?.findViewById<FrameLayout>(R.id.innerFragmentRoot)!!.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.fullscreenFragmentRoot)!!.visibility = View.VISIBLE
    }

    /**
     * This is the mirror of showFullscreenFragment, but the inner fragment gets no tag, so back
     * presses skip it.
     */
    private fun showInnerFragment(fragment: Fragment){
        setLightStatusBarStyle()
        childFragmentManager.beginTransaction()
            .replace(R.id.fullscreenFragmentRoot, Fragment())
            .replace(R.id.innerFragmentRoot, fragment)
            .commitAllowingStateLoss()
        view?.findViewById<FrameLayout>(R.id.innerFragmentRoot)!!.visibility = View.VISIBLE
        view?.findViewById<FrameLayout>(R.id.fullscreenFragmentRoot)!!.visibility = View.GONE
    }

    /**
     * Runs before every screen swap. On API 21 and 22 the status bar takes the lollipop colour.
     * From API 23 the bar is made transparent instead and the light-status-bar flag (dark icons)
     * is OR-ed into the existing flags, so other flags are kept.
     */
    private fun setLightStatusBarStyle() {
        (activity as? AppCompatActivity)?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor =
                    ContextCompat.getColor(this, R.color.lollipop_status_bar_background)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            supportActionBar?.setDisplayShowTitleEnabled(false)
            // The toolbar's navigation icon is tinted black and its background cleared, so it
            // shows over the light content.
            val drawable =
                this@BleWrapperFragment.view?.findViewById<Toolbar>(R.id.toolbar)!!.navigationIcon
            drawable?.setColorFilter(
                ContextCompat.getColor(this, R.color.black),
                PorterDuff.Mode.SRC_ATOP
            )
            this@BleWrapperFragment.view?.findViewById<Toolbar>(R.id.toolbar)!!.background = ColorDrawable(Color.TRANSPARENT)
        }
    }
    // endregion

    // region BLE STATE
    private fun startListenBleState() {
        // startWith adds the current state first, so the presenter gets a state at once rather
        // than only after the next change. For example, with Bluetooth already off,
        // BLUETOOTH_NOT_ENABLED is emitted straight away.
        rxBleClient
            .observeStateChanges()
            .startWith(rxBleClient.state)
            .subscribe(
                {
                    Timber.d("New rxBleClient workStatus: $it")
                    when (it) {
                        RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> {
                            presenter.bleStateBluetoothNotAvailable()
                        }
                        RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> {
                            presenter.bleStateLocationPermissionNotGranted()
                        }
                        RxBleClient.State.BLUETOOTH_NOT_ENABLED -> {
                            presenter.bleStateBluetoothIsNotEnabled()
                        }
                        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> {
                            presenter.bleStateLocationServicesNotEnabled()
                        }
                        else -> {
                            presenter.bleStateIsReady()
                        }
                    }
                },
                {
                    Timber.e(it, "Error during listening for rxBleClient workStatus")
                    // After an error the stream ends, so no further states reach the presenter
                    // from this subscription.
                    presenter.bleStateClientError(it)
                }
            )
            .addTo(compositeSubscription)
    }
    // endregion

    // region PERMISSION REQUEST

    private fun requestFineLocationPermission() {
        // Does nothing when the permission is already granted.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If a rationale should be shown, meaning the user refused before, no dialog is
            // launched and the presenter is told the permission is permanently denied.
            if (shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)){
                presenter.locationPermissionPermanentlyDenied()
            } else {
                permissionRequestLauncher.launch(ACCESS_FINE_LOCATION)
            }
        }
    }

    private fun requestEnableBluetooth() {
        if (bluetoothEnableDialogWasShown.not()) {
            bluetoothEnableDialogWasShown = true
            // The request code lets onActivityResult tell this result apart from the
            // location-settings result.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH_RETURN_CODE)
        }
    }

    private fun requestEnableLocationService() {
        // The request code is passed along, so the outcome of a resolution dialog is expected back
        // in onActivityResult under REQUEST_CHECK_LOCATION_SETTINGS. Here, only failures of the
        // request itself are reported.
        IceLocationManager.getInstance().requestEnableLocationService(
            requireActivity(),
            REQUEST_CHECK_LOCATION_SETTINGS,
            object : IceLocationManager.LocationSettingsCallback {
                override fun locationEnablingError(error: Throwable?) {
                    presenter.locationEnablingError()
                }
            }
        )
    }

    /**
     * A success is only logged, because the adapter state stream delivers the change to the
     * presenter. A refusal is reported explicitly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_BLUETOOTH_RETURN_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("User enabled bluetooth")
                } else {
                    Timber.d("User denied to enable bluetooth. Result: $resultCode")
                    presenter.bluetoothEnablingDenied()
                }
                // Reset on every outcome, so a later ShowBluetoothEnableRequest can open the
                // dialog again.
                bluetoothEnableDialogWasShown = false
            }
            REQUEST_CHECK_LOCATION_SETTINGS -> {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("User enabled location services")
                } else {
                    Timber.e("User denied to enable location services")
                    presenter.locationEnablingDenied()
                }
            }
        }
    }
    // endregion


    companion object {
        /**
         * This tag is public and is not used inside this class.
         */
        const val TAG = "ble_wrapper_fragment"

        private const val FULLSCREEN_FRAGMENT_TAG = "FULLSCREEN_FRAGMENT_TAG"

        /**
         * The two request codes must differ, or onActivityResult could not tell the two results
         * apart.
         */
        private const val REQUEST_ENABLE_BLUETOOTH_RETURN_CODE = 101
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 102
    }

}

/*
 * Hosts the mobile key flow. It watches a view model's state and, for each new state, swaps a
 * fragment into the mobileKeyFragment container or starts DigitalKeyActivity, then updates a
 * custom title view and the options menu. The fragments report back through the listener
 * interfaces implemented here, and most of those calls just forward to the view model, which then
 * emits the next state. On start and on each new intent, a credentials provider must exist; then
 * either deep-link authentication or the normal flow begins. All back and up navigation goes
 * through popBackStackOrFinish, which combines the fragment back stack, fragments that handle back
 * themselves, and the view model.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.androidadvance.topsnackbar.TSnackbar
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.fragments.IceModalDialog
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.creation.AccountWebViewFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.AuthDeepLinkFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.CreditCardFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.MobileKeyLandingFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationFolioFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportControllerFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportControllerFragmentListener
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.OnBackPressable
import com.tornelia.icedroidplus.core.utility.Session
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Each listener interface below is how one screen of the flow hands control back to this activity.
 */
class MobileKeyFlowActivity : AuthenticatedUserActivity(),
    MobileKeyLandingFragment.MobileKeyLandingFragmentListener,
    AccountWebViewFragment.AccountWebViewFragmentListener,
    ReservationSelectFragment.ReservationSelectFragmentListener,
    ReservationImportControllerFragmentListener,
    ReservationDetailsFragment.ReservationDetailsFragmentListener,
    ReservationFolioFragment.ReservationFolioFragmentListener,
    MobileKeyInfoScreen.MobileKeyInfoScreenListener, AuthDeepLinkFragment.AuthDeepLinkFragmentListener {

    /**
     * The view model needs the app's iceAllatroGlue, so it is built through a custom factory. The
     * lazy delegate delays creation until the activity exists and IceApp.get can be called.
     */
    private val viewModel: MobileKeyFlowActivityViewModel by lazy {
        ViewModelProvider(
            this@MobileKeyFlowActivity,
            object : ViewModelProvider.Factory {
                // The cast ignores modelClass; it only holds because this provider is only ever
                // asked for MobileKeyFlowActivityViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MobileKeyFlowActivityViewModel(application, IceApp.get(this@MobileKeyFlowActivity).iceAllatroGlue.mobileKeyStatePersister) as T
            }
        )[MobileKeyFlowActivityViewModel::class.java]
    }
    /**
     * Each title string is looked up once, on first use, and then kept for the life of the
     * activity.
     */
    private val registerTitle: String by lazy { getIceDescription(this, "registerTitle") }
    private val loginTitle: String by lazy { getIceDescription(this, "loginTitle") }
    private val reservationsListTitle: String by lazy {
        getIceDescription(
            this,
            "reservationListTitle"
        )
    }
    private val reservationDetailsTitle: String by lazy {
        getIceDescription(
            this,
            "reservationDetailTitle"
        )
    }
    private val reservationManualImportTitle: String by lazy {
        getIceDescription(
            this,
            "reservationManualImportTitle"
        )
    }
    private val mobileKeyDefaultTitle: String by lazy {
        getIceDescription(
            this,
            "mobileKeyTitle"
        )
    }
    private val folioTitle: String by lazy { getIceDescription(this, "folioTitle") }
    private val iceTheme: IceThemeUtils by lazy { IceThemeUtils(this) }
    /**
     * Set from intent extras in onCreate and read in onPrepareOptionsMenu to hide the exit item.
     */
    private var notToShowExitOption = false
    /**
     * Set from intent extras in onCreate; when true, the logout item stays hidden whatever the
     * state.
     */
    private var notToShowLogoutOption = false
    /**
     * The single snackbar tracked so hideSnackBar can dismiss it before another is shown or a
     * details screen opens.
     */
    private var currentSnackbar: TSnackbar? = null
    /**
     * Holds a reservation id from keyWasCreated or onDeepLinkAuthSuccess. infoScreenOnDismiss
     * reads it and clears it when the key activation success screen closes.
     */
    private var tempReservationId: String? = null
    /**
     * Becomes true once logout completes and false again on auth success; while true, back and up
     * finish the activity instead of navigating inside the flow.
     */
    var sessionClosed = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_key)
        val currentTheme = IceThemeUtils.propertyTheme
        setTheme(currentTheme)

        intent?.apply {
            if (hasExtra(EXTRA_ADDITIONAL_LAYOUT_ID)) {
                // The default of 0 is never used, because hasExtra has already confirmed the extra
                // exists.
                showAdditionalView(getIntExtra(EXTRA_ADDITIONAL_LAYOUT_ID, 0))
            }

            notToShowExitOption = getBooleanExtra(EXTRA_NO_EXIT_OPTION, false)
            notToShowLogoutOption = getBooleanExtra(EXTRA_NO_LOGOUT_OPTION, false)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionBar: ActionBar? = supportActionBar
        // The up arrow is shown unless EXTRA_NO_BACK_NAVIGATION is true; a missing extra or a null
        // intent leaves it shown.
        actionBar?.setDisplayHomeAsUpEnabled(
            !(intent?.getBooleanExtra(EXTRA_NO_BACK_NAVIGATION, false) ?: false)
        )
        // The action bar title is copied into the custom title view and then blanked, so it is not
        // drawn twice.
        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = actionBar?.title
        actionBar?.title = ""
        actionBar?.setBackgroundDrawable(iceTheme.colorHeaderBgGradient(this))
        setIceDescriptions()
        // Back stack changes do not pass through showFragment, so the title is recomputed here
        // from the last fragment the manager lists.
        supportFragmentManager.addOnBackStackChangedListener {
            setToolbarTitle(supportFragmentManager.fragments.lastOrNull())
        }
        // State is read through contentIfNotHandled here, while onPrepareOptionsMenu reads the
        // same value with peekContent. When the content is null, the whole block is skipped,
        // including the menu refresh.
        viewModel.state.observe(this, { state ->


            state?.contentIfNotHandled?.let {
                when (it) {
                    MobileKeyFlowActivityViewModel.MobileKeyActivityState.LandingScreen -> {
                        // Landing, auth and login each clear the back stack first, so back from
                        // them reaches the finish branch of popBackStackOrFinish.
                        clearBackStack()
                        showFragment(MobileKeyLandingFragment())
                    }
                    MobileKeyFlowActivityViewModel.MobileKeyActivityState.AuthScreen -> {
                        clearBackStack()
                        showFragment(AccountWebViewFragment.buildFragmentForRegistration())
                        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = registerTitle
                        findViewById<TextViewPlus>(R.id.createAccountLabel).visibility =
                            View.VISIBLE
                    }
                    MobileKeyFlowActivityViewModel.MobileKeyActivityState.LoginScreen -> {
                        invalidateOptionsMenu()
                        clearBackStack()
                        showFragment(AccountWebViewFragment.buildFragmentForLogin())
                        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = loginTitle
                    }
                    MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationManualImportScreen -> {
                        // Manual import replaces the current fragment without a back stack entry.
                        // Back from it is then handled by popBackStackOrFinish, which asks the
                        // view model for reservation selection.
                        showFragment(ReservationImportControllerFragment())
                        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text =
                            reservationManualImportTitle
                        findViewById<TextViewPlus>(R.id.createAccountLabel).visibility = View.GONE
                    }
                    MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationSelectScreen -> {
                        invalidateOptionsMenu()
                        showFragment(ReservationSelectFragment())
                        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = reservationsListTitle
                        findViewById<TextViewPlus>(R.id.createAccountLabel).visibility = View.GONE
                    }
                    is MobileKeyFlowActivityViewModel.MobileKeyActivityState.AuthDeepLinkScreen -> {

                        // The new screen goes on the back stack only if the container already
                        // shows an AuthDeepLinkFragment, so a repeated deep link stacks over the
                        // previous one.
                        showFragment(
                            AuthDeepLinkFragment.buildFragmentForAuthDeeplink(
                                it.token,
                                it.inviteCode
                            ),
                            supportFragmentManager.findFragmentById(R.id.mobileKeyFragment) is AuthDeepLinkFragment,
                            tag = "AUTH_DEEPLINK_FRAGMENT_TAG"
                        )
                    }
                    is MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationDetailsScreen -> {
                        hideSnackBar()
                        // Details are pushed only when opened from the reservation list. Trace:
                        // list, then details; the entry is named ReservationDetailsFragment, so
                        // back pops to the list. Opened from elsewhere, details replace the
                        // current screen and back asks the view model for selection.
                        showFragment(
                            ReservationDetailsFragment.createForReservationWithId(it.reservationId),
                            supportFragmentManager.findFragmentById(R.id.mobileKeyFragment) is ReservationSelectFragment,
                            tag = "RESERVATION_DETAILS_FRAGMENT_TAG"
                        )
                        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text =
                            reservationDetailsTitle
                    }
                    is MobileKeyFlowActivityViewModel.MobileKeyActivityState.KeyScanningScreen -> {
                        // Key scanning leaves this activity and keeps the current fragment in the
                        // container.
                        startActivity(
                            DigitalKeyActivity.startActivityIntent(
                                this@MobileKeyFlowActivity,
                                it.reservationId,
                                it.isAssaAbloy,
                                it.roomNumber,
                                false,
                                false
                            )
                        )
                    }

                }
                // Runs after every handled state, because whether the logout item shows depends on
                // the state.
                invalidateOptionsMenu()
            }

        })
        // A missing credentials provider is created synchronously on the main thread. Errors are
        // logged and swallowed, so the provider can still be null afterwards, which the next check
        // handles.
        val iceApp = IceApp.get(this)
        if (iceApp.iceAllatroGlue.credentialsProvider == null) iceApp.iceAllatroGlue.initCredentialsProvider()
            .doOnError {
                IceLogger.e("MobileKeyFlowActivity", "Unable to init credentials provider", it)
            }
            .onErrorComplete()
            .blockingAwait()
        if (iceApp.iceAllatroGlue.credentialsProvider != null) {
            // Only on a fresh start; after recreation the fragment manager restores the fragments,
            // and starting the flow again would replace them.
            if (null == savedInstanceState) {
                val invite_code = intent.extras?.getString("invite_code", null)
                val token = intent.extras?.getString("token", null)
                // A deep link needs both the token and the invite code; if either is missing, the
                // normal flow starts.
                if (token != null && invite_code != null) {
                    viewModel.authDeepLink(token, invite_code)
                } else {
                    viewModel.startFlow()
                }
                // The deep-link extras are removed after use so later reads of this intent do not
                // find the same token and invite code.
                intent.removeExtra("invite_code")
                intent.removeExtra("token")
            }
        } else {
            // Without a provider the flow cannot run; the error dialog's button finishes the
            // activity.
            showMobileKeyParamsError()
        }
    }

    /**
     * Inflates a layout id supplied by the caller and appends it to rootLayout. With a null
     * parent, the layout's root layout_ attributes are not applied.
     */
    private fun showAdditionalView(layoutId: Int) {


        val rootLayout: LinearLayout = findViewById(R.id.rootLayout)
        val additionalView: View =
            LayoutInflater.from(this@MobileKeyFlowActivity).inflate(layoutId, null)
        rootLayout.addView(additionalView)

    }

    /**
     * Runs the same dispatch as onCreate, with no saved-state check. A new intent without both
     * deep-link extras restarts the normal flow.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent instead of the one that
        // started the activity.
        setIntent(intent)
        if (IceApp.get(this).iceAllatroGlue.credentialsProvider != null) {
            val invite_code = intent?.extras?.getString("invite_code", null)
            val token = intent?.extras?.getString("token", null)
            if (token != null && invite_code != null) viewModel.authDeepLink(token, invite_code)
            else viewModel.startFlow()
            intent?.removeExtra("invite_code")
            intent?.removeExtra("token")
        } else showMobileKeyParamsError()

    }

    /**
     * Maps the top fragment to its title; null or any unlisted fragment gets the default title.
     * MobileKeyInfoScreen maps to an empty string, which skips the update and leaves the previous
     * title showing.
     */
    private fun setToolbarTitle(topFragment: Fragment?) {
        val title = when (topFragment) {
            is ReservationSelectFragment -> reservationsListTitle
            is ReservationDetailsFragment -> reservationDetailsTitle
            is ReservationImportControllerFragment -> reservationManualImportTitle
            is ReservationFolioFragment -> folioTitle
            is MobileKeyInfoScreen -> ""
            else -> mobileKeyDefaultTitle
        }
        if (title.isNotEmpty()) {
            findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = title
        }
    }

    private fun setIceDescriptions() {
        findViewById<TextViewPlus>(R.id.createAccountLabel).text =
            getIceDescription(this, "registrationDescription")
    }

    /**
     * System back and the up arrow both use the same navigation logic.
     */
    override fun onBackPressed() {
        popBackStackOrFinish()
    }

    /**
     * The dialog is committed with commitAllowingStateLoss, so it can be added even after state
     * has been saved; its button dismisses it and finishes the activity.
     */
    private fun showMobileKeyParamsError() {
        val iceModalDialog = IceModalDialog()
        iceModalDialog.setMessage(getString(R.string.mobile_key_params_error))
        iceModalDialog.setGrayButton(getString(android.R.string.ok))
        iceModalDialog.setGrayButtonClickListener {
            iceModalDialog.dismissAllowingStateLoss()
            finish()
        }
        supportFragmentManager
                .beginTransaction()
                .apply {
                    add(iceModalDialog, "IceModalDialog")
                    commitAllowingStateLoss()
                }
    }

    /**
     * Replaces the container's fragment. A back stack entry is named after the fragment's simple
     * class name, or the tag if that name is blank, and popBackStackOrFinish compares against that
     * name. Without a back stack entry the listener in onCreate never fires, so the title is set
     * here instead; for example, showFragment(ReservationSelectFragment()) sets
     * reservationsListTitle at once.
     */
    private fun showFragment(fragment: Fragment, addToBackStack: Boolean = false, tag: String? = MOBILE_KEY_FRAGMENT_TAG) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.mobileKeyFragment, fragment, tag)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).apply {
                if (addToBackStack) addToBackStack(fragment.javaClass.simpleName.takeIf { it.isNotBlank() }
                    ?: tag)
                else setToolbarTitle(fragment)
            }
            .commit()
    }

    /**
     * Every info screen uses MobileKeyInfoScreen.TAG so closeInfoScreen can find it by tag.
     */
    private fun showInfoScreen(fragment: MobileKeyInfoScreen, addToBackStack: Boolean) {
        showFragment(fragment, addToBackStack, MobileKeyInfoScreen.TAG)
    }

    /**
     * Removes the tagged info screen and pops the top entry. If the container is then empty, the
     * view model is asked for the reservation selection screen so the user is not left with a
     * blank screen.
     */
    private fun closeInfoScreen() {
        supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG)?.also {
            supportFragmentManager.beginTransaction().remove(it).commit()
            supportFragmentManager.popBackStackImmediate()
        }
        if (supportFragmentManager.findFragmentById(R.id.mobileKeyFragment) == null) viewModel.showReservationSelectionScreen()
    }

    /**
     * The caller has already hidden the logout item. Cancelling shows it again; confirming shows a
     * loading screen, logs out, and on completion marks the session closed and restarts the flow.
     */
    private fun showLogOutPrompt(item: MenuItem) {
        val logOutTitle = getIceDescription(this, "logOutTitle")
        val dialogBuilder = AlertDialog.Builder(this)
                .setCancelable(true)
        logOutTitle.let {
            dialogBuilder.setTitle(it)
                    .setMessage(getIceDescription(this, "logOutPrompt"))
                    .setNegativeButton(getIceDescription(this, "logOutCancel")
                    ) { dialog, _ -> dialog.cancel() }
                    .setOnCancelListener { item.isVisible = true }
                    .setPositiveButton(it) { _, _ ->

                        if (supportFragmentManager.findFragmentById(R.id.mobileKeyFragment) != null)
                            // The loading screen is swapped in only when the container holds a
                            // fragment; state loss is allowed because the dialog callback may come
                            // late.
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.mobileKeyFragment, MobileKeyEmptyLoadingScreen())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commitAllowingStateLoss()
                        viewModel.logout(object : AuthenticatedUserActivity.LogoutListener {
                            override fun onLogout() {
                                sessionClosed = true
                                viewModel.startFlow()
                            }
                        })
                    }
        }.create()
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_mobile_key, menu)
        return true
    }

    /**
     * The logout item is shown only in the reservation selection, details, manual import and key
     * scanning states. When no state has been emitted yet, it falls back to a blocking auth check
     * on the main thread.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)
        val state = viewModel.state.value?.peekContent()
        // Example: LoginScreen gives false and hides logout; a null state with completed auth
        // gives true.
        val showItems = state is MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationDetailsScreen
                || state == MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationSelectScreen
                || state == MobileKeyFlowActivityViewModel.MobileKeyActivityState.ReservationManualImportScreen
                || state is MobileKeyFlowActivityViewModel.MobileKeyActivityState.KeyScanningScreen
                || null == state && viewModel.isAuthCompleted().blockingGet()
        menu?.apply {
            findItem(R.id.mobile_key_logout)?.apply {
                isVisible = showItems && !notToShowLogoutOption
                if (isVisible) {
                    title = getIceDescription(applicationContext, "logOutTitle")
                }
            }
            // The exit item depends only on the extra, not on the flow state, and its title is
            // always refreshed.
            findItem(R.id.mobile_key_return_to_menu)?.apply {
                isVisible = !notToShowExitOption
                title = getIceDescription(applicationContext, "exitFlow")
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                popBackStackOrFinish()
                true
            }
            R.id.mobile_key_logout -> {
                // Hidden while the prompt is open so it cannot be tapped twice; only cancelling
                // the prompt shows it again.
                item.isVisible = false
                showLogOutPrompt(item)
                true
            }
            R.id.mobile_key_return_to_menu -> {
                // Finishes without setting a result, unlike the final branch of
                // popBackStackOrFinish, which sets RESULT_USER_FINISHED.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously.
     */
    private fun clearBackStack() {
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Checked in order: a closed session finishes the activity; then the top fragment's own back
     * handling; then details or import; then any pushed entry; then an info screen; otherwise the
     * activity finishes with a result.
     */
    private fun popBackStackOrFinish() {
        if (sessionClosed) {
            finish()
            return
        }
        val topFragment = supportFragmentManager.findFragmentById(R.id.mobileKeyFragment)
        // A fragment implementing OnBackPressable gets the first chance, and returning true
        // consumes the back press.
        if (topFragment is OnBackPressable && topFragment.onBackPressed()) return
        if (topFragment is ReservationDetailsFragment || topFragment is ReservationImportControllerFragment) {
            if (supportFragmentManager.backStackEntryCount > 0)
                // If the last entry's name does not match the top fragment's class, that fragment
                // replaced the list rather than being pushed over it, so the view model is asked
                // for selection. A matching name means it was pushed, and popping returns to the
                // previous screen.
                if (supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name != topFragment.javaClass.simpleName) viewModel.showReservationSelectionScreen()
                else {
                    supportFragmentManager.beginTransaction().remove(topFragment).commit()
                    supportFragmentManager.popBackStackImmediate()
                }
            else {
                viewModel.showReservationSelectionScreen()
            }
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.beginTransaction().remove(supportFragmentManager.fragments.first()).commit()
            supportFragmentManager.popBackStackImmediate()
        } else if (topFragment is MobileKeyInfoScreen) {
            viewModel.showReservationSelectionScreen()
        } else {
            // Nothing is left to go back to, so the caller receives RESULT_USER_FINISHED.
            setResult(RESULT_USER_FINISHED)
            finish()
        }
    }

    private fun hideSnackBar() {
        if (currentSnackbar?.isShown == true) currentSnackbar?.dismiss()
    }

    override fun startKeyCreationButtonClicked() {
        viewModel.keyCreationAccepted()
    }

    /**
     * Refreshes the FCM token, clears sessionClosed so back navigates normally again, advances the
     * view model, and updates messages on the shared thread pool.
     */
    override fun onAuthSuccess() {
        IceApp.get(applicationContext).iceAllatroGlue.updateFcmToken()
        sessionClosed = false
        viewModel.authCompleted()
        Session.getInstance().updateMessages(applicationContext, AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onAccountCreated() {
        MobileKeyEventHandler.getInstance().onCreateAccount()
        viewModel.registrationCompleted()
    }

    /**
     * The web view reports which page loads, so the registration label is shown only on the
     * registration page.
     */
    override fun onLoginPageLoadStarted() {
        findViewById<TextViewPlus>(R.id.createAccountLabel).visibility = View.GONE
        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = loginTitle
    }

    override fun onRegistrationPageLoadStarted() {
        findViewById<TextViewPlus>(R.id.createAccountLabel).visibility = View.VISIBLE
        findViewById<TextViewPlus>(R.id.mobileKeyTitle).text = registerTitle
    }

    override fun reservationSelected(reservationId: String) {
        viewModel.onReservationSelected(reservationId)
    }

    override fun manualImportSelected() {
        viewModel.reservationManualImportSelected()
    }

    override fun reservationsLoadFailed(error: Throwable) {
        // Unknown host and socket timeout count as no connection; every other error gets the
        // generic import message, in the same colors.
        if (error is UnknownHostException || error is SocketTimeoutException) {
            showSnackbar(
                getIceDescription(this, "errorNoInternetConnectionDescription"),
                R.color.orange,
                R.color.black_75_percent
            )
        } else {
            showSnackbar(
                getIceDescription(this, "errorImportReservationDescription"),
                R.color.orange,
                R.color.black_75_percent
            )
        }
    }

    override fun foundUpcomingReservation() {
        viewModel.thereIsUpcomingReservation()
    }

    /**
     * An active reservation is recorded as imported and opened just like a reservation the user
     * selected.
     */
    override fun foundActiveReservation(reservationId: String) {
        MobileKeyEventHandler.getInstance().onReservationImported()
        viewModel.onReservationSelected(reservationId)
    }

    override fun keyWasCreated(reservationId: String, isAssaAbloy: Boolean, roomNumber: String) {

        MobileKeyEventHandler.getInstance().onKeyCreated()
        // The id is held until the pushed success screen is dismissed, and only then handed to the
        // view model.
        tempReservationId = reservationId
        showInfoScreen(MobileKeyInfoScreen.createKeyActivationSuccessFragment(), true)
    }

    override fun keyCreationError() {
        showSnackbar(
            getIceDescription(this, "bannerErrorTryAgainTitle"),
            R.color.orange,
            R.color.black_75_percent
        )
    }

    override fun reservationNotForund() {
        showSnackbar(
            getIceDescription(this, "reservationNotFound"),
            R.color.orange,
            R.color.black_75_percent
        )
        // The snackbar lives in the activity's own container, so it stays visible while back
        // navigation leaves the screen.
        popBackStackOrFinish()
    }

    override fun reservationCheckedOutError() {
        hideSnackBar()
        // The action's OK label runs back navigation; storing the snackbar lets hideSnackBar
        // dismiss it later.
        val snackbar = TSnackbar
            .make(
                findViewById(R.id.snackbarContainerRoot),
                getIceDescription(this, "errorReservationIsCheckedOutTitle"),
                -3
            )
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.black))
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.orange))
        snackbar.setAction(IceDescriptions.get("global", "okLabel")) { popBackStackOrFinish() }
        snackbar.show()
        currentSnackbar = snackbar
    }

    override fun keyCreationErrorOutsideOfProperty() {
        showInfoScreen(MobileKeyInfoScreen.createKeyCreationErrorOutsideOfProperty(), true)
    }

    override fun showCreditCardForm(reservationId: String) {
        // Credit card and folio screens are pushed, so the back stack branch of
        // popBackStackOrFinish pops them.
        showFragment(
            CreditCardFragment.createForReservationWithId(reservationId),
            true,
            "CREDIT_CARD_FRAGMENT_TAG"
        )
    }

    override fun showReservationFolio(reservationId: String) {
        hideSnackBar()
        showFragment(
            ReservationFolioFragment.createForReservationWithId(reservationId),
            true,
            "RESERVATION_FOLIO_FRAGMENT_TAG"
        )
    }

    override fun showSnackbar(text: String, backgroundColorRes: Int, textColorRes: Int) {
        // Any snackbar still showing is dismissed first, so at most one tracked snackbar is
        // visible.
        hideSnackBar()
        currentSnackbar = TSnackbar.make(
            findViewById(R.id.snackbarContainerRoot),
            text,
            TSnackbar.LENGTH_LONG
        )
        currentSnackbar?.setTextColor(ContextCompat.getColor(this, textColorRes))
        currentSnackbar?.view?.setBackgroundColor(ContextCompat.getColor(this, backgroundColorRes))
        currentSnackbar?.show()
    }

    override fun reservationImportFailed(error: Throwable) {
        // Network failures get the no-connection screen; every other failure gets the import error
        // screen. Neither goes on the back stack, so back from them leads to selection.
        val fragment = when (error) {
            is UnknownHostException, is SocketTimeoutException -> {
                MobileKeyInfoScreen.createNoInternetConnectionFragment()
            }
            else -> {
                MobileKeyInfoScreen.createReservationImportErrorFragment()
            }
        }
        showInfoScreen(fragment, false)
    }

    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        // The info screen is closed first. Only key activation success continues: a pending id
        // goes to the view model and is cleared; with none, the selection list is shown directly.
        closeInfoScreen()
        if (screenType is MobileKeyInfoScreen.MobileKeyInfoScreenType.KeyActivationSuccess) {
            tempReservationId?.also {
                viewModel.keyWasCreated(it)
                tempReservationId = null
            } ?: showFragment(ReservationSelectFragment())
        }
    }

    override fun requestCheckout() {
        // Back navigation runs first and pending transactions are executed, so the lookup below
        // sees the resulting fragment. For example, a folio pushed over details pops back to
        // details, which then receives the checkout request.
        popBackStackOrFinish()
        supportFragmentManager.executePendingTransactions()
        (supportFragmentManager.findFragmentById(R.id.mobileKeyFragment) as? ReservationDetailsFragment)?.requestCheckout()
    }

    /**
     * Does the same work as onAuthSuccess, then opens the reservation named by the deep link.
     */
    override fun onDeepLinkAuthSuccess(reservationId: String) {
        tempReservationId = reservationId
        if (reservationId != null) {
            IceApp.get(applicationContext).iceAllatroGlue.updateFcmToken()
            sessionClosed = false
            viewModel.authCompleted()

            viewModel.onReservationSelected(tempReservationId!!)

            Session.getInstance()
                .updateMessages(applicationContext, AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            viewModel.startFlow()
        }

    }

    /**
     * The failure dialog's OK dismisses it and falls back to the normal flow instead of finishing.
     */
    override fun onDeepLinkAuthFailed() {
        val iceModalDialog = IceModalDialog()
        iceModalDialog.setMessage(getIceDescription(this, "deeplinkAuthenticationFailed"))
        iceModalDialog.setRedButton(getString(android.R.string.ok))
        iceModalDialog.setRedButtonClickListener {
            iceModalDialog.dismissAllowingStateLoss()
            viewModel.startFlow()
        }
        supportFragmentManager
            .beginTransaction()
            .apply {
                add(iceModalDialog, "IceModalDialog")
                commitAllowingStateLoss()
            }
    }

    companion object {
        /**
         * Intent extra keys read in onCreate to add a layout and hide the exit, back and logout
         * controls.
         */
        const val EXTRA_ADDITIONAL_LAYOUT_ID = "AdditionalLayoutId"
        const val EXTRA_NO_EXIT_OPTION = "NotShowExit"
        const val EXTRA_NO_BACK_NAVIGATION = "NotToShowBackNavigation"
        const val EXTRA_NO_LOGOUT_OPTION = "NotShowLogout"
        /**
         * Result code set only when back leaves the flow from its root screen.
         */
        const val RESULT_USER_FINISHED = RESULT_FIRST_USER + 1
        const val SYSTEM_FUNCTION = "Mobile Key"
        /**
         * Default tag for fragments shown without an explicit tag.
         */
        private const val MOBILE_KEY_FRAGMENT_TAG = "MOBILE_KEY_FRAGMENT_TAG"

        /**
         * JvmOverloads lets Java callers omit extras; when extras are given, they are copied into
         * the launch intent.
         */
        @JvmStatic
        @JvmOverloads
        fun startMobileKeyFlowActivity(context: Context, extras: Bundle? = null) {
            val intent = Intent(
                context,
                MobileKeyFlowActivity::class.java
            )

            extras?.let { intent.putExtras(it) }
            context.startActivity(intent)
        }
    }
}

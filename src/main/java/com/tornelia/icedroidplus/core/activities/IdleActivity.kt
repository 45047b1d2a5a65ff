/*
 * Runs an idle screen that rotates a background image and an ad carousel every 30 seconds, with a
 * side drawer that switches between messages and requests. onCreate wires the views and listeners,
 * and the view model's advertisingInfo feeds populateAdsPager, which rebuilds the pager only while
 * it is not being scrolled. onStart loads ads and the logo and starts the rotation. From then on,
 * loadNextBackgroundImage reposts itself through the shared main-thread handler. User drags,
 * onStop and new intents all touch that same handler, the image index and the userHadLeft flag,
 * and onDestroy removes the session and preference listeners that onCreate added.
 */
package com.tornelia.icedroidplus.core.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import androidx.activity.viewModels
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.tabs.TabLayout
import com.tornelia.android.widget.DateViewPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.adapters.IdleActivityFragmentAdapter
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.HomeInfo
import com.tornelia.icedroidplus.core.domain.HotelInformation
import com.tornelia.icedroidplus.core.fragments.MessagesFragment
import com.tornelia.icedroidplus.core.fragments.RequestFragment
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceImageManager
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager
import com.tornelia.icedroidplus.core.utility.Session
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener
import me.relex.circleindicator.CircleIndicator3
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class IdleActivity : BaseIceActivity() {

    companion object {
        /**
         * Thirty seconds, or 30000 ms, between automatic steps of the image and carousel rotation.
         */
        private val LOAD_NEXT_BACKGROUND_IMAGE_DELAY = TimeUnit.SECONDS.toMillis(30)

        /**
         * Finishes first, then starts a home/launcher intent with NEW_TASK and CLEAR_TOP. The
         * dashboard is the target only when the device is in-room and the dashboard is enabled;
         * otherwise MainIceActivity is launched.
         */
        fun exitIdleActivity(activity: IdleActivity) {
            activity.finish()
            activity.startActivity(Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setComponent(ComponentName(activity,
                    if (GlobalSettings.getInstance().isInRoomDevice &&
                        GlobalSettings.getInstance().dashboardEnabled)
                        DashboardIceActivity::class.java
                    else
                        MainIceActivity::class.java
                )))
        }
    }

    private val viewModel: IdleActivityViewModel by viewModels()

    private lateinit var screenCarouselPagerAdapter: IdleActivityFragmentAdapter
    private lateinit var messagesReadCache: SharedPreferences
    private lateinit var timeDisplay: DateViewPlus
    /**
     * All delayed posts of loadNextBackgroundImageDelayed go through this one handler, so
     * removeCallbacks on it cancels any pending step.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index into HomeImages for the next image; loadNextBackgroundImage resets it to 0 when the
     * list has shrunk below it.
     */
    private var currentBackgroundImageIndex = 0
    /**
     * Set in onStop so that a later onStart waits a full delay before rotating instead of
     * switching the image at once.
     */
    private var userHadLeft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_idle)

        // Any change to this store triggers messagesReadCacheObserver, which recounts unread
        // messages.
        messagesReadCache = getSharedPreferences(getString(R.string.messages_read_cache), Context.MODE_PRIVATE)
        timeDisplay = findViewById(R.id.timeClockView)
        updateTimeDisplay(GlobalSettings.getInstance().is24Hour())
        findViewById<ImageButton>(R.id.homeButton).setOnClickListener { exitIdleActivity(this) }
        findViewById<TextViewPlus>(R.id.messagesButton).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END))
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            else
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
        }

        // Keeps two pages on each side of the current one alive.
        @Suppress("MagicNumber")
        findViewById<ViewPager2>(R.id.screenCarouselView).offscreenPageLimit = 2
        screenCarouselPagerAdapter = IdleActivityFragmentAdapter(this)
        findViewById<ViewPager2>(R.id.screenCarouselView).adapter = screenCarouselPagerAdapter
        findViewById<ViewPager2>(R.id.screenCarouselView).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // True only during a real finger drag, so programmatic page changes and fake drags
            // never record an ad impression.
            private var trackNextPageChange = false

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        if (findViewById<ViewPager2>(R.id.screenCarouselView).isFakeDragging) {
                            trackNextPageChange = false
                        } else {
                            trackNextPageChange = true
                            // A user drag cancels the pending auto-advance; it is rescheduled once
                            // scrolling settles.
                            handler.removeCallbacks(loadNextBackgroundImageDelayed)
                        }
                    }
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        trackNextPageChange = false
                        handler.removeCallbacks(loadNextBackgroundImageDelayed)
                        // Every settle restarts a full delay, including the settle after an
                        // auto-advance, and removing first keeps only one pending step.
                        handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // The first page is not an ad, so ad indices are offset by one
                if (position > 0 && trackNextPageChange)
                    // For example, a drag that lands on position 3 records the impression of
                    // ads[2].
                    trackImpression(position - 1)
            }

            private fun trackImpression(index: Int) {
                val ads = viewModel.advertisingInfo.value ?: listOf()
                // Out-of-range indices, such as after the ad list shrank or when it is empty,
                // record nothing.
                if (index >= 0 && index < ads.size)
                    viewModel.recordAdImpression(ads[index])
            }
        })
        // The observer keeps the dots in step with adapter changes, and the indicator stays hidden
        // until populateAdsPager sees at least one ad.
        findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).setViewPager(findViewById(R.id.screenCarouselView))
        screenCarouselPagerAdapter.registerAdapterDataObserver(findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).adapterDataObserver)
        findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).visibility = View.GONE

        // Tab 0 shows MessagesFragment in idleDrawerPager and any other tab shows RequestFragment.
        // Fragments are found by tag so that existing ones are reattached rather than duplicated,
        // and the other fragment is detached so only one is shown.
        findViewById<TabLayout>(R.id.idleDrawerTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                var fragment = supportFragmentManager.findFragmentByTag("MessagesFragment")
                if (fragment == null)
                    fragment = MessagesFragment()
                var requestFragment = supportFragmentManager.findFragmentByTag("RequestFragment")
                if (requestFragment == null)
                    requestFragment = RequestFragment()
                val transaction = supportFragmentManager.beginTransaction()
                if (tab?.position == 0) {
                    if (fragment.isDetached)
                        transaction.attach(fragment)
                    else if (!fragment.isAdded)
                        transaction.add(R.id.idleDrawerPager, fragment, "MessagesFragment")
                    if (requestFragment.isAdded)
                        transaction.detach(requestFragment)
                } else {
                    if (requestFragment.isDetached)
                        transaction.attach(requestFragment)
                    else if (!requestFragment.isAdded)
                        transaction.add(R.id.idleDrawerPager, requestFragment, "RequestFragment")
                    if (fragment.isAdded)
                        transaction.detach(fragment)
                }
                transaction.commit()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting reapplies the same transaction, so selectTab(0) still shows messages
                // when tab 0 is already selected.
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
        findViewById<TabLayout>(R.id.idleDrawerTabs).selectTab(findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0))
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {

            }

            override fun onDrawerClosed(drawerView: View) {
                // Closing the drawer always returns it to the messages tab.
                findViewById<TabLayout>(R.id.idleDrawerTabs).selectTab(findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0))
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }
        })

        // Every emission of the ad list rebuilds the carousel.
        viewModel.advertisingInfo.observe(this, ::populateAdsPager)

        // Both this listener and the session listener are removed in onDestroy.
        messagesReadCache.registerOnSharedPreferenceChangeListener(messagesReadCacheObserver)

        Session.addOnSessionUpdatedListener(onSessionUpdatedListener)
    }

    /**
     * Rebuilds only while the pager is idle and remembers the current page. After the next layout
     * it restores that page, or falls back to page 0 if the new adapter is too short. For example,
     * if page 4 was showing and the new itemCount is 3, the pager jumps to 0 without animation.
     */
    private fun populateAdsPager(ads: List<AdvertisingInfo>) {
        if (findViewById<ViewPager2>(R.id.screenCarouselView).scrollState == ViewPager2.SCROLL_STATE_IDLE) {
            // User is not scrolling
            val currentItem = findViewById<ViewPager2>(R.id.screenCarouselView).currentItem
            screenCarouselPagerAdapter.displayAds(ads) {
                // Restore the current item once the view has been laid out again
                findViewById<ViewPager2>(R.id.screenCarouselView).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removed on the first layout change so the restore runs once.
                        view.removeOnLayoutChangeListener(this)
                        if (currentItem >= screenCarouselPagerAdapter.itemCount)
                            findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(0, false)
                        else
                            findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(currentItem, false)
                    }
                })
            }
            // The dots are shown only when there is at least one ad.
            findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).visibility = if (ads.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            // User is interacting with the viewpager, wait until it's idle again
            findViewById<ViewPager2>(R.id.screenCarouselView).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        // Posted rather than called directly because it runs inside a ViewPager2
                        // callback, which may not remove itself there; the rebuild happens after
                        // the pager finishes its own idle handling.
                        findViewById<ViewPager2>(R.id.screenCarouselView).post {
                            // The one-shot callback removes itself once posted, so each drag that
                            // ends triggers one deferred rebuild.
                            findViewById<ViewPager2>(R.id.screenCarouselView).unregisterOnPageChangeCallback(this)
                            // Reads the latest value rather than the list that arrived mid-drag,
                            // so several updates during one drag collapse into a single rebuild.
                            populateAdsPager(viewModel.advertisingInfo.value ?: listOf())
                        }
                    }
                }
            })
        }
    }

    /**
     * Views are looked up with findViewById where they are used, so nothing is cached here.
     */
    override fun getViews() {
    }

    override fun setIceDescriptions() {
        // The safe calls skip any view or tab that is missing. The tab labels follow the positions
        // the tab listener uses: 0 for messages, 1 for requests.
        findViewById<TextViewPlus>(R.id.messagesButton)?.text = IceDescriptions.get("idle", "messagesLabel")
        findViewById<TabLayout>(R.id.idleDrawerTabs)?.getTabAt(0)?.text = IceDescriptions.get("idle", "messagesLabel")
        findViewById<TabLayout>(R.id.idleDrawerTabs)?.getTabAt(1)?.text = IceDescriptions.get("idle", "requestsLabel")
    }

    override fun setListeners() {
    }

    public override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch fades the dim overlay back to fully transparent.
        findViewById<View>(R.id.dimoverlay).animate().alpha(0f)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadHotelLogo()
        // A missing extra counts as 1, and a null intent gives null, which falls to the else
        // branch. Flag 1 restarts the window timer. Flag 2 sets dim level 0, fades the overlay to
        // 0.9 only when darkOnTimeout is set, and closes the drawer. Any other value sets dim
        // level 2.
        val timeoutFlag = intent?.getIntExtra("timeoutFlag", 1)
        when {
            timeoutFlag == 1 -> IceTimeoutManager.getInstance().startWindowTimer(this, window)
            timeoutFlag == 2 -> {
                IceTimeoutManager.getInstance().setDimLevel(this, window, 0)
                if (GlobalSettings.getInstance().darkOnTimeout)
                    findViewById<View>(R.id.dimoverlay).animate().alpha(0.9f)
                else
                    findViewById<View>(R.id.dimoverlay).animate().alpha(0f)
                closeDrawers()
            }
            else -> IceTimeoutManager.getInstance().setDimLevel(this, window, 2)
        }
    }

    override fun onStart() {
        super.onStart()
        // Only devices that are not in-room reload the app on every start.
        if (!GlobalSettings.getInstance().isInRoomDevice) {
            reloadApp()
        }

        loadAds()
        loadHotelLogo()
        // On the first start the image changes at once; after returning from onStop the rotation
        // resumes only after a full delay.
        if (userHadLeft) {
            handler.removeCallbacks(loadNextBackgroundImageDelayed)
            handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
        } else
            loadNextBackgroundImage()
    }

    override fun onStop() {
        super.onStop()
        // Stops the rotation while the screen is not visible.
        handler.removeCallbacks(loadNextBackgroundImageDelayed)
        userHadLeft = true
    }

    override fun onBackPressed() {
        // Back closes an open drawer before the activity handles it.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END))
            closeDrawers()
        else
            super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        Session.removeOnSessionUpdatedListener(onSessionUpdatedListener)
        messagesReadCache.unregisterOnSharedPreferenceChangeListener(messagesReadCacheObserver)
    }

    /**
     * A positive count switches to the badged icon and puts the number on the messages tab. The
     * badge is shifted left by its own width. A count of zero or less removes the badge.
     */
    override fun handleMessagesUpdate(unreadCount: Int) {
        findViewById<TextViewPlus>(R.id.messagesButton).setCompoundDrawablesWithIntrinsicBounds(0,
            if (unreadCount > 0) R.drawable.ic_messages_with_badge else R.drawable.ic_messages_without_badge, 0, 0)

        if (unreadCount > 0) {
            findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0)?.orCreateBadge?.apply {
                badgeTextColor = mTheme.activeBgFontColor
                backgroundColor = mTheme.activeTextColor
                badgeGravity = BadgeDrawable.TOP_END
                horizontalOffset = -intrinsicWidth
                number = unreadCount
            }
        } else
            findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0)?.removeBadge()
    }

    private fun loadAds() {
        viewModel.loadAds()
    }

    private fun loadNextBackgroundImage() {
        // Loads the image at the index, then advances it. For example, with 3 images index 2 loads
        // the third one and becomes 3, and the next call wraps back to 0.
        val images = HomeInfo.getInstance().HomeImages
        if (images.isNotEmpty()) {
            if (currentBackgroundImageIndex >= images.size)
                currentBackgroundImageIndex = 0
            IceImageManager.getInstance().loadImage(this, images[currentBackgroundImageIndex].ImageXLarge, findViewById(R.id.backgroundImg), true)
            currentBackgroundImageIndex++
        }

        // Advance the carousel to the next page, wrapping around to the first one
        val itemCount = findViewById<ViewPager2>(R.id.screenCarouselView).adapter?.itemCount ?: 0
        // With fewer than two pages nothing moves. From the last page the pager jumps to 0 without
        // animation; otherwise it scrolls smoothly to the next page.
        if (itemCount > 1) {
            if (findViewById<ViewPager2>(R.id.screenCarouselView).currentItem >= itemCount - 1)
                findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(0, false)
            else
                findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(findViewById<ViewPager2>(R.id.screenCarouselView).currentItem + 1, true)
        }

        // Removing first keeps exactly one pending step, even when a page settle has already
        // scheduled one.
        handler.removeCallbacks(loadNextBackgroundImageDelayed)
        handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
    }

    private fun loadHotelLogo() {
        IceImageManager.getInstance().loadImage(this, HotelInformation.getInstance().logo, findViewById(R.id.hotelLogoView), 0)
    }

    private fun closeDrawers() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
    }

    /**
     * "HH:mm" gives 24-hour time such as 14:05, while "hh:mm a" gives 02:05 PM; updateClock
     * redraws at once.
     */
    fun updateTimeDisplay(use24Hour: Boolean) {
        if (use24Hour)
            timeDisplay.setDateString("HH:mm")
        else
            timeDisplay.setDateString("hh:mm a")
        timeDisplay.updateClock()
    }

    private val onSessionUpdatedListener = object : OnSessionUpdatedListener {
        override fun onSessionUpdated(success: Boolean) {
            // Both callbacks are moved to the UI thread with runOnUiThread before reloading ads.
            runOnUiThread { loadAds() }
        }

        override fun onGuestUserUnavailable() {
            runOnUiThread {
                // Clears the shared ad list before reloading, so ads from the unavailable guest
                // are not shown again.
                AdvertisingInfo.advertisings = listOf()
                loadAds()
            }
        }
    }

    private val loadNextBackgroundImageDelayed = Runnable { loadNextBackgroundImage() }

    /**
     * Ignores which key changed and recounts on a background thread, then posts the count to the
     * UI thread because handleMessagesUpdate changes views.
     */
    private val messagesReadCacheObserver = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        thread {
            val establishedCount = Session.getInstance().getMessageUnreadCount(applicationContext)
            runOnUiThread { handleMessagesUpdate(establishedCount) }
        }
    }

}

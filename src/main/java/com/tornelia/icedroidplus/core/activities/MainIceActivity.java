/*
 * Runs the app's home screen. It hosts the main menu fragment (a tablet or phone variant), a
 * profile panel revealed by moving the content left by drag or tap, a rotating background image
 * and a rotating advert banner, plus weather and battery indicators on tablets. On tablet, opening
 * a submenu pushes a title, a menu weight key and an image onto three stacks, and the back
 * animation pops all three together, so the header, menu height and background return in step.
 * Image (30 s) and advert (10 s) timers run on a main-looper handler through weakly referenced
 * runnables; lifecycle and fetch callbacks post them, and onPause, onStop and onDestroy remove
 * them. Intent extras and deep links are applied to the menu once its fragment reports its data
 * loaded, or at once in onNewIntent.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tornelia.android.widget.ActiveImageButton;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.fragments.AllMenusFragment;
import com.tornelia.icedroidplus.core.fragments.AnnouncementDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.MainMenuFragment;
import com.tornelia.icedroidplus.core.fragments.MainPhoneMenuFragment;
import com.tornelia.icedroidplus.core.fragments.MainTabletMenuFragment;
import com.tornelia.icedroidplus.core.fragments.NavigationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ProfileFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyButtonHelper;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnCloseClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimationListener;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder;
import com.tornelia.icedroidplus.core.widget.NewMessagesPopupWindow;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Home-screen activity. Implementing OnCloseClickListener lets whatever is handed this activity as
 * that listener slide the profile panel closed through onCloseClick.
 */
@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions", "deprecation"})
public class MainIceActivity extends BaseIceActivity implements OnCloseClickListener {
    // Log tag, also passed to enableBatteryMonitor in onResume.
    public static final String TAG = "MainIceActivity";

    // These three are keys, not fractions: getMenuWeight turns FULL_SCREEN_WEIGHT into the
    // viewport height minus the guest info bar, MENU_WEIGHT into the menu_height_weight dimension
    // and INFO_WEIGHT into info_height_weight. mCurrentMenuWeight and mSizeStack hold these keys,
    // and the == comparisons on them rely on the exact declared values being stored.
    public static final float FULL_SCREEN_WEIGHT = 1;
    public static final float MENU_WEIGHT = 2;
    public static final float INFO_WEIGHT = 3;

    // CLOSED_WEIGHT has two roles: as a menu key getMenuWeight maps it to 0, and as
    // mCurrentProfileWeight it marks the profile panel as closed. The two profile values are real
    // fractions of the viewport width, used both for the panel width and for how far left the
    // content slides; on a 1000 px wide portrait screen the content moves to -900.
    public static final float CLOSED_WEIGHT = 0;
    public static final float PROFILE_WEIGHT_LANDSCAPE = 0.6f;
    public static final float PROFILE_WEIGHT_PORTRAIT = 0.9f;

    // Views
    private LinearLayout mMainLayoutContentWrapper;
    private RelativeLayout mMainLayoutContentParent;
    // Assigned only in initTablet, so it stays null on phones; onConfigurationChanged and
    // animateMenu, which touch it, are reached only on tablet paths.
    private ViewGroup mMainLayoutContent; // tablets only
    private RelativeLayout mMainLayoutHeader;
    // Profile panel container. getViews starts it at alpha 0 and GONE; openProfile, closeProfile
    // and the drag listeners move it between alpha 0 with scale 0.75 (closed) and alpha 1 with
    // scale 1 (open).
    private RelativeLayout mMainLayoutProfile;
    // Shown only while the profile is open: openProfile shows it and closeProfile hides it when
    // its slide ends. Its touch listener is mCloseBasementTouchListener, so drags on it slide the
    // panel back.
    private FrameLayout mModalOverlay;
    // Dimming layer over the content; its alpha runs from 0 when closed to 0.8 when fully open.
    private FrameLayout mFadingOverlay;

    private TextView mGuestName;
    private TextView mRoom;
    private LinearLayout mGuestInfo;
    private ImageButton mBackButton;
    private TextSwitcher mTitle;

    private ImageSwitcher mMainImage;

    private TextSwitcher mAnnouncementTitle;
    private TextSwitcher mAnnouncementSubtitle;
    private ViewGroup mAnnouncement;
    private ActiveImageButton mAnnouncementClose;

    private RelativeLayout mImageContainer; // tablets only
    private ImageView mLogo;

    private Button mHiddenSettings;
    private ImageButton mDashboardQuickLaunchButton; // only used on tablet layout
    private ButtonPlus mWeatherQuickLaunchButton; // only used on tablet layout

    private View mTopBar; // only used on tablet layout

    private ImageView mBatteryLevelIndicator; // only used on tablet layout
    private ImageView mBatteryChargeIndicator; // only used on tablet layout

    // Read from the intent in onCreate; getViews opens the profile once for it and then clears it.
    private boolean mNavigateToMessages;
    // True when the intent asks for it or the activity is not the root of its task. On tablet it
    // reveals the back button at the home level, and it makes the back animation leave the button
    // visible when the last fragment is popped.
    private boolean mEnableActivityBackNavigation;

    // Built from the intent data on a fresh start or in onNewIntent, restored from saved state
    // under "deep-link-stack" after recreation, and null when the launching intent carried no
    // data.
    @Nullable
    private DeepLinkStack deepLinkStack;

    // Left null when the intent sets "noMobileKeyButton", so every use checks for null first.
    private MobileKeyButtonHelper mkbHelper;

    // Holds the string HomeInfo.getImage returned for the current rotation step, which is then
    // passed to pushImage.
    private String mCurrentHomeBitmap;

    // Stacks
    private final Deque<String> mImageStack = new LinkedList<>();
    // Each deque keeps the current level at its head, since push and pop work on the head. On
    // tablet, opening a submenu pushes onto mTitleStack, mSizeStack and mImageStack together and
    // onBackPressed pops all three, so the header title, menu height and background image step
    // back in the same order.
    private final Deque<String> mTitleStack = new LinkedList<>();
    // Holds menu weight keys, and mCurrentMenuWeight mirrors its head. initTablet pushes
    // MENU_WEIGHT as the bottom entry, so the first back from a submenu restores the standard menu
    // height.
    private final Deque<Float> mSizeStack = new LinkedList<>();

    // Indexes
    private int mAnnouncementIndex = 0;
    // mImageIndex is the next HomeImages entry to show and wraps to 0 after the last.
    // mAnnouncementIndex is the advert currently shown; the fetch task sets it to -1 so the first
    // run of mAnnouncementRunnable advances it to 0.
    private int mImageIndex = 0;

    // Set true once the fetch returns at least one advert. Cleared when the user closes the banner
    // or a phone submenu opens, and set again when the phone back stack empties.
    private boolean mAnnouncementsRunning;

    // Key for getMenuWeight. It starts as closed (height 0) and initTablet sets it to MENU_WEIGHT
    // through pushSize.
    private float mCurrentMenuWeight = CLOSED_WEIGHT;
    // CLOSED_WEIGHT while the profile panel is closed, otherwise the current orientation's profile
    // fraction. Back handling, the key button callback and the messages popup read it to tell
    // whether the profile is open.
    private float mCurrentProfileWeight = CLOSED_WEIGHT;

    // State
    private boolean mInitialized;

    // Gesture detection
    private float mXOrigin = 0;
    // mXOrigin is the raw x of the finger at ACTION_DOWN. mXMax is the negative profile width in
    // pixels and marks the fully open position, e.g. -600 on a 1000 px wide landscape viewport.
    private float mXMax = 0;

    // Handler
    private final Handler mHandler = new MainHandler(this);

    // Shows the next eligible advert and reports its impression. An advert is eligible when
    // allImpressions is set or it still has perUser impressions left. Once one is shown, the
    // runnable reschedules itself 10 s later if there is more than one advert; an ineligible entry
    // is skipped by posting itself again at once to test the next one.
    private final Runnable mAnnouncementRunnable = new MainRunnable(this) {
        @Override
        public void execute(final MainIceActivity activity) {
            // Views are bound in getViews; until then there is nothing to update.
            if (activity.mAnnouncementTitle == null || activity.mAnnouncementSubtitle == null) {
                return;
            }

            final List<AdvertisingInfo> advertisings = AdvertisingInfo.advertisings;

            // Wraps around: with three adverts an index of 2 becomes 0, and the -1 set after a
            // fetch becomes 0. With an empty list size - 1 is -1, so any index becomes 0.
            activity.mAnnouncementIndex =
                        activity.mAnnouncementIndex >= advertisings.size() - 1 ? 0
                            : activity.mAnnouncementIndex + 1;

            // The size check keeps an empty list from being indexed at 0.
            if (advertisings.size() > activity.mAnnouncementIndex &&
                    (advertisings.get(activity.mAnnouncementIndex).allImpressions ||
                            advertisings.get(activity.mAnnouncementIndex).perUser > 0)) {
                // perUser is decremented even for allImpressions adverts, where it has no effect
                // on eligibility.
                advertisings.get(activity.mAnnouncementIndex).perUser--;

                activity.mAnnouncement.setVisibility(View.VISIBLE);
                activity.mAnnouncementTitle.setText(advertisings.get(activity.mAnnouncementIndex).title);
                activity.mAnnouncementSubtitle.setText(advertisings.get(activity.mAnnouncementIndex).subtitle);

                // The index is passed as a task parameter, so the background request reports the
                // advert chosen now even if mAnnouncementIndex moves before the task runs.
                new AsyncTask<Integer, Object, Object>() {
                    @Override
                    protected Object doInBackground(Integer... params) {
                        // Re-checks the index against the captured list before building the
                        // request body.
                        if (!advertisings.isEmpty() && advertisings.size() > params[0]) {
                            XMLRequestBuilder builder = new XMLRequestBuilder();
                            builder.writeTag("GuestId", activity.user.guestUserId);
                            builder.writeTag("LanguageId", activity.language.mId);
                            builder.startTag("AdvertisingInfo")
                                    .startTag("Advertising");
                            builder.writeTag("AdvertisingId", advertisings.get(params[0]).advertisingId);
                            builder.writeTag("AdvertisingName", advertisings.get(params[0]).advertisingName);
                            builder.writeTag("AdImpression", "1");
                            builder.endTag("Advertising")
                                    .endTag("AdvertisingInfo");

                            // The impression XML (guest, language, advert id and name, one
                            // impression) is posted to the SaveAdvertisingView endpoint under the
                            // configured service URL; the response is not read.
                            String url = GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingView";
                            Utility.makeCallXML(url, builder.toString());
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.mAnnouncementIndex);

                // onResume and updateAnnouncementsVisibility also post this runnable, so removing
                // first collapses duplicate posts into one pending copy each time it runs.
                activity.mHandler.removeCallbacks(mAnnouncementRunnable);
                if (advertisings.size() > 1) {
                    activity.mHandler.postDelayed(mAnnouncementRunnable, 10000);
                }
            } else {
                // A skipped entry leaves the banner showing the previous advert; with a single
                // advert nothing further is scheduled.
                activity.mHandler.removeCallbacks(mAnnouncementRunnable);
                if (advertisings.size() > 1) {
                    activity.mHandler.post(mAnnouncementRunnable);
                }
            }
        }
    };
    // Advances the home background every 30 s. It replaces the image only while the image stack
    // holds at most the home entry, so a submenu's image is not overwritten and mImageIndex does
    // not advance meanwhile. It still reschedules itself whenever there is more than one home
    // image.
    private final Runnable mImageRotationRunnable = new MainRunnable(this) {
        @Override
        public void execute(MainIceActivity activity) {
            try {
                activity.mCurrentHomeBitmap = HomeInfo.getInstance().getImage(activity.mImageIndex);

                if (activity.mImageStack == null || activity.mImageStack.size() <= 1) {
                    activity.pushImage(activity.mCurrentHomeBitmap, true);

                    // Wraps to 0 after the last home image: with three images the order is 0, 1,
                    // 2, 0.
                    activity.mImageIndex = activity.mImageIndex == HomeInfo.getInstance().HomeImages.size() - 1 ? 0
                            : activity.mImageIndex + 1;
                }

                // Removing first collapses the posts from onStart and onResume into one pending
                // copy.
                activity.mHandler.removeCallbacks(mImageRotationRunnable);
                if (HomeInfo.getInstance().HomeImages.size() > 1) {
                    activity.mHandler.postDelayed(mImageRotationRunnable, 30000);
                }
            } catch (Exception e1) {
                IceLogger.e(TAG, "Failure", e1);
            }
        }
    };

    // Touch listeners
    private final View.OnTouchListener mOpenBasementTouchListener = new View.OnTouchListener() {

        // Drag-to-open for the profile panel, attached to the main image on tablet and to the
        // gesture overlay on phone. The content follows the finger leftward while the panel's
        // alpha and scale and the overlay's alpha grow with the fraction dragged. On release the
        // panel opens if the drag passed half the panel width, otherwise it closes.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            // Masking strips the pointer-index bits so only the action code is compared.
            int actionCode = action & MotionEvent.ACTION_MASK;

            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    // Show the overlay and compute the maximum drag distance
                    mFadingOverlay.setVisibility(View.VISIBLE);

                    // Recomputed on each touch-down, so a width change after rotation is picked
                    // up.
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        // Use 60% size in landscape
                        mXMax = -1 * (Utility.getViewportWidth(context) * PROFILE_WEIGHT_LANDSCAPE);
                    } else {
                        // Use 90% size in portrait
                        mXMax = -1 * (Utility.getViewportWidth(context) * PROFILE_WEIGHT_PORTRAIT);
                    }

                    // getRawX is in screen coordinates, so it is unaffected by setX moving views
                    // during the drag.
                    mXOrigin = event.getRawX();

                    mMainLayoutProfile.setVisibility(View.VISIBLE);

                    break;
                case MotionEvent.ACTION_UP:
                    // Check the delta between raw-x and origin-x
                    float halfWay = mXMax / 2;

                    // Both values are negative: with mXMax -900 halfway is -450, so a release
                    // after 500 px to the left (-500) opens and one after 300 px (-300) closes.
                    if (event.getRawX() - mXOrigin < halfWay) {
                        openProfile();
                    } else {
                        closeProfile();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Grabs the raw-x and sets the translation of the content parent to this amount
                    float delta = event.getRawX() - mXOrigin;

                    // Each value comes from the dragged fraction f = |delta| / |mXMax|: panel
                    // alpha f, overlay alpha 0.8f, scale 0.75 + 0.25f. Dragging 450 of 900 px
                    // gives alpha 0.5, overlay 0.4 and scale 0.875.
                    float alpha = Math.abs(delta) / Math.abs(mXMax);
                    float overlayAlpha = Math.abs(delta) / Math.abs(mXMax) * 0.8f;
                    float scale = Math.abs(delta) / Math.abs(mXMax) * 0.25f + 0.75f;

                    // Leftward drags inside the range track the finger, drags beyond it clamp at
                    // the fully open state, and any rightward position resets to the closed state.
                    if (delta < 0) {
                        if (delta > mXMax) {
                            mMainLayoutContentParent.setX(delta);
                            mMainLayoutProfile.setAlpha(alpha);
                            mMainLayoutProfile.setScaleX(scale);
                            mMainLayoutProfile.setScaleY(scale);
                            mFadingOverlay.setAlpha(overlayAlpha);
                        } else {
                            mMainLayoutContentParent.setX(mXMax);
                            mMainLayoutProfile.setAlpha(1f);
                            mMainLayoutProfile.setScaleX(1f);
                            mMainLayoutProfile.setScaleY(1f);
                            mFadingOverlay.setAlpha(0.8f);
                        }
                    } else {
                        mMainLayoutContentParent.setX(0);
                        mMainLayoutProfile.setAlpha(0f);
                        mMainLayoutProfile.setScaleX(0.75f);
                        mMainLayoutProfile.setScaleY(0.75f);
                        mFadingOverlay.setAlpha(0f);
                    }
                    break;
            }

            // Returning true, including for ACTION_DOWN, keeps the move and up events of the
            // gesture coming to this listener.
            return true;
        }
    };
    // Drag-to-close on the modal overlay while the profile is open. Positions are measured from
    // the open position, prevPos = mXMax + delta, so dragging right lowers the fraction shown.
    private final View.OnTouchListener mCloseBasementTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;

            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        // Use 60% size in landscape
                        mXMax = -1 * (Utility.getViewportWidth(context) * PROFILE_WEIGHT_LANDSCAPE);
                    } else {
                        // Use 90% size in portrait
                        mXMax = -1 * (Utility.getViewportWidth(context) * PROFILE_WEIGHT_PORTRAIT);
                    }

                    // Get the current raw-x
                    mXOrigin = event.getRawX();

                    mMainLayoutProfile.setVisibility(View.VISIBLE);

                    break;
                case MotionEvent.ACTION_UP: {
                    float delta = event.getRawX() - mXOrigin;
                    // prevPos is where the content would sit; it starts at mXMax because the panel
                    // is open when this gesture begins.
                    float prevPos = mXMax + delta;

                    // Check the delta between raw-x and origin-x
                    if (prevPos < mXMax) {
                        openProfile();
                    }
                    // Else, check if raw-x is equal to origin-x
                    else if (event.getRawX() == mXOrigin) {
                        closeProfile();
                    }
                    // Else, animate the view to target position
                    else {
                        closeProfile();
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    float delta = event.getRawX() - mXOrigin;
                    float prevPos = mXMax + delta;

                    // Fraction from prevPos: with mXMax -900 and a 300 px drag right, prevPos is
                    // -600, giving alpha 0.667, overlay 0.533 and scale about 0.917.
                    float alpha = Math.abs(prevPos) / Math.abs(mXMax);
                    float overlayAlpha = Math.abs(prevPos) / Math.abs(mXMax) * 0.8f;
                    float scale = Math.abs(prevPos) / Math.abs(mXMax) * 0.25f + 0.75f;

                    // Same three cases as the open listener, applied to prevPos.
                    if (prevPos < 0) {
                        if (prevPos > mXMax) {
                            mMainLayoutContentParent.setX(prevPos);
                            mMainLayoutProfile.setAlpha(alpha);
                            mMainLayoutProfile.setScaleX(scale);
                            mMainLayoutProfile.setScaleY(scale);
                            mFadingOverlay.setAlpha(overlayAlpha);
                        } else {
                            mMainLayoutContentParent.setX(mXMax);
                            mMainLayoutProfile.setAlpha(1f);
                            mMainLayoutProfile.setScaleX(1f);
                            mMainLayoutProfile.setScaleY(1f);
                            mFadingOverlay.setAlpha(0.8f);
                        }
                    } else {
                        mMainLayoutContentParent.setX(0);
                        mMainLayoutProfile.setAlpha(0f);
                        mMainLayoutProfile.setScaleX(0.75f);
                        mMainLayoutProfile.setScaleY(0.75f);
                        mFadingOverlay.setAlpha(0f);
                    }
                }
            }

            return true;
        }
    };

    // Battery status monitor
    private final BatteryStatusMonitor.BatteryStatusListener mBatteryStatusListener = new BatteryStatusMonitor.BatteryStatusListener() {
        // Maps battery levels 1 to 4 onto the 25, 50, 75 and 100 percent icons; any other level
        // keeps the current icon. The charge icon shows while plugged in. onResume registers this
        // and onPause disables it, both only on tablets, where the indicator views are bound.
        @Override
        public void onBatteryStatusChanged(int level, boolean plugged) {
            switch (level) {
                case 1: {
                    IceImageManager.getInstance()
                            .picasso(context)
                            .load(R.drawable.battery_25_light)
                            .into(mBatteryLevelIndicator); // set battery image
                }
                break;
                case 2: {
                    IceImageManager.getInstance()
                            .picasso(context)
                            .load(R.drawable.battery_50_light)
                            .into(mBatteryLevelIndicator); // set battery image
                }
                break;
                case 3: {
                    IceImageManager.getInstance()
                            .picasso(context)
                            .load(R.drawable.battery_75_light)
                            .into(mBatteryLevelIndicator); // set battery image
                }
                break;
                case 4: {
                    IceImageManager.getInstance()
                            .picasso(context)
                            .load(R.drawable.battery_100_light)
                            .into(mBatteryLevelIndicator); // set battery image
                }
                break;
                default:
                    break;
            }

            mBatteryChargeIndicator.setVisibility(plugged ? View.VISIBLE : View.INVISIBLE);
        }
    };

    // Tasks
    private final AsyncTask mSetupAnnouncementTask = new AsyncTask<Object, Object, Object>() {
        // Fetches the guest's adverts off the main thread and parses them into
        // AdvertisingInfo.advertisings when the call succeeds, then starts the banner rotation on
        // the main thread if any arrived. An AsyncTask instance can run only once, and onStart
        // runs this one only on the first start, guarded by mInitialized.
        @Override
        protected Object doInBackground(Object... params) {
            JSONBuilder builder = new JSONBuilder();
            builder.addField("guestId", user.guestUserId);
            builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
            builder.addField("ifInternet", "0");
            builder.addField("device", GlobalSettings.getInstance().deviceId);

            String url = GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/getUserAdvertisings";

            ServiceResponse response = Utility.post(url, builder.toString());

            if (response.success()) {
                AdvertisingInfo.parseJson(response.mResponse);
            }

            // Reset whether or not the call succeeded, so the first runnable run starts at index
            // 0.
            mAnnouncementIndex = -1;

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            List<AdvertisingInfo> advertisings = AdvertisingInfo.advertisings;
            if (advertisings != null && advertisings.size() > 0) {
                mHandler.post(mAnnouncementRunnable);
                mAnnouncementsRunning = true;
            }
        }
    };

    // Session listeners
    private final OnSessionUpdatedListener sessionUpdateListener = new OnSessionUpdatedListener() {
        // Any update dismisses the new-messages popup, posted through the main-looper handler so
        // the view work runs on the main thread.
        @Override
        public void onMessagesUpdated(boolean updated, int numberOfNewMessages) {
            if (updated) {
                mHandler.post(MainIceActivity.this::dismissNewMessagesPopup);
            }
        }

        @Override
        public void onMenusUpdated(boolean updated) {

        }
    };

    // Reads the launch flags, calls reloadApp when home images are missing, inflates the main
    // layout through the base class, sets a default temperature scale when none is cached, creates
    // the key button helper and sets up the deep link stack. reloadApp does not end this method,
    // so the later steps still run.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mEnableActivityBackNavigation = getIntent().getBooleanExtra("enableActivityBackNavigation", false) || !isTaskRoot();
        mNavigateToMessages = getIntent().getBooleanExtra("navigateToMessages", false);

        if (HomeInfo.getInstance() == null || HomeInfo.getInstance().HomeImages == null) {
            IceLogger.d(TAG, "Home images is null");
            reloadApp();
        }

        super.onCreate(savedInstanceState, R.layout.main);

        if (IceCache.get(context, "users_preferred_weather_unit", null) == null) {
            Utility.setDefaultTempScale(context);
        }

        if (!getIntent().getBooleanExtra("noMobileKeyButton", false)) {
            mkbHelper = new MobileKeyButtonHelper();
            mkbHelper.create(this, false, findViewById(R.id.MainLayout_FAB_Root));
        }

        // On recreation the saved stack is restored rather than rebuilt from the intent, which
        // keeps its record of consumed entries.
        if (savedInstanceState == null) {
            if (getIntent().getData() != null) {
                deepLinkStack = new DeepLinkStack(getIntent().getData());
            }
        } else if (savedInstanceState.containsKey("deep-link-stack")) {
            deepLinkStack = savedInstanceState.getParcelable("deep-link-stack");
        }
    }

    // Swaps in the new intent so later getIntent reads, such as navigateToMenu, see it, and
    // replaces the deep link stack. If the menu fragment already exists its target opens now;
    // otherwise the fragment's data-loaded callback opens it later.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.getData() == null) {
            deepLinkStack = null;
        } else {
            deepLinkStack = new DeepLinkStack(intent.getData());
        }

        MainMenuFragment fragment = ((MainMenuFragment) getSupportFragmentManager().findFragmentByTag("MainMenuFragment"));
        if (fragment != null) {
            openTargetMenuFromIntent(fragment);
        }
    }

    // First start only: begins the home image rotation, empties the advert list so the banner has
    // nothing until the fetch returns, launches the fetch and may play the welcome video. Every
    // start refreshes the key button and registers the session listener, which onStop removes.
    @Override
    protected void onStart() {
        // A launch straight into a target menu while still on the home title and image skips the
        // welcome video.
        boolean skipAutoplayFeature = !TextUtils.isEmpty(getIntent().getStringExtra("navigateToMenu")) // launched with a target menu
                && mTitleStack.size() <= 1 // if we're on the welcome title
                && mImageStack.size() <= 1; // if we're showing the home image

        super.onStart();

        if (!mInitialized) {
            if (HomeInfo.getInstance().HomeImages.size() > 0) {
                mHandler.post(mImageRotationRunnable);
            }

            AdvertisingInfo.advertisings = Collections.emptyList();
            mSetupAnnouncementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (!skipAutoplayFeature && !TextUtils.isEmpty(user.homeVideo) && GlobalSettings.getInstance().playWelcomeVideo) {
                // With alwaysPlayWelcomeVideo the video plays on every first start; otherwise it
                // plays only when the cached video id or guest id differs from the current one.
                if (GlobalSettings.getInstance().alwaysPlayWelcomeVideo) {// plays video all the time
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isWelcomeVideo", true);
                    bundle.putString("url", user.homeVideo);
                    VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                    videoDialogFragment.setArguments(bundle);
                    videoDialogFragment.show(getSupportFragmentManager(), "VideoDialogFragment");
                } else { // doesnt always play video
                    String lastWelcomerVideoID = IceCache.get(context, "welcomeVideoID", "");
                    String lastWelcomerVideoUser = IceCache.get(context, "welcomeVideoUser", "");

                    if (!user.homeVideoId.equals(lastWelcomerVideoID) || !user.guestUserId.equals(lastWelcomerVideoUser)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isWelcomeVideo", true);
                        bundle.putString("url", user.homeVideo);
                        VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                        videoDialogFragment.setArguments(bundle);
                        videoDialogFragment.show(getSupportFragmentManager(), "VideoDialogFragment");
                    }
                }
            }

            mInitialized = true;
        }

        refreshMkbVisibility();

        Session.addOnSessionUpdatedListener(sessionUpdateListener);
        // Posting a synthetic update (updated true, count -1) dismisses any popup left from before
        // the stop.
        mHandler.post(() -> sessionUpdateListener.onMessagesUpdated(true, -1));
    }

    // On the home level, or when the visible fragment is the main menu or the all-menus list, the
    // key button refreshes its reservations with a callback that closes an open profile; on any
    // other screen it is collapsed and hidden. The phone fragment stack container is checked
    // first, then the tablet content container.
    private void refreshMkbVisibility() {
        if (mkbHelper != null) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mkbHelper.refreshReservations(() -> {
                    if (mCurrentProfileWeight != CLOSED_WEIGHT) {
                        closeProfile();
                    }
                    return null;
                });
            } else {
                Fragment attachedFragment = getSupportFragmentManager().findFragmentById(R.id.MainLayout_FragmentStack);
                if (attachedFragment == null) {
                    attachedFragment = getSupportFragmentManager().findFragmentById(R.id.MainLayout_ContentFragment);
                }

                if (!(attachedFragment instanceof MainMenuFragment) && !(attachedFragment instanceof AllMenusFragment)) {
                    mkbHelper.collapseAndHide();
                } else {
                    mkbHelper.refreshReservations(() -> {
                        if (mCurrentProfileWeight != CLOSED_WEIGHT) {
                            closeProfile();
                        }
                        return null;
                    });
                }
            }
        }
    }

    // The rotation runnable is reposted without a check because onPause removed it; announcements
    // resume only if still running. Weather is refreshed and, on tablets, the battery monitor
    // re-enabled.
    @Override
    protected void onResume() {
        super.onResume();

        mHandler.post(mImageRotationRunnable);

        List<AdvertisingInfo> advertisings = AdvertisingInfo.advertisings;
        if (mAnnouncementsRunning && advertisings != null && advertisings.size() > 0) {
            mHandler.post(mAnnouncementRunnable);
        }

        updateWeather();

        if (Utility.isTabletDevice(context)) {
            BatteryStatusMonitor.getInstance(context).enableBatteryMonitor(TAG, mBatteryStatusListener);
        }
    }

    // Stops both timers and the battery monitor, and collapses the key button without animation so
    // it is closed when the screen returns.
    @Override
    protected void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mAnnouncementRunnable);
        mHandler.removeCallbacks(mImageRotationRunnable);

        if (Utility.isTabletDevice(context) && BatteryStatusMonitor.getInstance() != null) {
            BatteryStatusMonitor.getInstance().disableMonitor();
        }

        if (mkbHelper != null) {
            mkbHelper.collapseWithoutAnimation();
        }
    }

    // Unregisters the session listener added in onStart.
    @Override
    protected void onStop() {
        super.onStop();

        mHandler.removeCallbacks(mAnnouncementRunnable);
        mHandler.removeCallbacks(mImageRotationRunnable);

        Session.removeOnSessionUpdatedListener(sessionUpdateListener);
    }

    // Callbacks are removed again here and the key button helper released.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacks(mAnnouncementRunnable);
        mHandler.removeCallbacks(mImageRotationRunnable);

        if (mkbHelper != null) {
            mkbHelper.destroy();
        }
    }

    // Tablet only. The menu wrapper height and the content and image positions are recomputed from
    // the new viewport height. An open profile flips between the landscape and portrait fractions,
    // so turning from portrait to landscape on a 1280 px wide viewport moves the content to -768;
    // a closed profile gets width 0 and x 0. loadProfile then replaces the profile fragment and
    // sets the panel width for the current orientation.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // adjust the menu wrapper size
        if (Utility.isTabletDevice(this)) {
            float viewportHeight = Utility.getViewportHeight(this);
            mMainLayoutContentWrapper.getLayoutParams().height =
                    Math.round(viewportHeight * getMenuWeight(mCurrentMenuWeight));

            mMainLayoutContentWrapper.requestLayout();

            // adjust the y position of the menu content layout
            mMainLayoutContent.setY(
                    Math.round(viewportHeight * (1 - getMenuWeight(mCurrentMenuWeight))) - mGuestInfo.getHeight());

            // The image container rises by half the menu height: an 800 px viewport and fraction
            // 0.4 give -160.
            mImageContainer.setY(Math.round(viewportHeight * (getMenuWeight(mCurrentMenuWeight) * -0.5f)));

            float newWeight = CLOSED_WEIGHT;

            if (mCurrentProfileWeight == PROFILE_WEIGHT_LANDSCAPE) {
                newWeight = mCurrentProfileWeight = PROFILE_WEIGHT_PORTRAIT;
            } else if (mCurrentProfileWeight == PROFILE_WEIGHT_PORTRAIT) {
                newWeight = mCurrentProfileWeight = PROFILE_WEIGHT_LANDSCAPE;
            }

            mMainLayoutProfile.getLayoutParams().width = Math.round(Utility.getViewportWidth(context) * newWeight);
            mMainLayoutProfile.requestLayout();

            mMainLayoutContentParent.setX(-Utility.getViewportWidth(context) * newWeight);

            loadProfile();

            if (mGuestName != null && mRoom != null) {
                // The resource flag overrides the visibility set in initTablet.
                if (!getResources().getBoolean(R.bool.display_guest_name_on_main)) {
                    mGuestName.setVisibility(View.GONE);
                    mRoom.setVisibility(View.GONE);
                } else {
                    mGuestName.setVisibility(View.VISIBLE);
                    mRoom.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Only a non-null stack is saved; onCreate restores it from the same key.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (deepLinkStack != null) {
            outState.putParcelable("deep-link-stack", deepLinkStack);
        }
    }

    @Override
    public void onCloseClick(View view) {
        closeProfile();
    }

    // Applies the phone theme gradients, then loads the phone menu.
    private void initPhone() {
        mMainLayoutContentParent.setBackground(mTheme.colorServicesBgGradient(context));
        mMainLayoutHeader.setBackground(mTheme.colorHeaderBgGradient(context));
        mAnnouncement.setBackground(mTheme.colorAnnouncementBgGradient(context));

        loadMainMenuPhone();
    }

    // Binds the tablet-only views, applies theme backgrounds and sets up the header. Guest name
    // and room are hidden for global users or when the display resource is off; both quick-launch
    // buttons start hidden, the weather one until updateWeather succeeds. MENU_WEIGHT is pushed as
    // the base menu size before the content and image containers are positioned, then the tablet
    // menu is loaded.
    private void initTablet() {
        mMainLayoutContent = findViewById(R.id.MainLayout_Content);
        mImageContainer = findViewById(R.id.MainLayout_ImageContainer);

        mAnnouncement.setBackground(mTheme.colorAnnouncementBgGradientTrans(context));
        findViewById(R.id.MainLayout_FragmentBg).setBackground(mTheme.colorServicesBgGradient(context));

        mGuestName = findViewById(R.id.MainLayout_GuestName);
        mGuestName.setVisibility(GlobalSettings.getInstance().isGlobalUser ? View.GONE : View.VISIBLE);
        mGuestName.setText(user.guestName);

        mRoom = findViewById(R.id.MainLayout_Room);
        mRoom.setVisibility(GlobalSettings.getInstance().isGlobalUser ? View.GONE : View.VISIBLE);
        mRoom.setText(user.roomNo);

        if (!getResources().getBoolean(R.bool.display_guest_name_on_main)) {
            mGuestName.setVisibility(View.GONE);
            mRoom.setVisibility(View.GONE);
        }

        mGuestInfo = findViewById(R.id.MainLayout_GuestInfo);
        mGuestInfo.setBackground(mTheme.blackTransGradient(context));

        mDashboardQuickLaunchButton = findViewById(R.id.MainLayout_DashboardQuickLaunch);
        mDashboardQuickLaunchButton.setImageDrawable(mTheme.dashboardSelector(context));
        mDashboardQuickLaunchButton.setVisibility(View.GONE);


        mWeatherQuickLaunchButton = findViewById(R.id.MainLayout_WeatherQuickLaunch);
        mWeatherQuickLaunchButton.setVisibility(View.GONE); // hide until weather is loaded

        mBackButton = findViewById(R.id.MainLayout_Back);
        mBackButton.setImageDrawable(mTheme.navBackButtonSelector(context));

        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeInAnimation.setDuration(250);
        fadeOutAnimation.setDuration(250);

        fadeInAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);

                // After the title fades in, a hidden back button is revealed when activity back
                // navigation is on: title and button slide right by the button width plus its left
                // margin and the button fades in.
                if (mEnableActivityBackNavigation && mBackButton.getAlpha() == 0f) { // back button is hidden
                    mTitle.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                    mBackButton.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                    mBackButton.animate().alpha(1f);
                }
            }
        });

        mTitle.setInAnimation(fadeInAnimation);
        mTitle.setOutAnimation(fadeOutAnimation);
        // For a "public" venue the title consumes its touches, so the title click that forwards to
        // the back button does not fire.
        if ("public".equalsIgnoreCase(GlobalSettings.getInstance().rsVenue)) {
            mTitle.setOnTouchListener((v, event) -> true);
        }

        mTopBar = findViewById(R.id.MainLayout_TopBar);

        // Bottom entry of the size stack; see mSizeStack.
        pushSize(MENU_WEIGHT);

        float viewportHeight = Utility.getViewportHeight(this);

        // Setup menu content positioning
        mMainLayoutContent.setY(viewportHeight * (1 - getMenuWeight(mCurrentMenuWeight)) - mGuestInfo.getLayoutParams().height);
        // Reads the guest info height from its layout params rather than getHeight, which reports
        // 0 until the view has been laid out. With an 800 px viewport, fraction 0.4 and an 80 px
        // bar, the content sits at y 400 and the image container at -160.
        mImageContainer.setY((viewportHeight * (getMenuWeight(mCurrentMenuWeight))) / 2 * -1);

        // Setup battery indicators
        mBatteryLevelIndicator = findViewById(R.id.MainLayout_batterylevelindicator);
        mBatteryChargeIndicator = findViewById(R.id.MainLayout_batterychargeindicator);

        loadMainMenuTablet();
    }

    // Order matters: the popup is dismissed, then the key button may consume back, then an open
    // profile closes, then on tablet a fragment is popped with a fade; the default back runs only
    // when none of these apply.
    @Override
    public void onBackPressed() {
        dismissNewMessagesPopup();

        if (mkbHelper != null && mkbHelper.onBackPressed()) {
            return;
        } else if (mCurrentProfileWeight != CLOSED_WEIGHT) {
            closeProfile();
        } else if (Utility.isTabletDevice(this) &&
                getSupportFragmentManager().getBackStackEntryCount() > 0) {
            final AnimatorSet currentAnimatorSet =
                    (AnimatorSet) mMainLayoutContentWrapper.getTag(R.id.tag_main_layout_animation);

            // A back press during the previous back animation ends it at once, which runs its end
            // listener and pops that fragment; if that emptied the stack the default back runs
            // instead of a new animation.
            if (currentAnimatorSet != null && currentAnimatorSet.isStarted()) {
                currentAnimatorSet.end();

                if (getSupportFragmentManager().getBackStackEntryCount() == 0) { // all fragments have been popped off
                    super.onBackPressed();
                    return;
                }
            }

            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(
                    mMainLayoutContentWrapper, View.ALPHA, 0f, 1f);
            fadeInAnimator.setDuration(longAnimTime);
            fadeInAnimator.setStartDelay(250);

            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(
                    mMainLayoutContentWrapper, View.ALPHA, 1f, 0f);
            fadeOutAnimator.setDuration(longAnimTime);

            // At fade-out start the size and image stacks are popped and the menu animates to the
            // restored weight. At fade-out end the wrapper is resized, the fragment popped
            // synchronously, the back button hidden when back at the root with activity back
            // navigation off, and the title popped.
            fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    MainIceActivity.this.popSize();
                    MainIceActivity.this.popImage();

                    MainIceActivity.this.animateMenu(mCurrentMenuWeight);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mMainLayoutContentWrapper.getLayoutParams().height =
                            Math.round(Utility.getViewportHeight(MainIceActivity.this) * MainIceActivity.this.getMenuWeight(mCurrentMenuWeight));

                    MainIceActivity.this.getSupportFragmentManager().popBackStackImmediate();

                    if (!mEnableActivityBackNavigation && getSupportFragmentManager().getBackStackEntryCount() == 0
                            && mBackButton.getAlpha() > 0f) {
                        mTitle.animate().xBy(-(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin));
                        mBackButton.animate().xBy(-(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin));
                        mBackButton.animate().alpha(0f);
                    }

                    MainIceActivity.this.popTitle();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // Fade out, then fade in after a 250 ms delay; the set is stored as a tag so the next
            // back press can find it.
            AnimatorSet backAnimatorSet = new AnimatorSet();
            backAnimatorSet.playSequentially(fadeOutAnimator, fadeInAnimator);

            mMainLayoutContentWrapper.setTag(R.id.tag_main_layout_animation, backAnimatorSet);

            backAnimatorSet.start();
        } else {
            super.onBackPressed();
        }
    }

    // Binds the views shared by phone and tablet, applies theme colours, hides the profile panel,
    // loads the hotel logo or hides it, and wires the hidden settings button. It then runs the
    // device-specific init, loads the profile fragment and opens it when launched to messages.
    @Override
    protected void getViews() {
        mMainLayoutContentWrapper = findViewById(R.id.MainLayout_ContentWrapper);
        mMainLayoutContentParent = findViewById(R.id.MainLayout_ParentContentLayout);
        mMainLayoutHeader = findViewById(R.id.MainLayout_Header);

        mModalOverlay = findViewById(R.id.MainLayout_ModalOverlay);

        mMainLayoutProfile = findViewById(R.id.MainLayout_ProfileWrapper);
        mMainLayoutProfile.setAlpha(0f);
        mMainLayoutProfile.setVisibility(View.GONE);
        mFadingOverlay = findViewById(R.id.MainLayout_FadingOverlay);

        mAnnouncementClose = findViewById(R.id.MainLayout_AnouncementClose);
        mAnnouncementClose.setImageDrawable(mTheme.closeSelector(context));

        mAnnouncement = findViewById(R.id.MainLayout_Announcement);
        mAnnouncementTitle = findViewById(R.id.MainLayout_AnouncementTitle);

        TextView t1 = findViewById(R.id.MainLayout_AnouncementTitle1);
        t1.setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));
        t1 = findViewById(R.id.MainLayout_AnouncementTitle2);
        t1.setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));

        mAnnouncementSubtitle = findViewById(R.id.MainLayout_AnouncementSubtitle);
        t1 = findViewById(R.id.MainLayout_AnouncementSubtitle1);
        t1.setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));
        t1 = findViewById(R.id.MainLayout_AnouncementSubtitle2);
        t1.setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));

        // Hides the banner until the fetch marks announcements as running.
        updateAnnouncementsVisibility();

        mTitle = findViewById(R.id.MainLayout_TitleText);
        mMainImage = findViewById(R.id.MainLayout_BackgroundImage);

        mLogo = findViewById(R.id.MainLayout_LogoImage);

        if (!Utility.isStringNullOrEmpty(HotelInformation.getInstance().logo)) {
            IceImageManager.getInstance().loadImage(
                    this,
                    HotelInformation.getInstance().logo,
                    mLogo,
                    getResources().getColor(R.color.trans));
        } else {
            mLogo.setVisibility(View.GONE);

            if (Utility.isTabletDevice(context)) {
                findViewById(R.id.MainLayout_LogoPlaceholder).setVisibility(View.GONE);
            }
        }

        mHiddenSettings = findViewById(R.id.MainLayout_HiddenSettings);
        // The property's passcode opens the settings screen.
        mHiddenSettings.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putString("pin", GlobalSettings.getInstance().passcode);
            PinDialogFragment pin = new PinDialogFragment();
            pin.setArguments(args);
            // The settings screen opens only when the dialog reports a submitted PIN at dismissal.
            pin.setOnIceDialogDismissListener(() -> {
                if (pin.isPinSubmitted()) {
                    startActivity(new Intent(this, GlobalSettingsIceActivity.class));
                }
            });
            pin.show(getSupportFragmentManager(), "PinDialogFragment");
        });

        // The tablet path binds mMainLayoutContent and the other tablet-only fields that later
        // animations use.
        if (Utility.isTabletDevice(this)) {
            initTablet();
        } else {
            initPhone();
        }

        loadProfile();

        if (mNavigateToMessages) {
            openProfile();
            mNavigateToMessages = false;
        }
    }

    // The popup lives as the tag of the messages count view beside the profile button; dismissing
    // it fires the listener set in displayNewMessagesPopup, which clears that tag.
    private void dismissNewMessagesPopup() {
        View messagesCountView = ((ViewGroup) (findViewById(R.id.profile).getParent())).findViewById(R.id.messagescount);

        NewMessagesPopupWindow popup = (NewMessagesPopupWindow) messagesCountView.getTag();

        if (popup != null) {
            popup.dismiss();
        }
    }

    // Shows the new-messages popup by the profile button and records lastSeenMessageId. If the
    // button is not attached to a window yet, it waits for attachment and calls itself once; an
    // existing popup from the tag is reused.
    private void displayNewMessagesPopup(String lastSeenMessageId) {
        View messagesButton = findViewById(R.id.profile);
        View messagesCountView = ((ViewGroup) messagesButton.getParent()).findViewById(R.id.messagescount);

        NewMessagesPopupWindow popup = (NewMessagesPopupWindow) messagesCountView.getTag();

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (!messagesButton.isAttachedToWindow()) {
            messagesButton.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    displayNewMessagesPopup(lastSeenMessageId);
                    messagesButton.getViewTreeObserver().removeOnWindowAttachListener(this);
                }

                @Override
                public void onWindowDetached() {
                    messagesButton.getViewTreeObserver().removeOnWindowAttachListener(this);
                }
            });

            return;
        }

        if (popup == null) {
            popup = new NewMessagesPopupWindow(MainIceActivity.this);
        }

        NewMessagesPopupWindow finalPopup = popup;
        messagesCountView.setTag(finalPopup);
        popup.setOnDismissListener(() -> messagesCountView.setTag(null));

        // The layout listener runs once and removes itself; dispatchOnGlobalLayout below triggers
        // it straight away. The popup shows only at the home menu level (closed or standard
        // weight) with the profile closed, above the button on tablet and below it on phone.
        messagesButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mCurrentMenuWeight == MENU_WEIGHT || mCurrentMenuWeight == CLOSED_WEIGHT) {
                    if (mCurrentProfileWeight == CLOSED_WEIGHT) {
                        if (Utility.isTabletDevice(MainIceActivity.this)) {
                            finalPopup.show(messagesButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        } else {
                            finalPopup.show(messagesButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        }
                    }

                    // The id is stored whenever the menu is at that level, even when an open
                    // profile kept the popup hidden.
                    getSharedPreferences(getString(R.string.messages_read_cache), MODE_PRIVATE)
                            .edit()
                            .putString("last_seen_message", lastSeenMessageId)
                            .apply();
                }

                messagesButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        messagesButton.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    // Restarts the banner runnable while running; otherwise hides the banner and cancels pending
    // runs.
    private void updateAnnouncementsVisibility() {
        if (mAnnouncementsRunning) {
            mHandler.post(mAnnouncementRunnable);
        } else {
            mAnnouncement.setVisibility(View.GONE);
            mHandler.removeCallbacks(mAnnouncementRunnable);
        }
    }

    // Device-specific input comes first, then the overlay, banner and logo listeners shared by
    // both.
    @Override
    protected void setListeners() {
        if (Utility.isTabletDevice(this)) { // stuff to handle input on tablet
            // On tablet the dashboard button finishes this activity.
            mDashboardQuickLaunchButton.setOnClickListener(view -> finish());
            mWeatherQuickLaunchButton.setOnClickListener(view -> new WeatherDialogFragment().show(getSupportFragmentManager(), "WeatherDialogFragment"));

            // Disabling the button for one second drops repeated taps while the back animation
            // runs; the back call itself is posted to run after this click returns.
            mBackButton.setOnClickListener(view -> {
                mBackButton.setEnabled(false);

                // try to run the back button and re-enable it soon
                mBackButton.post(() -> {
                    onBackPressed();
                });
                mBackButton.postDelayed(() -> mBackButton.setEnabled(true), 1000);
            });

            mMainImage.setOnTouchListener(mOpenBasementTouchListener);
            // Tapping the title acts as the back button only while that button is visible.
            mTitle.setOnClickListener(view -> {
                if (mBackButton.getAlpha() > 0f) {
                    mBackButton.performClick(); // fake click on back button
                }
            });

            mLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("parentEnabled", mEnableActivityBackNavigation);
                    NavigationDialogFragment navigationDialogFragment = new NavigationDialogFragment();
                    navigationDialogFragment.setArguments(bundle);
                    navigationDialogFragment.show(getSupportFragmentManager(), "NavigationDialogFragment");
                }
            });
        } else {
            findViewById(R.id.MainLayout_GestureOverlay).setOnTouchListener(mOpenBasementTouchListener);
        }

        // Set on both device types; the overlay receives touches only while openProfile has made
        // it visible.
        mModalOverlay.setOnTouchListener(mCloseBasementTouchListener);

        mAnnouncement.setOnClickListener(view -> {
            final List<AdvertisingInfo> advertisings = AdvertisingInfo.advertisings;

            if (advertisings != null && advertisings.size() > 0) {
                Bundle arguments = new Bundle();
                // The detail dialog gets the index of the advert currently shown.
                arguments.putInt("announcementIndex", mAnnouncementIndex);

                AnnouncementDetailDialogFragment frag = new AnnouncementDetailDialogFragment();
                frag.setArguments(arguments);
                frag.show(getSupportFragmentManager(), "AnnouncementDetailDialogFragment");
            }
        });

        mAnnouncementClose.setOnClickListener(view -> {
            // Closing the banner stops rotation until a phone return to the home menu sets it
            // running again.
            mAnnouncementsRunning = false;
            updateAnnouncementsVisibility();
        });

        mLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("parentEnabled", mEnableActivityBackNavigation);
                NavigationDialogFragment navigationDialogFragment = new NavigationDialogFragment();
                navigationDialogFragment.setArguments(bundle);
                navigationDialogFragment.show(getSupportFragmentManager(), "NavigationDialogFragment");
            }
        });
    }

    // Replaces the head title rather than pushing, so the welcome label stays the bottom entry.
    @Override
    protected void setIceDescriptions() {
        pushTitleToTop(IceDescriptions.get("home", "welcomeLabel"));
    }

    // Loads the tablet main menu. When it asks for a new screen, title, menu size and image are
    // pushed and the menu animates at once while the wrapper fades out. At fade-out end the
    // wrapper is resized, the fragment swapped in with a back stack entry and faded back in, and
    // the back button revealed. The main fragment is tagged "MainMenuFragment" so onNewIntent can
    // find it.
    private void loadMainMenuTablet() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        final MainTabletMenuFragment mainMenuFragment = new MainTabletMenuFragment();
        mainMenuFragment.setChangeFragmentListener((newFragment, title, imageUrl, menuSize) -> {
            IceLogger.d(TAG, "changeFragment");

            Animation fadeInAnimation = AnimationUtils.loadAnimation(MainIceActivity.this, android.R.anim.fade_in);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(MainIceActivity.this, android.R.anim.fade_out);

            // The fade-in starts 250 ms after it is applied.
            fadeInAnimation.setStartOffset(250); // quarter of a second
            fadeOutAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mMainLayoutContentWrapper.getLayoutParams().height =
                            Math.round(Utility.getViewportHeight(MainIceActivity.this) * getMenuWeight(mCurrentMenuWeight));

                    IceLogger.d(TAG, "loading fragment: " + newFragment.toString());

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.MainLayout_ContentFragment, newFragment)
                            .addToBackStack(newFragment.getIdentifierTag());
                    fragmentTransaction.commit();

                    mMainLayoutContentWrapper.startAnimation(fadeInAnimation);

                    // Revealed here only when activity back navigation is off; with it on, the
                    // title fade-in listener from initTablet reveals the button.
                    if (!mEnableActivityBackNavigation && mBackButton.getAlpha() == 0f) {
                        mTitle.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                        mBackButton.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                        mBackButton.animate().alpha(1f);
                    }
                }
            });

            mMainLayoutContentWrapper.startAnimation(fadeOutAnimation);

            pushTitle(title);
            pushSize(menuSize);
            pushImage(imageUrl, false);

            animateMenu(mCurrentMenuWeight);
        });

        mainMenuFragment.setOnDataLoadedListener(() -> openTargetMenuFromIntent(mainMenuFragment));

        // The wrapper starts transparent and fades in after the first transaction is committed.
        mMainLayoutContentWrapper.setAlpha(0f);
        mMainLayoutContentWrapper.getLayoutParams().height =
                Math.round(Utility.getViewportHeight(MainIceActivity.this) * getMenuWeight(mCurrentMenuWeight));

        fragmentTransaction.replace(R.id.MainLayout_ContentFragment, mainMenuFragment, "MainMenuFragment");
        fragmentTransaction.commit();

        mMainLayoutContentWrapper.animate().alpha(1f);

        // Each back stack change re-evaluates the key button.
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshMkbVisibility);
    }

    // Loads the phone menu. A chosen submenu goes into the fragment stack container with a back
    // stack entry while the menu wrapper is hidden and the banner stopped; when the back stack
    // empties again the wrapper reappears and the banner restarts.
    private void loadMainMenuPhone() {
        pushTitleToTop(IceDescriptions.get("home", "welcomeLabel"));

        final MainPhoneMenuFragment mainPhoneMenuFragment = new MainPhoneMenuFragment();
        mainPhoneMenuFragment.setPhoneFragmentStackListener((newFragment, nextImageUrl) -> {
            if (newFragment != null) {
                mMainLayoutContentWrapper.setVisibility(View.GONE);

                // The next image URL is handed to the new fragment directly rather than through
                // the image stack.
                newFragment.baseImageUrl = nextImageUrl;

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.MainLayout_FragmentStack, newFragment).addToBackStack(newFragment.getIdentifierTag());
                fragmentTransaction.commit();

                mAnnouncementsRunning = false;
                updateAnnouncementsVisibility();
            }
        });

        // The wrapper stays hidden until the menu data has loaded; the pending target menu is then
        // opened.
        mainPhoneMenuFragment.setOnDataLoadedListener(() -> {
            mMainLayoutContentWrapper.setVisibility(View.VISIBLE);
            openTargetMenuFromIntent(mainPhoneMenuFragment);
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.MainLayout_ContentFragment, mainPhoneMenuFragment, "MainMenuFragment");
        fragmentTransaction.commit();

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mMainLayoutContentWrapper.setVisibility(View.VISIBLE);
                mAnnouncementsRunning = true; // back on the home menu
                updateAnnouncementsVisibility();
            }
            refreshMkbVisibility();
        });
    }

    // Applies pending navigation once the menu is ready. A navigateToMenu extra takes priority and
    // is removed after it opens, so later loads do not reopen it. Otherwise an unconsumed deep
    // link is handled: one with both token and invite_code starts the mobile key flow with the
    // current intent's extras, and one whose consumed entry is "menu" opens the menu at the next
    // deep link index.
    private void openTargetMenuFromIntent(final MainMenuFragment mainMenuFragment) {
        final Intent intent = getIntent();

        final String targetMenuFunction = intent.getStringExtra("navigateToMenu");
        if (targetMenuFunction != null && mainMenuFragment != null
                && mainMenuFragment.openMenuBySystemFunction(targetMenuFunction)) {
            intent.removeExtra("navigateToMenu");
            setIntent(intent);
        } else if (deepLinkStack != null && !deepLinkStack.isCurrentEntryConsumed()) {
            Uri link = deepLinkStack.getLink();

            String token = link.getQueryParameter("token");
            String inviteCode = link.getQueryParameter("invite_code");

            if (token != null && inviteCode != null) {
                // Consumed before starting the flow so a later call does not launch it again.
                this.deepLinkStack.consume();

                intent.putExtra("invite_code", inviteCode);
                intent.putExtra("token", token);
                startActivity(new Intent(this, MobileKeyFlowActivity.class)
                        .putExtras(intent));

            } else if (mainMenuFragment != null && "menu".equals(this.deepLinkStack.consume())) {
                mainMenuFragment.openMenuFromDeepLink(deepLinkStack.incIndex());
            }
        }
    }

    // Replaces the profile fragment with a new instance and sizes the panel for the current
    // orientation. commitAllowingStateLoss does not throw when the activity's state has already
    // been saved, as commit would.
    private void loadProfile() {
        IceLogger.d(TAG, "loading profile fragment");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final ProfileFragment profileFragment = new ProfileFragment();
        fragmentTransaction.replace(R.id.MainLayout_ProfileWrapper, profileFragment, "ProfileFragment");
        fragmentTransaction.commitAllowingStateLoss();

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            mMainLayoutProfile.getLayoutParams().width =
                    Math.round(Utility.getViewportWidth(context) * PROFILE_WEIGHT_LANDSCAPE);
        } else {
            mMainLayoutProfile.getLayoutParams().width =
                    Math.round(Utility.getViewportWidth(context) * PROFILE_WEIGHT_PORTRAIT);
        }
    }

    // Records the open weight for the current orientation, shows both overlays and, over 250 ms,
    // slides the content left by the panel width, brings the panel to full alpha and scale and
    // dims to 0.8. At animation start the messages popup is dismissed and the profile fragment
    // marked visible.
    private void openProfile() {
        mMainLayoutProfile.setVisibility(View.VISIBLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurrentProfileWeight =  PROFILE_WEIGHT_LANDSCAPE;
        } else {
            mCurrentProfileWeight =  PROFILE_WEIGHT_PORTRAIT;
        }
        mFadingOverlay.setVisibility(View.VISIBLE);
        mModalOverlay.setVisibility(View.VISIBLE);

        mMainLayoutContentParent.animate()
                .setDuration(250)
                .translationX(-1f * Math.round(Utility.getViewportWidth(context) * mCurrentProfileWeight));

        mMainLayoutProfile.animate()
                .setDuration(250)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .withStartAction(() -> {
                    dismissNewMessagesPopup();

                    ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");
                    if (profileFragment != null) {
                        profileFragment.setUserVisibleHint(true);
                    }
                });

        mFadingOverlay.animate()
                .setDuration(250)
                .alpha(0.8f);

    }

    // The weight is reset and the key button refreshed only on an actual open-to-closed change,
    // but the closing animation runs either way. Overlays and panel are hidden only when the
    // content slide ends, and the listener then removes itself because a ViewPropertyAnimator
    // keeps its listener for later animate() calls on the same view.
    private void closeProfile() {
        if (mCurrentProfileWeight != CLOSED_WEIGHT) {
            mCurrentProfileWeight = CLOSED_WEIGHT;
            refreshMkbVisibility();
        }

        mMainLayoutProfile.animate()
                .setDuration(250)
                .alpha(0f)
                .scaleX(0.75f)
                .scaleY(0.75f)
                .withEndAction(() -> {
                    ProfileFragment profileFragment =
                            (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");

                    if (profileFragment != null) {
                        profileFragment.setUserVisibleHint(false);
                    }
                });

        mFadingOverlay.animate()
                .setDuration(250)
                .alpha(0);

        final ViewPropertyAnimator vpa = mMainLayoutContentParent.animate()
                .setDuration(250);

        vpa.setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mModalOverlay.setVisibility(View.GONE);
                mFadingOverlay.setVisibility(View.GONE);
                mMainLayoutProfile.setVisibility(View.GONE);

                vpa.setListener(null);
            }
        });

        vpa.translationX(0f);
    }

    // Tablets without the dashboard only. The weather loads off the main thread; back on the main
    // thread the current temperature is converted to the user's scale and shown on the
    // quick-launch button. A reading that fails to parse hides the button.
    public void updateWeather() {
        if (Utility.isTabletDevice(this) && !GlobalSettings.getInstance().dashboardEnabled) { // we dont need to update the weather button if on phones or dashboard is enabled
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    WeatherInfo.getInstance().loadWeather();

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    try {
                        double parsedCurrentTemperature = Double.parseDouble(WeatherInfo.getInstance().CurrentT);
                        boolean scaleIsFahrenheit = WeatherInfo.getInstance().Scale.equalsIgnoreCase("F");

                        // convert to the user's preferred scale
                        if (GlobalSettings.getInstance().isCelsius() && scaleIsFahrenheit) {
                            // Fahrenheit to Celsius: 68 F gives (68 - 32) × 5 / 9 = 20 C.
                            mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber(Math.round((parsedCurrentTemperature - 32) * 5 / 9d)) + WeatherFragment.DEGREE_C);
                        } else if (!GlobalSettings.getInstance().isCelsius() && !scaleIsFahrenheit) {
                            // Celsius to Fahrenheit: 20 C gives 20 × 9 / 5 + 32 = 68 F; the last
                            // two branches only round.
                            mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber(Math.round(parsedCurrentTemperature * 9 / 5d + 32)) + WeatherFragment.DEGREE_F);
                        } else if (GlobalSettings.getInstance().isCelsius() && !scaleIsFahrenheit) {
                            mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber(Math.round(parsedCurrentTemperature)) + WeatherFragment.DEGREE_C);
                        } else if (!GlobalSettings.getInstance().isCelsius() && scaleIsFahrenheit) {
                            mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber(Math.round(parsedCurrentTemperature)) + WeatherFragment.DEGREE_F);
                        }

                        mWeatherQuickLaunchButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) { // current weather is probably not available
                        IceLogger.e(TAG, "Failure", e);
                        mWeatherQuickLaunchButton.setVisibility(View.GONE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Public click handler. It ignores views that are not Button or ImageButton and toggles the
    // profile panel, setting the panel visibility at once rather than waiting for the animations.
    public void onFragmentProfileClick(View view) {
        if (!(view instanceof Button || view instanceof ImageButton)) {
            return;
        }

        if (mCurrentProfileWeight == CLOSED_WEIGHT) {
            openProfile();
            mMainLayoutProfile.setVisibility(View.VISIBLE);
        } else {
            closeProfile();
            mMainLayoutProfile.setVisibility(View.GONE);
        }
    }

    // Replaces the head of the title stack and shows it, or pushes when the stack is empty; null
    // or empty values are ignored. Without a bound title view the stack is emptied instead.
    private void pushTitleToTop(String value) {
        if (mTitle == null) {
            mTitleStack.clear();
            return;
        }

        if (!Utility.isStringNullOrEmpty(value)) {
            IceLogger.d(TAG, "pushing value to top: " + value);

            if (mTitleStack.size() > 0) {
                mTitleStack.removeFirst();
                mTitleStack.addFirst(value);

                mTitle.setText(value);
            } else { // title stack is empty
                pushTitle(value);
            }
        }
    }

    // An empty value repeats the current head, so each call still adds one entry for the matching
    // popTitle on back; with an empty stack that head is null.
    private void pushTitle(String value) {
        if (mTitle == null) {
            mTitleStack.clear();
            return;
        }

        // Fall back to the current title when no value is given
        if (Utility.isStringNullOrEmpty(value)) {
            value = mTitleStack.peek();

            IceLogger.d(TAG, "value was null, using: " + value);
        }

        IceLogger.d(TAG, "pushing value: " + value);
        mTitle.setText(value);
        mTitleStack.push(value);
    }

    // Shows the new head after popping; popping the last entry leaves the displayed text
    // unchanged.
    private void popTitle() {
        if (mTitle == null) {
            mTitleStack.clear();
            return;
        }

        // Check if the stack is empty
        if (!mTitleStack.isEmpty()) {
            // Remove the head
            String value = mTitleStack.pop();

            IceLogger.d(TAG, "popping value: " + value);

            // Check if the stack is still not empty
            if (!mTitleStack.isEmpty()) {
                // Show the new head
                value = mTitleStack.peek();
                mTitle.setText(value);
            }
        }
    }

    // Sets the current weight and pushes it; a full-screen or info weight dismisses the messages
    // popup, which is shown only at the closed or standard level.
    private void pushSize(float size) {
        IceLogger.d(TAG, "pushing value: " + size);

        mCurrentMenuWeight = size;
        mSizeStack.push(size);

        if (mCurrentMenuWeight != CLOSED_WEIGHT && mCurrentMenuWeight != MENU_WEIGHT) {
            dismissNewMessagesPopup();
        }
    }

    // After popping, mCurrentMenuWeight follows the new head; if the stack is then empty the
    // current weight stays as it was.
    private void popSize() {
        if (!mSizeStack.isEmpty()) {
            // Remove the head
            Float value = mSizeStack.pop();

            IceLogger.d(TAG, "popping value: " + value);

            if (!mSizeStack.isEmpty()) {
                mCurrentMenuWeight = mSizeStack.peek();
            }
        }
    }

    // Loads the image and records it. top true replaces the head (used by the home rotation),
    // false pushes a new level (used for tablet submenus). Null or empty values load and record
    // nothing.
    public void pushImage(final String value, boolean top) {
        if (mMainImage == null) {
            mImageStack.clear();
            return;
        }

        if (!Utility.isStringNullOrEmpty(value)) {
            IceImageManager.getInstance().loadImage(context, value, mMainImage);

            if (top) {
                if (!mImageStack.isEmpty()) {
                    mImageStack.removeFirst();
                }

                mImageStack.addFirst(value);
            } else {
                mImageStack.push(value);
            }
        }
    }

    // Shows the new head after popping; popping the last entry leaves the displayed image.
    private void popImage() {
        if (mMainImage == null) {
            mImageStack.clear();
            return;
        }

        // Check if the stack is empty
        if (mImageStack != null && !mImageStack.isEmpty()) {
            // Remove head
            String value = mImageStack.pop();
            IceLogger.d(TAG, "popping value: " + value);

            // If the stack is still not empty, set the image
            if (!mImageStack.isEmpty()) {
                value = mImageStack.peek();
                IceImageManager.getInstance().loadImage(context, value, mMainImage);
            }
        }
    }

    // Turns a weight key into a fraction of the viewport height. FULL_SCREEN_WEIGHT leaves out the
    // guest info bar's share, MENU_WEIGHT and INFO_WEIGHT read float dimension resources, and any
    // other key, CLOSED_WEIGHT included, gives 0.
    private float getMenuWeight(float menuWeight) {
        TypedValue menuTypedValue = new TypedValue();
        TypedValue infoTypedValue = new TypedValue();

        getResources().getValue(R.dimen.menu_height_weight, menuTypedValue, true);
        getResources().getValue(R.dimen.info_height_weight, infoTypedValue, true);

        if (menuWeight == FULL_SCREEN_WEIGHT) {
            return 1 - (mGuestInfo.getHeight() / Utility.getViewportHeight(MainIceActivity.this));
        } else if (menuWeight == MENU_WEIGHT) {
            return menuTypedValue.getFloat();
        } else if (menuWeight == INFO_WEIGHT) {
            return infoTypedValue.getFloat();
        }

        return 0f;
    }

    // Moves the menu to a weight key's height. Full screen slides the top bar 150 dp up, fades it
    // and hides the settings button; other weights restore the bar when the content animation
    // ends. After 250 ms the content moves to viewport × (1 - fraction) minus the guest info
    // height, and the image container up by half the menu height: an 800 px viewport, fraction 0.5
    // and a 60 px bar give 340 and -200.
    private void animateMenu(final float menuWeight) {
        if (menuWeight == FULL_SCREEN_WEIGHT) { // task bar and settings button disappears
            mTopBar.animate().alpha(0f).y(IceThemeUtils.dpToPx(context, -150)).withStartAction(() -> {
                mHiddenSettings.setVisibility(View.GONE);
            });
        }

        float viewportHeight = Utility.getViewportHeight(this);

        mMainLayoutContent.animate()
                .setStartDelay(250)
                .translationY(Math.round(((viewportHeight * (1 - getMenuWeight(menuWeight))) - mGuestInfo.getHeight())))
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (menuWeight != FULL_SCREEN_WEIGHT) {
                            mTopBar.animate().alpha(1f).y(0f).withStartAction(() -> {
                                mHiddenSettings.setVisibility(View.VISIBLE);
                            });
                        }
                    }
                });

        mImageContainer.animate()
                .setStartDelay(250)
                .translationY(Math.round((viewportHeight * (getMenuWeight(menuWeight))) / 2 * -1));
    }

    // Private classes
    private static abstract class MainRunnable implements Runnable {
        /**
         * Base for the activity's timers. It keeps only a weak reference, so a pending post does
         * not hold the activity, and run calls execute only while the activity is still reachable
         * and not destroyed.
         */
        private final WeakReference<MainIceActivity> mActivity;

        MainRunnable(MainIceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            MainIceActivity activity = mActivity.get();

            if (activity != null && !activity.isDestroyed()) {
                execute(activity);
            }
        }

        public abstract void execute(MainIceActivity activity);
    }

    // Handler bound to the main looper with a weak reference to the activity; plain messages are
    // passed on only while the activity is alive. Posted Runnables are run by the Handler directly
    // without handleMessage, so the timers rely on MainRunnable's own check.
    private static class MainHandler extends Handler {
        private final WeakReference<MainIceActivity> mActivity;

        MainHandler(MainIceActivity activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainIceActivity activity = mActivity.get();

            if (activity != null && !activity.isDestroyed()) {
                super.handleMessage(msg);
            }
        }
    }
}

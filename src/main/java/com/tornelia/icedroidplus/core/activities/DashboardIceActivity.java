/*
 * Drives the hotel in-room dashboard screen. When the dashboard setting is on, it shows a
 * greeting, clock, weather, optional radio and language controls; when it is off, it shows a
 * lockscreen. Views are bound and themed in getViews, click handlers are wired in setListeners,
 * and text is filled from IceDescriptions in setIceDescriptions. Session callbacks, package
 * install broadcasts and battery updates feed into the views, and updateMainButtonsState keeps the
 * login-dependent buttons in step with whether a guest user id is known. Messages, settings and
 * languages each open as a fragment on an overlay that fades in and out.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestSidInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.fragments.AlarmTimeDisplayFragment;
import com.tornelia.icedroidplus.core.fragments.IHeartRadioFragment;
import com.tornelia.icedroidplus.core.fragments.LanguagesFragment;
import com.tornelia.icedroidplus.core.fragments.MessagesFragment;
import com.tornelia.icedroidplus.core.fragments.SettingsFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.TransitionUtils;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;
import com.tornelia.icedroidplus.core.widget.DashboardQuickButtonsLayout;

public class DashboardIceActivity extends BaseIceActivity {

    /**
     * Serves as the log tag and as the key under which the battery listener is registered with
     * BatteryStatusMonitor.
     */
    public static final String TAG = "DashboardIceActivity";
    private TextView guestName;
    /**
     * Greeting text from IceDescriptions, refreshed whenever the guest or the descriptions change
     * and combined with the guest name through R.string.welcome_message.
     */
    private String welcomeMessage = "";

    private Button messagesButton;
    private Button settingsButton;
    private Button voipButton;

    private LinearLayout languageButton;

    private ImageView batteryChargeIndicator;
    private ImageView batteryLevelIndicator;

    private AlarmTimeDisplayFragment timeFragment;
    private WeatherFragment weatherFragment;

    private LinearLayout dimOverlay;
    private TextView roomLabel;
    private TextView roomNumber;
    private RelativeLayout messagesOverlay;
    private ImageButton messagesClose;
    private RelativeLayout settingsOverlay;
    private ImageButton settingsClose;
    private RelativeLayout languageOverlay;
    private ImageButton languageClose;

    //region Bottom Bar Items

    private ImageView diningButton;
    private TextView diningLabel;
    private ImageView mainMenuButton;
    private TextView mainMenuLabel;
    private ImageView roomControls;
    private TextView roomControlsLabel;

    //endregion

    //region Language Status

    private ImageView languageFlag;
    private TextView languageName;

    /**
     * Maps the monitor's level buckets to icons and shows the charge icon only while charging.
     * Only levels 1 to 4 change the image, so for example level 3 loads battery_75_light, while 0
     * or any other value leaves the previous icon in place.
     */
    private final BatteryStatusMonitor.BatteryStatusListener batteryListener = new BatteryStatusMonitor.BatteryStatusListener() {
        @Override
        public void onBatteryStatusChanged(int level, boolean isCharging) {

            switch (level) {
                case 1: {
                    IceImageManager.getInstance().picasso(context).load(R.drawable.battery_25_light).into(batteryLevelIndicator);
                    break;
                }
                case 2: {
                    IceImageManager.getInstance().picasso(context).load(R.drawable.battery_50_light).into(batteryLevelIndicator);
                    break;
                }
                case 3: {
                    IceImageManager.getInstance().picasso(context).load(R.drawable.battery_75_light).into(batteryLevelIndicator);
                    break;
                }
                case 4: {
                    IceImageManager.getInstance().picasso(context).load(R.drawable.battery_100_light).into(batteryLevelIndicator);
                    break;
                }
            }

            batteryChargeIndicator.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);

        }
    };

    /**
     * Receives session events, which may arrive off the main thread, so every view change is
     * posted with runOnUiThread.
     */
    private final OnSessionUpdatedListener dashboardSessionListener = new OnSessionUpdatedListener() {

        @Override
        public void onMenusUpdated(boolean success) {
            // Nothing to do for now.
        }

        @Override
        public void onMessagesUpdated(boolean success, final int messageCount) {
            // The count badge exists only on the dashboard layout, so updates are skipped when the
            // dashboard is disabled or the fetch failed.
            if (success && GlobalSettings.getInstance().dashboardEnabled) {
                runOnUiThread(() -> {
                    messageCountIndicator.setText(IceNumberManager.formatNumber(messageCount));
                    // The text is set even for zero, but the badge is hidden then. For example, a
                    // count of 0 makes it invisible and a count of 3 shows the formatted number.
                    messageCountIndicator.setVisibility(messageCount > 0 ? View.VISIBLE : View.INVISIBLE);
                });
            }
        }

        @Override
        public void onUserUpdated(boolean success) {

            if (success) {
                runOnUiThread(() -> {

                    if (GlobalSettings.getInstance().dashboardEnabled) {
                        welcomeMessage = IceDescriptions.get("dashboard", "dashboardGreeting");

                        // Prefers the display name and falls back to the guest name, never null;
                        // see getGuestDisplayName.
                        final String displayableGuestName = getGuestDisplayName();

                        guestName.setVisibility(Utility.isStringNullOrEmpty(displayableGuestName)
                                ? View.INVISIBLE : View.VISIBLE);
                        guestName.setText(getString(R.string.welcome_message, welcomeMessage, displayableGuestName));
                        guestName.setVisibility(View.VISIBLE);
                    }

                    // The room label is made visible only alongside a known room number. With an
                    // empty number, only the number view is hidden.
                    if (!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().roomNo)) {
                        roomNumber.setText(GuestUserInfo.getInstance().roomNo);
                        roomNumber.setVisibility(View.VISIBLE);
                        roomLabel.setVisibility(View.VISIBLE);
                    } else {
                        roomNumber.setVisibility(View.GONE);
                    }

                    // A user update can set or clear guestUserId, so the login-dependent buttons
                    // are recomputed here.
                    updateMainButtonsState();
                });
            }
        }

        @Override
        public void onGuestUserUnavailable() {
            // Without a guest user, the greeting is hidden and the room number falls back to
            // GuestSidInfo. That number is shown even if it is empty.
            runOnUiThread(() -> {
                if (GlobalSettings.getInstance().dashboardEnabled) {
                    guestName.setVisibility(View.INVISIBLE);
                }
                roomNumber.setText(GuestSidInfo.getInstance().roomNo);
                roomNumber.setVisibility(View.VISIBLE);
                updateMainButtonsState();
            });
        }

        @Override
        public void onSessionUpdated(boolean success) {
            //Nothing to do here.
        }
    };
    private TextView messageCountIndicator;
    /**
     * Re-evaluates the buttons on package changes, mainly so the VoIP button appears or disappears
     * as its target app is installed or removed. It is registered in onStart and unregistered in
     * onStop.
     */
    private final BroadcastReceiver packageInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                updateMainButtonsState();
            }
        }
    };

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Passes the layout to the base class, which inflates it and runs the getViews,
        // setListeners and setIceDescriptions overrides.
        super.onCreate(savedInstanceState, R.layout.dashboard);

        // Sets the default temperature scale only on first run, when no weather unit preference
        // has been cached yet.
        if (IceCache.get(context, "users_preferred_weather_unit", null) == null) {
            Utility.setDefaultTempScale(context);
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this when the activity is recreated for a configuration change, so
        // killRadio is cleared here and set in finish(). This lets a rotation be told apart from a
        // real exit.
        killRadio = false;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch fades the dim overlay back to transparent, undoing the darkening that timeout
        // flag 2 applies in onNewIntent.
        dimOverlay.animate().alpha(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Timeout events arrive as new intents. A missing extra counts as flag 1, which restarts
        // the window timer. Flag 2 sets dim level 0 and darkens the overlay to 0.9 alpha only when
        // darkOnTimeout is set. Any other value sets dim level 2.
        int eventFlag = intent.getIntExtra("timeoutFlag", 1);

        if (eventFlag == 1) {

            IceTimeoutManager.getInstance().startWindowTimer(this, getWindow());

        } else if (eventFlag == 2) {

            IceTimeoutManager.getInstance().setDimLevel(this, this.getWindow(), 0);
            if (GlobalSettings.getInstance().darkOnTimeout) {
                dimOverlay.animate().alpha(.9f);
            } else {
                dimOverlay.animate().alpha(0);
            }

        } else {
            IceTimeoutManager.getInstance().setDimLevel(this, getWindow(), 2);
        }

    }


//region Abstract Implementations

    @Override
    protected void getViews() {

        // Both gradient backgrounds are themed up front even though only one of them stays
        // visible, depending on dashboardEnabled below.
        RelativeLayout dimView = findViewById(R.id.dashboard_dashboardgradient);
        dimView.setBackground(mTheme.dashboardGradientBg(context));

        final LinearLayout dashboardContent = findViewById(R.id.dashboard_content);

        final RelativeLayout lockscreenView = findViewById(R.id.dashboard_lockscreengradient);
        lockscreenView.setBackground(mTheme.lockscreenGradientBg(context));

        final ViewGroup floatingBottomBar = findViewById(R.id.dashboard_floatingbottombar);

        messagesOverlay = findViewById(R.id.dashboard_messagesoverlay);
        messagesClose = findViewById(R.id.dashboard_messagesclose);
        settingsOverlay = findViewById(R.id.dashboard_settingsoverlay);
        settingsClose = findViewById(R.id.dashboard_settingsclose);
        languageOverlay = findViewById(R.id.dashboard_languageoverlay);
        languageClose = findViewById(R.id.dashboard_languageclose);

        languageButton = findViewById(R.id.dashboardlayout_language);
        roomLabel = findViewById(R.id.dashboard_roomlabel);
        roomNumber = findViewById(R.id.dashboard_roomnumber);
        messagesButton = findViewById(R.id.dashboardlayout_messagesbutton);
        settingsButton = findViewById(R.id.dashboardlayout_settingsbutton);
        voipButton = findViewById(R.id.dashboardlayout_voipbutton);
        guestName = findViewById(R.id.dashboardlayout_guestname);
        languageName = findViewById(R.id.dashboardlayout_languagename);
        languageFlag = findViewById(R.id.dashboardlayout_languageflag);
        messageCountIndicator = findViewById(R.id.messagescount);

        // The clock, weather and radio fragments are created only in dashboard mode, so
        // timeFragment and weatherFragment stay null otherwise. onResume, updateWeather and
        // updateTime depend on this.
        if (GlobalSettings.getInstance().dashboardEnabled) {

            dashboardContent.setVisibility(View.VISIBLE);
            dimView.setVisibility(View.VISIBLE);
            floatingBottomBar.setVisibility(View.VISIBLE);
            lockscreenView.setVisibility(View.GONE);

            timeFragment = new AlarmTimeDisplayFragment();
            weatherFragment = new WeatherFragment();
            final IHeartRadioFragment radioFragment = new IHeartRadioFragment();

            final LinearLayout weatherAndRadioLayout = findViewById(R.id.dashboard_weatherandradiolayout);

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.dashboard_timefragment, timeFragment);
            fragmentTransaction.replace(R.id.dashboard_weatherfragment, weatherFragment);

            // When radio is disabled, the radio container is hidden and the weather and radio row
            // is given fixed layout params so that weather fills the space. The margins are raw
            // pixel values.
            if (GlobalSettings.getInstance().radioEnabled) {
                fragmentTransaction.replace(R.id.dashboard_radiofragment, radioFragment);
            } else {

                if (weatherAndRadioLayout != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    params.weight = 0.60f;
                    params.topMargin = 20;
                    params.leftMargin = 150;
                    params.rightMargin = 150;
                    weatherAndRadioLayout.setLayoutParams(params);
                }

                LinearLayout radFragmentLayout = findViewById(R.id.dashboard_radiofragmentlayout);
                FrameLayout radFragment = findViewById(R.id.dashboard_radiofragment);
                if (radFragmentLayout != null) {
                    radFragmentLayout.setVisibility(View.GONE);
                }
                radFragment.setVisibility(View.GONE);
            }

            // One commit covers all fragment replacements queued above.
            fragmentTransaction.commit();

            messagesButton.setBackground(mTheme.messageIconDashboard(context));
            settingsButton.setBackground(mTheme.settingsIconDashboard(context));
            voipButton.setBackground(mTheme.voipIconDashboard(context));
            messageCountIndicator.setBackground(mTheme.messageIndicatorSelector(context));

            // Initialises the language chip from the base class's current language. The chip is
            // shown only when the property offers more than one language.
            languageName.setText(language.mDisplayName);
            IceImageManager.getInstance().loadImage(this, language.mFlag, languageFlag);
            languageButton.setVisibility(PropertyLanguage.getInstance().getCount() > 1 ? View.VISIBLE : View.GONE);

        } else {
            dashboardContent.setVisibility(View.GONE);
            dimView.setVisibility(View.GONE);
            floatingBottomBar.setVisibility(View.GONE);
            lockscreenView.setVisibility(View.VISIBLE);

            // Messages, settings and VoIP have no place on the lockscreen, so they are hidden.
            // updateMainButtonsState can still make voipButton visible again.
            messagesButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            voipButton.setVisibility(View.GONE);
        }

        final DashboardQuickButtonsLayout quickButtonsLayout = findViewById(R.id.dashboardlayout_quickbuttons);

        // Default padding is one gap width on each side. In landscape, the listener below widens
        // it to centre the quick buttons inside the spacer view of the floating bar.
        quickButtonsLayout.setPadding(quickButtonsLayout.getGapWidth(), 0, quickButtonsLayout.getGapWidth(), 0);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            floatingBottomBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                final View availableSpaceView = floatingBottomBar.findViewById(R.id.dashboard_floatingbottombar_space);

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    int leftMargin = availableSpaceView.getLeft() + marginLayoutParams.leftMargin;
                    // Computes how far the spacer sits from each edge of the bar, including the
                    // bar's own margins, and pads both sides symmetrically with the larger value,
                    // never less than the gap width. For example, a spacer from 200 to 700 in a
                    // 1000-wide bar with 10px margins gives 210 and 310, so 310 is used on both
                    // sides.
                    int rightMargin = (right - left) - availableSpaceView.getRight() + marginLayoutParams.rightMargin;
                    leftMargin = Math.max(leftMargin, rightMargin);
                    leftMargin = Math.max(quickButtonsLayout.getGapWidth(), leftMargin);
                    quickButtonsLayout.setPadding(leftMargin, 0, leftMargin, 0);
                }
            });
        }

        ViewGroup mainMenuLayout = quickButtonsLayout.findViewById(R.id.dashboardlayout_mainmenulayout);
        mainMenuButton = mainMenuLayout.findViewById(R.id.dashboardlayout_mainmenubutton);
        mainMenuButton.setBackground(mTheme.mainMenuButtonBg(context));
        mainMenuLabel = mainMenuLayout.findViewById(R.id.dashboardlayout_mainmenulabel);
        // Each quick-access tile (main menu, dining, room controls) is shown only when its feature
        // flag is enabled in GlobalSettings.
        mainMenuLayout.setVisibility(GlobalSettings.getInstance().guestServicesEnabled ? View.VISIBLE : View.GONE);

        ViewGroup diningServiceLayout = quickButtonsLayout.findViewById(R.id.dashboardlayout_dininglayout);
        diningButton = diningServiceLayout.findViewById(R.id.dashboardlayout_diningbutton);
        diningButton.setBackground(mTheme.diningQuickAccessButtonBg(context));
        diningLabel = diningServiceLayout.findViewById(R.id.dashboardlayout_dininglabel);
        diningServiceLayout.setVisibility(GlobalSettings.getInstance().diningQuickAccessEnabled ? View.VISIBLE : View.GONE);

        ViewGroup roomControlsLayout = quickButtonsLayout.findViewById(R.id.dashboardlayout_roomcontrolslayout);
        roomControlsLabel = roomControlsLayout.findViewById(R.id.dashboardlayout_roomcontrolslabel);

        roomControls = roomControlsLayout.findViewById(R.id.dashboardlayout_roomcontrolsbutton);
        roomControls.setBackground(mTheme.roomControlsMainButtonBg(context));

        roomControlsLayout.setVisibility(GlobalSettings.getInstance().roomControlsEnabled ? View.VISIBLE : View.GONE);

        final ImageView backgroundImage = findViewById(R.id.dashboardlayout_backgroundimage);
        // Uses the first HomeInfo image as the full-screen background.
        IceImageManager.getInstance().loadImage(this, HomeInfo.getInstance().getImage(0), backgroundImage);

        batteryLevelIndicator = findViewById(R.id.dashboard_batterylevelindicator);
        batteryChargeIndicator = findViewById(R.id.dashboard_batterychargeindicator);

        dimOverlay = findViewById(R.id.dashboard_dimoverlay);

        final ImageView logo = findViewById(R.id.dashboard_logo);
        IceImageManager.getInstance().loadImage(this, HotelInformation.getInstance().logo, logo, context.getResources().getColor(R.color.trans));

        // Registered only after all views are bound, because the callbacks write to them. It is
        // removed in onDestroy.
        Session.addOnSessionUpdatedListener(dashboardSessionListener);

    }

    @Override
    protected void setListeners() {

        // Tapping the dimmed area outside the panel behaves like the close button.
        messagesOverlay.setOnClickListener(v -> messagesClose.performClick());

        messagesClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-enables messagesButton, which the open handler disabled, but only if a guest
                // user id is still known.
                updateMainButtonsState();
                // Close button and overlay are disabled during the fade-out so that a second tap
                // cannot start the close again. The overlay becomes GONE only after the fade ends.
                messagesClose.setEnabled(false);
                messagesOverlay.setEnabled(false);

                messagesOverlay
                        .animate()
                        .alpha(0)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                messagesOverlay.setVisibility(View.GONE);
                                // Detaches this end handler from the finished animator.
                                animation.removeAllListeners();
                            }
                        });
            }
        });

        messagesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Disabled until a close handler re-enables it, so repeated taps cannot stack
                // fragments or restart the fade-in.
                messagesButton.setEnabled(false);

                final MessagesFragment fragment = new MessagesFragment();

                TransitionUtils.replaceFragment(getSupportFragmentManager(),
                        fragment, R.id.dashboard_messagesfragment, "MessagesFragment", false, false);

                // Made visible before fading in from its current alpha. Close and overlay taps are
                // enabled only once the fade completes.
                messagesOverlay.setVisibility(View.VISIBLE);

                messagesOverlay
                        .animate()
                        .alpha(1)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                messagesOverlay.setEnabled(true);
                                messagesClose.setEnabled(true);
                                animation.removeAllListeners();
                            }
                        });
            }
        });

        settingsOverlay.setOnClickListener(v -> settingsClose.performClick());

        settingsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike messages and languages, settings re-enables its button directly, so this
                // does not depend on guest login.
                settingsButton.setEnabled(true);
                settingsClose.setEnabled(false);

                settingsOverlay.setEnabled(false);
                settingsOverlay
                        .animate()
                        .alpha(0)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                settingsOverlay.setVisibility(View.GONE);
                                animation.removeAllListeners();
                            }
                        });

            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                settingsButton.setEnabled(false);

                final SettingsFragment fragment = new SettingsFragment();

                TransitionUtils.replaceFragment(getSupportFragmentManager(), fragment,
                        R.id.dashboard_settingsfragment, "SettingsFragment", false, false);

                settingsOverlay.setVisibility(View.VISIBLE);

                settingsOverlay
                        .animate()
                        .alpha(1)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                settingsOverlay.setEnabled(true);
                                settingsClose.setEnabled(true);
                                animation.removeAllListeners();
                            }
                        });
            }
        });

        voipButton.setOnClickListener(v -> {
            // Launches the configured VoIP app only if a package is set and the package manager
            // returns a launch intent for it. Otherwise the tap does nothing.
            if (!TextUtils.isEmpty(GlobalSettings.getInstance().voipQuickAccessPackage)) {
                final Intent intent = getPackageManager().getLaunchIntentForPackage(GlobalSettings.getInstance().voipQuickAccessPackage);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });

        languageOverlay.setOnClickListener(v -> {
            if (languageClose != null) {
                // callOnClick invokes the close listener directly, without the click sound and
                // accessibility event that performClick sends.
                languageClose.callOnClick();
            }
        });

        languageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores languageButton, which is enabled only when a guest user id is known.
                updateMainButtonsState();
                languageClose.setEnabled(false);
                languageOverlay.setEnabled(false);

                languageOverlay
                        .animate()
                        .alpha(0)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                languageOverlay.setVisibility(View.GONE);
                                animation.removeAllListeners();
                            }
                        });
            }
        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                languageButton.setEnabled(false);

                LanguagesFragment fragment = new LanguagesFragment();
                // Runs when a language is picked. The label and flag update right away, then the
                // new id and locale are stored and the radio's playing state is cached under
                // radio_status.
                fragment.mOnLanguageSelectedListener = newLang -> {

                    languageName.setText(newLang.mDisplayName);
                    IceImageManager.getInstance().loadImage(DashboardIceActivity.this, newLang.mFlag, languageFlag);

                    // Captured before the writes below. Only a differing id triggers the restart,
                    // so picking the current language just updates the chip.
                    final String oldLanguageId = PropertyLanguage.getInstance().getLanguageId(context);

                    IceCache.put(context, "language", newLang.mId);
                    GlobalSettings.getInstance().setLocale(newLang.mCode);

                    IceCache.put(context, "radio_status", IceRadioManager.getInstance().isPlaying());

                    // Restarts through IceApplication, carrying this activity's extras, and
                    // finishes this activity with a fade, so that all screens rebuild in the new
                    // language.
                    if (!newLang.mId.equals(oldLanguageId)) {
                        PropertyLanguage.notifyLanguageChanged();
                        Intent intent = new Intent(DashboardIceActivity.this, IceApplication.class);
                        intent.putExtras(DashboardIceActivity.this.getIntent());
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }

                };
                TransitionUtils.replaceFragment(getSupportFragmentManager(), fragment,
                        R.id.dashboard_languagefragment, "LanguagesFragment", false, false);

                languageOverlay.setVisibility(View.VISIBLE);

                languageOverlay
                        .animate()
                        .alpha(1)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                languageOverlay.setEnabled(true);
                                languageClose.setEnabled(true);
                                animation.removeAllListeners();
                            }
                        });
            }
        });

        roomControls.setOnClickListener(v -> {

            // Room controls need both a room and a URL. If either is missing, a message dialog is
            // shown instead.
            if (!Utility.isStringNullOrEmpty(GlobalSettings.getInstance().roomControlsRoom) &&
                    !Utility.isStringNullOrEmpty(GlobalSettings.getInstance().roomControlsUrl)) {

                IceLogger.d(TAG, "RC Type: " + IceCache.get(context, "roomControlsTypeOverride", 0));
                IceLogger.d(TAG, "RC URL: " + GlobalSettings.getInstance().roomControlsUrl);

                // The cached override picks the room controls type. With 0 (or nothing cached),
                // the URL decides: one with a query string such as "rc?room=12" opens the web
                // view, and one without opens the native screen. Any value other than 0 or 2 opens
                // the native screen.
                if (IceCache.get(context, "roomControlsTypeOverride", 0) == 0) {
                    if (GlobalSettings.getInstance().roomControlsUrl.contains("?")) {
                        launchWebRoomControls();
                    } else {
                        launchNativeRoomControls();
                    }
                } else if (IceCache.get(context, "roomControlsTypeOverride", 0) == 2) { // 2 is the Web value for room controls type
                    launchWebRoomControls();
                } else { // Native
                    launchNativeRoomControls();
                }

            } else {
                showMessageDialog(IceDescriptions.get("dashboard", "roomControlsNoRoomText"));
            }
        });

        mainMenuButton.setOnClickListener(v -> {
            // Main menu, messages and dining are disabled together to block double launches. They
            // are re-enabled by updateMainButtonsState, which runs in onResume on return or in the
            // not-logged-in branch.
            mainMenuButton.setEnabled(false);
            messagesButton.setEnabled(false);
            diningButton.setEnabled(false);
            loginAndLaunchMainMenu(false, null);
        });

        diningButton.setOnClickListener(v -> {
            mainMenuButton.setEnabled(false);
            messagesButton.setEnabled(false);
            diningButton.setEnabled(false);
            loginAndLaunchMainMenu(false, "Dining");
        });
    }

    /**
     * Navigates to the main activity, optionally performing initial navigation to a specified sub-menu.
     * @param toMessages    Whether to navigate to the message center.
     * @param toMenuId      The id of the sub-menu to navigate to initially, `null` if you do not wish to perform initial sub-menu navigation.
     */
    private void loginAndLaunchMainMenu(final boolean toMessages, final String toMenuId) {

        // Launching requires a guest user id. Otherwise a dismissible alert is shown, and
        // updateMainButtonsState leaves the buttons disabled and dimmed.
        if (!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId)) {
            // Fragments hosted here are cleared before leaving. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // existing MainIceActivity in the task instead of stacking a new one.
            clearFragments();
            final Intent intent = new Intent(this, MainIceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("enableActivityBackNavigation", true);
            intent.putExtra("navigateToMessages", toMessages);
            // A null menu id means no initial sub-menu navigation. The dining tile passes
            // "Dining".
            intent.putExtra("navigateToMenu", toMenuId);

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(intent);
        }

        else {
            // Alert the user that they're not logged in or that the user context is unavailable.
            final IceAlertDialog dialog = new IceAlertDialog(context);
            dialog.setMessage(IceDescriptions.get("dashboard", "userUnavailableText"));
            dialog.setGrayButton(IceDescriptions.get("dashboard", "confirmLabel"));
            dialog.setGrayButtonClickListener(view -> dialog.dismiss());
            dialog.show();

            updateMainButtonsState();
        }
    }

    @Override
    public void finish() {
        // Marks a real exit, as opposed to the configuration-change path that clears killRadio.
        killRadio = true;
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listen for other apps being installed and removed, so that the
        // VoIP action button can be shown or hidden accordingly.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and an intent filter without a matching
        // data scheme would never receive them.
        filter.addDataScheme("package");
        registerReceiver(packageInstallReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility of the main menu tile is controlled by its parent layout, so the button
        // itself is always visible again on resume.
        mainMenuButton.setVisibility(View.VISIBLE);
        updateMainButtonsState();

        // Battery monitoring runs only while resumed and is disabled again in onPause.
        BatteryStatusMonitor.getInstance(context).enableBatteryMonitor(TAG, batteryListener);

        // These fragments exist only in dashboard mode, so refreshing them is guarded by the same
        // setting.
        if (GlobalSettings.getInstance().dashboardEnabled) {
            weatherFragment.loadWeatherData();
            timeFragment.updateTimeDisplay(GlobalSettings.getInstance().is24Hour());

            final String oldLanguageId = PropertyLanguage.getInstance().getLanguageId(context);
            // Re-syncs the language chip if the stored language id changed while this screen was
            // not in front, for example from another screen.
            if (oldLanguageId != null && (language == null || !oldLanguageId.equals(language.mId))) {
                language = PropertyLanguage.getInstance().findById(oldLanguageId);
                IceImageManager.getInstance().loadImage(this, language.mFlag, languageFlag);
                languageName.setText(language.mDisplayName);
            }
        }

        finishAndRemoveSecondaryTask();
    }

    @Override
    protected void onPause() {
        // Uses the no-argument getInstance and does nothing when that returns null.
        super.onPause();

        if (BatteryStatusMonitor.getInstance() != null) {
            BatteryStatusMonitor.getInstance().disableMonitor();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        unregisterReceiver(packageInstallReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of getViews.
        Session.removeOnSessionUpdatedListener(dashboardSessionListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //endregion

    @Override
    protected void setIceDescriptions() {

        // These labels exist in both modes. The greeting and language chip exist only in dashboard
        // mode and are handled below.
        diningLabel.setText(IceDescriptions.get("dashboard", "diningServiceQuickAccess"));
        mainMenuLabel.setText(IceDescriptions.get("dashboard", "mainMenu"));
        roomControlsLabel.setText(IceDescriptions.get("dashboard", "roomControlsLabel"));
        roomLabel.setText(IceDescriptions.get("dashboard", "roomLabel"));

        if (GlobalSettings.getInstance().dashboardEnabled) {

            welcomeMessage = IceDescriptions.get("dashboard", "dashboardGreeting");

            final String displayableGuestName = getGuestDisplayName();

            // The greeting is hidden when no guest name is available, but its text is still set.
            guestName.setVisibility(Utility.isStringNullOrEmpty(displayableGuestName)
                    ? View.INVISIBLE : View.VISIBLE);
            guestName.setText(getString(R.string.welcome_message, welcomeMessage, displayableGuestName));

            // Same language re-sync as in onResume, so refreshed descriptions and the chip agree.
            final String oldLanguageId = PropertyLanguage.getInstance().getLanguageId(context);
            if (oldLanguageId != null && (language == null || !oldLanguageId.equals(language.mId))) {
                language = PropertyLanguage.getInstance().findById(oldLanguageId);
                IceImageManager.getInstance().loadImage(this, language.mFlag, languageFlag);
                languageName.setText(language.mDisplayName);
            }
        }
    }

    /**
     * Called from outside to switch weather units. It does nothing when the dashboard is disabled,
     * since no weather fragment exists then.
     */
    public void updateWeather(boolean isCelsius) {
        if (weatherFragment != null) {
            weatherFragment.switchWeatherUnits(isCelsius);
        }
    }

    /**
     * Called from outside to switch between 12- and 24-hour display. Like updateWeather, it does
     * nothing without a time fragment.
     */
    public void updateTime(boolean isMilitaryTime) {
        if (timeFragment != null) {
            timeFragment.updateTimeDisplay(isMilitaryTime);
        }
    }

    /**
     * Enable/disable main menu buttons based on whether the user is properly authenticated.
     */
    private void updateMainButtonsState() {

        // A non-empty guestUserId is the only test for being logged in.
        final boolean isEnabled = !Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId);

        if (!isEnabled) {

            // Each view is null-checked, so a call made when a view is unbound is harmless. Only
            // the main menu and dining tiles are dimmed to half alpha; messages and language are
            // just disabled.
            if (mainMenuButton != null) {
                mainMenuButton.setEnabled(false);
                mainMenuButton.setAlpha(0.50f);
            }

            if (diningButton != null) {
                diningButton.setEnabled(false);
                diningButton.setAlpha(0.50f);
            }

            if (messagesButton != null) {
                messagesButton.setEnabled(false);
            }

            if (languageButton != null) {
                languageButton.setEnabled(false);
            }

        }

        else {

            if (mainMenuButton != null) {
                mainMenuButton.setEnabled(true);
                mainMenuButton.setAlpha(1.0f);
            }

            if (diningButton != null) {
                diningButton.setEnabled(true);
                diningButton.setAlpha(1.0f);
            }

            if (messagesButton != null) {
                messagesButton.setEnabled(true);
            }

            if (languageButton != null) {
                languageButton.setEnabled(true);
            }

        }

        // VoIP visibility does not depend on login. It requires a configured package that the
        // package manager can launch.
        if (voipButton != null) {
            if (!TextUtils.isEmpty(GlobalSettings.getInstance().voipQuickAccessPackage)
                    && this.getPackageManager().getLaunchIntentForPackage(GlobalSettings.getInstance().voipQuickAccessPackage) != null) {
                voipButton.setVisibility(View.VISIBLE);
            } else {
                voipButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both launchers start their activity and replace the default transition with a fade.
     */
    private void launchWebRoomControls() {
        final Intent intent = new Intent(DashboardIceActivity.this, RoomControlsWebActivity.class);
        startActivity(intent);
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void launchNativeRoomControls() {
        final Intent intent = new Intent(DashboardIceActivity.this, RoomControlsIceActivity.class);
        startActivity(intent);
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Falls back from displayName to guestName when displayName is null or empty, and finally to
     * an empty string. For example, an empty displayName with guestName "Smith" gives "Smith", and
     * both null gives "".
     */
    private static String getGuestDisplayName() {
        String displayableGuestName = GuestUserInfo.getInstance().displayName;
        if (TextUtils.isEmpty(displayableGuestName)) {
            displayableGuestName = GuestUserInfo.getInstance().guestName;
        }
        if (displayableGuestName == null) {
            displayableGuestName = "";
        }
        return displayableGuestName;
    }

}

/*
 * Settings screen that shows and edits device-level configuration: the remote settings URL, the
 * guest SID, debug and logging flags, the values loaded from remote settings, and, on tablets
 * only, a room-controls room and an override type. getViews fills the widgets from IceCache and
 * the GlobalSettings singleton, then starts verifying the shown SID. setListeners wires buttons
 * whose network work runs in AsyncTasks, with the UI updated in onPostExecute. SID verification is
 * a chain: verifyGuestSID runs, then loadGuestSIDInfo on success, and both share the progress bar
 * and the verify button's enabled state. Saving or pressing back ends in relaunchApp, which may
 * persist the fields and then restarts the app in a cleared task.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestSidInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.Session;

import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * setListeners uses fields that are only assigned in getViews, so the base class must call
 * getViews before setListeners. The tablet-only fields stay null on other devices, so any code
 * that touches them has to repeat the Utility.isTabletDevice check.
 */
public class GlobalSettingsIceActivity extends BaseIceActivity
{
    /**
     * Used as the log tag in every IceLogger call in this class.
     */
    public static final String TAG = "GlobalSettingsIceActivity";

    private TextView remoteSettingsUrl;
    private ButtonPlus remoteSettingsUrlRefresh;
    /**
     * One spinner is shared by the remote settings refresh and the SID verification chain.
     * Whichever path finishes last is the one that hides it.
     */
    private ProgressBar filterProgress;
    private ButtonPlus verifySID;
    private TextView guestSID;
    private ButtonPlus save;
    private CheckBox debugICEDescriptions;
    private CheckBox loggingEnabledBox;
    private TextView guestId;
    private TextView guestName;
    private TextView roomNumber;
    /**
     * Assigned only in the tablet branch of getViews, together with registerRoomControls and the
     * three room-control radio buttons.
     */
    private TextView roomControlsRoom;
    private ButtonPlus registerRoomControls;
    private RadioButtonPlus roomControlsDefault, roomControlsNative, roomControlsWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.global_settings_activity_layout);
    }

    @Override
    protected void getViews() {
        TextView tv = findViewById(R.id.globalsettings_version);
        tv.setText("4.43.4-release");

        tv = findViewById(R.id.globalsettings_gcm);
        // A null or empty token shows the unregistered text. The token is read a second time just
        // below to display it.
        if (!Utility.isStringNullOrEmpty(CloudMessagingHelper.getCloudMessagingToken(context)))
            tv.setText(getString(R.string.fcm_registered));
        else
            tv.setText(getString(R.string.fcm_unregistered));

        // tv now points at the token view and keeps pointing there, so the tablet branch below
        // styles and pads this token view.
        tv = findViewById(R.id.globalsettings_gcmid);
        tv.setText(CloudMessagingHelper.getCloudMessagingToken(context));

        remoteSettingsUrl = findViewById(R.id.globalsettings_remotesettingsurl);
        remoteSettingsUrl.setBackground(mTheme.rectRoundCornerGradientForm(context));
        // A cached URL takes precedence. The default from the resource string is used only when
        // nothing is stored under remoteSettingsURL.
        remoteSettingsUrl.setText(IceCache.get(context, "remoteSettingsURL", getString(R.string.remote_settings_url)));

        remoteSettingsUrlRefresh = findViewById(R.id.globalsettings_remotesettingsurlrefresh);
        remoteSettingsUrlRefresh.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

        filterProgress = findViewById(R.id.filterprogress);
        // Raises the spinner in z-order so it draws above its sibling views while a request runs.
        filterProgress.bringToFront();

        verifySID = findViewById(R.id.globalsettings_verify);
        verifySID.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

        guestId = findViewById(R.id.globalsettings_guestid);
        guestName = findViewById(R.id.globalsettings_userName);
        roomNumber = findViewById(R.id.globalsettings_roomNumber);

        guestSID = findViewById(R.id.globalsettings_usersid);
        guestSID.setBackground(mTheme.rectRoundCornerGradientForm(context));
        // This cached SID is only briefly visible, because loadRemoteSettingsDisplay further down
        // overwrites the field with GlobalSettings.guestSID.
        guestSID.setText(IceCache.get(context, "userSID", ""));

        if (Utility.isTabletDevice(this)) {
            int padding = IceThemeUtils.dpToPx(this, 8);
            // Moves initial focus to the root settings view on tablets.
            findViewById(R.id.globalsettings).requestFocus();

            tv.setBackground(mTheme.rectRoundCornerGradientForm(context));
            tv.setPadding(padding, padding, padding, padding);

            guestSID.setPadding(padding, padding, padding, padding);

            roomControlsRoom = findViewById(R.id.globalsettings_roomcontrolsroom);
            roomControlsRoom.setBackground(mTheme.rectRoundCornerGradientForm(context));
            roomControlsRoom.setPadding(padding, padding, padding, padding);
            roomControlsRoom.setText(IceCache.get(context, "roomControlsRoom", ""));
            registerRoomControls = findViewById(R.id.globalsettings_registerroomcontrols);
            registerRoomControls.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

            //Load Room Controls settings...
            roomControlsDefault = findViewById(R.id.globalsettings_roomcontrolstype_default);
            roomControlsDefault.setBackground(mTheme.buttonBgLeftCheckedFormSelector(context));
            roomControlsDefault.setTextColor(mTheme.buttonTextCheckedSelector(context));
            roomControlsNative = findViewById(R.id.globalsettings_roomcontrolstype_native);
            roomControlsNative.setBackground(mTheme.buttonLightBgCenterCheckedSelector(context));
            roomControlsNative.setTextColor(mTheme.buttonTextCheckedSelector(context));
            roomControlsWeb = findViewById(R.id.globalsettings_roomcontrolstype_web);
            roomControlsWeb.setBackground(mTheme.buttonBgRightCheckedFormSelector(context));
            roomControlsWeb.setTextColor(mTheme.buttonTextCheckedSelector(context));

            // 0 = default, 1 = native, 2 = web
            int overrideType = IceCache.get(context, "roomControlsTypeOverride", 0);
            switch (overrideType) {
                case 0:
                    roomControlsDefault.setChecked(true);
                    roomControlsNative.setChecked(false);
                    roomControlsWeb.setChecked(false);
                    break;
                case 1:
                    roomControlsDefault.setChecked(false);
                    roomControlsNative.setChecked(true);
                    roomControlsWeb.setChecked(false);
                    break;
                case 2:
                    roomControlsDefault.setChecked(false);
                    roomControlsNative.setChecked(false);
                    roomControlsWeb.setChecked(true);
                    break;
            }
        }

        debugICEDescriptions = findViewById(R.id.globalsettings_debugicedescriptions);
        // The checkbox starts from GlobalSettings, but relaunchApp saves its state to IceCache
        // under debugICEDescriptions.
        debugICEDescriptions.setChecked(GlobalSettings.getInstance().debugICEDescriptions());
        loggingEnabledBox = findViewById(R.id.globalsettings_loggingenabledbox);
        loggingEnabledBox.setChecked(IceCache.get(context, "loggingEnabled", false));

        save = findViewById(R.id.globalsettings_savebutton);
        save.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

        // Runs before the SID check below, so the text read from guestSID is the SID from
        // GlobalSettings, not the cached one. loadKCSValues fills its fields later, when its
        // stream emits.
        loadRemoteSettingsDisplay();
        loadKCSValues();

        // A SID that is present starts verification as soon as the screen opens. An empty one only
        // prompts the user with a toast.
        String s = guestSID.getText().toString();
        if (Utility.isStringNullOrEmpty(s))
            Toast.makeText(this, getString(R.string.enter_user_sid), Toast.LENGTH_SHORT).show();
        else
            verifyGuestSID(s);
    }

    @Override
    protected void setIceDescriptions() {
        // Do nothing, no ICE descriptions on this page.
    }

    @Override
    protected void setListeners() {
        verifySID.setOnClickListener(v -> {

            // Hides the soft keyboard first so it does not cover the progress bar or the error
            // dialog.
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            String s = guestSID.getText().toString();
            if (Utility.isStringNullOrEmpty(s))
                Toast.makeText(context, getString(R.string.enter_user_sid), Toast.LENGTH_SHORT).show();
            else
                verifyGuestSID(s);
        });

        save.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            remoteSettingsUrl.clearFocus();
            guestSID.clearFocus();

            if (valid()) {
                relaunchApp(true);
            }
        });

        remoteSettingsUrlRefresh.setOnClickListener(v -> {
            if (valid()) {
                // Disabling the button prevents overlapping refreshes. onPostExecute re-enables it
                // on both the success and the failure path.
                remoteSettingsUrlRefresh.setEnabled(false);
                new AsyncTask<Object, Object, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        filterProgress.setVisibility(View.VISIBLE);
                        remoteSettingsUrl.clearFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    @Override
                    protected Boolean doInBackground(Object... objects) {
                        // FORCE_NETWORK skips the HTTP cache, so the settings always come from the
                        // server at the URL typed into the field.
                        ServiceResponse response = Utility.getIceClient().get(remoteSettingsUrl.getText().toString(), IceClient.JSON, false, CacheControl.FORCE_NETWORK);
                        // If remote settings refresh succeeds, clear out this remembered guest SID.
                        if (response.success()) {
                            // On success the cached SID is dropped and the singleton is updated
                            // from the downloaded JSON. The following verification then uses the
                            // SID that came with the remote settings.
                            IceCache.put(context, "userSID", null);
                            GlobalSettings.getInstance().parsePropertyJson(response.mResponse);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            // The spinner stays visible here because verifyGuestSID and
                            // loadGuestSIDInfo take it over and hide it when they finish.
                            loadRemoteSettingsDisplay();
                            loadKCSValues();
                            verifyGuestSID(GlobalSettings.getInstance().guestSID);
                            Toast.makeText(getApplicationContext(), getString(R.string.remote_settings_success), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Only the failure path hides the spinner, since no verification
                            // follows.
                            filterProgress.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), getString(R.string.remote_settings_failure), Toast.LENGTH_LONG).show();
                        }
                        remoteSettingsUrlRefresh.setEnabled(true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        if (Utility.isTabletDevice(this))
        {
            // Each radio button writes its code only when it becomes checked. The unchecked event
            // fired on the previously selected button therefore never overwrites the new value.
            roomControlsDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    IceCache.put(context, "roomControlsTypeOverride", 0);
            });

            roomControlsNative.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    IceCache.put(context, "roomControlsTypeOverride", 1);
            });

            roomControlsWeb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    IceCache.put(context, "roomControlsTypeOverride", 2);
            });

            // Clears any activated state on the SID field as soon as it gains focus.
            guestSID.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    v.setActivated(false);
            });

            loggingEnabledBox.setOnCheckedChangeListener((buttonView, isChecked) -> loggingEnabledBox.setChecked(isChecked));

            registerRoomControls.setOnClickListener(v -> {
                // Stays disabled until onPostExecute, so only one registration request runs at a
                // time.
                registerRoomControls.setEnabled(false);
                new AsyncTask<Object, Object, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Object... objects)
                    {
                        try {
                            // All three inputs are required: a room, a room controls URL and a
                            // messaging token. If any is empty, the task skips the request and
                            // returns false, which shows the failure toast.
                            if (!TextUtils.isEmpty(roomControlsRoom.getText())
                                    && !Utility.isStringNullOrEmpty(GlobalSettings.getInstance().roomControlsUrl)
                                    && !Utility.isStringNullOrEmpty(CloudMessagingHelper.getCloudMessagingToken(context)))
                            {
                                JSONBuilder builder = new JSONBuilder();
                                builder.addField("deviceID", CloudMessagingHelper.getCloudMessagingToken(context));
                                builder.addField("roomID", roomControlsRoom.getText().toString());
                                ServiceResponse response = Utility.getIceClient().post(Uri.withAppendedPath(Uri.parse(GlobalSettings.getInstance().roomControlsUrl), "auth_requests").toString(), RequestBody.create(builder.toString().getBytes(), MediaType.get("application/json")), IceClient.JSON, true, true);
                                IceLogger.d(TAG, "Edison response: " + response.mResponseCode + ":" + response.mResponse);
                                return response.success();
                            }
                        } catch (Throwable t) {
                            // Any Throwable, including a parse or network failure, is logged and
                            // turns into false, so the button is always re-enabled.
                            IceLogger.e(TAG, "Edison registration failure", t);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean b) {
                        if (b)
                            Toast.makeText(getApplicationContext(), getString(R.string.room_controls_register_success), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.room_controls_register_failure), Toast.LENGTH_LONG).show();
                        registerRoomControls.setEnabled(true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }

        // This view exists only in some layouts, hence the null check. It is shown only when some
        // installed activity answers the admin-mode action.
        View launchIntelityDpcButton = findViewById(R.id.globalsettings_launch_allatro);
        if (launchIntelityDpcButton != null) {
            launchIntelityDpcButton.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

            final Intent allatroDpcAdminModeIntent =
                    new Intent("com.allatro.android.dpc.action.ADMIN_MODE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With flags 0 this returns the best-matching activity or null. That result decides
            // whether the button is shown at all.
            final ResolveInfo dpcActivity
                    = getPackageManager().resolveActivity(allatroDpcAdminModeIntent, 0);
            if (dpcActivity == null) {
                launchIntelityDpcButton.setVisibility(View.GONE);
            } else {
                launchIntelityDpcButton.setVisibility(View.VISIBLE);
                launchIntelityDpcButton.setOnClickListener(view -> {
                    try {
                        // The copy is pinned to the resolved component, so the activity found at
                        // setup time is the one launched. If that app is removed afterwards,
                        // ActivityNotFoundException is caught and logged instead of crashing.
                        startActivity(
                                new Intent(allatroDpcAdminModeIntent).setComponent(
                                        new ComponentName(
                                                dpcActivity.activityInfo.packageName,
                                                dpcActivity.activityInfo.name)));
                    } catch (ActivityNotFoundException e) {
                        IceLogger.e(TAG, "Examplecorp DPC app is not installed", e);
                    }
                });
            }
        }

        // Optional in the layout. When present, it posts a local test notification.
        View sendNotificationButton = findViewById(R.id.globalsettings_sendnotification);
        if (sendNotificationButton != null) {
            sendNotificationButton.setBackground(mTheme.rectRoundCornerGradientFormButton(context));

            sendNotificationButton.setOnClickListener(v -> postMobileKeyNotification());
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the normal back handling, then restarts the app without saving, so edits that
        // were not saved are lost.
        super.onBackPressed();
        relaunchApp(false);
    }

    /**
     * With saveSettings true, the form values are persisted before the restart. In both cases
     * cloud messaging is reinitialised and the app is restarted in a new, cleared task, and this
     * activity finishes.
     */
    private void relaunchApp(boolean saveSettings) {
        // Relaunch the application...
        if (saveSettings) {

            // Only a non-empty SID replaces the in-memory GlobalSettings value. An empty field
            // leaves the old value in memory, although on tablets it removes the cached copy.
            if (!Utility.isStringNullOrEmpty(guestSID.getText().toString())) {
                GlobalSettings.getInstance().guestSID = guestSID.getText().toString();
            }

            if (Utility.isTabletDevice(this)) {
                // Save the SID if appropriate...
                if (!Utility.isStringNullOrEmpty(guestSID.getText().toString()))
                    IceCache.put(context, "userSID", guestSID.getText().toString());
                else
                    IceCache.remove(context, "userSID");

                // Save the Room for Edison if appropriate...
                if (!Utility.isStringNullOrEmpty(roomControlsRoom.getText().toString()))
                    IceCache.put(context, "roomControlsRoom", roomControlsRoom.getText().toString());
                else
                    IceCache.remove(context, "roomControlsRoom");
            }

            IceCache.put(context, "remoteSettingsURL", remoteSettingsUrl.getText().toString());
            IceCache.put(context, "debugICEDescriptions", debugICEDescriptions.isChecked());
            IceCache.put(context, "loggingEnabled", loggingEnabledBox.isChecked());
            // Debuggable builds always log, whatever the checkbox says. For example, a debuggable
            // build with the box unchecked still sets isLoggingEnabled to true, while a release
            // build follows the box.
            IceLogger.isLoggingEnabled = IceLogger.isLoggingEnabled = Utility.isDebuggable(context) ? true : loggingEnabledBox.isChecked();
        }

        // Reinitialize cloud messaging and register the token with ICS.
        CloudMessagingHelper.initCloudMessaging(getApplicationContext(), CloudMessagingHelper::registerWithIcs);

        // Falls back to an explicit IceApplication intent if the package has no launcher intent.
        // CLEAR_TASK together with NEW_TASK wipes the back stack, so the app restarts from its
        // entry point with the saved settings.
        Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
        if (i == null)
            i = new Intent(this, IceApplication.class);
        passExtrasTo(i);
        startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Display the KCS settings used by the Mobile Key API.
     */
    private void loadKCSValues() {
        // observeOn moves the emission to the main thread, because the lambda writes to TextViews.
        // Each of the five fields is taken from the single result object.
        GlobalSettings.getInstance().init(this).getAllatroSdkParams()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    ((TextView) findViewById(R.id.globalsettings_oauthclientid))
                            .setText(result.getOAuthClientId());
                    ((TextView) findViewById(R.id.globalsettings_oauthclientsecret))
                            .setText(result.getOAuthClientSecret());
                    ((TextView) findViewById(R.id.globalsettings_oauthredirecturl))
                            .setText(result.getOAuthRedirectUrl());
                    ((TextView) findViewById(R.id.globalsettings_kcsbaseurl))
                            .setText(result.getKcsBaseUrl());
                    ((TextView) findViewById(R.id.globalsettings_kcsaccountbaseurl))
                            .setText(result.getKcsAccountBaseUrl());
                });
    }

    private void loadRemoteSettingsDisplay()
    {
        // Replaces whatever SID text was in the field with the singleton's guestSID. After a
        // remote refresh, that is the SID parsed from the new settings.
        guestSID.setText(GlobalSettings.getInstance().guestSID);
        ((TextView)findViewById(R.id.globalsettings_remoteicsurl)).setText(GlobalSettings.getInstance().rsIcsUrl);
        ((TextView)findViewById(R.id.globalsettings_remotefeedsurl)).setText(GlobalSettings.getInstance().rsFeedsUrl);
        ((TextView)findViewById(R.id.globalsettings_remoteroomcontrolsurl)).setText(GlobalSettings.getInstance().rsRoomControlsUrl);
        ((TextView)findViewById(R.id.globalsettings_remotetabletdeviceid)).setText(GlobalSettings.getInstance().rsTabletDeviceName);
        ((TextView)findViewById(R.id.globalsettings_remotephonedeviceid)).setText(GlobalSettings.getInstance().rsPhoneDeviceName);
        ((TextView)findViewById(R.id.globalsettings_remoteguestsid)).setText(GlobalSettings.getInstance().rsGuestSid);
        ((TextView)findViewById(R.id.globalsettings_remoteplaywelcomevideo)).setText(GlobalSettings.getInstance().rsWelcomeVideoFrequency);
        ((TextView)findViewById(R.id.globalsettings_remotedashboardenabled)).setText(GlobalSettings.getInstance().rsDashboard);
        ((TextView)findViewById(R.id.globalsettings_remoteprinteronenabled)).setText(String.valueOf(GlobalSettings.getInstance().printerOnEnabled));
        ((TextView)findViewById(R.id.globalsettings_remoteprinteronsearchradius)).setText(String.valueOf(GlobalSettings.getInstance().printerOnSearchRadius));
        ((TextView)findViewById(R.id.globalsettings_remoteauthentication)).setText(GlobalSettings.getInstance().rsAuthentication);
        ((TextView)findViewById(R.id.globalsettings_remotevenue)).setText(GlobalSettings.getInstance().rsVenue);
        ((TextView)findViewById(R.id.globalsettings_remotesmsnotification)).setText(GlobalSettings.getInstance().rsSmsField);
        ((TextView)findViewById(R.id.globalsettings_remotemessagetype)).setText(GlobalSettings.getInstance().rsMessageType);
        ((TextView)findViewById(R.id.globalsettings_remotepasscode)).setText(GlobalSettings.getInstance().rsPasscode);
        ((TextView)findViewById(R.id.globalsettings_remotecurrencycode)).setText(GlobalSettings.getInstance().rsCurrencyCode);
        ((TextView)findViewById(R.id.globalsettings_remoteupdateinterval)).setText(GlobalSettings.getInstance().rsUpdateInterval);
        ((TextView)findViewById(R.id.globalsettings_remotedarkontimeout)).setText(GlobalSettings.getInstance().rsDarkOnTimeout);
        ((TextView)findViewById(R.id.globalsettings_remoteidledimtimeout)).setText(GlobalSettings.getInstance().rsIdleDimTimeout);
        ((TextView)findViewById(R.id.globalsettings_remotecompletetimeout)).setText(GlobalSettings.getInstance().rsCompleteDimTimeout);
        ((TextView)findViewById(R.id.globalsettings_remotebrightnesscontrolenabled)).setText(GlobalSettings.getInstance().rsBrightnessControlEnabled);
        ((TextView)findViewById(R.id.globalsettings_remotedefaultbrightnesslevel)).setText(GlobalSettings.getInstance().rsDefaultBrightnessLevel);
        ((TextView)findViewById(R.id.globalsettings_remoteradioenabled)).setText(GlobalSettings.getInstance().rsRadioEnabled);
        ((TextView)findViewById(R.id.globalsettings_guestservicesenabled)).setText(GlobalSettings.getInstance().rsGuestServiceEnabled);
        ((TextView)findViewById(R.id.globalsettings_bingmapsapikey)).setText(GlobalSettings.getInstance().rsBingMapsKey);
        ((TextView)findViewById(R.id.globalsettings_filterMenusByAvailability)).setText(String.valueOf(GlobalSettings.getInstance().filterMenusByAvailability));
        ((TextView)findViewById(R.id.globalsettings_scheduleOrdersAutomatically)).setText(String.valueOf(GlobalSettings.getInstance().scheduleOrdersAutomatically));
        ((TextView) findViewById(R.id.globalsettings_cldr)).setText(String.valueOf(GlobalSettings.getInstance().shouldEnableCLDR));
    }

    private boolean valid()
    {
        boolean result = false;

        if (remoteSettingsUrl.getText() == null || remoteSettingsUrl.getText().toString().isEmpty()) {
            remoteSettingsUrl.setText(getString(R.string.remote_settings_url));
            IceCache.remove(context, "remoteSettingsURL");
            Toast.makeText(this, getString(R.string.remote_settings_reset_message), Toast.LENGTH_SHORT).show();
        }
        if (!remoteSettingsUrl.getText().toString().startsWith("https://"))
        {
            Toast.makeText(this, getString(R.string.url_must_start_with_https), Toast.LENGTH_LONG).show();
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Verify that the provided Guest SID is valid, show dialog with error
     * message if verification fails.
     *
     * @param sid the Guest SID to verify
     */
    private void verifyGuestSID(final String sid)
    {
        // The button is disabled and the spinner shown here, in onPreExecute. Only the failure
        // branch of onPostExecute, or loadGuestSIDInfo after it, undoes them.
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                verifySID.setEnabled(false);
                guestSID.clearFocus();
                filterProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object... objects)
            {
                JSONBuilder builder = new JSONBuilder();
                builder.addField("sid", sid);
                // icsUrl is concatenated without a separator, so it has to end with a slash for
                // the endpoint path to join correctly.
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getSidInfo", builder.toString());
                if (response.success())
                {
                    // The SID info is parsed into a shared singleton. A non-empty errorMessage
                    // means the server rejected the SID. The message is shown in a dialog through
                    // showError, which posts to the UI thread because this runs in the background,
                    // and the failure toast follows too.
                    GuestSidInfo.getInstance().parseJson(response.mResponse);
                    if (!Utility.isStringNullOrEmpty(GuestSidInfo.getInstance().errorMessage))
                    {
                        showError(GuestSidInfo.getInstance().errorMessage);

                        return false;
                    }
                    else
                        return true;
                }
                else
                    return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                if (result)
                {
                    // The SID is copied into GlobalSettings only after the server accepts it. The
                    // chain then continues into loadGuestSIDInfo, with the verify button still
                    // disabled and the spinner still shown.
                    GlobalSettings.getInstance().guestSID = sid;

                    loadGuestSIDInfo();
                }
                else
                {
                    // On any failure the controls are restored and the guest fields are cleared,
                    // so stale details from an earlier SID are not left on screen.
                    verifySID.setEnabled(true);
                    filterProgress.setVisibility(View.GONE);
                    guestId.setText("");
                    guestName.setText("");
                    roomNumber.setText("");
                    Toast.makeText(getApplicationContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Load guest SID information, get name and room number
     */
    private void loadGuestSIDInfo()
    {
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... objects)
            {
                // Logs in with the language id of the current property. The guest details read
                // below come from the GuestUserInfo singleton rather than from this result.
                return Session.getInstance().performLogin(context, PropertyLanguage.getInstance().getLanguageId(context));
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                filterProgress.setVisibility(View.GONE);

                if (result)
                {
                    // A successful login can still carry an error message in GuestUserInfo. That
                    // case shows the dialog and blanks the fields instead of displaying them.
                    if (!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().errorMessage))
                    {
                        showError(GuestUserInfo.getInstance().errorMessage);

                        guestId.setText("");
                        guestName.setText("");
                        roomNumber.setText("");
                    }
                    else
                    {
                        guestId.setText(GuestUserInfo.getInstance().guestUserId);
                        guestName.setText(GuestUserInfo.getInstance().guestName);
                        roomNumber.setText(GuestUserInfo.getInstance().roomNo);
                    }
                }
                else
                {
                    guestId.setText("");
                    guestName.setText("");
                    roomNumber.setText("");
                    Toast.makeText(getApplicationContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                }

                // Re-enabled on every path, which ends the verification chain that verifyGuestSID
                // started.
                verifySID.setEnabled(true);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showError(final String errorMessage)
    {
        // Running on the UI thread lets verifyGuestSID call this from doInBackground. The dialog
        // is built with the activity's context.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(errorMessage);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private void postMobileKeyNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs an existing channel. Creating the channel again
        // with the same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            NotificationChannel notificationChannel = new NotificationChannel("debug-notifications", "debug-notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
        if (i == null)
            i = new Intent(this, IceApplication.class);
        // These flags restart the app's task, and the navigateToMenu extra is handed to the
        // launched activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("navigateToMenu", "Mobile Key");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent this code created
        // earlier and replaces its extras with the current ones.
        PendingIntent intent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The ContextThemeWrapper applies the property theme to the builder's context. The channel
        // id must match the channel created above.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(new ContextThemeWrapper(this, IceThemeUtils.propertyTheme), "debug-notifications")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Debug notification")
                .setAutoCancel(false)
                .setSound(alertSound)
                .setContentIntent(intent);


        // A fixed id means each press replaces the previous debug notification rather than adding
        // another one. Because auto-cancel is off, the notification stays after it is tapped.
        notificationManager.notify(com.tornelia.icedroidplus.core.R.id.notification_fcm, notification.build());
    }
}

/*
 * Start-up runs as a small state machine. start() resets two readiness flags and fetches the brand
 * settings, then the property settings, on a pool thread; once an ICS address is known, it starts
 * credentials, cloud messaging and the session. The session and descriptions listeners each set
 * their flag and call openHomeScreen(), which goes on only when both are set, so whichever
 * callback comes last opens the home screen. A failure shows a tappable text that calls start()
 * again, and onDestroy unregisters both listeners.
 */
package com.tornelia.icedroidplus.core.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;

import okhttp3.CacheControl;

/**
 * The app's launcher (the process itself is started by IceApp): loads the brand's settings (IceCache
 * "brandSettingsURL", else R.string.brand_settings_url; without them it goes on), then the property's remote
 * settings (IceCache "remoteSettingsURL", else R.string.remote_settings_url), starts the guest's session and
 * opens the home screen, MainIceActivity, or the in-room DashboardIceActivity where the settings ask
 * for it. The launch intent's extras and deep link go on to the home screen; a tapped push message
 * (ACTION_SHOW_MESSAGE) opens it on the guest's messages. It waits for the session and its texts. When the settings or the session cannot be
 * loaded, a tap on the screen tries again.
 */
public class IceApplication extends AppCompatActivity {

    public static final String TAG = "IceApplication";
    /**
     * When the launch intent carries this action, openHomeScreen() adds the "navigateToMessages"
     * extra.
     */
    public static final String ACTION_SHOW_MESSAGE = "com.tornelia.icedroidplus.ACTION_SHOW_MESSAGE";

    private ProgressBar progress;
    private TextView failure;

    /**
     * Both flags must be true before openHomeScreen() proceeds. Each is set only on the UI thread
     * by its own listener and cleared by start().
     */
    private boolean sessionCreated;
    private boolean descriptionsLoaded;

    /**
     * Moves to the UI thread before touching flags or views, since the session callback may come
     * from the executor given to Session.init. A failed session shows the retry text and leaves
     * sessionCreated false, so a late descriptions callback cannot open the home screen.
     */
    private final OnSessionCreatedListener sessionCreatedListener = success -> runOnUiThread(() -> {
        sessionCreated = success;
        if (success) {
            openHomeScreen();
        } else {
            showFailure();
        }
    });

    // the screens' texts come with the session, but may arrive after the rest of it
    private final IceDescriptions.OnIceDescriptionsLoadedListener descriptionsLoadedListener = () -> runOnUiThread(() -> {
        descriptionsLoaded = true;
        openHomeScreen();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        progress = new ProgressBar(this);
        failure = new TextView(this);
        failure.setGravity(Gravity.CENTER);
        failure.setText(R.string.remote_settings_failure);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(failure, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The whole screen acts as the retry button, but only while the failure text is visible,
        // so taps during loading do not start a second load.
        root.setOnClickListener(v -> {
            if (failure.getVisibility() == TextView.VISIBLE) {
                start();
            }
        });
        setContentView(root);
        start();
    }

    @Override
    protected void onDestroy() {
        Session.removeOnSessionCreatedListener(sessionCreatedListener);
        IceDescriptions.removeOnIceDescriptionLoadedListener(descriptionsLoadedListener);
        super.onDestroy();
    }

    private void start() {
        // Cleared so that a retry waits for both callbacks again instead of acting on a flag left
        // over from the failed attempt.
        sessionCreated = descriptionsLoaded = false;
        progress.setVisibility(TextView.VISIBLE);
        failure.setVisibility(TextView.GONE);
        final String brandUrl = IceCache.get(this, "brandSettingsURL", getString(R.string.brand_settings_url));
        final String url = IceCache.get(this, "remoteSettingsURL", getString(R.string.remote_settings_url));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // FORCE_NETWORK bypasses the HTTP cache, so each launch asks the server for current
            // settings. A brand failure is only logged and loading goes on.
            ServiceResponse brand = Utility.getIceClient().get(brandUrl, IceClient.JSON, false, CacheControl.FORCE_NETWORK);
            if (brand.success()) {
                GlobalSettings.getInstance().parseBrandJson(brand.mResponse);
            } else {
                IceLogger.e(TAG, "brand settings failed: " + brandUrl, null);
            }
            ServiceResponse settings = Utility.getIceClient().get(url, IceClient.JSON, false, CacheControl.FORCE_NETWORK);
            if (settings.success()) {
                GlobalSettings.getInstance().parsePropertyJson(settings.mResponse);
            } else {
                IceLogger.e(TAG, "remote settings failed: " + url, null);
            }
            // the settings last loaded (the ICS address is kept) let the app start offline from the server's settings
            if (Utility.isStringNullOrEmpty(GlobalSettings.getInstance().icsUrl)) {
                // Without an ICS address the session cannot start, so the retry text is shown and
                // nothing below runs.
                runOnUiThread(this::showFailure);
                return;
            }
            // onErrorComplete turns a credentials error into completion, so subscribe() with no
            // error handler never receives one.
            IceApp.get(this).getIceAllatroGlue().initCredentialsProvider().onErrorComplete().subscribe();
            // Each delivered push token is registered with both the brand's ICS and the property's
            // ICS.
            CloudMessagingHelper.initCloudMessaging(getApplicationContext(), token -> {
                CloudMessagingHelper.registerWithBrandIcs(token);
                CloudMessagingHelper.registerWithIcs(token);
            });
            // Both listeners are registered before Session.init, so a callback fired while the
            // session is being created is not missed.
            Session.addOnSessionCreatedListener(sessionCreatedListener);
            IceDescriptions.addOnIceDescriptionLoadedListener(descriptionsLoadedListener);
            Session.init(getApplicationContext(), true, AsyncTask.THREAD_POOL_EXECUTOR, null);
        });
    }

    private void showFailure() {
        if (!isFinishing()) {
            progress.setVisibility(TextView.GONE);
            failure.setVisibility(TextView.VISIBLE);
        }
    }

    private void openHomeScreen() {
        // Called by both listeners and returns until the second one has arrived. For example, if
        // the session comes first, sessionCreated is true and descriptionsLoaded is false, so it
        // waits for the descriptions callback.
        if (!sessionCreated || !descriptionsLoaded || isFinishing()) {
            return;
        }
        Intent launch = getIntent();
        // The dashboardEnabled flag is read only now, so the property settings loaded in start()
        // decide which home screen opens.
        Intent home = new Intent(this, GlobalSettings.getInstance().dashboardEnabled ? DashboardIceActivity.class : MainIceActivity.class);
        if (launch.getExtras() != null) {
            home.putExtras(launch.getExtras());
        }
        // The data is copied even when it is null, so a deep link on the launch intent reaches the
        // home screen unchanged.
        home.setData(launch.getData());
        if (ACTION_SHOW_MESSAGE.equals(launch.getAction())) {
            home.putExtra("navigateToMessages", true);
        }
        startActivity(home);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the launcher from the back stack, so Back on the home screen does not
        // return to this loading screen.
        finish();
    }
}

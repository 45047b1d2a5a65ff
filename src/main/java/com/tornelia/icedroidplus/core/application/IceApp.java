package com.tornelia.icedroidplus.core.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.tornelia.icedroidplus.core.global.domain.Language;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.ActivityAccessAnalytics;
import com.tornelia.icedroidplus.core.utility.BlueDockManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.MobileKeyAnalytics;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.UncaughtExceptionHandler;
import com.otaliastudios.cameraview.CameraLogger;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.internal.RxBleLog;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * This is the base {@link Application} class for Ice Android.
 */
public class IceApp extends MultiDexApplication {

    private BlueDockManager blueDockManager;
    /**
     * Built during field initialisation, so an override of buildIceAllatroGlue runs before the
     * subclass's own fields and before onCreate; it must not rely on either.
     */
    private final IceAllatroGlue iceAllatroGlue = buildIceAllatroGlue();

    /**
     * @return the global singleton {@link IceApp} of this Ice Android app.
     * @param context any context that is attached to the process (activities or
     *                anything that is:
     *                {@link Context#getApplicationContext()}
     */
    public static IceApp get(final Context context) {
        // Assumes the process Application is an IceApp; any other Application class makes this
        // cast throw ClassCastException.
        return (IceApp) context.getApplicationContext();
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // RxJavaPlugins refuses changes once locked down, so the handler is installed only while
        // that is still allowed; it goes in here so it is in place before onCreate starts any Rx
        // work.
        if (!RxJavaPlugins.isLockdown()) {
            // Without a global handler, an undeliverable Rx error (for example one raised after
            // disposal) crashes the process; here it is only logged.
            RxJavaPlugins.setErrorHandler(e -> IceLogger.e("Core", "Unhandled error in RX sequence", e));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Debug builds always enable logging and save that choice, so a later non-debuggable run
        // still reads the cached value.
        if(Utility.isDebuggable(this)) {
            StrictMode.enableDefaults();
            WebView.setWebContentsDebuggingEnabled(true);
            IceLogger.isLoggingEnabled = true;
            IceCache.put(this, "loggingEnabled", true);

            // Set the default logger for rxAndroidBLE
            RxBleLog.updateLogOptions(new LogOptions.Builder()
                    .setLogger((level, tag, msg) -> Timber.tag(tag).log(level, msg))
                    .setLogLevel(3)
                    .setShouldLogAttributeValues(true)
                    .setShouldLogScannedPeripherals(true)
                    .build()
            );
        } else {
            // In release builds logging stays off unless an earlier debug run cached it as
            // enabled.
            IceLogger.isLoggingEnabled = IceCache.get(this, "loggingEnabled", false);
        }

        blueDockManager = new BlueDockManager(this);
        // At most 3 parallel downloads and 3 automatic retries; reads and writes time out after 60
        // s and connecting after 10 s.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setAutoRetryMaxAttempts(3)
                .enableRetryOnNetworkGain(true)
                .setHttpDownloader(new OkHttpDownloader(
                        new OkHttpClient.Builder()
                                .readTimeout(60000, TimeUnit.MILLISECONDS)
                                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                                .connectTimeout(10000, TimeUnit.MILLISECONDS).build())
                )
                .build();
        // Must run before any code calls Fetch's default instance, otherwise that instance is
        // built without this configuration.
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);

        // Route CameraView logs through IceLogger
        CameraLogger.registerLogger(IceLogger::log);

        // Initialize Options in Global Settings
        GlobalSettings.getInstance().init(this);

        // Create the singleton Strings cache
        IceDescriptions.initSharedPrefsCache(this);

        // Apply the logging setting to the IceClient
        Utility.getIceClient().setLoggingEnabled(IceLogger.isLoggingEnabled);

        // Installs the ActivityAccess and MobileKeyEventHandler singletons; it comes after
        // GlobalSettings and the descriptions cache are set up.
        configureAnalytics();

        // Missing SDK parameters surface as an error, which is dropped here so startup goes on
        // without a credentials provider.
        iceAllatroGlue.initCredentialsProvider().onErrorComplete().subscribe();

        Language.addOnLanguageChangedListener(() -> {
            // Reset the menus and refresh the session for the new language
            Session.getInstance().mMenus = null;
            // The cached menus are cleared first so the forced update reloads them in the new
            // language.
            Session.getInstance().update(getApplicationContext(), true, "IceApp");
        });

        // Determine if the app is in the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // True from ON_START until ON_STOP, because the target state is STARTED or RESUMED
            // only between those two events.
            GlobalSettings.getInstance().appInForeground = event.getTargetState().isAtLeast(Lifecycle.State.STARTED);
        });

        // Track alive activities and whether the app is on the idle screen
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private Activity foregroundActivity = null;
            // Counts created minus destroyed activities; appAlive is derived from it.
            private int aliveActivities = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                aliveActivities++;
                GlobalSettings.getInstance().appAlive = true;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Remembered so onActivityStopped can tell whether the activity being stopped is
                // the current one.
                foregroundActivity = activity;
                GlobalSettings.getInstance().appIsOnIdleScreen = false;

                // Refresh the session once it has been initialized
                if(Session.getInstance().hasInit()){
                    Session.getInstance().update(getApplicationContext(), false, activity.getLocalClassName());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                foregroundActivity = activity;
                GlobalSettings.getInstance().appIsOnIdleScreen = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                // When one activity starts another, the new one starts before the old one stops,
                // so only stopping the remembered activity clears it.
                if(foregroundActivity == activity){
                    foregroundActivity = null;
                    GlobalSettings.getInstance().appIsOnIdleScreen = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                aliveActivities--;
                // Goes false only when the last created activity is destroyed.
                GlobalSettings.getInstance().appAlive = (aliveActivities > 0);
            }
        });

        // Applies only to the main thread, the thread running onCreate, and not to worker threads.
        Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }

    /**
     * Override this method to have your own implementation of the {@link com.tornelia.icedroidplus.core.utility.ActivityAccess}
     *
     * @return a new instance of the {@link ActivityAccess}
     */
    protected ActivityAccess buildActivityAccess() {
        // Its result is installed as the ActivityAccess singleton by configureAnalytics during
        // onCreate.
        return new ActivityAccessAnalytics(this);
    }

    /**
     * Override this method to provide a different implementation of the {@link IceAllatroGlue}.
     *
     * @return an instance of the {@link IceAllatroGlue}.
     */
    protected IceAllatroGlue buildIceAllatroGlue() {
        // Invoked from IceApp's field initialiser, before onCreate and before subclass fields are
        // assigned.
        return new IceAllatroGlueImpl(this);
    }

    @NonNull
    public IceAllatroGlue getIceAllatroGlue() {
        return iceAllatroGlue;
    }

    @NonNull
    public BlueDockManager getBlueDockManager() {
        return blueDockManager;
    }

    /**
     * Creates the {@link MobileKeyEventHandler} that handles the analytics for the Mobile Key use case
     */
    private MobileKeyEventHandler buildMobileKeyActivity() {
        return new MobileKeyAnalytics(this);
    }

    private void configureAnalytics() {
        // Write the initial value for the ActivityAccess singleton
        ActivityAccess.setInstance(buildActivityAccess());

        // Write the initial value for the MobileKeyEventHandler singleton
        MobileKeyEventHandler.setInstance(buildMobileKeyActivity());
    }
}

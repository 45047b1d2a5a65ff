package com.tornelia.icedroidplus.core.global.messaging;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Centralizes the push messaging code.
 * Currently this hosts the code that deals with Firebase Cloud Messaging (FCM).
 */
public class CloudMessagingHelper {

    public static final String TAG = "FCMHelper";
    public static final String FCM_TOKEN_KEY = "fcm_token_key";
    public static final String DEVICE_TYPE = "android";

    public interface InitMessagingCallback {
        void doInit(String token);
    }

    /**
     * Kick off the messaging service initialization which happens asynchronously off the main thread.
     *
     * @param callback The callback that will be invoked once the token is retrieved.
     */
    public static void initCloudMessaging(final Context context, final InitMessagingCallback callback) {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // On failure the callback is never invoked, so callers get no signal beyond the log.
            if (!task.isSuccessful()) {
                IceLogger.e(TAG, "unable to get Firebase ID", task.getException());
                return;
            }

            // Get the FCM token
            String token = task.getResult();

            IceLogger.d(TAG, "FCM Token received");

            // An empty or null token is neither cached nor passed to the callback. The callback is
            // only invoked after the token is stored, so getCloudMessagingToken already returns it
            // inside doInit.
            if (!TextUtils.isEmpty(token)) {
                IceCache.put(context, FCM_TOKEN_KEY, token);

                callback.doInit(token);
            }
        });
    }

    /**
     * Return the cloud messaging token we retrieved from the server if we have one.
     *
     * @return The cloud push token we got from the server if there is one, an empty string if not.
     */
    public static String getCloudMessagingToken(final Context context) {
        // Falls back to an empty string, never null, when no token has been cached yet.
        return IceCache.get(context, FCM_TOKEN_KEY, "");
    }


    /**
     * Register our push token with the KCS server through the KCS SDK, asynchronously.
     * Failures are logged and otherwise ignored.
     *
     * @param token the token retrieved from our messaging notification.  We pass this into the KCS sdk so that push
     *              messages from the KCS server get correctly routed to our device.
     */
    public static void registerWithKcs(final Context context, final String token) {
        // Update the token in the KCS SDK if someone has initialized it.
        Objects.requireNonNull(GlobalSettings.getInstance());

        // The flow subscribes on the io scheduler and ignores the result. When no SDK is present
        // the Maybe is empty, so nothing is sent. An error from updateFcmToken is logged and then
        // turned into completion, so it never reaches the subscriber.
        IceApp.get(context).getIceAllatroGlue().maybeGetSdk()
                .flatMapCompletable(kcsSdk -> kcsSdk.updateFcmToken(token))
                .doOnError(e -> IceLogger.e(TAG, "Push registration failed for KCS", e))
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .onTerminateDetach()
                .subscribe();
    }

    public static void registerWithBrandIcs(final String token) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Catching Throwable keeps any failure, including a null settings instance, from
            // escaping onto the shared pool thread. It is only logged.
            try {
                // Registration is skipped silently when no brand ICS URL is configured. The URL is
                // used as a prefix, so it must end with a separator for the service path to be
                // joined correctly.
                if (!TextUtils.isEmpty(GlobalSettings.getInstance().brandIcsUrl)) {
                    IceLogger.d(TAG, "FCM token for registration");

                    JSONBuilder data = new JSONBuilder();
                    data.addField("deviceType", DEVICE_TYPE);
                    // The brand guest id is always sent empty; only the token identifies the
                    // device here.
                    data.addField("brandguestId", "");
                    data.addField("deviceId", token);

                    ServiceResponse registResponse = Utility.post(
                            GlobalSettings.getInstance().brandIcsUrl + "IceService.asmx/RegisterICEPushDevice",
                            data.toString(), false);
                    IceLogger.d(TAG, registResponse.mResponse);

                    if (registResponse.success()) {

                        IceLogger.d(TAG, "Completed Push Registration for brand");
                    } else {
                        IceLogger.d(TAG, "Push registration failed for brand");
                    }
                }
            } catch (Throwable e) {
                IceLogger.e(TAG, "FCM registration failure", e);
            }
        });
    }

    /**
     * This method schedules two independent tasks on the shared pool, with no ordering between
     * them. A failure in one does not affect the other.
     */
    public static void registerWithIcs(final String token) {
        // Register the device token with the ICS on a background thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                if (!TextUtils.isEmpty(GlobalSettings.getInstance().icsUrl)) {
                    IceLogger.d(TAG, "FCM token for registration");

                    JSONBuilder data = new JSONBuilder();
                    data.addField("deviceType", DEVICE_TYPE);
                    // The guest user id is read at the moment the task runs on the pool thread,
                    // not when registerWithIcs is called.
                    data.addField("userId", GuestUserInfo.getInstance().guestUserId);
                    data.addField("password", "");
                    data.addField("deviceId", token);

                    ServiceResponse registResponse = Utility.post(
                            GlobalSettings.getInstance().icsUrl + "IceService.asmx/RegisterICEPushDevice",
                            data.toString(), false);
                    IceLogger.d(TAG, "FCM registration response: " + registResponse.mResponseCode + ":" + registResponse.mResponse);

                    if (registResponse.success()) {

                        IceLogger.d(TAG, "Completed Push Registration for property");
                    } else {
                        IceLogger.d(TAG, "Push registration failed for property");
                    }
                }
            } catch (Throwable e) {
                IceLogger.e(TAG, "FCM registration failure", e);
            }
        });

        // Register the device token with the room controls service when auto registration is configured.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // All three settings must hold: auto registration on, and both the URL and the
                // room non-empty. Otherwise nothing is sent.
                if (GlobalSettings.getInstance().roomControlsAutoRegister &&
                        !TextUtils.isEmpty(GlobalSettings.getInstance().roomControlsUrl) &&
                        !TextUtils.isEmpty(GlobalSettings.getInstance().roomControlsRoom)) {
                    JSONBuilder data = new JSONBuilder();
                    data.addField("deviceID", token);
                    data.addField("roomID", GlobalSettings.getInstance().roomControlsRoom);
                    // The room controls URL gets "auth_requests" appended as a path segment; the
                    // JSON body carries the token as "deviceID" and the room as "roomID", using
                    // different field names from the ICS calls.
                    ServiceResponse registResponse = Utility.getIceClient().post(Uri.withAppendedPath(Uri.parse(GlobalSettings.getInstance().roomControlsUrl), "auth_requests").toString(), RequestBody.create(data.toString().getBytes(), MediaType.get("application/json")), IceClient.JSON, true, true);
                    IceLogger.d(TAG, "Edison response: " + registResponse.mResponseCode + ":" + registResponse.mResponse);
                }
            } catch (Throwable e) {
                IceLogger.e(TAG, "Edison registration failure", e);
            }
        });
    }
}

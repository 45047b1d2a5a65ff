/*
 * Receives Firebase Cloud Messaging events for the app. New registration tokens are cached and
 * passed to three backend registrations. Incoming data messages are parsed into PushMessageData,
 * handed to the push message processor, and then shown to the user as a system notification. The
 * notification step runs only if parsing and processing return normally, and any Throwable along
 * that path is logged and not rethrown.
 */
package com.tornelia.icedroidplus.utility.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tornelia.icedroidplus.R;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.mobilekey.fcm.PushMessageData;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;

import java.util.Map;

public class IceFirebaseMessagingService extends FirebaseMessagingService
{
    public static final String TAG = "IceFirebaseMessagingService";

    /**
     * <p>
     *     Application context uses regular theme, so we need to use a context that has
     *     AppTheme, in order to make sure we can grab colors from it while building notifications.
     * </p>
     */
    @Override
    protected void attachBaseContext(Context ctxt) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctxt, R.style.AppTheme);
        super.attachBaseContext(contextThemeWrapper);
    }

    @Override
    public void onNewToken(String token)
    {
        // The token is cached before registering, so it stays stored even if a registration call
        // throws. A throw in one registration skips the calls after it.
        IceLogger.d(TAG, "Got new token");
        // save token
        IceCache.put(this, "fcm_token_key", token);

        // pass it on to backend
        CloudMessagingHelper.registerWithBrandIcs(token);
        CloudMessagingHelper.registerWithIcs(token);
        CloudMessagingHelper.registerWithKcs(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();

        // Every payload key and value is written to the log, so this runs only when logging is
        // enabled.
        if (IceLogger.isLoggingEnabled)
        {
            IceLogger.d(TAG, "Got message from: " + remoteMessage.getFrom());

            for (String key : data.keySet())
            {
                IceLogger.d(TAG, "Key: " + key);
                IceLogger.d(TAG, "Data: " + data.get(key));
            }
        }

        try
        {
            PushMessageData pushMessageData = PushMessageData.parseData(remoteMessage.getData());
            IceApp.get(this).getIceAllatroGlue().getPushMessageProcessor().processMessage(pushMessageData);

            // Also send notification so we know it has been received.
            String title = data.get("title");
            // Either value is null when its key is absent from the payload; sendNotification
            // handles that case.
            String message = data.get("message");

            sendNotification(title, message);
        }
        catch (Throwable t)
        {
            IceLogger.e(TAG, "Failed processing push message", t);
        }
    }

    private void sendNotification(String Title, String MessageBody)
    {
        // TextUtils.isEmpty treats null and "" alike, so a notification is shown when at least one
        // of the two has text. For example, title "Door" with no message still notifies, with
        // empty content text.
        if (!TextUtils.isEmpty(Title) || !TextUtils.isEmpty(MessageBody))
        {
            // The title passed here may be null or empty when only the body carries text.
            ActivityAccess.getInstance().onIcsNotificationReceived(Title);

            {
                // Open the app's launch activity with the message when the notification is tapped.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // The custom action plus the "type", "message" and "title" extras carry the
                // payload to the launch activity when the notification is tapped.
                intent.setAction("com.tornelia.icedroidplus.ACTION_SHOW_MESSAGE");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "ics_message");
                intent.putExtra("message", MessageBody);
                intent.putExtra("title", Title);

                // With a fixed request code and FLAG_UPDATE_CURRENT, each new message overwrites
                // the extras of the existing PendingIntent. Tapping an older notification
                // therefore delivers the latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                TypedValue typedValue = new TypedValue();
                // The attribute resolves because attachBaseContext wrapped the context in
                // AppTheme. With resolveRefs true, data holds the final color value.
                getTheme().resolveAttribute(R.attr.active_bg_top, typedValue, true);
                int color = typedValue.data;

                Uri DefaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String notificationChannelId = "ice_messages";
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.notification_bell)
                        .setColor(color)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(Title)
                        .setContentText(MessageBody)
                        .setAutoCancel(true)
                        .setSound(DefaultSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

                NotificationManager NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from API 26. Creating one with an existing id
                // keeps that channel, so this can run on every message. On those versions the
                // channel's default importance applies rather than PRIORITY_HIGH.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel("ice_messages",
                            "Messages", NotificationManager.IMPORTANCE_DEFAULT);

                    NotificationManager.createNotificationChannel(channel);
                }

                // A fixed notification id means each new message replaces the previous
                // notification instead of adding another.
                NotificationManager.notify(R.id.notification_fcm, notificationBuilder.build());
            }
        }
    }
}

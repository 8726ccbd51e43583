/*
 * Stand-in for the Google push message provider of the LCM SDK and the push service behind it
 * (not rebuilt). It hands out a device token computed from the device, and delivers messages
 * posted to it with post(): to the SDK's listener while push work runs, otherwise it stores them
 * with LCMDBHelper and shows a system notification whose launch intent carries "notificationId",
 * as the app expects when opened from a notification.
 */
package com.sydelix.lcm.pushmessageprovider.google;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sydelix.lcm.common.LCMDBHelper;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GooglePushMessageProvider extends PushMessageProvider {

    private static final String FROM = "push-stand-in";
    private static final String CHANNEL_ID = "lcm_push";

    private static GooglePushMessageProvider sInstance;

    private Context context;
    private PushMessageListener listener;
    private int nextNotificationId = 100;

    public GooglePushMessageProvider(Activity activity) {
        context = activity.getApplicationContext();
        sInstance = this;
    }

    @Override
    public void onCreate(Activity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        listener = null;
    }

    @Override
    public void stopWork(Activity activity) {
        listener = null;
    }

    @Override
    public void initPushNotification(Activity activity, final PushMessageListener listener) {
        this.listener = listener;
        final String token = tokenFor(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceTokenRefresh(token);
            }
        });
    }

    /**
     * The push service delivering a message to this device (a test or the launcher posts it).
     */
    public static void post(final String message, final String extras) {
        final GooglePushMessageProvider p = sInstance;
        if (p == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (p.listener != null) {
                    p.listener.onMessageReceived(FROM, message, extras);
                } else {
                    p.store(message, extras);
                }
            }
        });
    }

    private void store(String message, String extras) {
        int notificationId = nextNotificationId++;
        new LCMDBHelper(context).insert(notificationId, message, extras);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "push", NotificationManager.IMPORTANCE_DEFAULT));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent();
            launch.setPackage(context.getPackageName());
        }
        launch.putExtra("notificationId", notificationId);
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message)
                .setContentText(extras)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(notificationId, n);
    }

    private static String tokenFor(Context context) {
        String seed = context.getPackageName() + "/" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return seed;
        }
    }
}

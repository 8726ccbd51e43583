/*
 * Shows and updates a progress notification for the update download, using a custom layout looked
 * up by name through LCMResource. One shared instance keeps a map from notification ID to its
 * Notification. showNotification() creates and posts one notification per ID, and updateProgress()
 * changes only IDs already shown. cancel() removes both the notification and its map entry, so the
 * same ID can be shown again.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.sdk.LCMLog;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {
    
    private static final String TAG = NotificationHelper.class.getSimpleName();
    
    private static final String LAYOUT_NAME = "lcm_update_notificationbar_ui";
    
    private Context mContext;
    
    /** 通知管理器 */
    private NotificationManager mNotificationManager;
    
    /** 通知 */
    private Notification mNotification;
    
    /** 远程视图 */
    private RemoteViews remoteViews;
    
    /**
     * Prevents a second notification from being posted for the same ID and lets updateProgress()
     * find the views to change.
     */
    private Map<Integer, Notification> map = null;
    
    private NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        map = new HashMap<Integer, Notification>();
        // R resolves resource IDs by name at runtime, here for the layout and for the image,
        // percent and progress views.
        R = LCMResource.getInstance(mContext);
    }
    
    private LCMResource R;

    /** 通知栏的ID */
    public static int NOTIFICATION_ID = 1;

    private static NotificationHelper instance;

    /**
     * The first context passed in is kept for the life of the instance, and contexts from later
     * calls are ignored.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }
    
    public void showNotification(int notificationId) {
        // A repeat call for an ID already shown does nothing, so its progress is not reset.
        if (!map.containsKey(notificationId)) {
            mNotification = new Notification();
            mNotification.tickerText = mContext.getText(mContext.getApplicationInfo().labelRes);
            mNotification.when = System.currentTimeMillis();
            mNotification.icon = mContext.getApplicationInfo().icon;
            // 这个intent和普通的intent不一样,intent将要被执行，但是必须要在将来某个时间执行。
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            // Tapping the notification launches the app's launcher activity. FLAG_UPDATE_CURRENT
            // reuses an existing PendingIntent with request code 0 and replaces its extras.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = pIntent;

            // 远程视图
            remoteViews = new RemoteViews(mContext.getPackageName(), R.getLayoutForId(LAYOUT_NAME));
            remoteViews.setImageViewResource(R.getId("lcm_update_img"), mContext.getApplicationInfo().icon);
            mNotification.contentView = remoteViews;

            // 显示
            mNotificationManager.notify(notificationId, mNotification);
            map.put(notificationId, mNotification);
        }
    }
    
    /**
     * 更新
     */
    public void updateProgress(int notificationId, int downloaded, int total) {
        // Example: 512 of 2048 bytes shows "25%" and a determinate bar at 512 of max 2048. IDs
        // never passed to showNotification() are ignored.
        LCMLog.d(TAG, "updateProcess. notificationId=" + notificationId + ", downloaded=" + downloaded + ", total=" + total);
        Notification notify = map.get(notificationId);
        if (notify != null) {
            // text percent
            int percent = (int)(downloaded * 100.0f / total);
            String percentStr = String.valueOf(percent) + "%";
            notify.contentView.setTextViewText(R.getId("lcm_update_percent"), percentStr);

            notify.contentView.setProgressBar(R.getId("lcm_update_pb"), total, downloaded, false);

            // Notifying again with the same ID replaces the posted notification with the changed
            // views.
            mNotificationManager.notify(notificationId, notify);
        }
    }
    
    /**
     * 取消通知栏
     */
    public void cancel(int notificationId) {
        // Removing the map entry lets a later showNotification() with the same ID build a new
        // notification.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notificationId);

            map.remove(notificationId);
        }
    }

}

package com.sydelix.lcm.sdk.push;

/**
 * A push message stored by LCMDBHelper until the app delivers it: the row id, the id of the
 * system notification shown for it, the message and its extras.
 */
public class NotificationBean {

    private int id;
    private int notificationId;
    private String message;
    private String extras;

    public NotificationBean(int id, int notificationId, String message, String extras) {
        this.id = id;
        this.notificationId = notificationId;
        this.message = message;
        this.extras = extras;
    }

    public int getId() {
        return id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getExtras() {
        return extras;
    }
}

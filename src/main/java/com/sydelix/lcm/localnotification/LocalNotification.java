package com.sydelix.lcm.localnotification;

import android.content.Context;

/**
 * A notification shown at a time of day: hour and minute, the text and title, and the
 * Notification defaults flags (0 for none).
 */
public class LocalNotification {

    private Context context;
    private int hour;
    private int minute;
    private String contentText;
    private String contentTitle;
    private int defaults;

    public LocalNotification(Context context, int hour, int minute, String contentText, String contentTitle, int defaults) {
        this.context = context;
        this.hour = hour;
        this.minute = minute;
        this.contentText = contentText;
        this.contentTitle = contentTitle;
        this.defaults = defaults;
    }

    public Context getContext() {
        return context;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public int getDefaults() {
        return defaults;
    }
}

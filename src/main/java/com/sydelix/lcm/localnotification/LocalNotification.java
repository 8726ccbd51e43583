package com.sydelix.lcm.localnotification;

import android.content.Context;

/**
 * A notification shown at a time of day, for the given context: hour and minute, the text and
 * title, and the Notification defaults flags (0 for none).
 */
public class LocalNotification {

    private int hour;
    private int minute;
    private String contentText;
    private String contentTitle;
    private int defaults;

    public LocalNotification(Context context, int hour, int minute, String contentText, String contentTitle, int defaults) {
        this.hour = hour;
        this.minute = minute;
        this.contentText = contentText;
        this.contentTitle = contentTitle;
        this.defaults = defaults;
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

package com.sydelix.lcm.customerserviceprovider.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the chat: a message from the server (adminId 0 = the user's own, else an agent's), a
 * local message not yet stored (offline), or a time marker. Timestamps are seconds. Equality is
 * identity, so a list removes exactly the row it was given.
 */
public class MessageBean {
    private int id;
    private int adminId;
    private int chatType;
    private String content;
    private long timeStamp;
    private boolean isTime;
    private boolean isOffline;
    // 0 sent, 1 sending, 2 send error
    private int status;
    private OnResendClickedListener onResendClickedListener;

    public MessageBean() {
    }

    public MessageBean(boolean isTime, long timeStamp) {
        this.isTime = isTime;
        this.timeStamp = timeStamp;
    }

    public static MessageBean fromJSON(JSONObject jo) throws JSONException {
        MessageBean mb = new MessageBean();
        mb.id = jo.getInt("id");
        mb.adminId = jo.optInt("adminId");
        mb.chatType = jo.optInt("chatType");
        mb.content = jo.optString("content");
        mb.timeStamp = jo.getLong("timeStamp");
        return mb;
    }

    public int getId() {
        return id;
    }

    public int getAdminId() {
        return adminId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isTime() {
        return isTime;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public OnResendClickedListener getOnResendClickedListener() {
        return onResendClickedListener;
    }

    public void setOnResendClickedListener(OnResendClickedListener onResendClickedListener) {
        this.onResendClickedListener = onResendClickedListener;
    }

    public static interface OnResendClickedListener {
        void onResendClicked();
    }
}

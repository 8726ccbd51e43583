/*
 * Holds one announcement record, or an error result built by the second constructor, and can show
 * it as a modal dialog on the stored activity. showDefaultUI reads a title and content from
 * layoutJson, or uses fallback resource strings, and passes them to showDialog. showDialog uses
 * canSkip to choose the single button listener. The skippable listener clears the resume block,
 * calls continueProcessing for pre-login announcements and then the callback. The non-skippable
 * listener ends the process. The getters and toString only read the fields set by the
 * constructors.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.content.DialogInterface;

import com.sydelix.lcm.common.DateUtil;
import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告数据类
 */
public class LCMAnnouncement {

    private static final String TAG = LCMAnnouncement.class.getSimpleName();

    /**
     * 公告ID
     */
    private int announcementId;

    /**
     * 公告JSON格式数据，包含了公告要显示的内容
     */
    private String layoutJson;

    /**
     * 公告开始时间
     */
    private long startTime;

    /**
     * 公告结束时间
     */
    private long endTime;

    /**
     * 用户是否可以关闭公告弹框
     */
    private boolean canSkip;

    /**
     * 公告指定的目标用户渠道列表
     */
    private String targetStoreType;

    /**
     * 公告指定的目标用户所属国家列表
     */
    private String targetCountry;

    /**
     * 公告指定的目标用户先前安装游戏的渠道列表
     */
    private String targetAffcode;

    /**
     * 公告指定的目标用户的LID
     */
    private String targetLid;

    /**
     * 公告指定的目标用户版本号
     */
    private String targetAppVersion;

    /**
     * 公告指定的SDK版本号
     */
    private String targetSdkVersion;

    /**
     * When true, pressing the skippable dialog's button runs continueProcessing, which may request
     * store credentials from LCMSDK.
     */
    private boolean isBeforeLoginAnnouncement;

    /**
     * 错误代码
     */
    private int errorCode;
    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * Resource lookup for the fallback title and content strings; only the first constructor sets
     * it.
     */
    private LCMResource R;

    /**
     * Activity the dialog is attached to; only the first constructor sets it, together with R.
     */
    private Activity mActivity;

    /**
     * Constructor for a received announcement; it keeps the activity so showDefaultUI can later
     * build the dialog and read resources.
     */
    public LCMAnnouncement(Activity activity, int announcementId, String layoutJson, long startTime, long endTime,
            int canSkip, String targetStoreType, String targetCountry, String targetAffcode, String targetLid,
            String targetAppVersion, String targetSdkVersion, boolean isBeforeLoginAnnouncement) {

        R = LCMResource.getInstance(activity);
        mActivity = activity;
        this.announcementId = announcementId;
        this.layoutJson = layoutJson;
        this.startTime = startTime;
        this.endTime = endTime;
        // Any nonzero value makes the announcement skippable, so 1 or -1 give true and only 0
        // gives false.
        if (0 == canSkip) {
            this.canSkip = false;
        } else {
            this.canSkip = true;
        }
        this.targetStoreType = targetStoreType;
        this.targetCountry = targetCountry;
        this.targetAffcode = targetAffcode;
        this.targetLid = targetLid;
        this.targetAppVersion = targetAppVersion;
        this.targetSdkVersion = targetSdkVersion;
        this.isBeforeLoginAnnouncement = isBeforeLoginAnnouncement;
    }

    /**
     * Error-result constructor: the other fields keep Java defaults (0, null, false), including
     * the activity and resource helper that the dialog path reads.
     */
    public LCMAnnouncement(int errorCode, String errorMsg, boolean isBeforeLoginAnnouncement) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.isBeforeLoginAnnouncement = isBeforeLoginAnnouncement;
    }

    /**
     * onDismiss is called only from the skippable dialog's positive button; the non-skippable path
     * exits the process first, so it never reaches the callback.
     */
    public interface AnnouncementCallback {

        void onDismiss(); // 公告弹框关闭后的回调

    }

    /**
     * 显示SDK默认的公告UI.
     */
    public void showDefaultUI(final AnnouncementCallback callback) {
        LCMLog.d(TAG, "showDefaultUI(). layoutJson=" + layoutJson);
        // Each of the three branches ends in showDialog, either with parsed values or with the two
        // fallback resource strings.
        if (layoutJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(layoutJson);
                // optString returns an empty string for a missing key, so a valid "{}" shows an
                // empty title and content rather than the fallback text.
                String title = jsonObject.optString("title");
                String content = jsonObject.optString("content");
                String image = jsonObject.optString("image");
                String link = jsonObject.optString("link");

                showDialog(title, content, callback);

            } catch (JSONException e) {
                LCMLog.e(TAG, "showDefaultUI error, layoutJson has wrong format, please check", e);

                LCMLog.e(TAG, "Start to show a content unknown default UI");
                String title = R.getString("lcm_unknown_announcement_title");
                String content = R.getString("lcm_unknown_announcement_content");

                showDialog(title, content, callback);
            }
        } else {
            LCMLog.e(TAG, "Announcement layoutJson is null");
            LCMLog.e(TAG, "Start to show a content unknown default UI");
            String title = R.getString("lcm_unknown_announcement_title");
            String content = R.getString("lcm_unknown_announcement_content");

            showDialog(title, content, callback);
        }
    }
    
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMLog.d(TAG, "isBeforeLoginAnnouncement:"+isBeforeLoginAnnouncement);
        // Nothing happens for an announcement not flagged as pre-login, or when
        // LCMSDK.checkUpdate() returns true; only the false case calls getStoreCredential.
        if (isBeforeLoginAnnouncement && !LCMSDK.checkUpdate()) {
            LCMSDK.getStoreCredential();

        } // else, do nothing.
    }

    /**
     * Exactly one of the two listeners is non-null, chosen by canSkip; the neutral text and the
     * neutral listener are always passed as null.
     */
    private void showDialog(String title, String content, final AnnouncementCallback callback) {
        DialogInterface.OnClickListener positiveButtonOnClickListener = null;
        DialogInterface.OnClickListener negativeButtonOnClickListener = null;
        String neutralButtonText = null;
        LCMLog.d(TAG, "canSkip:" + canSkip);
        if (canSkip) {
            // positiveButtonOnClickListener not null
            positiveButtonOnClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Positive button clicked");
                    // The resume block is cleared before login processing continues and before the
                    // caller is notified.
                    LCMSDK.shouldBlockResume(false);
                    if (isBeforeLoginAnnouncement) {
                        continueProcessing();
                    }
                    if (callback != null) {
                        callback.onDismiss();
                    }
                }
            };
        } else {
            // negativeButtonOnClickListener not null
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    // System.exit(0) ends the whole process, so no callback and no later
                    // processing runs for a non-skippable announcement.
                    System.exit(0);
                }
            };
        }
        LCMAnnouncementDialog.showDialog(mActivity, title, content, neutralButtonText, positiveButtonOnClickListener,
                null, negativeButtonOnClickListener, false);
    }

    public int getAnnouncementId() {
        return announcementId;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public String getTargetStoreType() {
        return targetStoreType;
    }

    public String getTargetCountry() {
        return targetCountry;
    }

    public String getTargetAffcode() {
        return targetAffcode;
    }

    public String getTargetLid() {
        return targetLid;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public boolean isBeforeLoginAnnouncement() {
        return isBeforeLoginAnnouncement;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Both timestamps go through DateUtil for a readable form, and the raw long values are
        // printed as well.
        String startTimeForDisp = DateUtil.date2StringDefault(DateUtil.parseDate(startTime));
        String endTimeForDisp = DateUtil.date2StringDefault(DateUtil.parseDate(endTime));
        return "{" + "announcementId:" + announcementId + ", layoutJson:" + layoutJson
                + ", startTime:" + startTime + ", startTimeForDisp:" + startTimeForDisp + ", endTime:" + endTime
                + ", canSkip:" + canSkip + ", endTimeForDisp:" + endTimeForDisp + ", targetStoreType:"
                + targetStoreType + ", targetCountry:" + targetCountry + ", targetAffcode:" + targetAffcode
                + ", targetLid:" + targetLid + ", targetAppVersion:" + targetAppVersion + ", targetSdkVersion:"
                + targetSdkVersion + ", isBeforeLoginAnnouncement:" + isBeforeLoginAnnouncement + ", errorCode:"
                + errorCode + ", errorMsg:" + errorMsg + "}";
    }
}

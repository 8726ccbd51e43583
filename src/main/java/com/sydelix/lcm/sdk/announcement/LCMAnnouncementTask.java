/*
 * A process-wide singleton that asks the announcement-check endpoint for data through the shared
 * Volley manager. The listener then receives either the reply parsed as a JSONObject or an
 * LCMError. The request only starts in checkAnnouncement, and that method returns as soon as the
 * request is queued. A URL that cannot be built is reported to the listener before
 * checkAnnouncement returns.
 */
package com.sydelix.lcm.sdk.announcement;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMStringRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告对外任务类
 */
public class LCMAnnouncementTask {

    /**
     * The singleton keeps the application Context of the first getInstance call, and every later
     * request uses it.
     */
    private Context mContext;

    private static LCMAnnouncementTask mInstance;
    private static final String TAG = LCMAnnouncementTask.class.getSimpleName();

    private LCMAnnouncementTask(Context context) {
        // Storing the application context instead of the passed one keeps the singleton from
        // holding on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static LCMAnnouncementTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMAnnouncementTask(context);
        }
        return mInstance;
    }

    public interface CheckAnnouncementListener {
        public void onSuccess(JSONObject jsonObject);

        public void onError(LCMError error);
    }

    /**
     * listener must not be null. A reply that is not a JSON object reports LCM_ERROR, and a
     * network failure reports ANNOUNCEMENT_ERROR, and an API URL that cannot be built LCM_ERROR.
     */
    public void checkAnnouncement(final CheckAnnouncementListener listener) {
        try {
            String api = AnnouncementApiConst.getCheckAnnouncementApi();
            LCMLog.i(TAG, "checkAnnouncement request/url=" + api);
            LCMStringRequest request = new LCMStringRequest(api, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LCMLog.i(TAG, "checkAnnouncement response:" + response);
                    try {
                        // Throws for a reply that is not an object, e.g. "[]" or plain text, and
                        // that case goes to the catch below.
                        JSONObject result = new JSONObject(response);
                        listener.onSuccess(result);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "checkAnnouncement json convert error", e);
                        listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "checkAnnouncement error", error);
                    listener.onError(new LCMError(error, LCMError.ErrorType.ANNOUNCEMENT_ERROR));
                }
            });
            // Queuing only; the listener runs later, when Volley delivers the response or the
            // error.
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "checkAnnouncement failed",e);
            listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }
}

/*
 * Shows a dialog where the user enters a phone number, requests an SMS verification code and links
 * the number as the social account. The static showDialog loads the resource helper, builds the
 * dialog and keeps it in a static field; the constructor registers an SMS observer, sets up a
 * resend countdown and inflates the views. The code button validates the number and calls
 * sendVerificationCode, which finds the endpoint by reflection, starts the countdown, posts the
 * number with Volley and stores any returned code in SmsContent. The link button passes the number
 * and typed code to the callback, and dismiss releases the observer and timer.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.socialprovider.cellphone.CellphoneSocialProvider;
import com.sydelix.lcm.socialprovider.cellphone.MobileUtil;
import com.sydelix.lcm.socialprovider.cellphone.OnGetSocialAccount;
import com.sydelix.lcm.socialprovider.cellphone.SPLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.socialprovider.cellphone.http.SPJsonObjectRequest;
import com.sydelix.lcm.socialprovider.cellphone.http.VolleyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLinkDialog extends Dialog {
    private final static String TAG = MobileLinkDialog.class.getSimpleName();
    private boolean canceledOnTouchOutside = false;
    private Activity mActivity;
    private OnGetSocialAccount mOnGetSocialAccount;
    private RelativeLayout.LayoutParams params;
    /**
     * Sizes for the content layout params built in onCreate; height defaults to wrap content.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;
    private View dialogView;
    private EditText mobileEt;
    /**
     * Static so setCode can fill the code field from outside; it refers to the field of the dialog
     * whose views were built most recently.
     */
    private static EditText codeEt;
    private Spinner areaSp;

    private ImageView backIv;
    private TextView getCodeTv;
    private TextView linkTv;

    private LinearLayout resendLl;
    private TextView remainTv;

    private CellphoneTimerManager timer;
    private int areaCode;

    private SmsContent smsContent;
    /**
     * Length of the resend countdown; the tick handler shows MAX_TIMES minus the tick number.
     */
    private static final int MAX_TIMES = 60;

    /**
     * Shared lookup helper that resolves layouts, ids, strings and styles by name.
     */
    private static SPResource R;

    public MobileLinkDialog(Activity activity, OnGetSocialAccount onGetSocialAccount, int theme) {
        super(activity, theme);
        mActivity = activity;
        mOnGetSocialAccount = onGetSocialAccount;
        int deviceWidth = MobileUtil.getDeviceWidth(activity);
        // In landscape the height is used as the base: a 1080 by 1920 screen gives an 864 pixel
        // dialog in either orientation.
        if (MobileUtil.getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            deviceWidth = MobileUtil.getDeviceHeight(activity);
        }
        DIALOG_WIDTH = (int) (deviceWidth * 0.8);
        DIALOG_HEIGHT = LayoutParams.WRAP_CONTENT;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // The observer registered here is unregistered only in dismiss, so each dialog built needs
        // to be dismissed to release it.
        smsContent = new SmsContent(new Handler(), activity);
        smsContent.register();
        // The timer is built before the views; the code button reads the timer field only when
        // clicked.
        initTimer();
        initView();
    }

    public MobileLinkDialog(Activity activity, String domain, OnGetSocialAccount onGetSocialAccount, int width, int height, int theme) {
        this(activity, onGetSocialAccount, theme);
        // These overrides take effect because the layout params are built only in onCreate, after
        // construction.
        this.DIALOG_WIDTH = width;
        this.DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
        // After setContentView the window wraps the content in container views: the direct parent
        // is resized to wrap content and centred, and the container three levels up gets a
        // transparent background. Each level is null-checked, so a shallower hierarchy skips the
        // later steps.
        View parent = (View) dialogView.getParent();
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        parentParams.gravity = Gravity.CENTER;

        View grandParent = null;
        if (parent != null) {
            parent.setLayoutParams(parentParams);
            grandParent = (View) parent.getParent();
        }
        if (grandParent != null) {
            View greatGrandParent = (View) grandParent.getParent();
            if (greatGrandParent != null) {
                greatGrandParent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initView() {
        dialogView = R.getLayoutForView("cellphoneprovider");
        backIv = (ImageView) dialogView.findViewById(R.getId("social_provider_cellphone_id_back_iv"));
        getCodeTv = (TextView) dialogView.findViewById(R.getId("social_provider_cellphone_id_verification_obtain_tv"));
        resendLl = (LinearLayout) dialogView.findViewById(R.getId("social_provider_cellphone_id_verification_resend_ll"));
        remainTv = (TextView) dialogView.findViewById(R.getId("social_provider_cellphone_id_verification_remain_tv"));
        linkTv = (TextView) dialogView.findViewById(R.getId("social_provider_cellphone_id_link_tv"));
        mobileEt = (EditText) dialogView.findViewById(R.getId("social_provider_cellphone_id_mobile_et"));
        codeEt = (EditText) dialogView.findViewById(R.getId("social_provider_cellphone_id_verification_et"));
        areaSp = (Spinner) dialogView.findViewById(R.getId("social_provider_cellphone_id_area_sp"));
        setClickListener();
        initAreaSpinner();
    }

    @Override
    public void dismiss() {
        // The superclass dismiss runs first; the observer and timer are then released on every
        // dismiss path, including a successful link.
        super.dismiss();
        SPLog.d(TAG, "Dismiss dialog");
        smsContent.unRegister();
        timer.closeTimer();
    }

    private static Dialog dialog;

    private void setClickListener() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this dialog and then the one showDialog stored last, which is this
                // same dialog when it was opened that way.
                dismiss();
                SPLog.d(TAG, "Back to Link/Load Dialog");
                dialog.dismiss();
            }
        });

        getCodeTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneNum = mobileEt.getText().toString();
                SPLog.d(TAG, "phoneNum: " + phoneNum);
                if (MobileUtil.validatePhoneNumber(phoneNum)) {
                    // The area code is read from the spinner's current item at click time, not
                    // only from the selection listener.
                    areaCode = ((AreaBean) areaSp.getSelectedItem()).getCode();
                    sendVerificationCode(timer, mActivity, phoneNum, areaCode);
                } else {
                    String msg = R.getString("social_provider_cellphone_error_no_phone_number");
                    MobileUtil.showLongToast(mActivity, msg);
                }
            }
        });

        linkTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject jsonObj = new JSONObject();
                String codeStr = codeEt.getText().toString();
                String phoneNum = mobileEt.getText().toString();

                // Code stored in SmsContent from the last send response; it is compared only when
                // the first check fails.
                String expectedCode = SmsContent.getVerifyCode();
                SPLog.d(TAG, "code:" + codeStr);
                SPLog.d(TAG, "expiredCode:" + expectedCode);
                // Success needs only a non-empty code and a phone number that matches the pattern;
                // the typed code goes into the JSON under phone_verify_code.
                if (!MobileUtil.isEmpty(codeStr) && !MobileUtil.isEmpty(phoneNum) && MobileUtil.validatePhoneNumber(phoneNum)) {
                    try {
                        jsonObj.put("userId", phoneNum);
                        jsonObj.put("phone_verify_code", codeStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mOnGetSocialAccount.onGetSocialAccountError(CellphoneSocialProvider.ErrorCode.PARAM_ERROR,
                                "something wrong with code or phoneNum.");
                    }
                    mOnGetSocialAccount.onGetSocialAccountSuccess(jsonObj);
                    dismiss();
                } else if (!codeStr.equals(expectedCode)) {
                    String msg = R.getString("social_provider_cellphone_error_wrong_verification_code");
                    Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                } else {
                    MobileUtil.showLongToast(mActivity, R.getString("social_provider_cellphone_error_link"));
                    mOnGetSocialAccount.onGetSocialAccountError(CellphoneSocialProvider.ErrorCode.PARAM_ERROR,
                            R.getString("social_provider_cellphone_error_link"));
                }
            }
        });
    }

    /**
     * Does nothing until some dialog has built its views; after that it writes into the code field
     * of the latest one.
     */
    public static void setCode(String code) {
        if (codeEt != null) {
            codeEt.setText(code);
        }
    }

    public static void showDialog(Activity activity, OnGetSocialAccount onGetSocialAccount, boolean cancelable) {
        // R has to be set before the constructor, because initView resolves the layout and view
        // ids through it.
        R = SPResource.getInstance(activity);
        int theme = R.getStyle("Cellphone_SocialProvider_TransparentDialog");
        MobileLinkDialog comDialog = new MobileLinkDialog(activity, onGetSocialAccount, theme);
        comDialog.setCancelable(cancelable);
        comDialog.show();
        dialog = comDialog;
    }

    private void initTimer() {
        // Receives the timer's tick and closed messages and swaps the UI between the code button
        // and the resend countdown. Tick 15 shows (45); on close the button returns.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CellphoneTimerManager.MSG_TICK://processing
                        int tick = msg.arg1;
                        SPLog.d(TAG, "Timer in processing. timerId: " + tick);
                        if (getCodeTv != null)
                            getCodeTv.setVisibility(View.GONE);
                        if (resendLl != null) {
                            resendLl.setVisibility(View.VISIBLE);
                            int remain = MAX_TIMES - tick;
                            String resendDisp = "(" + remain + ")";
                            remainTv.setText(resendDisp);
                        }
                        break;
                    case CellphoneTimerManager.MSG_CLOSED://timer closed
                        SPLog.d(TAG, "Timer closed.");
                        if (getCodeTv != null)
                            getCodeTv.setVisibility(View.VISIBLE);
                        if (resendLl != null)
                            resendLl.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // MAX_TIMES is passed to the timer as well, the same value the tick handler subtracts
        // from.
        timer = new CellphoneTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    private List<AreaBean> getAreaData() {
        List<AreaBean> dataList = new ArrayList<AreaBean>();
        // Only one area is offered, code 86, so the spinner has a single entry at position 0.
        AreaBean areaBean = new AreaBean(86, "中国");
        dataList.add(areaBean);
        return dataList;
    }

    private void initAreaSpinner() {
        AreaAdapter adapter = new AreaAdapter(mActivity, R.getLayoutForId("social_provider_cellphone_area_spinner"), getAreaData());
        areaSp.setAdapter(adapter);
        // getAreaData builds a new list on each call; this log call creates a second one only to
        // read the first code.
        SPLog.d(TAG, "setAdapter success" + getAreaData().get(0).getCode());
        areaSp.setSelection(0, true);
        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                SPLog.d(TAG, "Position:" + position + "\nItem selected:" + areaBean);
                // Keeps areaCode in step with the user's choice.
                areaCode = areaBean.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The request body holds only the phone number, under phoneNo.
     */
    public void sendVerificationCode(CellphoneTimerManager timer, Activity activity, String phoneNum, int areaId) {
        // The endpoint comes from a static no-argument method on a class looked up by name at run
        // time. Any lookup or call failure is only logged and leaves the URL empty.
        String apiconstClassPath = "com.sydelix.lcm.sdk.authorize.AuthApiConst";
        String sendVerifyCodeApi = "";
        try {
            Class<?> clazz = Class.forName(apiconstClassPath);
            if (clazz != null) {
                Method method = clazz.getMethod(
                        "getLinkVerifyCodeApi");
                // Invoked with a null target because the method is static.
                sendVerifyCodeApi = method.invoke(null).toString();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        SPLog.d(TAG, "send verification code url: " + sendVerifyCodeApi);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("phoneNo", phoneNum);
        JSONObject jo = new JSONObject(param);
        // With no URL the countdown is never started and only an error toast appears.
        if (!MobileUtil.isEmpty(sendVerifyCodeApi)) {
            // The countdown starts before the request is sent, which hides the code button at
            // once; status 2 and a network error close it again.
            timer.startTimer();
            SPJsonObjectRequest request = new SPJsonObjectRequest(Request.Method.POST,
                    sendVerifyCodeApi, jo,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            SPLog.i(TAG, "CellPhone-SocialProvider sendVerificationCode success. response=" + response);
                            if (response != null) {
                                String status = response.optString("status");

                                String verifyCode = response.optString("verifyCode");
                                response.optString("message");

                                // Status 2 means the send interval has not passed, so the timer is
                                // closed and the button comes back. Any other status, including a
                                // missing one, stores verifyCode (empty if absent) as the expected
                                // code.
                                if ("2".equals(status)) {
                                    timer.closeTimer();
                                    SPLog.d(TAG, "Interval not reached");
                                    MobileUtil.showShortToast(mActivity,
                                            R.getString("social_provider_cellphone_error_interval_not_reached"));
                                } else {
                                    SPLog.d(TAG, "Send verify code success");
                                    SmsContent.setVerifyCode(verifyCode);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SPLog.e(TAG, "CellPhone-SocialProvider sendVerificationCode error", error);
                    MobileUtil.showLongToast(mActivity,
                            R.getString("social_provider_cellphone_error_send_verification_error"));
                    timer.closeTimer();
                }
            });
            // Queued through the shared Volley manager; the listeners run after this method
            // returns.
            VolleyManager.getInstance(activity).onRunHttp(request);
        } else {
            SPLog.e(TAG, "url cannot be null !");
            MobileUtil.showLongToast(mActivity, R.getString("social_provider_cellphone_error_send_verification_error"));
        }
    }
}

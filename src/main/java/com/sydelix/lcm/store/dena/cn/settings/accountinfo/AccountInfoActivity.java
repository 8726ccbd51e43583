/*
 * Shows the signed-in account's settings screen: a GET request fetches account JSON, and initView
 * fills in the nickname field, the UID, the safety level text and image, and a grid of function
 * buttons. The buttons come either from a server-supplied buttonList or from four built-in
 * entries: password, mobile, email and logout. Grid taps open the password, mobile or email
 * screens with request codes 1 to 4. Their results return a UserInfo through onActivityResult,
 * which rebuilds the grid and the level display. Nickname edits are limited by a length filter and
 * saved by POST. The logout listener and store activity are static and must be stored through
 * setOnLogoutListener before logout is tapped.
 */
package com.sydelix.lcm.store.dena.cn.settings.accountinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnLogoutListener;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.settings.SettingsApiConst;
import com.sydelix.lcm.store.dena.cn.settings.UserInfo;
import com.sydelix.lcm.store.dena.cn.settings.bindemail.BindEmailActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindemail.ModifyEmailActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindmobile.BindMobileActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindmobile.ModifyMobileActivity;
import com.sydelix.lcm.store.dena.cn.settings.setpassword.ModifyPasswordActivity;
import com.sydelix.lcm.store.dena.cn.settings.setpassword.SetPasswordActivity;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoActivity extends Activity {
    private static final String TAG = AccountInfoActivity.class.getSimpleName();
    /**
     * Compared with the error code of a failed nickname request to choose the sensitive-words
     * toast over the generic failure toast.
     */
    private static int SENSITIVE_WORDS_ERROR = 406;
    private GridView funcGv;
    private EditText nickNameEt;
    private TextView accountUidTv;
    private TextView accountSLvTv;
    private ImageView safetyLvIv;
    private ImageView closeIv;
    private LinearLayout accountInfoLl;
    private AccountInfoActivity mActivity;
    /**
     * Every resource here is looked up by name through this instance. Inside this class the field
     * hides the usual generated R class, so it must be set in onCreate before the layout or any id
     * is resolved.
     */
    private LCMResource R;
    /**
     * 用户信息
     */
    private static UserInfo mUserInfo;
    /**
     * 按钮信息（从后端返回的账户信息中获取）
     */
    private static String buttonList;

    private static OnLogoutListener onLogoutListener; // 登出监听器
    private static Activity dStoreActivity; // 商店界面上下文对象
    private static DenaStoreCnProvider denaStoreCnProvider;

    /**
     * Only the layout and the close button are set up here. All other views are found in initView,
     * after the account request succeeds. If the request fails, onError does nothing, so the
     * screen keeps only the close handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_account_info"));
        closeIv = (ImageView) findViewById(R.getId("account_info_close"));
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The request is asynchronous, so initView runs later from the response callback, not
        // during onCreate.
        getAccountInfoStr(mActivity, new onGetAccountInfo() {
            @Override
            public void onSuccess(JSONObject response) {
                initView(response);
            }

            @Override
            public void onError(DStoreError dError) {

            }
        });
    }

    /**
     * 初始化页面各种控件
     *
     * @param accountInfoJson
     */
    private void initView(JSONObject accountInfoJson) {
        // A null response only logs and shows a toast; the grid, nickname field and level views
        // are then never looked up or filled.
        if (accountInfoJson != null) {
            funcGv = (GridView) findViewById(R.getId("account_fun_gridview"));
            nickNameEt = (EditText) findViewById(R.getId("account_info_nickname"));
            accountUidTv = (TextView) findViewById(R.getId("account_info_uid"));
            accountSLvTv = (TextView) findViewById(R.getId("account_info_safety_level_txt"));
            safetyLvIv = (ImageView) findViewById(R.getId("account_info_safety_level_image"));
            accountInfoLl = (LinearLayout) findViewById(R.getId("account_info_rootview"));
            // Tapping the background submits whatever the field holds, even an unchanged nickname,
            // as long as it is not empty.
            accountInfoLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DenaStoreCnLog.d(TAG, "accountInfoLl >> onClick");
                    modifyNickNameAndValidate(v);
                }
            });
            // json中解析数据
            String nickName;
            // A missing or empty nickName falls back to a placeholder string. That placeholder
            // then becomes both the field text and the UserInfo nickname.
            if (accountInfoJson.has("nickName") && !"".equals(accountInfoJson.optString
                    ("nickName"))) {
                nickName = accountInfoJson.optString("nickName");
            } else {
                nickName = R.getString("settings_account_set_nickname");
            }
            // The opt getters return 0 or "" for absent keys, so a missing levelType lands in
            // initLevelType's default branch. Bit 0 of level is read below as "password already
            // set": level 3 gives 3 & 1 = 1 (modify password), level 2 gives 0 (set password).
            int levelType = accountInfoJson.optInt("levelType");
            String email = accountInfoJson.optString("email");
            String phoneNo = accountInfoJson.optString("phoneNo");
            long accountUid = accountInfoJson.optLong("userId");
            int level = accountInfoJson.optInt("level");
            // 动态获取buttonList
            if (accountInfoJson.has("buttonList")) {
                buttonList = accountInfoJson.optString("buttonList");
            } else {
                buttonList = "";
            }
            mUserInfo = new UserInfo(accountUid, nickName, phoneNo, email, level, levelType);
            nickNameEt.setText(mUserInfo.getNickname());
            // Each tap on the field makes it focusable, focuses it and raises the keyboard. A
            // successful save makes it non-focusable again.
            nickNameEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickNameStr = nickNameEt.getText().toString();
                    // 设置光标可见可编辑
                    nickNameEt.setFocusable(true);
                    nickNameEt.setFocusableInTouchMode(true);
                    nickNameEt.requestFocus();
                    // 弹出软键盘
                    showSoftInput(nickNameEt);
                    // The key listener is installed on each click, replacing the previous one.
                    // Enter submits once, on key down, and both its key events are consumed.
                    nickNameEt.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    modifyNickNameAndValidate(v);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

            // 设定字长
            nickNameEt.setFilters(new InputFilter[]{new NicknameLengthFilters(20)});

            accountUidTv.setText(String.valueOf(mUserInfo.getUserId()));
            safetyLvIv.setVisibility(View.VISIBLE);
            // levelType is passed as the drawable's level. It is the same value initLevelType uses
            // to choose the text.
            safetyLvIv.getDrawable().setLevel(mUserInfo.getLevelType());
            initLevelType(mUserInfo.getLevelType());

            initFuncList();

            funcGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each item is a map built by initBase4Func or getShowMapFromJsonObjStr, and
                    // its "id" picks the case below. An id outside these four cases matches
                    // nothing, so tapping it does nothing here.
                    HashMap<String, Object> selectedItem =
                            (HashMap<String, Object>) parent.getItemAtPosition(position);
                    DenaStoreCnLog.d(TAG, "selectItem: " + selectedItem.toString());
                    Intent i = new Intent();
                    switch (selectedItem.get("id").toString()) {
                        case "password":
                            // Request code 1 means set password and 2 means modify password.
                            // onActivityResult reads neither the request code nor the result code.
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                startActivityForResult(i, 1);
                            } else {
                                i.setClass(AccountInfoActivity.this, ModifyPasswordActivity.class);
                                startActivityForResult(i, 2);
                            }
                            break;
                        case "mobile":
                            // 未设置密码时禁止该操作
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                startActivityForResult(i, 1);
                                DenaStoreCnUtil.showLongToast(AccountInfoActivity.this, R
                                        .getString("settings_account_setpassword_first"));
                                return;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("phoneNumber", mUserInfo.getPhoneNo());
                            i.putExtras(bundle);
                            // The phone number is passed as "phoneNumber" in both branches. A null
                            // or empty number chooses the bind screen, any other value the modify
                            // screen. Both use request code 3.
                            if (!"".equals(mUserInfo.getPhoneNo()) && mUserInfo.getPhoneNo() !=
                                    null) {
                                i.setClass(AccountInfoActivity.this, ModifyMobileActivity.class);

                            } else {
                                i.setClass(AccountInfoActivity.this, BindMobileActivity.class);

                            }
                            startActivityForResult(i, 3);
                            break;
                        case "email":
                            // 未设置密码时禁止该操作
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                startActivityForResult(i, 1);
                                DenaStoreCnUtil.showLongToast(AccountInfoActivity.this, R
                                        .getString("settings_account_setpassword_first"));
                                return;
                            }

                            Bundle emailBundle = new Bundle();
                            emailBundle.putString("email", mUserInfo.getEmail());
                            i.putExtras(emailBundle);

                            // Same choice as for mobile, using the "email" extra and request code
                            // 4.
                            if (!"".equals(mUserInfo.getEmail()) && mUserInfo.getEmail() != null) {
                                i.setClass(AccountInfoActivity.this, ModifyEmailActivity.class);
                            } else {
                                i.setClass(AccountInfoActivity.this, BindEmailActivity.class);
                            }
                            startActivityForResult(i, 4);
                            break;
                        case "logout":
                            // The dialog cannot be dismissed by back or by tapping outside it.
                            // Confirming logs out with the static store activity and listener,
                            // then closes this screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccountInfoActivity.this);
                            builder.setMessage(R.getString("settings_account_logout_warning"))
                                    .setCancelable(false).setPositiveButton("确定", new
                                    DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DenaStoreCnUtil.logout(dStoreActivity,onLogoutListener);
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                    }
                }
            });
        } else {
            DenaStoreCnLog.e(TAG, "get account info null.");
            DenaStoreCnUtil.showLongToast(this, R.getString("settings_get_account_info_null"));
        }
    }

    /**
     * 修改昵称
     * @param v
     */
    public void modifyNickNameAndValidate(View v) {
        // Empty text only shows a warning and sends nothing. The text is not trimmed, so a
        // nickname of only spaces is still sent.
        String nickNameTxt = nickNameEt.getText().toString();
        DenaStoreCnLog.d(TAG, "nickNameEdit: " + nickNameTxt);
        if (nickNameTxt.length() == 0) {
            // 弹出提示框
            DenaStoreCnUtil.showLongToast(this, R.getString("settings_account_nickname_length_null_warning"));
        } else {
            // 隐藏软键盘
            hideSoftInput(v);
            modifyNickName(mActivity, nickNameTxt);
        }
    }

    /**
     * isActive() without arguments reports whether any view is currently served by the input
     * method. The hide uses the window token of the view that triggered the submit.
     */
    public void hideSoftInput(View v) {
        // 获取InputMethodManager系统服务
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 判断当前输入法是否处于激活状态
        boolean active = manager.isActive();
        if (active) {
            // 关闭输入法
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }
    /**
     * SHOW_IMPLICIT asks for the keyboard as an implicit request. It is called right after
     * requestFocus so that the focused field receives input.
     */
    public void showSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 添加安全等级及相应颜色
     *
     * @param lvType
     */
    public void initLevelType(int lvType) {
        // levelType 1 to 4 maps to resource suffixes 0 to 3, each with a text and a color. Any
        // other value, including 0 from a missing key, sets the suffix-4 text with no color span.
        switch (lvType) {
            case 1:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_0",
                        "settings_account_info_safety_level_type_0");
                break;
            case 2:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_1",
                        "settings_account_info_safety_level_type_1");
                break;
            case 3:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_2",
                        "settings_account_info_safety_level_type_2");
                break;
            case 4:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_3",
                        "settings_account_info_safety_level_type_3");
                break;
            default:
                accountSLvTv.setText(R.getString("settings_account_info_safety_level_type_4"));
                break;
        }
    }

    /**
     * Only the part after the first colon is colored. For "Level:High", indexOf gives 5, so the
     * span covers 6 to 10. With no colon, indexOf is -1, the start becomes 0 and the whole text is
     * colored. EXCLUSIVE_INCLUSIVE lets text appended at the end take the color too.
     */
    public void setLvTxtAndColor(String colorResStr, String textResStr) {
        String lvStr = R.getString(textResStr);
        DenaStoreCnLog.d(TAG, "lvStr: " + lvStr);
        int lvStrLen = lvStr.length();
        int lvTxtIndex = lvStr.indexOf(":") + 1;
        // 设置安全等级字体颜色（冒号之后的部分）
        SpannableStringBuilder style = new SpannableStringBuilder(lvStr);
        style.setSpan(new ForegroundColorSpan(R.getColorRes(colorResStr)), lvTxtIndex, lvStrLen,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        accountSLvTv.setText(style);
    }

    /**
     * 按钮组，从json中获取、或者固定生成四个
     */
    ArrayList<HashMap<String, Object>> btnLst;

    /**
     * Rebuilds btnLst from scratch on each call, from onCreate's response and from
     * onActivityResult. The server list is read from the static buttonList, so the new UserInfo
     * changes only the labels of the built-in buttons. A JSONException partway through keeps the
     * buttons already added and still sets the adapter. Entries whose map comes back empty (isShow
     * not 1) are skipped.
     */
    public void initFuncList() {
        btnLst = new ArrayList<>();
        if (!"".equals(buttonList)) {
            try {
                JSONObject btnJsonObj = new JSONObject(buttonList);
                Iterator<String> iterator = btnJsonObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = btnJsonObj.getString(key);
                    HashMap<String, Object> funMap = getShowMapFromJsonObjStr(value);
                    if (!funMap.isEmpty()) btnLst.add(funMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initBase4Func();
        }
        FunGridViewAdapter adapter = new FunGridViewAdapter(this, btnLst);
        funcGv.setAdapter(adapter);
    }

    /**
     * 初始化4个方法（设置密码、绑定/修改手机号、绑定/修改邮箱、登出）
     */
    public void initBase4Func() {
        // 设密码/修改密码
        HashMap<String, Object> funcMap = new HashMap<String, Object>();
        // Relies on mUserInfo having been set by initView or onActivityResult. Buttons are added
        // in a fixed order: password, mobile, email, logout. Label choices use the same password
        // bit and null/empty checks as the click handler.
        funcMap.put("icon", R.getDrawableForId("dena_store_cn_settings_account_setpassword"));
        if ((mUserInfo.getLevel() & 1) == 0) {
            funcMap.put("buttonName", R.getString("settings_account_info_set_password"));
        } else {
            funcMap.put("buttonName", R.getString("settings_account_info_modify_password"));
        }

        funcMap.put("id", "password");
        btnLst.add(funcMap);
        // 绑定手机/修改手机
        funcMap = new HashMap<String, Object>();
        funcMap.put("icon", R.getDrawableForId("dena_store_cn_settings_account_mobile"));
        if (!"".equals(mUserInfo.getPhoneNo()) && mUserInfo.getPhoneNo() != null) {
            // A bound number is shown as the button label itself, in place of the "bind" text.
            funcMap.put("buttonName", mUserInfo.getPhoneNo());
        } else {
            funcMap.put("buttonName", R.getString("settings_account_info_bind_mobile"));
        }
        funcMap.put("id", "mobile");
        btnLst.add(funcMap);
        // 绑定邮箱/修改邮箱
        funcMap = new HashMap<String, Object>();
        funcMap.put("icon", R.getDrawableForId("dena_store_cn_settings_account_email"));
        if (!"".equals(mUserInfo.getEmail()) && mUserInfo.getEmail() != null) {
            funcMap.put("buttonName", mUserInfo.getEmail());
        } else {

            funcMap.put("buttonName", R.getString("settings_account_info_bind_email"));
        }
        funcMap.put("id", "email");
        btnLst.add(funcMap);
        // 登出
        funcMap = new HashMap<>();
        funcMap.put("icon", R.getDrawableForId("dena_store_cn_settings_account_logout"));
        funcMap.put("buttonName", R.getString("settings_account_info_logout"));
        funcMap.put("id", "logout");
        btnLst.add(funcMap);
    }

    /**
     * 从传入的jsonObj字符串中解析出需要显示的功能插件
     *
     * @param jsonObjStr
     * @return
     */
    public static HashMap getShowMapFromJsonObjStr(String jsonObjStr) {
        // Here "icon" holds a string from the JSON, while built-in buttons store the result of
        // R.getDrawableForId. Both kinds of map reach the same adapter.
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(jsonObjStr);
            // Returns an empty map, never null, when isShow is not 1 or the string is not valid
            // JSON. Only isShow == 1 fills id, icon, buttonName, isShow and webviewUrl.
            if (jsonObject.optInt("isShow") == 1) {
                map.put("id", jsonObject.optString("id"));
                map.put("icon", jsonObject.optString("icon"));
                map.put("buttonName", jsonObject.optString("buttonName"));
                map.put("isShow", 1);
                map.put("webviewUrl", jsonObject.optString("webviewUrl"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 获取账户信息的回调
     */
    public interface onGetAccountInfo {
        /**
         * Receives the raw response object, which initView reads field by field.
         */
        void onSuccess(JSONObject o);

        void onError(DStoreError dError);
    }

    /**
     * 获取用户信息
     *
     * @param activity
     * @param onGetAccountInfo 请求结果回调
     */
    private void getAccountInfoStr(Activity activity, final onGetAccountInfo onGetAccountInfo) {
        // An empty API string sends no request and calls neither callback, so initView never runs
        // and no message is shown.
        final String getAccountInfoApi = SettingsApiConst.getAccountInfoApi(activity);
        DenaStoreCnLog.i(TAG, "get accountInfo request/url=" + getAccountInfoApi);
        if (!"".equals(getAccountInfoApi)) {
            LCMJsonObjectRequest request =
                    new LCMJsonObjectRequest(Request.Method.GET, getAccountInfoApi, null, new
                            Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    DenaStoreCnLog.i(TAG, "get accountInfo success. response="
                                            + response);
                                    onGetAccountInfo.onSuccess(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DenaStoreCnLog.e(TAG, "get accountInfo error", error);
                            // Any Volley failure is wrapped with the SETTINGS_SET_PWD_ERROR type
                            // before it is passed on.
                            onGetAccountInfo.onError(new DStoreError(error, DStoreError.DErrorType
                                    .SETTINGS_SET_PWD_ERROR));
                        }
                    });
            VolleyManager.getInstance(mActivity).onRunHttp(request);
        }
    }

    /**
     * Posts {"nickName": text}. An empty API string means nothing is sent and the user gets no
     * feedback.
     */
    private void modifyNickName(Activity activity, final String nickNameStr) {
        final String modifyNickNameApi = SettingsApiConst.modifyNickNameApi(activity);
        DenaStoreCnLog.i(TAG, "modify account nickname request/url=" + modifyNickNameApi);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickName", nickNameStr);
            if (!"".equals(modifyNickNameApi)) {
            LCMJsonObjectRequest request =
                    new LCMJsonObjectRequest(Request.Method.POST, modifyNickNameApi, jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    DenaStoreCnLog.i(TAG, "modify nickname success. response=" +
                                            response);
                                    // The saved text is written back and the field is made
                                    // non-focusable, which ends editing until the next tap.
                                    nickNameEt.setText(nickNameStr);
                                    nickNameEt.setFocusable(false);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DenaStoreCnLog.e(TAG, "modify nickname error", error);
                            DStoreError dError = new DStoreError(error, DStoreError.DErrorType
                                    .SENSITIVE_WORDS_ERROR);
                            // On the sensitive-words code the field stays focusable, so the user
                            // can correct the text. On any other failure, editing is ended as on
                            // success.
                            if (dError.getErrorCode() == SENSITIVE_WORDS_ERROR) {
                                DenaStoreCnUtil.showLongToast(mActivity, R.getString("settings_account_nickname_sensitive_words"));
                            } else {
                                DenaStoreCnUtil.showLongToast(mActivity, R.getString("settings_account_nickname_modify_fail_warning"));
                                nickNameEt.setFocusable(false);
                            }
                        }
                    });
            VolleyManager.getInstance(mActivity).onRunHttp(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DenaStoreCnLog.d(TAG, "requestCode:" + requestCode);
        DenaStoreCnLog.d(TAG, "resultCode:" + resultCode);
        if (data != null) {
            UserInfo userInfo = (UserInfo) data.getExtras().getSerializable("userInfo");
            DenaStoreCnLog.d(TAG, "userInfo:" + userInfo.toString());
            mUserInfo = userInfo;
            initFuncList();
            initLevelType(userInfo.getLevelType());
            safetyLvIv.getDrawable().setLevel(mUserInfo.getLevelType());
        }
    }

    /**
     * 设置点击注销按钮监听器
     * @param activity
     * @param logoutListener
     */
    public static void setOnLogoutListener(Activity activity, final String domain,
                                           OnLogoutListener logoutListener) {
        DenaStoreCnLog.d(TAG, "AccountInfoActivity: >> " + activity);
        AccountInfoActivity.onLogoutListener = logoutListener;
        AccountInfoActivity.dStoreActivity = activity;
    }

    // 过滤条件，限制字符长度
    private class NicknameLengthFilters implements InputFilter {
        // 中文的正则
        String regEx = "[\\u4e00-\\u9fa5]";
        /**
         * 最大长度
         */
        int MAX_LENGTH;

        /**
         * @param maxLength 最大的英文（或数字）长度，一个中文算两个字符
         */
        public NicknameLengthFilters(int maxLength) {
            MAX_LENGTH = maxLength;
        }

        /**
         * Returning "" rejects the whole insertion with a toast; returning source accepts it
         * unchanged. Example: dest "ab中" with "文" typed at the end gives kept "ab中" = 3 + 1 = 4,
         * and source = 1 + 1 = 2. The total of 6 is within 20, so the character is accepted. A
         * paste that would go over the limit is dropped entirely, not cut short.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            DenaStoreCnLog.d(TAG, "source:" + source + "\n start:" + start + "\n end" +
                    ":" + end + "\n dest:" + dest + "\n dstart:" + dstart + "\n dent:" + dend);
            // The part of dest that the source replaces (dstart to dend) is not counted.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            int destCount = kept.length() + getChineseCount(kept);
            int sourceCount = source.toString().length() + getChineseCount(source.toString());
            if (destCount + sourceCount > MAX_LENGTH) {
                DenaStoreCnUtil.showLongToast(AccountInfoActivity.this, R.getString
                        ("settings_account_nickname_length_too_long_warning"));
                return "";
            }
            return source;
        }

        /**
         * 获取字符串中中文个数
         *
         * @param str
         * @return
         */
        private int getChineseCount(String str) {
            // The pattern has no groups, so groupCount() is 0 and the inner loop adds exactly one
            // per match. The result equals the number of matched characters. The pattern is
            // compiled again on each call.
            int count = 0;
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            while (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    count = count + 1;
                }
            }
            return count;
        }
    }

}

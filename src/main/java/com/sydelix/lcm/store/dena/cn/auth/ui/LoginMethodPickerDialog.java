/*
 * Shows a dialog listing the available login methods and passes the chosen method's result to the
 * caller's OnGetCredential. The constructor inflates the layout and asks AuthTask for the method
 * list. On success, refreshView shows the dialog and builds one LoginButton per mapped method by
 * reflection, putting the first four in buttonLayout and the rest in rows of four inside
 * moreLayout; on failure the caller gets error 503 and the dialog closes. onCreate wraps the
 * caller's callback for the buttons, and the static methods act on the dialog last created by
 * showDialog, kept in comDialog.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.DLoginMethodBean;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.LoginTypeMapping;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

/**
 * <br> display the dialog of type choose authorization splash screen <br>
 */
public class LoginMethodPickerDialog extends Dialog {

    /**
     * Set only by showDialog and never cleared in this class, so the static helpers below test
     * isShowing before acting on a possibly dismissed dialog.
     */
    private static LoginMethodPickerDialog comDialog;
    
    private View dialogView;
    private RelativeLayout.LayoutParams params;
    private Activity mActivity;

    private static final String TAG = LoginMethodPickerDialog.class
            .getSimpleName();

    private OnGetCredential mOnGetCredential;

    /**
     * Given to every LoginButton: a token goes to mOnGetCredential and closes the dialog, while an
     * error is only logged and re-enables the buttons, leaving the caller's callback unnotified so
     * the user can pick again.
     */
    private OnGetCredential buttonsOnGetCredential;

    private int DIALOG_WIDTH;

    private int DIALOG_HEIGHT;
    private boolean canceledOnTouchOutside = false;

    /**
     * Static and set in showDialog; the constructor reads dimensions through it, so showDialog
     * must have run before a constructor is called directly.
     */
    private static LCMResource R;
    private LinearLayout buttonLayout;//default
    private LinearLayout moreLayout;//more
    private TextView moreLoginIv;

    private LoginTypeMapping loginTypeMapping;
    
    /**
     * @param activity the activity
     * @param onGetCredential a callback instance OnGetCredential
     * @param theme the dialog's them
     */
    public LoginMethodPickerDialog(Activity activity, OnGetCredential onGetCredential, int theme) {
        super(activity, theme); 
        mActivity = activity;
        mOnGetCredential = onGetCredential;
        DIALOG_WIDTH = getContext().getResources().getDimensionPixelSize(R.getDimenId("account_login_dialog_width"));
        DIALOG_HEIGHT = getContext().getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_login_dialog_max_height"));
        
        DenaStoreCnLog.i(TAG, "width:"+DIALOG_WIDTH);
        // Always false here, so touches outside the dialog never close it; whether back cancels is
        // set separately by showDialog's cancelable flag.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Starts the layout inflation and the method-list request during construction, before
        // onCreate has run.
        getInitParams();
        
        loginTypeMapping = new LoginTypeMapping();
    }

    
    
    /**
     * Dialog's param
     * @param activity the activity
     * @param onGetCredential a callback instance OnGetCredential
     * @param width width
     * @param height height
     * @param theme theme
     */
    public LoginMethodPickerDialog(Activity activity, OnGetCredential onGetCredential, int width, int height, int theme) {
        // Runs the three-argument constructor first, so these values replace the ones read from
        // dimension resources.
        this(activity, onGetCredential, theme);
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        // Whatever DIALOG_HEIGHT holds, the content height is WRAP_CONTENT, so only the width is
        // fixed.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        setContentView(dialogView,params);
        
        // Walks up from the content view: its parent is centered with wrap-content size and the
        // view three levels up gets a transparent background; each level is null-checked, so a
        // shallower hierarchy skips the remaining steps.
        View parent = (View)this.dialogView.getParent();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        
        View grandParent = null;
        if(parent!=null){
            parent.setLayoutParams(params);
            grandParent = (View)parent.getParent();
        }
        
        if(grandParent!=null){
            View greatGrandParent = (View)grandParent.getParent();
            if(greatGrandParent!=null){
                greatGrandParent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        
        buttonsOnGetCredential=new OnGetCredential() {
            
            @Override
            public void onGetToken(String credential, String token) {
                mOnGetCredential.onGetToken(credential, token);
                // close the dialog
                dismiss();
            }
            
            @Override
            public void onError(int errorCode, String errorMsg) {
                DenaStoreCnLog.i(TAG, "errorCode:"+errorCode);
                DenaStoreCnLog.i(TAG, "errorMsg:"+errorMsg);
                setButtonEnable(true);
            }
        };
        
        setClickListener();
    }
    
    /**
     * Initializes the views and requests the available login methods.
     */
    private void getInitParams(){
        initView();
        AuthTask.getInstance(mActivity).getInitParams(mActivity, new AuthTask.OnGetInitParamsListener() {
            
            @Override
            public void onSuccess(final List<DLoginMethodBean> loginList) {
                refreshView(loginList);
            }
            
            @Override
            public void onError(DStoreError dStoreError) {
                //callback
                mOnGetCredential.onError(503, dStoreError.toString());
                // The failure may arrive before the dialog is shown, so only a showing dialog is
                // dismissed; the caller is told in either case.
                if(isShowing()){
                    dismiss();
                }
            }
        });
    }
    
    private void refreshView(final List<DLoginMethodBean> loginList){
        DenaStoreCnLog.d(TAG, "refreshView:\n");
        // Shown even for a null or empty list, which leaves the dialog without buttons and with
        // the more toggle in its inflated state.
        show();
        if(loginList== null || loginList.isEmpty()){
            return;
        }
        // Sorts the caller's list in place by DLoginMethodBean's natural order, which sets the
        // button order.
        Collections.sort(loginList); 
        //login button
        int count  = loginList.size();
        //The number of button is currently
        int buttonNum = 0;
        //Layout of the current row
        LinearLayout defaultLayout =  buttonLayout;
        //Button margin
        int defaultMargin = R.getDimensionPixelSize("dena_store_cn_login_button_margin");
        for (int i = 0; i < count; i++) {
            DLoginMethodBean loginBean = loginList.get(i);
            String loginType = loginBean.getLoginName();
            // Names without a mapped class get no button and do not count toward buttonNum.
            Class clazz = (Class) loginTypeMapping.get(loginBean.getLoginName());
            if(clazz!=null ){
                // Builds the button for every type except "wechat" (any case), which gets one only
                // when WeChat is installed.
                if((TextUtils.isEmpty(loginType) || !loginType.equalsIgnoreCase("wechat")) ||(!TextUtils.isEmpty(loginType) && (DenaStoreCnUtil.checkWechatInstalled(mActivity)))){
                    try {
                        // Each button class needs a public constructor taking just an Activity; if
                        // reflection fails the stack trace is printed, that method is skipped and
                        // buttonNum is unchanged, so the next button takes its slot.
                        Constructor constructor = clazz.getConstructor(new Class<?>[]{Activity.class});
                        LoginButton loginButton=  (LoginButton) constructor.newInstance(mActivity);
                        loginButton.setOnGetCredential(buttonsOnGetCredential);
                        //Start a new row in the more layout every four buttons
                        if(buttonNum>0){
                            // Buttons 0 to 3 go into buttonLayout; each later multiple of four
                            // starts a new row in moreLayout, e.g. six buttons give four in
                            // buttonLayout and two in the first more row.
                            if( buttonNum%4==0){
                                defaultLayout=new LinearLayout(mActivity);
                                LinearLayout.LayoutParams defaultLayoutPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                defaultLayoutPars.topMargin =  R.getDimensionPixelSize("dena_store_cn_login_button_layout_margin_top");
                                defaultLayout.setOrientation(LinearLayout.HORIZONTAL); 
                                moreLayout.addView(defaultLayout, defaultLayoutPars);
                            }
                            
                        }
                        LinearLayout.LayoutParams defaultLayoutPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if(buttonNum % 4 != 0){
                            defaultLayoutPars.leftMargin = defaultMargin;
                        }
                        DenaStoreCnLog.i(TAG, "buttonNum:"+buttonNum+"   index:"+(buttonNum % 4));
                        defaultLayout.addView(loginButton, defaultLayoutPars);
                        buttonNum ++;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }   
        
        // With four buttons or fewer, hide the more button
        if (buttonNum<= 4) {
            // With four or fewer buttons every one fits in buttonLayout, so the toggle is hidden
            // but, being INVISIBLE rather than GONE, still takes its space.
            moreLoginIv.setVisibility(View.INVISIBLE);
        } else {
            moreLoginIv.setVisibility(View.VISIBLE);
        }
        
    }
    /**
     * init ui
     */
    private void initView() {
        DenaStoreCnLog.d(TAG, "initView:\n");
        dialogView = R
                .getLayoutForView("dena_store_cn_auth_picker_layout");
        
        moreLoginIv = (TextView) dialogView
                .findViewById(R.getId("dena_store_cn_login_type_more"));
        buttonLayout = (LinearLayout) dialogView
                .findViewById(R.getId("dena_store_cn_login_layout"));
        moreLayout = (LinearLayout) dialogView
                .findViewById(R.getId("dena_store_cn_login_more_layout"));

    }
    private void setClickListener() {
        
        // Toggles moreLayout and swaps the toggle's label between the hide and more texts; isShown
        // is also false while any ancestor is hidden, so that case counts as collapsed.
        moreLoginIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show or hide the more button layout
                if (moreLayout.isShown()) {
                    hideMoreLayout();
                } else {
                    showMoreLayout();
                }
            }
        });

    }
    
    private void showMoreLayout(){
        moreLayout.setVisibility(View.VISIBLE);
        moreLoginIv.setText(R.getString("dena_store_cn_auth_picker_text_hide_button"));
    }
    
    private void hideMoreLayout(){
        moreLayout.setVisibility(View.GONE);
        moreLoginIv.setText(R.getString("dena_store_cn_auth_picker_text_more_button"));
    }

    private void setLoginBtn(RelativeLayout rl, ILoginMethod iLoginMethod){
        iLoginMethod.setButtonContents(rl);
    }

    /**
     * Reports whether the last dialog from showDialog is showing; false when none was created.
     */
    public static boolean isShown() {
        boolean ret = false;
        if (comDialog != null) {
            ret = comDialog.isShowing();
        }
        DenaStoreCnLog.d(TAG, "isShowing: " + ret);
        return ret;
    }
    
    /**
     * 关闭dialog
     */
    public static void dismissDialog(){
        if(comDialog != null && comDialog.isShowing()){
            comDialog.dismiss();
        }
    }
    
    /**
     * Collapses the more rows of the current dialog; does nothing if it is not showing.
     */
    public static void hideMore(){
        if(comDialog!=null && comDialog.isShowing()){
            comDialog.hideMoreLayout();
        }
    }
    
    /**
     * Put up the dialog box show authorization type
     * 
     * @param activity the activity
     * @param onGetCredential OnGetCredential
     * @param cancelable dialog will be cancelable
     */
    public static void showDialog(Activity activity, OnGetCredential onGetCredential, boolean cancelable) {
        R = LCMResource.getInstance(activity);
        int theme = R.getStyle("Dena_Store_Cn_TransparentDialog");
        // Each call builds a new dialog and replaces comDialog, so the static helpers afterwards
        // reach only this newest one.
        comDialog = new LoginMethodPickerDialog(activity, onGetCredential, theme);
        comDialog.setCancelable(cancelable);
        comDialog.show();
    }
    
    /**
     * Does nothing until showDialog has created a dialog; unlike the other static helpers, it acts
     * even on a dismissed one.
     */
    public static void setEnable(boolean enable){
        if(comDialog!=null){
            comDialog.setButtonEnable(enable);
        }
    }
    
    /**
     * Enables or disables the buttons in buttonLayout and in every row of moreLayout; each child
     * of moreLayout is cast to LinearLayout, which holds for the rows refreshView adds.
     */
    public void setButtonEnable(boolean enable){
        //defaultLoginLayout
        setLayoutChildEnable(buttonLayout, enable);
        int count = moreLayout.getChildCount();
        LinearLayout temp;
        for (int i = 0; i < count; i++) {
            temp=(LinearLayout) moreLayout.getChildAt(i);
            setLayoutChildEnable(temp, enable);
        }
        
    }
    
    /**
     * Only direct children change, which are the LoginButtons themselves in each row.
     */
    private void setLayoutChildEnable(ViewGroup group, boolean enable){
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            group.getChildAt(i).setEnabled(enable);
        }
    }
}

/*
 * Connects a host app to the L server through one static facade. init reads app info, builds the
 * server HostConfig by reflection and requests the store type. It then shows a before-login
 * announcement, a forced update or the store credential flow, in that order of preference. The
 * credential flow leads to createSession, whose success stores the token and user in
 * LCMApplication, starts periodic session updates and calls onLoginComplete. All state lives in
 * static fields shared by every call, so init must run first, and mBlockResume holds back session
 * work while such a flow is pending.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.common.LCMDBHelper;
import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.entity.Capability;
import com.sydelix.lcm.entity.HostConfigClassMap;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementTask;
import com.sydelix.lcm.sdk.authorize.AuthApiConst;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.authorize.LCMSessionTask;
import com.sydelix.lcm.sdk.bank.LCMBankTask;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.push.NotificationBean;
import com.sydelix.lcm.sdk.push.UploadTokenTask;
import com.sydelix.lcm.sdk.update.DownloadService;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.StoreAccount;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level class for Loop Library.
 */
public class LCMSDK {

    private static final String TAG = LCMSDK.class.getSimpleName();

    /**
     * Upper-cased "region" from appInfo. It picks the HostConfig class in initServerConfig and the
     * push type in initPushProvider, where "CN" gives "baidu" and anything else gives "google". It
     * is also sent in the capabilities.
     */
    private static String region;
    private static boolean sandbox;
    /**
     * Only "dev", "live" or "stage" survive init; an empty or other value becomes "live" before it
     * reaches the HostConfig constructor. When appInfo is null the field keeps whatever it held
     * before, which is null on the first run.
     */
    private static String environment;
    /**
     * The raw "advs" array from the store-type response, kept until createSession succeeds and
     * then handed to initAdProvider.
     */
    private static JSONArray advsJsonArray;

    /**
     * Types of the advertisement providers initiated after login.
     */
    public static List<String> advTypeList;

    private static Activity mActivity;

    /**
     * The last capabilities JSON built by genCapabilities for createSession; cleanLoginInfo sets
     * it back to null.
     */
    private static JSONObject capability;
    /**
     * Store credential from the latest getStoreCredential callback, sent to createSession together
     * with the capabilities and cleared in cleanLoginInfo.
     */
    private static String credential;

    /**
     * Counts consecutive updateSession failures other than 403 and 409. On the sixth such failure
     * the host gets AUTH_SESSION_ERROR and the count returns to zero; a success or a 403 also
     * resets it.
     */
    private static int sessionErrCount = 0;

    /**
     * LCMDBHelper instance used for store APN messages and restore them when user enters app.
     */
    private static LCMDBHelper mDBHelper;

    /**
     * Holds "apiProvider" and "storeType" from the store-type response. The map is final and
     * reused, so each init overwrites the same two keys. The same map instance goes to
     * LCMApplication, StoreProvider.getInstance and genCapabilities.
     */
    private static final Map<String, String> storeInfoMap = new HashMap<String, String>();

    /**
     * Created lazily by getHostConfigClassMap. It maps a region to the name of the HostConfig
     * class loaded by initServerConfig.
     */
    private static Map<String, String> hostConfigClassMap;

    /**
     * Host app's Application instance, used for storing global variables.
     */
    private static LCMApplication application;

    /**
     * Event handler used for communicating with host app in asynchronous way.
     */
    private static EventHandler mEventHandler;

    /**
     * Created in the store-type callback and set to null by onDestroy. Every forwarding method
     * checks it for null first, so after onDestroy they do nothing.
     */
    private static StoreProvider storeProvider;

    /**
     * Chosen by region in initPushProvider. It is null if no provider could be made, and onDestroy
     * sets it to null again.
     */
    private static PushMessageProvider pushProvider;

    /**
     * AppInfo loaded by the host application.
     */
    private static Map<String, String> appInfo;

    /**
     * Built fresh in each successful getStoreCredential callback. createSession and
     * onUpdateSessionSuccess copy the server's store user id and store type into it and attach it
     * to the parsed User, so that user carries the local from, credential, device token and
     * advertising id.
     */
    private static StoreAccount storeAccountInfo;

    /**
     * Created in initTimerHandler on the thread that calls init, and handed to the TimerManager
     * kept in tm.
     */
    private static Handler mTimerHandler;

    private static TimerManager tm;

    /**
     * The "forceUpdate" object from the store-type response. checkUpdate acts only when it is
     * non-null, and it persists until the next init replaces it.
     */
    private static JSONObject mForceUpdate;

    private static RequestQueue requestQueue;

    private static LCMResource R;

    /**
     * Store type string from the store-type response, copied into storeAccountInfo once the store
     * account arrives.
     */
    private static String storeType;

    /**
     * Store provider's logout listener used for handling logout action.
     */
    private static StoreProvider.OnLogoutListener logoutListener;

    /**
     * Activation Code.
     */
    private static String activeCodeM;

    /**
     * Class supplied by LCMApplication. When it is non-null, its static methods setUserData,
     * onPause, onResume and onDispatchTouchEvent are looked up and invoked by reflection, and any
     * failure is only logged.
     */
    private static Class<?> mBugtagsClazz;

    /**
     * When true, pause skips its background updateSession. resume then skips starting the timer,
     * checking stored push notifications, updateSession and the reflective onResume. It is set
     * while credential, announcement, update or activation flows are pending, and cleared when
     * createSession ends or cleanLoginInfo runs.
     */
    private static boolean mBlockResume = false;

    /**
     * Invoke in onCreate just after setContentView.
     *
     * @param activity     The activity which init() method is called from.
     * @param eventHandler Event handler for receiving asynchronous callbacks from 'init' method.
     */
    public static void init(Activity activity, final EventHandler eventHandler) {
        Log.i(TAG, "init");
        LCMLog.init(activity);
        LCMLog.i(TAG, "package name:" + activity.getPackageName());
        // Each init starts the update-failure count again from zero.
        sessionErrCount = 0;

        // Both arguments are required; null makes init throw IllegalArgumentException after
        // logging.
        if (activity == null || eventHandler == null) {
            String errorMsg = "Host activity or eventHandler could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // The shared Volley queue is kept so onDestroy can cancel pending requests tagged
        // "request_tag".
        requestQueue = VolleyManager.getInstance(activity).getRequestQueue();
        mEventHandler = eventHandler;
        mActivity = activity;

        R = LCMResource.getInstance(mActivity);

        // The host's Application must be an LCMApplication; otherwise this cast throws
        // ClassCastException.
        application = (LCMApplication) activity.getApplication();
        // Each init starts a fresh list, so ad types recorded by an earlier run are no longer
        // paused or resumed.
        advTypeList = new ArrayList<String>();
        // The timer handler and tm must exist before any login path calls tm.startTimer.
        initTimerHandler();
        mDBHelper = new LCMDBHelper(activity);
        mBugtagsClazz = application.getBugtagsClazz();

        appInfo = application.loadAppInfo(activity);
        LCMLog.i(TAG, "appInfo=" + appInfo);

        if (appInfo != null) {
            region = Utils.toUpperCase(appInfo.get("region"));
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
            // other text gives false.
            sandbox = Boolean.parseBoolean(appInfo.get("sandbox"));
            environment = appInfo.get("env");
            // Set 'live' as default environment.
            if (TextUtils.isEmpty(environment) || (!"dev".equals(environment) && !"live"
                    .equals(environment) && !"stage".equals(environment))) {
                environment = "live";
            }
        }

        // Region and sandbox are stored on the application even when appInfo was null, in which
        // case they keep their earlier static values.
        application.setRegion(region);
        application.setSandbox(sandbox);

        // HostConfig must be set up before StoreProvider.getInstance below reads its domain.
        initServerConfig(region, sandbox, environment);

        // onCreate reaches the push provider only when initPushProvider could build one; init
        // still continues without push.
        if (!initPushProvider(activity)) {
            LCMLog.w(TAG, "No Push Message Provider Instance initiated, Push function can not run properly!");
        } else {
            pushProvider.onCreate(activity);
        }

        /**
         * Monitor 'logout' event from StoreProvider implementation class.
         */
        logoutListener = new StoreProvider.OnLogoutListener() {

            @Override
            public void onLogout(String extra) {
                LCMLog.i(TAG, "logout success");
                LCMLog.i(TAG, "logout extra:" + extra);
                // Token, user, credential, activation code, timer and push work are cleared before
                // the host is told, so the host sees a logged-out state in onLogoutComplete.
                cleanLoginInfo(mActivity);
                mEventHandler.onLogoutComplete(extra);
            }

        };

        // Handles the store-type response. Everything after init's synchronous part, up to
        // starting the credential flow, happens in this callback.
        LCMAuthorizationTask.GetStoreTypeListener listener = new LCMAuthorizationTask.GetStoreTypeListener() {

            @Override
            public void onSuccess(String response) {
                LCMLog.d(TAG, "auth/init success. response: " + response);
                JSONObject jo = null;

                try {
                    // A malformed body ends init with AUTH_STORE_TYPE_ERROR, and no store provider
                    // is created.
                    jo = new JSONObject(response);
                } catch (JSONException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onInitError(new LCMError(LCMError.ErrorType.AUTH_STORE_TYPE_ERROR));
                    return;
                }

                String productId = jo.optString("productId");

                storeType = jo.optString("storeType");
                String apiProvider = jo.optString("apiProvider");
                mForceUpdate = jo.optJSONObject("forceUpdate");
                advsJsonArray = jo.optJSONArray("advs");
                // linkLoadFront of 0, or a missing key that optInt turns into 0, means false; any
                // other number means true.
                int isFirstToLinkOrLoad = jo.optInt("linkLoadFront");
                if (isFirstToLinkOrLoad == 0) {
                    application.setFirstToLinkOrLoad(false);
                } else {
                    application.setFirstToLinkOrLoad(true);
                }
                // Null when the response has no "announcement" object;
                // checkBeforeLoginAnnouncement treats null as no announcement.
                JSONObject beforeLoginAnnouncement = jo.optJSONObject("announcement");
                storeInfoMap.put("apiProvider", apiProvider);
                storeInfoMap.put("storeType", storeType);
                application.setStoreInfoMap(storeInfoMap);
                application.setProductId(productId);

                // The store type and API provider are passed as user data to the reflected class;
                // a missing method or a failed call is only logged.
                if (mBugtagsClazz != null) {
                    String methodName = "setUserData";
                    try {
                        Method method = mBugtagsClazz.getMethod(methodName, String.class, String.class);
                        method.invoke(null, "storeType", storeType);
                        method.invoke(null, "apiProvider", apiProvider);
                    } catch (Exception e) {
                        Log.e(TAG, "Invoke method '" + methodName + "' error" + e);
                    }
                }

                try {
                    // Built from the two storeInfoMap entries and the HostConfig domain. Either
                    // exception ends init with its own error type before the provider's onCreate
                    // runs.
                    storeProvider = StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance().getDomain());
                } catch (StoreProviderException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onInitError(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR));
                    return;
                } catch (LCMException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onInitError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    return;
                }

                // The order of preference is a before-login announcement, then a forced update,
                // then the credential flow. Each of the first two sets mBlockResume and returns
                // true, so getStoreCredential is not started here in those cases.
                if (storeProvider != null) {
                    storeProvider.onCreate(activity);
                    // Check if has before-login Announcement
                    if (!checkBeforeLoginAnnouncement(beforeLoginAnnouncement)) {
                        // Check if should update game
                        if (!checkUpdate()) {
                            // Continue store login flow
                            // createSession should be invoked with blockResume = true
                            getStoreCredential();
                        }
                    }
                } else {
                    String errorMsg = "Can not find StoreProvider. apiProvider = " + apiProvider;
                    LCMLog.e(TAG, errorMsg);
                    mEventHandler.onInitError(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR));
                }

            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "init/getStoreType error: " + error);
                // A failed store-type request ends init; the VolleyError is wrapped as
                // AUTH_STORE_TYPE_ERROR.
                mEventHandler.onInitError(new LCMError(error, LCMError.ErrorType.AUTH_STORE_TYPE_ERROR));
            }

        };

        // Starts the asynchronous request; init returns before the listener above runs.
        LCMAuthorizationTask.getInstance(activity).getStoreType(listener);

    }


    /**
     * Stop all timer tasks and update session.
     *
     * @param activity
     */
    public static void pause(final Activity activity) {
        LCMLog.i(TAG, "pause");
        LCMLog.i(TAG, "mBlockResume:" + mBlockResume);
        // The activity is required; null throws IllegalArgumentException.
        if (activity == null) {
            String errorMsg = "activity could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // Social Provider pause.
        if (application != null && application.getAllSocialProviders() != null &&
                !application.getAllSocialProviders().isEmpty()) {
            Set<Map.Entry<String, SocialProvider>> set = application.getAllSocialProviders().entrySet();
            for (Map.Entry<String, SocialProvider> en : set) {
                if (en.getValue() != null) {
                    en.getValue().onPause(activity);
                }
            }
        }

        // Store Provider pause.
        if (storeProvider != null) {
            storeProvider.onPause(activity);
        }

        // Advertisement Provider pause.
        if (advTypeList != null) {
            // The list holds only types whose provider was non-null in initAdProvider, and each is
            // fetched again by type to forward onPause.
            for (String advType : advTypeList) {
                AdvertisementProvider.getInstance(activity, advType).onPause(activity);
            }
        }

        // Stop auto update session task.
        if (tm != null) {
            // Timer updates stop while paused; resume starts them again for a logged-in user.
            tm.closeTimer();
            LCMLog.d(TAG, "stop auto update session task.");
        }

        // While blocked, no session update is sent on pause, which keeps it from interleaving with
        // a pending credential, announcement, update or activation flow.
        if (mBlockResume) {
            LCMLog.w(TAG, "block resume, skip updateSession");
        } else {
            // The update runs on a new thread so pause returns at once, and it is sent only when a
            // user is logged in.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (application != null && application.getCurrentUser() != null) {
                        LCMLog.d(TAG, "pause / Already logged in, so update session.");
                        updateSession("pause");
                    } else {
                        LCMLog.d(TAG, "pause / Not logged in yet, do not update session.");
                    }

                }
            }).start();
        }

        // The reflective onPause is invoked on every pause, whether or not resume is blocked.
        if (mBugtagsClazz != null) {
            String methodName = "onPause";
            try {
                Method method = mBugtagsClazz.getMethod(methodName, Activity.class);
                method.invoke(null, activity);
            } catch (Exception e) {
                Log.e(TAG, "Invoke method '" + methodName + "' error" + e);
            }
        }
    }

    /**
     * Reset all timer tasks and update session.
     *
     * @param activity
     */
    public static void resume(final Activity activity) {

        LCMLog.i(TAG, "resume");

        // The activity is required; null throws IllegalArgumentException.
        if (activity == null) {
            String errorMsg = "activity could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        // Social Provider resume.
        if (application != null && application.getAllSocialProviders() != null &&
                !application.getAllSocialProviders().isEmpty()) {
            Set<Map.Entry<String, SocialProvider>> set = application.getAllSocialProviders().entrySet();
            for (Map.Entry<String, SocialProvider> en : set) {
                if (en.getValue() != null) {
                    en.getValue().onResume(activity);
                }
            }
        }

        // Store Provider resume.
        if (storeProvider != null) {
            storeProvider.onResume(activity);
        }

        // Push Provider resume.
        if (pushProvider != null) {
            // Unlike pause, resume also forwards to the push provider.
            pushProvider.onResume(activity);
        }

        // Advertisement Provider resume.
        if (advTypeList != null) {
            for (String advType : advTypeList) {
                AdvertisementProvider.getInstance(activity, advType).onResume(activity);
            }
        }

        String msg;
        if (mBlockResume) {
            msg = ". Do nothing on resume.";
        } else {
            msg = ". Do common resume.";
        }

        LCMLog.i(TAG, "mBlockResume: " + mBlockResume + msg);
        // Providers above are resumed even when blocked; only the session-related steps below are
        // skipped.
        if (!mBlockResume) {
            // Auto update session task.
            if (application != null && application.getCurrentUser() != null) {
                LCMLog.d(TAG, "Already logged in during resume");
                // tm is used without a null check, which relies on init having run. Stored push
                // notifications are then delivered through checkPushNotification.
                tm.startTimer();
                checkPushNotification(activity);
            }

            // The same logged-in test guards updateSession, which is sent with the action
            // "resume".
            if (application != null && application.getCurrentUser() != null) {
                LCMLog.d(TAG, "resume / Already logged in, so update session.");
                updateSession("resume");
            } else {
                LCMLog.w(TAG, "resume / not logged in yet, skip updateSession");
            }

            // The reflective onResume runs only when resume is not blocked, while pause always
            // calls its counterpart.
            if (mBugtagsClazz != null) {
                String methodName = "onResume";
                try {
                    Method method = mBugtagsClazz.getMethod(methodName, Activity.class);
                    method.invoke(null, activity);
                } catch (Exception e) {
                    Log.e(TAG, "Invoke method '" + methodName + "' error" + e);
                }
            }
        }
    }

    /**
     * Transparent lifecycle for third party SDKs.
     *
     * @param activity
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Only social providers and the store provider receive the result; push and advertisement
        // providers do not.
        LCMLog.i(TAG, "onActivityResult()");
        // Social Provider on activity result.
        if (application != null && application.getAllSocialProviders() != null &&
                !application.getAllSocialProviders().isEmpty()) {
            Set<Map.Entry<String, SocialProvider>> set = application.getAllSocialProviders().entrySet();
            for (Map.Entry<String, SocialProvider> en : set) {
                if (en.getValue() != null) {
                    en.getValue().onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        }

        // Store Provider on activity result.
        if (storeProvider != null) {
            storeProvider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Transparent lifecycle for third party SDKs.
     */
    public static void onNewIntent(final Activity activity, Intent intent) {
        LCMLog.i(TAG, "onNewIntent()");
        // setIntent makes the new intent visible to later getIntent calls, which
        // checkPushNotification uses to read "notificationId".
        activity.setIntent(intent);
        // Store Provider on new intent.
        if (storeProvider != null) {
            storeProvider.onNewIntent(intent);
        }
    }

    /**
     * Transparent lifecycle for third party SDKs.
     */
    public static void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");
        // Cancel unfinished http request
        requestQueue.cancelAll("request_tag");
        LCMLog.w(TAG, "Cancel all of the unfinished volley requests!");

        // The update DownloadService is stopped only if it is running at this point.
        if (Utils.isServiceRunning(activity, DownloadService.class.getName())) {
            LCMLog.d(TAG, "Stop " + DownloadService.class.getSimpleName() + ".");
            Intent intent = new Intent(activity, DownloadService.class);
            activity.stopService(intent);
        }

        if (storeProvider != null) {
            storeProvider.onDestroy(activity);
        }

        if (pushProvider != null) {
            pushProvider.onDestroy(activity);
        }

        LCMLog.w(TAG, "========> Start to clear providers!");

        LCMLog.d(TAG, "Clear store provider!");
        // The providers are dropped after their onDestroy calls, so later lifecycle forwarding
        // finds null and does nothing until the next init.
        storeProvider = null;

        LCMLog.d(TAG, "Clear push provider!");
        pushProvider = null;

        // LCMApplication.clear runs last, after the providers have been destroyed.
        application.clear();
    }

    /**
     * Transparent lifecycle for third party SDKs.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if (storeProvider != null) {
            storeProvider.onConfigurationChanged(activity, newConfig);
        }
    }


    /**
     * Transparent lifecycle for third party SDKs.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (storeProvider != null) {
            storeProvider.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Get 'accessToken' gained when registering to L.
     * Should be invoked after "onLoginComplete" method.
     */
    public static String getAccessToken() {
        // Returns null before init or when no token is stored. The token is set by createSession,
        // session updates, resetUser and switchUser, and cleared on logout.
        String token = null;
        if (application != null) {
            token = application.getAccessToken();
        }
        return token;
    }

    /**
     * Get 'user' object for current Loop User.
     * Should be invoked after checking status in "onSessionUpdate" method.
     */
    public static User getCurrentUser() {
        // Returns null and logs an error before init; after init it returns null until a login or
        // after logout.
        User user = null;

        if (application != null) {
            user = application.getCurrentUser();
        } else {
            LCMLog.e(TAG, "LCMApplication is null, maybe not initialized yet!");
        }
        return user;
    }

    /**
     * Get all loop user ids of a Store Account.
     *
     * @param activity
     * @param onGetAllUserIdsComplete
     */
    public static void getAllUserIds(final Activity activity, final OnGetAllUserIdsComplete onGetAllUserIdsComplete) {
        // The callback receives a list and a null error on success, or a null list and an
        // AUTH_GET_ALL_USER_IDS_ERROR on failure.
        LCMAuthorizationTask.getInstance(activity).getAllUserIds(new LCMAuthorizationTask.GetAllUserIdsListener() {

            @Override
            public void onSuccess(List<IdBean> idBeanList) {
                LCMLog.d(TAG, "getAllUserIds success.");
                onGetAllUserIdsComplete.onComplete(idBeanList, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "getAllUserIds error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                onGetAllUserIdsComplete.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_ALL_USER_IDS_ERROR));
            }
        });
    }

    /**
     * Equal to executing 'resetUser' on server-side.
     *
     * @param activity
     * @param onResetUserComplete
     */
    public static void resetUser(final Activity activity, final OnResetUserComplete onResetUserComplete) {
        LCMAuthorizationTask.getInstance(activity).resetUser(new LCMAuthorizationTask.ResetUserListener() {

            @Override
            public void onSuccess(User userBefore, User userAfter, String accessToken) {
                LCMLog.d(TAG, "resetUser success.");
                // Both returned users get the locally held storeAccountInfo, and the new user and
                // token replace the application's current ones before the host is told.
                userBefore.setStoreAccount(storeAccountInfo);
                userAfter.setStoreAccount(storeAccountInfo);
                if (application != null) {
                    application.setAccessToken(accessToken);
                    application.setUser(userAfter);
                }
                onResetUserComplete.onComplete(userBefore, userAfter, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "resetUser error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                // On failure every value passed to the host is null except the
                // AUTH_RESET_USER_ERROR.
                onResetUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_RESET_USER_ERROR));
            }
        });
    }

    /**
     * Equal to executing 'switchUser' on server-side.
     *
     * @param activity
     * @param userId
     * @param onSwitchUserComplete
     */
    public static void switchUser(final Activity activity, String userId, final OnSwitchUserComplete onSwitchUserComplete) {
        LCMAuthorizationTask.getInstance(activity).switchUser(userId, new LCMAuthorizationTask.SwitchUserListener() {

            @Override
            public void onSuccess(User userBefore, User userAfter, String accessToken) {
                LCMLog.d(TAG, "switchUser success.");
                // Handled the same way as resetUser: store account attached, application updated,
                // then the host callback.
                userBefore.setStoreAccount(storeAccountInfo);
                userAfter.setStoreAccount(storeAccountInfo);
                if (application != null) {
                    application.setAccessToken(accessToken);
                    application.setUser(userAfter);
                }
                onSwitchUserComplete.onComplete(userBefore, userAfter, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "switchUser error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                // On failure every value passed to the host is null except the
                // AUTH_SWITCH_USER_ERROR.
                onSwitchUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_SWITCH_USER_ERROR));
            }
        });
    }


    /**
     * @Return LCM SDK version.
     */
    public static String getSDKVersion() {
        // Sent as the sdkVersion in the capabilities built for createSession.
        return "RC8.7";
    }

    /**
     * @return If the running environment is sand box or not.
     */
    public static boolean isSandbox() {
        return sandbox;
    }


    /**
     * Set 'mBlockResume'.
     *
     * @param blockResume The expected value for 'mBlockResume'.
     */
    public static void shouldBlockResume(boolean blockResume) {
        LCMLog.w(TAG, "Set mBlockResume to :" + blockResume);
        // The flag is a plain static field; all of the SDK's blocking and unblocking goes through
        // this method and is logged here.
        mBlockResume = blockResume;
    }

    /**
     * Set Activation code.
     *
     * @param authCode User inputted Activation code.
     */
    public static void setAuthCode(String authCode) {
        LCMLog.d(TAG, "Set Activation code:" + authCode);
        // Picked up by the next genCapabilities call. createSession clears it after either result,
        // and logout clears it too.
        activeCodeM = authCode;
    }

    /**
     * Check if is first time for GooglePlay to link IAB or load AdWords.
     */
    public static boolean isFirstToLinkOrLoad() {
        // Reads the flag set from "linkLoadFront"; application is null before init.
        return application.isFirstToLinkOrLoad();
    }

    /**
     * Check if has before-login Announcement, if has, open announcement panel directly.
     *
     * @param announcementJson
     */
    private static boolean checkBeforeLoginAnnouncement(JSONObject announcementJson) {
        LCMLog.w(TAG, "Check before login announcement!");
        // A non-null object always counts as an announcement; its fields are not checked here.
        if (announcementJson != null) {
            LCMLog.w(TAG, "Has before login announcement!");

            // A missing id or canSkip becomes -1, missing times become 0, and missing strings
            // become empty.
            int announcementId = announcementJson.optInt("announcementId", -1);
            String layoutJsonStr = announcementJson.optString("layoutJson");
            long startTime = announcementJson.optLong("startTime");
            long endTime = announcementJson.optLong("endTime");
            int canSkip = announcementJson.optInt("canSkip", -1);
            String targetStoreType = announcementJson.optString("targetStoreType");
            String targetCountry = announcementJson.optString("targetCountry");
            String targetAffcode = announcementJson.optString("targetAffcode");
            String targetLid = announcementJson.optString("targetLid");
            String targetAppVersion = announcementJson.optString("targetAppVersion");
            String targetSdkVersion = announcementJson.optString("targetSdkVersion");

            // The final true marks this announcement as a before-login one, unlike the false
            // passed by checkAnnouncement.
            LCMAnnouncement announcement = new LCMAnnouncement(mActivity, announcementId, layoutJsonStr, startTime, endTime, canSkip,
                    targetStoreType, targetCountry, targetAffcode, targetLid, targetAppVersion, targetSdkVersion, true);

            // Resume is blocked before the host is told, so a resume triggered by showing the
            // announcement does not start session work.
            shouldBlockResume(true);
            mEventHandler.onAnnouncement(announcement);

            return true;
        } else {
            LCMLog.w(TAG, "No before login announcement!");
            return false;
        }
    }

    /**
     * Turns mForceUpdate into an LCMUpdater, blocks resume and hands it to onUpdate, then returns
     * true. It returns false when the last store-type response had no "forceUpdate" object.
     * Because it is public and mForceUpdate persists, calling it again offers the same update
     * again.
     */
    public static boolean checkUpdate() {
        LCMLog.w(TAG, "Check update!");
        if (mForceUpdate != null) {
            LCMLog.w(TAG, "Has update!");

            String targetAppVersion = mForceUpdate.optString("targetAppVersion");
            String downloadUrl = mForceUpdate.optString("downloadUrl");
            // A missing canSkip reads as false and a missing urlType as 0; missing strings become
            // empty.
            boolean canSkip = mForceUpdate.optBoolean("canSkip");
            int urlType = mForceUpdate.optInt("urlType");
            String fileMd5 = mForceUpdate.optString("fileMd5");
            String description = mForceUpdate.optString("description");

            LCMUpdater updater = new LCMUpdater(mActivity, targetAppVersion, downloadUrl, canSkip, urlType, fileMd5, description);

            shouldBlockResume(true);
            mEventHandler.onUpdate(updater);

            return true;
        } else {
            LCMLog.w(TAG, "No update!");
            return false;
        }
    }

    /**
     * Check if has after-login Announcement, if has, open announcement panel;
     * otherwise report the session update and check push notifications.
     *
     * @param token
     * @param user
     * @param activity
     * @param eventHandler
     */
    private static void checkAfterLoginAnnouncement(final String token, final User user, final Activity activity, final EventHandler eventHandler) {
        LCMLog.w(TAG, "Check after login announcement!");
        /**
         * Prevent starting another resume during the checkAnnouncement task duration, which might
         * result in invoking 'updateSession' AND 'checkPushNotification' twice.
         */
        LCMLog.d(TAG, "Do checkAfterLoginAnnouncement request, set mBlockResume to 'TRUE'!");
        shouldBlockResume(true);
        LCMAnnouncementTask.getInstance(activity).checkAnnouncement(new LCMAnnouncementTask.CheckAnnouncementListener() {

            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.d(TAG, "Retrieve checkAfterLoginAnnouncement success response, set mBlockResume to 'FALSE'!");

                // Start timer task for every 3 minutes.
                tm.startTimer();

                // Reset mBlockResume flag.
                shouldBlockResume(false);

                LCMLog.d(TAG, "checkAnnouncement success. response: " + response);

                if (response != null && response.optInt("announcementId", -1) >= 0) {
                    LCMLog.w(TAG, "Has after login announcement!");

                    int announcementId = response.optInt("announcementId", -1);
                    String layoutJsonStr = response.optString("layoutJson");
                    long startTime = response.optLong("startTime");
                    long endTime = response.optLong("endTime");
                    int canSkip = response.optInt("canSkip", -1);
                    String targetStoreType = response.optString("targetStoreType");
                    String targetCountry = response.optString("targetCountry");
                    String targetAffcode = response.optString("targetAffcode");
                    String targetLid = response.optString("targetLid");
                    String targetAppVersion = response.optString("targetAppVersion");
                    String targetSdkVersion = response.optString("targetSdkVersion");

                    LCMAnnouncement announcement = new LCMAnnouncement(activity, announcementId, layoutJsonStr, startTime, endTime, canSkip,
                            targetStoreType, targetCountry, targetAffcode, targetLid, targetAppVersion, targetSdkVersion, false);

                    shouldBlockResume(true);
                    eventHandler.onAnnouncement(announcement);
                } else {
                    LCMLog.w(TAG, "No after login announcement!");
                    eventHandler.onSessionUpdate(token, user);
                    /**
                     * Check if there's Push Notification that has come during pause.
                     */
                    checkPushNotification(activity);
                }

            }

            @Override
            public void onError(LCMError error) {
                LCMLog.d(TAG, "Retrieve checkAfterLoginAnnouncement error response, set mBlockResume to 'FALSE'!");
                shouldBlockResume(false);
                LCMLog.e(TAG, "checkAnnouncement error. " + error.toString());
                eventHandler.onSessionError(error);
            }
        });
    }

    /**
     * Check if has Push Notification, if has, call 'onRemoteMessage' for now.
     *
     * @param activity
     */
    public static boolean checkPushNotification(Activity activity) {
        LCMLog.w(TAG, "Check push notification!");
        // Every notification stored in mDBHelper is read at once; an empty list returns false
        // without touching the launch intent.
        List<NotificationBean> notiList = mDBHelper.selectAll();

        if (notiList.size() > 0) {
            LCMLog.w(TAG, "Has push notification!");

            /**
             * Get notificationId if app is launched by notification.
             */
            Bundle bundle = activity.getIntent().getExtras();
            // -1 means the app was not launched from a notification, or the intent carried no
            // "notificationId".
            int notiIdFromBundle = -1;
            if (bundle != null) {
                notiIdFromBundle = bundle.getInt("notificationId", -1);
            }

            int[] ids = new int[notiList.size()];
            String message = "";
            String extras = "";
            String launchMessage = "";
            String launchExtras = "";
            // Each stored row's system notification is cancelled and its row id saved for
            // deletion. Without a launch id, message and extras end as those of the last row. For
            // example, with rows for notificationIds 5 and 7 and no bundle, row 7's message is
            // delivered.
            for (int i = 0; i < notiList.size(); i++) {
                cancelNotification(activity, notiList.get(i).getNotificationId());
                ids[i] = notiList.get(i).getId();
                int notificationId = notiList.get(i).getNotificationId();
                message = notiList.get(i).getMessage();
                extras = notiList.get(i).getExtras();
                // Get information for the corresponding notificationId.
                if (notificationId == notiIdFromBundle) {
                    launchMessage = message;
                    launchExtras = extras;
                }
                // Still log down other notis.
                LCMLog.d(TAG, "Notification exists! \nnotificationId: " + notificationId + "\nmessage: " + message + "\nextras: " + extras);
            }

            if (notiIdFromBundle != -1) {
                message = launchMessage;
                extras = launchExtras;
                LCMLog.i(TAG, "App is launched by notification. \nnotificationId: " + notiIdFromBundle + "\nmessage: " + message + "\nextras: " + extras);
            }

            // The host gets one onRemoteMessage per check however many rows there were, and then
            // all those rows are deleted so they are not delivered again.
            mEventHandler.onRemoteMessage(message, extras);
            mDBHelper.delete(ids);

            return true;
        } else {
            LCMLog.w(TAG, "No push notification!");
            return false;
        }
    }

    private static void initTimerHandler() {
        // new Handler() binds to the Looper of the calling thread, so init must run on a thread
        // that has one.
        mTimerHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A message with what 0 sends a periodic updateSession with the action
                    // "update", but only for a logged-in user.
                    case 0:
                        if (application != null && application.getCurrentUser() != null) {
                            LCMLog.d(TAG, "Update session every 3 minutes.");
                            updateSession("update");
                        } else {
                            LCMLog.w(TAG, "Update session every 3 minutes. Not logged in yet, skip updateSession");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The handler is given to TimerManager with 180 * 1000 = 180000 ms twice; the handler's
        // log calls this interval every 3 minutes.
        tm = new TimerManager(mTimerHandler, 180 * 1000, 180 * 1000);
    }

    /**
     * Clear activation code
     */
    private static void clearActivationCode() {
        // The activation code is cleared only when it is set, so each code is used for a single
        // createSession attempt.
        if (!Utils.isEmpty(activeCodeM)) {
            LCMLog.w(TAG, "Clear activate code!");
            setAuthCode(null);
        }
    }

    /**
     * Create Loop session.
     */
    public static void createSession() {
        // Capabilities are rebuilt on each call so they reflect the current activation code, store
        // account and device state. This needs storeAccountInfo, which a successful
        // getStoreCredential callback creates.
        capability = genCapabilities(mActivity);

        // Sends the current credential and capabilities; the listener below handles both results.
        LCMSessionTask.getInstance(mActivity).createSession(
                credential, capability, new LCMSessionTask.OnSessionListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LCMLog.d(TAG, "createSession success");
                        LCMLog.d(TAG, "createSession finished successfully, unblock resume!");
                        // Resume is unblocked as soon as the response arrives, before the host
                        // hears about success.
                        shouldBlockResume(false);
                        /**
                         * Clear activation code.
                         */
                        clearActivationCode();
                        String token = response.optString("accessToken");
                        JSONObject userInfo = response.optJSONObject("userInfo");

                        // A response without a "userInfo" object is a session error, and no token
                        // or user is stored.
                        if (userInfo == null) {
                            mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
                        } else {
                            User user = User.parseFromJson(userInfo.toString());

                            // Merge the parsed store account info into the local store account.
                            storeAccountInfo.setStoreUserId(user.getStoreAccount().getStoreUserId());
                            storeAccountInfo.setStoreType(user.getStoreAccount().getStoreType());
                            user.setStoreAccount(storeAccountInfo);

                            LCMLog.d(TAG, "initToken received.");

                            // Store gain-user-info.
                            if (application != null) {
                                // The token and user are stored before anything else reads them
                                // through getAccessToken or getCurrentUser.
                                application.setAccessToken(token);
                                application.setUser(user);
                            }


                            // Built-in Store Provider track checkinfo.
                            if (storeProvider != null) {
                                // The store provider's tracking call gets null as its second
                                // argument here.
                                storeProvider.storeTrack(mActivity, null);
                            }

                            // Init Push Notification after gaining 'deviceToken'.
                            if (pushProvider != null) {
                                LCMLog.i(TAG, "Do initPushNotification(Services will be initiated now).");
                                // Push services start only after a successful login. Received
                                // messages go straight to onRemoteMessage, and a refreshed device
                                // token is uploaded to the server.
                                pushProvider.initPushNotification(mActivity, new PushMessageProvider.PushMessageListener() {

                                    @Override
                                    public void onMessageReceived(String from, String message, String extras) {
                                        LCMLog.d(TAG, "OnMessageReceived.\nfrom: " + from + "\nmessage: " + message + "\nextras: " + extras);
                                        mEventHandler.onRemoteMessage(message, extras);
                                    }

                                    @Override
                                    public void onDeletedMessages() {
                                        LCMLog.d(TAG, "OnDeletedMessages.");
                                    }

                                    @Override
                                    public void onMessageSent(String msgId) {
                                        LCMLog.d(TAG, "OnMessageSent.\nmsgId: " + msgId);
                                    }

                                    @Override
                                    public void onSendError(String msgId, String error) {
                                        LCMLog.d(TAG, "onSendError.\nmsgId: " + msgId + "\nerror: " + error);
                                    }

                                    @Override
                                    public void onDeviceTokenRefresh(String deviceToken) {
                                        LCMLog.d(TAG, "onDeviceTokenRefresh.\ndeviceToken: " + deviceToken);
                                        doUploadDeviceToken(mActivity, deviceToken);
                                    }

                                });
                            }

                            // Start auto update session task.
                            tm.startTimer();

                            // Order after login: advertisement providers, then onLoginComplete,
                            // then notifications stored during the pause, then local error tracks.
                            initAdProvider(mActivity, advsJsonArray);
                            mEventHandler.onLoginComplete(token, user);
                            checkPushNotification(mActivity);
                            checkLocalErrorTracks(user);

                            if (storeProvider != null) {
                                // The logout listener is registered only after login succeeds, so
                                // a logout before that does not reach cleanLoginInfo.
                                storeProvider.setOnLogoutListener(mActivity, logoutListener);
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        LCMLog.e(TAG, "createSession error: " + Utils.getErrorMsgFromVolleyError(error));
                        LCMLog.d(TAG, "createSession finished with failure, unblock resume!");
                        shouldBlockResume(false);
                        /**
                         * Clear activation code.
                         */
                        clearActivationCode();
                        int errorCode;
                        // A missing network response stands for a network error and uses that
                        // error type's code instead of an HTTP status.
                        if (error.networkResponse == null) {
                            errorCode = LCMError.ErrorType.NETWORK_ERROR.getErrorCode();
                        } else {
                            errorCode = error.networkResponse.statusCode;
                        }


                        // A 409 means a frozen user: the body "0" gives
                        // AUTH_USER_FREEZE_TEMPORARY, and any other body gives
                        // AUTH_USER_FREEZE_PERMANENT.
                        if (errorCode == 409) {
                            String message = Utils.getErrorMsgFromVolleyError(error);
                            LCMError lcmError;
                            if ("0".equals(message)) {
                                lcmError = new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY);
                            } else {
                                lcmError = new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT);
                            }
                            mEventHandler.onSessionError(lcmError);
                        } else if (errorCode == 410) {// Activation code is needed.
                            LCMLog.e(TAG, "errorCode:" + errorCode + ", so an activation code is needed.");
                            String errorMsgStr;
                            try {
                                errorMsgStr = Utils.getErrorMsgFromVolleyError(error);
                                // For 410 the error body must be JSON. Its "layout_json" builds
                                // the LCMActivation, and any exception on this path falls back to
                                // AUTH_SESSION_ERROR.
                                JSONObject errMsgJson = new JSONObject(errorMsgStr);
                                errMsgJson.optString("err_msg");
                                String layoutJson = errMsgJson.optString("layout_json");
                                LCMActivation activation = new LCMActivation(mActivity, layoutJson);

                                // Resume stays blocked while the host shows the activation flow;
                                // the next createSession unblocks it.
                                shouldBlockResume(true);
                                mEventHandler.onActivation(activation);
                            } catch (Exception e) {
                                String errorMsg = "Activation code is needed, but error encountered getting layoutJson";
                                LCMLog.e(TAG, errorMsg, e);
                                mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));
                            }
                        } else {
                            mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));
                        }
                    }
                });

    }

    private static void updateSessionWithRetryMechanism(final String action) {
        LCMSessionTask.getInstance(mActivity).updateSession(action, new LCMSessionTask.OnSessionListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onUpdateSessionSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, action + "/updateSession error: " + Utils.getErrorMsgFromVolleyError(error));

                int errorCode;

                if (error.networkResponse == null) {
                    errorCode = LCMError.ErrorType.NETWORK_ERROR.getErrorCode();
                } else {
                    errorCode = error.networkResponse.statusCode;
                }
                if (errorCode != 403) {
                    LCMLog.d(TAG, "Update session error, not \"AUTH_SESSION_OCCUPIED\", increase sessionErrCount!");
                    try {
                        storeProvider = StoreProvider.getInstance(mActivity, storeInfoMap, HostConfig.getInstance().getDomain());
                        if (storeProvider != null) {
                            getStoreCredential();
                        } else {
                            LCMLog.e(TAG, "storeProvider is null.");
                            mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                        }
                    } catch (Exception e) {
                        LCMLog.e(TAG, e.getMessage(), e);
                        mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                    }
                } else {
                    mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_OCCUPIED));
                }
            }
        });
    }


    /**
     * Update session.
     */
    private static void updateSession(final String action) {
        // Sends the given action ("pause", "resume" or "update" from the callers in this class)
        // and routes the result through the error counting below.
        LCMSessionTask.getInstance(mActivity).updateSession(action, new LCMSessionTask.OnSessionListener() {

            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.d(TAG, "Update session success, reset sessionErrCount to 0!");
                // Reset err count
                sessionErrCount = 0;

                // Success replaces the stored token and user and reports onSessionUpdate.
                onUpdateSessionSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "updateSession error: " + Utils.getErrorMsgFromVolleyError(error));
                int errorCode;

                if (error.networkResponse == null) {
                    errorCode = LCMError.ErrorType.NETWORK_ERROR.getErrorCode();
                } else {
                    errorCode = error.networkResponse.statusCode;
                }

                // A 403 is reported at once as AUTH_SESSION_OCCUPIED and resets the failure count.
                if (errorCode == 403) {
                    LCMLog.d(TAG, "Update session error with \"AUTH_SESSION_OCCUPIED\", reset sessionErrCount to 0!");
                    // Reset err count
                    sessionErrCount = 0;
                    mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_OCCUPIED));
                } else if (errorCode == 409) {
                    // A 409 is reported at once as a frozen user, temporary when the body is "0",
                    // without changing the failure count.
                    String message = Utils.getErrorMsgFromVolleyError(error);
                    LCMError lcmError;
                    if ("0".equals(message)) {
                        lcmError = new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY);
                    } else {
                        lcmError = new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT);
                    }
                    mEventHandler.onSessionError(lcmError);
                } else {
                    LCMLog.d(TAG, "Update session error, not \"AUTH_SESSION_OCCUPIED\", increase sessionErrCount!");
                    // Any other failure only counts. Five failures in a row stay silent, and the
                    // sixth reports AUTH_SESSION_ERROR and resets the count to 0. A success in
                    // between resets it earlier.
                    sessionErrCount++;
                    if (sessionErrCount == 6) {
                        mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
                        LCMLog.d(TAG, "onSessionError invoked already, reset sessionErrCount to 0!");
                        sessionErrCount = 0;
                    }
                }
            }

        });
    }

    private static void onUpdateSessionSuccess(JSONObject response) {
        LCMLog.d(TAG, "updateSession success");
        // Handled like createSession's success, but with no timer, push, advertisement or logout
        // setup; only the token, the user and onSessionUpdate.
        String token = response.optString("accessToken");
        User user = User.parseFromJson(response.optJSONObject("userInfo").toString());
        storeAccountInfo.setStoreUserId(user.getStoreAccount().getStoreUserId());
        storeAccountInfo.setStoreType(user.getStoreAccount().getStoreType());
        user.setStoreAccount(storeAccountInfo);
        if (application != null) {
            application.setAccessToken(token);
            application.setUser(user);
        }
        mEventHandler.onSessionUpdate(token, user);
    }

    private static void initServerConfig(String region, boolean sandbox, String environment) {
        HostConfig hostConfig = null;
        // The region, possibly null when appInfo was missing, looks up the class name in the
        // HostConfigClassMap.
        String className = getHostConfigClassMap().get(region);
        LCMLog.i(TAG, "****************initServerConfig****************");
        LCMLog.i(TAG, "className: " + className);
        LCMLog.i(TAG, "sandbox: " + sandbox);
        LCMLog.i(TAG, "environment: " + environment);
        try {
            // The class must have a public constructor taking (boolean, String), which receives
            // the sandbox flag and the normalized environment.
            Class<?> clazz = Class.forName(className);
            Constructor<?> con = clazz.getConstructor(boolean.class, String.class);
            hostConfig = (HostConfig) con.newInstance(sandbox, environment);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The built instance becomes the global HostConfig that later domain lookups read.
        HostConfig.setInstance(hostConfig);
        LCMLog.i(TAG, "domain: " + hostConfig.getDomain());
        LCMLog.i(TAG, "****************initServerConfig****************");
    }

    private static Map<String, String> getHostConfigClassMap() {
        // Built on first use and then reused for every later init.
        if (hostConfigClassMap == null) {
            hostConfigClassMap = new HostConfigClassMap();
        }
        return hostConfigClassMap;
    }

    /**
     * Generates capabilities for login.
     */
    private static JSONObject genCapabilities(Context context) {
        // Returns null if any setter or toJson throws LCMException, and that null is what
        // createSession then sends.
        JSONObject capability = null;
        try {
            Capability entity = new Capability();
            entity.setProductId(application.getProductId());
            entity.setBundleId(Utils.getPackageName(context));
            entity.setSignatureSHA1(Utils.getSignatureMD5(context));
            entity.setApiProvider(storeInfoMap.get("apiProvider"));
            entity.setStoreType(storeInfoMap.get("storeType"));
            entity.setGoogleClientId("");
            // The advertising id and device token come from storeAccountInfo, so they are empty if
            // getStoreAccount failed.
            entity.setAdvertisingId(storeAccountInfo.getAdvertisingId());
            entity.setAndroidId(Utils.getAndroidId(context));
            entity.setDeviceToken(storeAccountInfo.getDeviceToken());
            entity.setAppVersion(appInfo.get("appVersion"));
            entity.setSdkVersion(getSDKVersion());
            entity.setSandbox(sandbox);
            entity.setStage(false);
            // Sends appInfo's raw "env" rather than the normalized environment field.
            entity.setEnv(appInfo.get("env"));
            entity.setManufacturer(Utils.getManufacturer());
            entity.setDeviceName(Utils.getDeviceName());
            entity.setOsVersion(Utils.getOSVersion());
            entity.setLocale(Utils.getLocale(context));
            entity.setCarrier(Utils.getCarrier(context));
            entity.setNetworkType(Utils.getNetworkType(context));
            entity.setDeviceWidth(Utils.getDeviceWidth(context));
            entity.setDeviceHeight(Utils.getDeviceHeight(context));
            entity.setTimeZoneName(Utils.getTimeZoneName());
            entity.setTimeZoneOffset(Utils.getTimeZoneOffset());
            entity.setIdfa(null);
            entity.setImei(Utils.getImei(context));
            entity.setImsi(Utils.getImsi(context));
            entity.setMac(Utils.getMacAddress(context));
            entity.setRegion(region);
            entity.setAffcode(appInfo.get("affcode"));
            LCMLog.d(TAG, "Set activeCode into capability. activeCode:" + activeCodeM);
            // The activation code set through setAuthCode travels in the capabilities; it is null
            // unless the host supplied one.
            entity.setActiveCodeM(activeCodeM);
            capability = entity.toJson();
        } catch (LCMException e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
        return capability;
    }

    /**
     * Init Push Message Instance.
     */
    private static boolean initPushProvider(Activity activity) {
        String pushMessageType;
        // Region "CN" selects the "baidu" push type and any other region, including null, selects
        // "google".
        if (!"CN".equals(region)) {
            pushMessageType = "google";
        } else {
            pushMessageType = "baidu";
        }
        LCMLog.i(TAG, "Do initPushProvider(Services have not initiated yet). pushMessageType: " + pushMessageType);

        // A null provider makes the method return false, and init only logs a warning.
        pushProvider = PushMessageProvider.getInstance(activity, pushMessageType);
        if (pushProvider == null) {
            String errorMsg = "Can not instantiate PushMessageProvider. pushMessageType = " + pushMessageType;
            LCMLog.e(TAG, errorMsg);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Init Ad Providers by instantiating Ad Providers and 'init' them.
     *
     * @param activity
     * @param providerJsonArray
     */
    private static void initAdProvider(Activity activity, JSONArray providerJsonArray) {
        // A null "advs" array means no advertisement providers are started.
        if (providerJsonArray != null) {
            LCMLog.i(TAG, "Start to initiate advertisement providers. advsJsonArray=" + providerJsonArray);
            for (int i = 0; i < providerJsonArray.length(); i++) {
                try {
                    JSONObject adv = (JSONObject) providerJsonArray.get(i);
                    String advType = adv.optString("advType");
                    // Types with no provider are skipped silently, and a JSONException on one
                    // element skips only that element.
                    AdvertisementProvider adProvider = AdvertisementProvider.getInstance(activity, advType);
                    if (adProvider != null) {
                        adProvider.init(activity, adv);
                        // Only types that produced a provider are recorded, and these are the ones
                        // pause and resume forward to.
                        advTypeList.add(advType);
                    }
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Initiating advertisement provider failed.", e);
                }
            }
        }
    }

    /**
     * Get store credential to login to L.
     */
    public static void getStoreCredential() {
        LCMLog.d(TAG, "Invoke getStoreCredential()");
        LCMLog.d(TAG, "Get into getStoreCredential flow, block resume!");
        // Resume is blocked from here until createSession or a credential error unblocks it.
        // storeProvider must be set, which init's store-type callback does.
        shouldBlockResume(true);
        storeProvider.getStoreCredential(mActivity, new StoreProvider.OnGetCredential() {
            @Override
            public void onGetToken(String extension, String cred) {
                LCMLog.d(TAG, "getStoreCredential success. \nextension=" + extension);
                try {
                    // The credential is kept even if the extension below cannot be parsed.
                    credential = cred;
                    JSONObject ext = new JSONObject(extension);
                    // getString throws when "from" is missing, which unblocks resume and reports
                    // AUTH_STORE_CREDENTIAL_ERROR.
                    String from = ext.getString("from");
                    // A new StoreAccount replaces the previous one on each successful credential
                    // fetch.
                    storeAccountInfo = new StoreAccount();
                    storeAccountInfo.setFrom(from);
                    storeAccountInfo.setStoreCredential(cred);
                } catch (JSONException e) {
                    String msg = "Error getting 'from' from 'extension'.";
                    LCMLog.e(TAG, msg, e);
                    shouldBlockResume(false);
                    mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                    return;
                }

                // After getting store credential, get store account info.
                storeProvider.getStoreAccount(mActivity, new StoreProvider.OnGetStoreAccount() {

                    @Override
                    public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
                        LCMLog.d(TAG, "getStoreAccount success. \nstoreUserId: " + storeUserId + "\ndeviceToken: " + deviceToken + "\nadvertisingId: " + advertisingId);
                        // The account fields are filled in before createSession builds the
                        // capabilities from them.
                        storeAccountInfo.setAdvertisingId(advertisingId);
                        storeAccountInfo.setDeviceToken(deviceToken);
                        storeAccountInfo.setStoreType(storeType);
                        storeAccountInfo.setStoreUserId(storeUserId);
                        createSession();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        LCMLog.e(TAG, "getStoreAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                        // A failed account fetch still proceeds to createSession, with no store
                        // user id, device token, advertising id or store type set.
                        createSession();
                    }

                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LCMLog.d(TAG, "getStoreCredential error: " + errorMsg);
                LCMLog.d(TAG, "getStoreCredential flow finished with failure, unblock resume!");
                // A credential failure unblocks resume before reporting
                // AUTH_STORE_CREDENTIAL_ERROR.
                shouldBlockResume(false);
                mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
            }
        });
    }

    /**
     * Upload device token to Loop server.
     *
     * @param deviceToken
     */
    private static void doUploadDeviceToken(Activity activity, String deviceToken) {
        LCMLog.d(TAG, "doUploadDeviceToken()");
        // Uploads the refreshed device token through the application context; the result is only
        // logged.
        UploadTokenTask.getInstance(activity.getApplication()).uploadDeviceToken(deviceToken, new UploadTokenTask.OnUploadToken() {

            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.d(TAG, "UploadDeviceToken success. response: " + response);
                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LCMLog.e(TAG, "UploadDeviceToken error. errorMsg: " + errorMsg);
            }
        });
    }

    private static void cancelNotification(Context context, int notificationId) {
        // Removes a shown system notification by the id stored with its row.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Host callbacks. onInitError ends init, and onSessionError covers credential, session and
     * update failures. onAnnouncement, onUpdate and onActivation each arrive with mBlockResume set
     * to true, except checkAnnouncement's "none" and error announcements.
     */
    public interface EventHandler {
        /**
         * Invoked after 'login'(init) related work is done using Loop SDK.
         *
         * @param token Access token for L.
         * @param user  Current Loop user.
         */
        void onLoginComplete(String token, User user);

        /**
         * Invoked after retrieving session update result from Loop SDK.
         *
         * @param token Access token for L.
         * @param user  Current Loop user.
         */
        void onSessionUpdate(String token, User user);

        /**
         * Invoked after Loop SDK has encountered some session errors.
         *
         * @param error
         * @see LCMError
         */
        void onSessionError(LCMError error);

        /**
         * Invoked after Loop SDK has encountered some error during SDK init work.
         *
         * @param error
         * @see LCMError
         */
        void onInitError(LCMError error);


        /**
         * Invoked after receiving APN message.
         *
         * @param message
         * @param extras
         */
        void onRemoteMessage(String message, String extras);

        /**
         * Invoked after receiving new announcement.
         *
         * @param announcement
         */
        void onAnnouncement(LCMAnnouncement announcement);

        /**
         * Invoked after receiving new activation request.
         *
         * @param activation
         */
        void onActivation(LCMActivation activation);

        /**
         * Invoked when updates
         *
         * @param update
         */
        void onUpdate(LCMUpdater update);

        /**
         * Invoked after 'logout' work is done using Loop SDK.
         * @param extra
         */
        void onLogoutComplete(String extra);

        /**
         * Invoked after 'quit' work is done using Loop SDK.
         * @param extra
         */
        void onQuitComplete(String extra);

    }


    public interface OnGetAllUserIdsComplete {
        /**
         * On success the list is set and the error is null; on failure the list is null.
         */
        void onComplete(List<IdBean> list, LCMError error);
    }

    public interface OnResetUserComplete {
        /**
         * The error is non-null only when both users and the token are null.
         */
        void onComplete(User userBefore, User userAfter, String accessToken, LCMError error);
    }

    public interface OnSwitchUserComplete {
        /**
         * The error is non-null only when both users and the token are null.
         */
        void onComplete(User userBefore, User userAfter, String accessToken, LCMError error);
    }

    /**
     * Show Customer Service View
     */
    public static void showCS(final Activity activity) {
        try {
            // The domain and a lifecycle listener are set before showing. The listener routes the
            // service screen's resume and pause into this class's resume and pause, so providers
            // and the session keep running.
            CustomerServiceProvider.getInstance(activity).setDomain(AuthApiConst.getDomain());
            CustomerServiceProvider.getInstance(activity).setLifeCycleListener(new CustomerServiceProvider.LifeCycleListener() {
                @Override
                public void onResume(Activity activity) {
                    LCMSDK.resume(activity);
                }

                @Override
                public void onPause(Activity activity) {
                    LCMSDK.pause(activity);
                }
            });
        } catch (LCMException e) {
            // If the domain lookup throws, the listener is not set, but the customer service view
            // is still shown below.
            LCMLog.e(TAG, "get domain error.", e);
        }

        CustomerServiceProvider.getInstance(activity).showCS(activity);
    }


    public static void dispatchTouchEvent(Activity activity, MotionEvent ev) {
        if (mBugtagsClazz != null) {
            String methodName = "onDispatchTouchEvent";
            try {
                // Forwards touch events to the reflected class; a missing method or failed call is
                // only logged.
                Method method = mBugtagsClazz.getMethod(methodName, Activity.class, MotionEvent.class);
                method.invoke(null, activity, ev);
            } catch (Exception e) {
                LCMLog.e(TAG, "Invoke method '" + methodName + "' error" + e);
            }
        }
    }

    public static void login() {
        LCMLog.i(TAG, "login");
        // Starts the credential, account and createSession chain again; it needs the store
        // provider created during init.
        getStoreCredential();
    }

    public static void logout() {
        LCMLog.i(TAG, "logout");
        if (storeProvider != null) {
            // Completion comes through the logoutListener registered in createSession, which
            // clears login info and calls onLogoutComplete.
            storeProvider.logout(mActivity);
        } else {
            LCMLog.e(TAG, "store provider is null");
        }
    }


    public static void quit() {
        LCMLog.i(TAG, "quit");
        // Without a store provider nothing happens and onQuitComplete is never called.
        if (storeProvider != null) {
            storeProvider.quit(mActivity, new StoreProvider.OnQuitListener() {
                @Override
                public void onQuitComplete(String extra) {
                    LCMLog.i(TAG, "onQuitComplete");
                    LCMLog.i(TAG, "quit:" + extra);
                    mEventHandler.onQuitComplete(extra);
                }
            });
        }
    }


    /**
     * Check Loop Announcement.
     */
    public static void checkAnnouncement() {
        LCMLog.d(TAG, "checkAnnouncement()");
        // Host-triggered check that always ends in exactly one onAnnouncement call: a real
        // announcement, a "none" marker or an error marker.
        LCMAnnouncementTask.getInstance(mActivity).checkAnnouncement(new LCMAnnouncementTask.CheckAnnouncementListener() {

            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.d(TAG, "checkAnnouncement success. response: " + response);

                LCMAnnouncement announcement;
                // An announcementId of 0 or more means an announcement is present; a missing id
                // reads as -1.
                if (response != null && response.optInt("announcementId", -1) >= 0) {
                    LCMLog.w(TAG, "Has announcement!");

                    int announcementId = response.optInt("announcementId", -1);
                    String layoutJsonStr = response.optString("layoutJson");
                    long startTime = response.optLong("startTime");
                    long endTime = response.optLong("endTime");
                    int canSkip = response.optInt("canSkip", -1);
                    String targetStoreType = response.optString("targetStoreType");
                    String targetCountry = response.optString("targetCountry");
                    String targetAffcode = response.optString("targetAffcode");
                    String targetLid = response.optString("targetLid");
                    String targetAppVersion = response.optString("targetAppVersion");
                    String targetSdkVersion = response.optString("targetSdkVersion");

                    announcement = new LCMAnnouncement(mActivity, announcementId, layoutJsonStr, startTime, endTime, canSkip,
                            targetStoreType, targetCountry, targetAffcode, targetLid, targetAppVersion, targetSdkVersion, false);

                    // Only a real announcement blocks resume; the "none" and error markers leave
                    // it unchanged.
                    shouldBlockResume(true);
                } else {
                    LCMLog.w(TAG, "No announcement!");
                    // A "none" result is sent as an announcement built from the ANNOUNCEMENT_NONE
                    // code and message rather than as null.
                    announcement = new LCMAnnouncement(LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorCode(), LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorMsg(), false);
                }

                mEventHandler.onAnnouncement(announcement);
            }


            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "checkAnnouncement error. " + error.toString());

                // A failed request is reported the same way, with the ANNOUNCEMENT_ERROR code and
                // message.
                LCMAnnouncement announcement = new LCMAnnouncement(LCMError.ErrorType.ANNOUNCEMENT_ERROR.getErrorCode(), LCMError.ErrorType.ANNOUNCEMENT_ERROR.getErrorMsg(), false);

                mEventHandler.onAnnouncement(announcement);

            }

        });
    }

    /**
     * Clean login info after logout.
     */
    private static void cleanLoginInfo(Activity activity) {
        if (application != null) {
            // Token and user are dropped from the application, so getAccessToken and
            // getCurrentUser return null afterwards.
            application.setAccessToken(null);
            application.setUser(null);
        }

        if (storeAccountInfo != null) {
            // Only from, credential and store user id are cleared; the device token, advertising
            // id and store type stay for the next login.
            storeAccountInfo.setFrom(null);
            storeAccountInfo.setStoreCredential(null);
            storeAccountInfo.setStoreUserId(null);
        }

        credential = null;
        setAuthCode(null);
        capability = null;

        if (tm != null) {
            // Periodic updates stop, and timer messages would skip updateSession anyway now that
            // no user is set.
            tm.closeTimer();
        }

        if (pushProvider != null) {
            pushProvider.stopWork(activity);
        }

        LCMLog.d(TAG, "set mBlockResume in method 'cleanLoginInfo'");
        // Unblocking here lets the next resume run its usual checks, which find no user and skip
        // the session update.
        shouldBlockResume(false);
    }

    /**
     * Set extra data to game user's user account.
     *
     * @param event     Event name.
     * @param extraData Event value, Json Object String.
     */
    public static void setExtra(String event, String extraData) {
        LCMLog.i(TAG, "setExtradata params, event:" + event + ",extraData: " + extraData);

        // Without a logged-in user the "lid" is sent as an empty string.
        String currentLid = (getCurrentUser() == null)
                ? ""
                : String.valueOf(getCurrentUser().getUserId());

        // The server body holds "event_name", "lid" and "value", with extraData sent as a string
        // rather than parsed as JSON.
        JSONObject jsonExtra = new JSONObject();
        try {
            jsonExtra.put("event_name", event);
            jsonExtra.put("lid", currentLid);
            jsonExtra.put("value", extraData);
        } catch (JSONException e) {
            LCMLog.e(TAG, "jsonExtra param is invalid!", e);
            return;
        }

        LCMLog.i(TAG, "event: " + event + "\njsonStr: " + jsonExtra.toString());
        // An empty url marks a failed domain lookup, in which case no request is sent.
        String url = "";
        try {
            url = AuthApiConst.getSetExtraApi();
        } catch (LCMException e) {
            LCMLog.e(TAG, "get domain error.", e);
        }

        if (!"".equals(url)) {
            LCMLog.d(TAG, "setExtradata url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                    Request.Method.POST, url, jsonExtra,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "setExtradata response:" + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "setExtradata error" + error.getMessage(), error);
                }

            }
            );

            // The request runs asynchronously, and its response or error is only logged.
            VolleyManager.getInstance(mActivity).onRunHttp(request);
        } else {
            LCMLog.e(TAG, "url is null, can not send data to L Server!");
        }

        if (storeProvider != null) {
            // The store provider gets the event as well, whether or not the server request was
            // sent.
            storeProvider.setExtra(mActivity, event, extraData);
        }
    }

    /**
     * Recover purchases of the given bundles.
     *
     * @param activity
     * @param vcBundles
     */
    public static void recover(final Activity activity, final List<VCBundle> vcBundles) {
        LCMLog.d(TAG, "recovery()");
        // A null or empty list returns at once with only a log, and no recovery runs.
        if (vcBundles == null || vcBundles.size() == 0) {
            String errorMsg = "VCBundle list not specified";
            LCMLog.e(TAG, errorMsg);
            return;
        }
        List<String> skuList = new ArrayList<>();
        // Only the SKU of each bundle is passed on to the store recovery.
        for (VCBundle bundle : vcBundles) {
            skuList.add(bundle.getSku());
        }

        storeRecovery(activity, skuList);
    }

    private static void storeRecovery(final Activity activity, List<String> skuList) {
        LCMLog.d(TAG, "storeRecovery()");
        // Without a store provider, recovery does nothing.
        if (storeProvider != null) {
            StoreProvider.OnStoreRecovery onStoreRecovery = new StoreProvider.OnStoreRecovery() {
                @Override
                public void onFinish(JSONObject response) {
                    LCMLog.d(TAG, "storeRecovery onFinish(). response=" + response);
                    // Both outcomes merge the purchases whose server notification failed locally;
                    // an error result passes null, so only those local purchases are sent.
                    Set<String> notifyErrorPurchase = queryNotifyErrorPurchase();
                    combineStoreAndNotify(notifyErrorPurchase, response);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LCMLog.d(TAG, "storeRecovery onError(). errorMsg=" + errorMsg);
                    Set<String> notifyErrorPurchase = queryNotifyErrorPurchase();
                    combineStoreAndNotify(notifyErrorPurchase, null);
                }
            };
            storeProvider.storeRecovery(activity, skuList, onStoreRecovery);
        }
    }

    private static Set<String> queryNotifyErrorPurchase() {
        LCMLog.d(TAG, "=======>Query notify-error purchases from SharedPreferences");
        // Each string under "lcm_notify_error_purchases" is expected to hold one purchase as a
        // JSON object.
        Set<String> set = new PreferencesUtils(mActivity).getCommonStringSet("lcm_notify_error_purchases");
        if (set != null && !set.isEmpty()) {
            LCMLog.d(TAG, "====================== LOCAL_NOTIFY_ERROR_PURCHASES START ======================");
            outputStringSet(set);
            LCMLog.d(TAG, "====================== LOCAL_NOTIFY_ERROR_PURCHASES END ======================");
        } else {
            LCMLog.d(TAG, "No local notify-error purchases need to be recovered");
        }

        return set;
    }

    private static void deleteNotifyErrorPurchase() {
        LCMLog.d(TAG, "=======>Delete notify-error purchases from SharedPreferences");
        // Writing null under the key clears the whole set of stored purchases.
        new PreferencesUtils(mActivity).setCommonStringSet("lcm_notify_error_purchases", null);
    }

    private static void outputStringSet(Set<String> set) {
        if (set != null && !set.isEmpty()) {
            for (String str : set) {
                LCMLog.d(TAG, str);
            }
        }
    }

    private static void combineStoreAndNotify(final Set<String> notifyErrorPurchase, JSONObject storeRecoveryPurchase) {
        LCMLog.d(TAG, "=======>Combine notify-error purchases and store-recovery purchases");
        try {
            // A null result, a missing "recoveryList" or an empty one is replaced by an object
            // holding an empty list, so the checks below can read its length.
            if (storeRecoveryPurchase == null || storeRecoveryPurchase.optJSONArray("recoveryList") == null || storeRecoveryPurchase.optJSONArray("recoveryList").length() == 0) {
                storeRecoveryPurchase = new JSONObject();
                storeRecoveryPurchase.put("recoveryList", new JSONArray());
            }
            JSONObject recoveryJson = new JSONObject();
            // With no local purchases, the store list is sent as it is. With local purchases, each
            // one is added to the store list; for example, 2 store purchases plus 1 local purchase
            // gives 3 entries. An unparsable local string throws JSONException and nothing is
            // sent.
            if ((notifyErrorPurchase == null || notifyErrorPurchase.size() == 0) && storeRecoveryPurchase.optJSONArray("recoveryList").length() == 0) {
                recoveryJson.put("recoveryList", new JSONArray());
            } else if ((notifyErrorPurchase == null || notifyErrorPurchase.size() == 0) && storeRecoveryPurchase.optJSONArray("recoveryList").length() > 0) {
                recoveryJson = storeRecoveryPurchase;
            } else if (notifyErrorPurchase != null && notifyErrorPurchase.size() >= 0 && storeRecoveryPurchase.optJSONArray("recoveryList").length() == 0) {
                JSONArray purchaseArr = new JSONArray();
                for (String purchaseStr : notifyErrorPurchase) {
                    purchaseArr.put(new JSONObject(purchaseStr));
                }
                recoveryJson.put("recoveryList", purchaseArr);
            } else if (notifyErrorPurchase != null && notifyErrorPurchase.size() >= 0 && storeRecoveryPurchase.optJSONArray("recoveryList").length() > 0) {
                JSONArray storeRecoveryArr = storeRecoveryPurchase.optJSONArray("recoveryList");
                for (String purchaseStr : notifyErrorPurchase) {
                    storeRecoveryArr.put(new JSONObject(purchaseStr));
                }
                recoveryJson.put("recoveryList", storeRecoveryArr);
            } else {
                recoveryJson.put("recoveryList", new JSONArray());
            }
            LCMLog.d(TAG, "Purchases need to be recovered: " + recoveryJson.toString());
            // Nothing is sent when the merged list is empty.
            if (recoveryJson == null || recoveryJson.optJSONArray("recoveryList") == null || recoveryJson.optJSONArray("recoveryList").length() == 0) {
                LCMLog.d(TAG, "No purchase need to be recovered");
            } else {
                // The local purchases are cleared only in onComplete; when the request fails they
                // stay for the next recovery.
                LCMBankTask.getInstance(mActivity).recovery(recoveryJson, new LCMBankTask.OnRecovery() {
                    @Override
                    public void onComplete(JSONObject response) {
                        String status = response.optString("status");
                        String message = response.optString("message");
                        // Clear notify-error purchases from SharedPreferences.
                        deleteNotifyErrorPurchase();
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }

                });
            }
        } catch (JSONException e) {
            String errorMsg = "Error in recovery";
            LCMLog.e(TAG, errorMsg, e);
        }
    }

    private static void checkLocalErrorTracks(final User user) {
        // Tracks are stored per user under "lcm_track" plus the user id; for user id 42 the key is
        // "lcm_track42".
        if (user != null) {
            long lid = user.getUserId();
            PreferencesUtils pUtil = new PreferencesUtils(mActivity);
            String name = "lcm_track" + lid;
            Set<String> trackSet = pUtil.getCommonStringSet(name);
            LCMLog.d(TAG, "=======>checkLocalErrorTracks. Lid=" + lid);
            if (trackSet != null && trackSet.size() > 0) {
                LCMLog.d(TAG, "====================== LOCAL_ERROR_TRACKS START ======================");
                outputStringSet(trackSet);
                LCMLog.d(TAG, "====================== LOCAL_ERROR_TRACKS END ======================");
                // Stored tracks are sent again through LCMBankTask with true as the first
                // argument.
                LCMBankTask.getInstance(mActivity).track(true, trackSet);
            } else {
                LCMLog.d(TAG, "No local error tracks need to be tracked");
            }
        }
    }

    public static void showMenubar(Activity activity) {
        LCMLog.i(TAG, "showMenubar");
        if (storeProvider != null) {
            // Forwarded only when a store provider exists; otherwise the call does nothing.
            storeProvider.showMenubar(activity);
        }
    }

    public static void showMenubar(Activity activity, int position) {
        LCMLog.i(TAG, "showMenubar");
        if (storeProvider != null) {
            // Same as above with a position that is passed on to the provider unchanged.
            storeProvider.showMenubar(activity, position);
        }
    }

    public static void hideMenubar(Activity activity) {
        LCMLog.i(TAG, "hideMenubar");
        if (storeProvider != null) {
            // Forwarded only when a store provider exists.
            storeProvider.hideMenubar(activity);
        }
    }
}

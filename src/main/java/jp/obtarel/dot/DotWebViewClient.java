/*
 * Connects the game's WebView page to native engine code and to platform services. Page scripts
 * send newline-separated commands of the form name{json} to dispatchNativeFunctions, which runs
 * them on the handler's thread. Each command is handled in Java, starts asynchronous work such as
 * video playback, purchases or download polling, or is forwarded to the native engine on the GL
 * thread. Results go through registerCallback, which queues callCallback(id, args) statements. The
 * renderer timer set up in the constructor calls callCallback, which sends the whole queue to the
 * page as one javascript: URL.
 */
package jp.obtarel.dot;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the WebView's client and as the command hub. The renderer timer reaches it only
 * through the static sharedDotWebViewClient, so the most recently constructed instance is the one
 * whose queue gets flushed.
 */
public class DotWebViewClient extends WebViewClient {
    private static final String TAG = "DotWebViewClient";
    /**
     * Assigned in the constructor and read by the renderer timer callback; each new instance
     * replaces the previous one here.
     */
    public static DotWebViewClient sharedDotWebViewClient;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this client. Every
     * batch posted by dispatchNativeFunctions runs there, one after another, in the order posted.
     */
    private Handler mHandler = new Handler();
    private Dot appController;
    private GameViewController mGameViewController;
    private WebView mWebView;
    private TranslucentGLSurfaceView mGLView;
    private VideoViewController videoViewController;

    /**
     * Created anew by each purchaseItem command with basic auth. createTransaction and
     * closeTransaction both send through it, so a purchaseItem must run before either of them.
     */
    private AsyncHttpClient client;
    /**
     * Set by each purchaseItem from its method argument and read by both transaction requests. The
     * exact text "POST" selects POST; any other value selects GET.
     */
    private String mRequestHttpMethod = "GET";
    /**
     * Sent to the page as err.errorCode by notifyError: FAILED for network, server or platform
     * errors, CANCELED when the user cancels the platform purchase.
     */
    public static int ERROR_CODE_PURCHASING_FAILED = 10002;
    public static int ERROR_CODE_PURCHASING_CANCELED = 10003;

    /**
     * Created on first use and then reused, with only its message changed. continueTransaction and
     * notifyComplete dismiss it without a null check, so they rely on purchaseItem or
     * closeTransaction having created it first.
     */
    private ProgressDialog mDialog;
    private static final double TIMER_FRAME_RATE = 30.0;
    /**
     * At most one polling timer runs at a time. reportProgressDownload cancels the previous one,
     * and the polling task cancels itself and clears this field when it sees a terminal status.
     */
    private Timer downloadTimer;
    /**
     * Callback id for the final outcome of a download; -1 means nobody is waiting. It is written
     * on the handler thread by registerProgressDownload and read and reset on the Timer thread.
     */
    private int reportProgressResult = -1;
    /**
     * Pending JavaScript statements. The handler, Timer, HTTP and platform callbacks add to it,
     * and the renderer timer drains it. Both sides go through synchronized methods, so each flush
     * sees a consistent list.
     */
    private ArrayList<String> commandQueue = new ArrayList<String>();
    /**
     * Receives the full parsed JSON object of every websocket command, not the string map used by
     * the other commands.
     */
    private WebSocketJSBridge wsBridge = new WebSocketJSBridge();

    private String applicationId;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public DotWebViewClient(Dot appController, GameViewController gameViewController,
            WebView webView, TranslucentGLSurfaceView glView,
            VideoViewController videoViewController) {
        // Published before the timer callback is registered, so the callback below can find an
        // instance.
        sharedDotWebViewClient = DotWebViewClient.this;

        this.appController = appController;
        this.mGameViewController = gameViewController;
        this.mWebView = webView;
        this.mGLView = glView;
        this.videoViewController = videoViewController;

        // Sets the renderer's WebView interval to 33 and registers the timeout callback. Queued
        // results reach the page only when this callback fires, not at the moment registerCallback
        // is called.
        Cocos2dxRenderer.setWebViewInterval(33);
        Cocos2dxRenderer
                .setWebViewCallback(new Cocos2dxRenderer.OnTimerCallback() {
                    @Override
                    public void onTimeOut() {
                        // Goes through the static field rather than this; the two differ only if
                        // another client was constructed later.
                        sharedDotWebViewClient.callCallback();
                    }
                });
    }

    /**
     * Starts polling the native download counters for a progressDownloadInit command. It zeroes
     * the counters, replaces any running timer, then runs a task after 120 ms and every 370 ms
     * after that. Progress updates go to callbackId. The final result goes to
     * reportProgressResult, so registerProgressDownload must have set it, or no completion
     * callback is ever sent.
     */
    private void reportProgressDownload(final int callbackId) {
        // Zeroes both native counters so that the first tick starts from zero rather than from the
        // counts a previous download left behind.
        updateCProxyDownload(0, 0);
        // Cancels the earlier task so that two tasks never report progress at the same time.
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {
            // The counter starts at 2 so that the first tick with progress on a large download
            // reports at once instead of waiting for a second tick.
            private int timerLoopCnt = 2;

            public int getTimerLoopCnt() {
                return timerLoopCnt;
            }

            public void setTimerLoopCnt(int timerLoopCnt) {
                this.timerLoopCnt = timerLoopCnt;
            }

            @Override
            public void run() {
                int tsize;
                int dsize;

                // While a video is not STOPPED, dsize is forced to 0. No progress callbacks go out
                // during playback, but terminal statuses in tsize are still acted on.
                if (videoViewController.getVideoState() == VideoViewController.State.STOPPED) {
                    tsize = getCProxyDownloadTotal();
                    dsize = getCProxyDownloadDone();
                } else {
                    tsize = getCProxyDownloadTotal();
                    dsize = 0;
                }

                // A total of -1 marks completion. The timer is stopped and the final callback
                // receives args null, which registerCallback formats as callCallback(id, null).
                if (tsize == -1) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }

                    if (reportProgressResult >= 0) {
                        registerCallback(reportProgressResult, null);
                        reportProgressResult = -1;
                    }

                } else if (dsize > 0) {
                    // Below 7 MiB (7340032 bytes) every tick reports. Above that, a tick reports
                    // only when the counter exceeds 1. Trace: tick 1 has counter 2, so it reports,
                    // the counter resets to 0 and then becomes 1. Tick 2 has counter 1, so it
                    // skips and the counter becomes 2. Tick 3 reports again. Large downloads
                    // therefore report on every second tick, about every 740 ms.
                    if (tsize < 7 * 1024 * 1024
                            || ((tsize >= 7 * 1024 * 1024) && (getTimerLoopCnt() > 1))) {

                        // Example: a total of 10485760 with 524288 done gives
                        // {"total_size":10485760, "downloaded_size":524288}.
                        final String args = String
                                .format(Locale.US,
                                        "{\"total_size\":%d, \"downloaded_size\":%d}",
                                        tsize, dsize);

                        registerCallback(callbackId, args);
                        setTimerLoopCnt(0);
                    }
                    // Runs after both the report and the reset, so a reporting tick leaves the
                    // counter at 1, not 0.
                    setTimerLoopCnt(getTimerLoopCnt() + 1);
                } else if (tsize == -2) {
                    // Totals -2 and -3 are the failure statuses: each stops the timer and hands
                    // the waiting callback a quoted JavaScript string naming the failed step.
                    // These are checked after dsize > 0 in the same else-if chain, so they end
                    // polling only when dsize is 0 or less.
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }

                    if (reportProgressResult >= 0) {
                        // With no format arguments, String.format returns the literal unchanged: a
                        // double-quoted JavaScript string used directly as the callback argument.
                        final String args = String.format(Locale.US,
                                "\"CProxy: multi_precache failed::Download failed\"");
                        registerCallback(reportProgressResult, args);
                        reportProgressResult = -1;
                    }
                } else if (tsize == -3) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }

                    if (reportProgressResult >= 0) {
                        final String args = String
                                .format(Locale.US,
                                        "\"CProxy: multi_precache failed::Extract bundle failed\"");
                        registerCallback(reportProgressResult, args);
                        reportProgressResult = -1;
                    }
                }
            }
        }, 120, 370);
    }

    /**
     * Entry point for page commands. Each line holds a name directly followed by a JSON object,
     * for example playVideo{"file":"op","callback":"5"}. The batch is posted to mHandler and its
     * lines run in order. Most branches read their arguments with getArgsAsMap and answer, if at
     * all, through registerCallback using the numeric callback id the page supplied. Names not
     * matched below are handed to the native engine.
     */
    public void dispatchNativeFunctions(final String commands) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // split drops trailing empty strings, so a final newline is harmless. Every other
                // line must contain a '{'.
                String[] msgs = commands.split("\n");

                for (String nameAndArgs : msgs) {
                    int argsLocation = nameAndArgs.indexOf("{");
                    // The name is everything before the first '{'. A line without one makes
                    // substring(0, -1) throw, and the exception ends the rest of the batch.
                    String name = nameAndArgs.substring(0, argsLocation);

                    if (name.equals("exitApplication")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // Only the exact text "true" asks for confirmation. The key must be
                        // present, because the equals call is made on the map's value.
                        boolean doConfirm = argsMap.get("doConfirm").equals(
                                "true");
                        appController.exitApplication(doConfirm, true);

                    } else if (name.equals("progressDownloadInit")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // The callback id must be numeric; Integer.parseInt throws on a missing or
                        // non-numeric value. That id receives the periodic progress objects, not
                        // the final result.
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        reportProgressDownload(callbackId);

                    } else if (name.equals("registerProgressDownload")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Only records the id. The polling task uses it once, when a terminal
                        // status arrives, and then resets it to -1, so each download needs its own
                        // registerProgressDownload.
                        reportProgressResult = callbackId;

                    } else if (name.equals("forceLoadPath")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String requestPath = argsMap.get("path");
                        // The page passes a path, and it is resolved against the game server base
                        // URL.
                        String requestURL = AppConfig
                                .makeGameServerURL(requestPath);

                        // clearCache(true) also deletes cached files on disk, so the forced load
                        // has to fetch every resource again.
                        mWebView.clearCache(true);
                        mWebView.loadUrl(requestURL);

                    } else if (name.equals("redrawWebView")) {
                        mWebView.invalidate();
                    } else if (name.equals("setRalnevanButtonVisible")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // The exact text "true" shows the button at the top-right corner; any
                        // other value hides it.
                        boolean visible = argsMap.get("visible").equals("true");
                        if (visible) {
                            mGameViewController
                                    .showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
                        } else {
                            mGameViewController.hideRalnevanButton();
                        }

                    } else if (name.equals("hideBalanceButton")) {
                        mGameViewController.hideBalanceButton();
                    } else if (name.equals("playVideo")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));
                        String filePath;
                        boolean needFree = false;
                        // For file "intro" the path becomes Content/lang/video/intro.m4v, looked
                        // up first in the app's assets.
                        filePath = "Content/lang/video/" + argsMap.get("file")
                                + ".m4v";

                        try {
                            // Opens the asset descriptor and closes it again purely as an
                            // existence probe. An IOException means the video is not bundled, and
                            // the cached copy is tried instead.
                            appController.getAssets().openFd(filePath).close();
                        } catch (IOException e) {
                            // The native cache is asked with a leading slash. An empty result
                            // means there is no cached copy: the page gets {"fileNotExist":true}
                            // and playback is skipped. Otherwise needFree is set for
                            // playFromWebView.
                            filePath = DotWebViewClient
                                    .getCachedFilePath("/" + filePath);
                            if (filePath.length() == 0) {
                                filePath = null;
                                registerCallback(callbackId,
                                        "{\"fileNotExist\":true}");
                            } else
                                needFree = true;
                        } catch (Exception e) {
                            // Any other failure skips playback without sending a callback.
                            e.printStackTrace();
                            filePath = null;
                        }
                        if (filePath != null) {
                            // Volume is optional and is applied only when the page supplies it, as
                            // a float such as "0.5".
                            String volumeString = argsMap.get("volume");
                            if (volumeString != null) {
                                float volume = Float.parseFloat(volumeString);
                                videoViewController.setVolume(volume);
                            }
                            // The Runnable registers "{}" for callbackId when the video controller
                            // runs it, which is the page's signal that playback has finished.
                            videoViewController.playFromWebView(filePath,
                                    needFree, 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            registerCallback(callbackId, "{}");
                                        }
                                    });
                        }
                    } else if (name.equals("stopVideo")) {
                        videoViewController.stop();
                    } else if (name.equals("pauseVideo")) {
                        videoViewController.pauseFromWebview();
                    } else if (name.equals("resumeVideo")) {
                        videoViewController.replayFromWebview();
                    } else if (name.equals("canOpenExternalURL")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String requestURL = argsMap.get("url");
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // The answer is delivered later by appController, using the same
                        // callbackId.
                        appController.canOpenExternalURL(requestURL,
                                callbackId);
                    } else if (name.equals("openExternalURL")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String requestURL = argsMap.get("url");

                        appController.openExternalURL(requestURL);
                    } else if (name.equals("openMaillURL")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String requestURL = argsMap.get("url");

                        appController.openMailURL(requestURL);
                    } else if (name.equals("syncPersistentCookie")) {
                        PersistentCookie.saveCookies();
                    } else if (name.equals("ralnevanLogin")) {
                        // Login flags are reset before anything else, so state left over from an
                        // earlier login does not carry into this attempt.
                        PlatformProxyUtil.clearLoginFlags();

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String requestURL = "";
                        String requestPath = argsMap.get("path");
                        // Without a path the URL stays empty and tryLogin receives "".
                        if (requestPath != null && !requestPath.isEmpty()) {
                            requestURL = AppConfig
                                    .makeGameServerURL(requestPath);
                        }
                        // The id is stored in the static PlatformProxyUtil.LoginCallbackId instead
                        // of being passed along; only a present callback replaces the stored one.
                        String callback = argsMap.get("callback");
                        if (callback != null) {
                            PlatformProxyUtil.LoginCallbackId = Integer
                                    .parseInt(callback);
                        }

                        // The long-lived session is cleared before tryLogin runs.
                        DotLoginSession.clearLongLivedSession();
                        DotLoginSession.tryLogin(appController, requestURL);

                    } else if (name.equals("ralnevanLogout")) {
                        DotLoginSession.tryLogout(appController);
                    } else if (name.equals("clearMemoryCache")) {
                        mWebView.clearCache(true);
                    } else if (name.equals("setPasteboard")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String text = argsMap.get("text");

                        // The clipboard system service is an android.content.ClipboardManager,
                        // which extends the android.text class used here, so the cast holds and
                        // setText sets plain text.
                        ClipboardManager cm = (ClipboardManager) appController
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(text);
                    } else if (name.equals("checkInstalled")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String packageName1 = argsMap.get("packageName1");
                        String packageName2 = argsMap.get("packageName2");
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Both package names go through as given, either one possibly null, and
                        // the result is delivered for callbackId by appController.
                        appController.checkInstalled(packageName1,packageName2, callbackId);
                    } else if (name.equals("intentShare")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String text = argsMap.get("text");
                        String packageName = argsMap.get("packageName");

                        appController.intentShare(text, packageName);
                    } else if (name.equals("executeUserUpgrade")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        PlatformProxyUtil.executeUserUpgrade(appController,
                                callbackId);
                    } else if (name.equals("peopleGetCurrentUser")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        PlatformProxyUtil.peopleGetCurrentUser(appController,
                                callbackId);
                    } else if (name.equals("callLocalNotification")) {

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String tickerText = argsMap.get("text");

                        String title = argsMap.get("title");

                        String message = argsMap.get("message");

                        // badgeNumber and id must be integer text, or parseInt throws.
                        int iconBadgeNumber = Integer.parseInt(argsMap
                                .get("badgeNumber"));
                        int notificationId = Integer.parseInt(argsMap
                                .get("id"));
                        // Time is parsed as a double and then truncated: "1.5e12" becomes
                        // 1500000000000 and "12.9" becomes 12.
                        long time = (long) Double.parseDouble(argsMap
                                .get("time"));
                        // parseBoolean returns true only for "true" in any letter case. A missing
                        // key gives false, so both remove flags default to off.
                        boolean isRemoveNotify = Boolean.parseBoolean(argsMap
                                .get("isRemoveNotify"));
                        boolean isRemoveAllNotify = Boolean.parseBoolean(argsMap
                                .get("isRemoveAllNotify"));

                        LocalNotificationReceiver.callLocalNotification(
                                appController, time, notificationId,
                                tickerText, title, message, iconBadgeNumber,
                                isRemoveNotify, isRemoveAllNotify);
                    } else if (name.equals("cancelLocalNotification")) {

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int notificationId = Integer.parseInt(argsMap
                                .get("id"));
                        LocalNotificationReceiver.cancelLocalNotification(
                                appController, notificationId);
                    } else if (name.equals("setIconBadgeNumber")) {
                        // no-op
                    } else if (name.equals("getRemoteNotificationsEnabled")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Both flags are fixed false, so the page always receives
                        // {"success":false, "enabled":false}.
                        boolean success = false;
                        boolean enabled = false;

                        final String args = String.format(Locale.US,
                                "{\"success\":%b, \"enabled\":%b}", success,
                                enabled);
                        registerCallback(callbackId, args);
                    } else if (name.equals("setRemoteNotificationsEnabled")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        Boolean enabled = Boolean.parseBoolean(argsMap
                                .get("enabled"));
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // The reply is fixed at {"success":false} whatever value enabled holds.
                        boolean success = false;
                        final String args = String.format(Locale.US,
                                "{\"success\":%b}", success);
                        registerCallback(callbackId, args);
                    } else if (name.equals("showBalanceButton")) {

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        if (Log.isShowDebugLog()) {
                            Log.i("ShowBalanceButton",
                                    "input" + argsMap.toString());
                        }

                        // All four rectangle values must be integer text. They are passed to
                        // WGFViewRect in left, top, width, height order.
                        int left = Integer.parseInt(argsMap.get("left"));
                        int top = Integer.parseInt(argsMap.get("top"));
                        int width = Integer.parseInt(argsMap.get("width"));
                        int height = Integer.parseInt(argsMap.get("height"));

                        mGameViewController.showBalanceButton(new WGFViewRect(
                                left, top, width, height));
                    } else if (name.equals("purchaseItem")) {

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // A fresh client with basic auth is made for each purchase; both
                        // transaction steps reuse it through the field.
                        client = NetworkUtil
                                .createAsyncHttpClientWithBasicAuth(appController);

                        // The mask and the dialog go up before the network check. The offline path
                        // removes them again, because notifyError ends in notifyComplete.
                        appController.getGameViewController().addMaskView();

                        // Created once and kept, and not cancelable, so the user cannot dismiss it
                        // while a request is pending.
                        if (mDialog == null) {
                            mDialog = new ProgressDialog(appController);
                            mDialog.setCancelable(false);
                        }
                        mDialog.setMessage("Creating transaction...");
                        mDialog.show();

                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));
                        // When there is no connection the page gets a FAILED error at once and no
                        // request is sent.
                        if (!NetworkUtil
                                .isNetworkConnectedOrConnecting(appController)) {
                            notifyError(
                                    new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                            "network connection is unavailable"),
                                    callbackId);
                        } else {
                            String createTransactionURL = AppConfig
                                    .makeGameServerURL(argsMap
                                            .get("create_transaction_path"));
                            String closeTransactionURL = AppConfig
                                    .makeGameServerURL(argsMap
                                            .get("close_transaction_path"));
                            // The page sends billing_params URL-encoded. It is decoded here and
                            // then sent as itemData in both transaction steps.
                            String billingParams = URLDecoder.decode(argsMap
                                    .get("billing_params"));
                            String method = argsMap.get("method");

                            if (Log.isShowDebugLog()) {
                                Log.i("PurchaseItemCommand",
                                        "execute PurchaseItemCommand");
                            }

                            // method must be present. The choice is stored in mRequestHttpMethod,
                            // so closeTransaction later uses the same verb.
                            if (method.equals("POST")) {
                                mRequestHttpMethod = "POST";
                            } else {
                                mRequestHttpMethod = "GET";
                            }
                            createTransaction(createTransactionURL,
                                    closeTransactionURL, billingParams, callbackId);
                        }
                    } else if (name.equals("getBalance")) {

                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Answers only when offline, with success false and a reason. When a
                        // connection is present, this branch registers no callback.
                        if (!NetworkUtil
                                .isNetworkConnectedOrConnecting(appController)) {
                            final String args = "{ \"success\":false,"
                                    + "\"reason\":\"Couldn't start a game, network unstable.\"" + "}";

                            registerCallback(callbackId, args);
                        }
                    } else if (name.equals("showBalanceLabel")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        if (Log.isShowDebugLog()) {
                            Log.i("ShowBalanceButton",
                                    "input" + argsMap.toString());
                        }

                        // The color is given as four integer channels plus an alignment string,
                        // and all of them go to showBalanceLabel unchanged.
                        int left = Integer.parseInt(argsMap.get("left"));
                        int top = Integer.parseInt(argsMap.get("top"));
                        int width = Integer.parseInt(argsMap.get("width"));
                        int height = Integer.parseInt(argsMap.get("height"));
                        int alpha = Integer.parseInt(argsMap.get("alpha"));
                        int red = Integer.parseInt(argsMap.get("red"));
                        int green = Integer.parseInt(argsMap.get("green"));
                        int blue = Integer.parseInt(argsMap.get("blue"));
                        String align = argsMap.get("align");

                        mGameViewController.showBalanceLabel(new WGFViewRect(
                                        left, top, width, height), alpha, red,
                                green, blue,
                                align);
                    } else if (name.equals("hideBalanceLabel")) {
                        mGameViewController.hideBalanceLabel();
                    } else if (name.equals("openBankDialog")) {
                        mGameViewController.openBankDialog();
                    } else if (name.equals("ralnevanContact")) {
                        PlatformProxy.platformContact();
                    }else if (name.equals("ralnevanLegal")) {
                        PlatformProxy.platformLegal();
                    }else if (name.equals("ralnevanProfile")) {
                        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
                           @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onSuccess(PlatformUser user) {
                            }
                        });
                    } else if (name.equals("showCommunity")) {
                        PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {
                            @Override
                            public void onSuccess() {
                            }
                        });
                    }else if (name.equals("clientInfo")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Supplies the versionCode and versionName entries used in the reply.
                        Map<String, String> version = ClientInfo
                                .getClientVersion(appController);

                        // The JSON is built by hand. marketCode, sdkVer, verCode and verName are
                        // wrapped in quotes, login is appended in its plain string form without
                        // quotes, and isUse16_9 is fixed false. Example: {
                        // "marketCode":"m","login":true, "isUse16_9":false, "sdkVer":"s",
                        // "verCode":"3", "verName":"1.2"}.
                        String info = new StringBuilder()
                                .append("{")
                                .append(" \"marketCode\":")
                                .append("\"")
                                .append(PlatformProxy.getMarketCode())
                                .append("\"")
                                .append(",")
                                .append("\"login\":")
                                .append(PlatformProxyUtil.LoggedIn)
                                .append(", \"isUse16_9\":")
                                .append(false)
                                .append(", \"sdkVer\":")
                                .append("\"")
                                .append(PlatformProxy.getSdkVersion())
                                .append("\"")
                                .append(", \"verCode\":")
                                .append("\"")
                                .append(version.get("versionCode"))
                                .append("\"")
                                .append(", \"verName\":")
                                .append("\"")
                                .append(version.get("versionName"))
                                .append("\"").append("}").toString();

                        registerCallback(callbackId, info);

                    } else if (name.equals("setIsEnableTouchEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        Boolean enabled = Boolean.parseBoolean(argsMap
                                .get("isEnable"));
                        // Updates the GL view's touch flag in Java, then also forwards the whole
                        // command line to native code, like unmatched names.
                        mGLView.setIsEnableTouchEvent(enabled);

                        // queueEvent runs the native call on the GL thread. A non-empty string it
                        // returns is recorded through DotCrittercism.leaveBreadcrumb.
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                String breadcrumb = DotWebViewClient
                                        .callFromJavaScript(nameAndArgs);
                                if (breadcrumb != null && !breadcrumb.isEmpty()) {
                                    DotCrittercism.leaveBreadcrumb(breadcrumb);
                                }
                            }
                        });

                    } else if (name.equals("easylogin")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String callback = argsMap.get("callback");

                        // The EasyLogin flag is set before the branch choice, so both branches run
                        // with it on.
                        PlatformProxyUtil.EasyLogin = true;
                        
                        // Without a callback key the id stays 0, and the replies are sent for
                        // callback 0.
                        int id = 0;
                        if (callback != null) {
                            id = Integer.parseInt(callback);
                        }
                        
                        String requestPath = argsMap.get("path");
                        // With a path, login is completed directly with the resolved URL and no
                        // reply is sent. Otherwise the nickname, birthday and gender are submitted
                        // to the platform.
                        if(requestPath != null && !requestPath.isEmpty()){
                        	String requestURL =AppConfig.makeGameServerURL(requestPath);
                        	DotLoginSession.onLoginComplete(appController, requestURL);
                        }else{
                        	// A final copy of id, so the anonymous callback below can capture it.
                        	final int callbackId = id;
                            String nickname = argsMap.get("nickname");
                            String birthday = argsMap.get("birthday");
                            int gender = Integer.parseInt(argsMap.get("gender"));
                            PlatformProxy.easyLoginInput(nickname, birthday, gender,
                                    new PlatformSuccessCallback() {
                                        @Override
                                        public void onSuccess(String e) {
                                            // e is spliced in verbatim after "success":true, so it
                                            // must be JSON member text. For example, "uid":"42"
                                            // yields { "success":true,"uid":"42"}. After queuing
                                            // that reply, tryLogin runs with an empty URL.
                                            final String info = "{"
                                                    + " \"success\":true," + e + "}";
                                            registerCallback(callbackId, info);
                                            DotLoginSession.tryLogin(appController, "");
                                        }
        
                                        @Override
                                        public void onSuccess() {
                                            // The no-argument success callback is reported to the
                                            // page as success false.
                                            final String info = "{"
                                                    + " \"success\":false}";
        
                                            registerCallback(callbackId, info);
                                        }
        
                                        @Override
                                        public void onError(PlatformError e) {
        
                                        }
                                    });
                        }

                    } else if (name.equals("facebookOpenSessionForRead")
                            || name.equals("facebookOpenSessionForPublish")
                            || name.equals("facebookSessionIsOpened")
                            || name.equals("facebookGetAccessToken")
                            || name.equals("facebookGetPermissions")) {
                        // no-op
                    } else if (name.equals("facebookSetPermissions")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String permissions = argsMap.get("permissions");
                        separate(",", permissions);
                    } else if (name.equals("facebookGetExpirationDate")
                            || name.equals("facebookRequestDialog")
                            || name.equals("facebookCloseSession")) {
                        // no-op
                    } else if (name.equals("showGameView")) {
                        // Goes through the static Dot.getAppController() rather than the
                        // appController field.
                        Dot.getAppController().hideAndUnloadGameSplash();
                    } else if (name.equals("setRemoteDebugLog")) {
                        Log.setDebugLogFlag(Log.printLocation.printLog_Remote);
                    } else if (name.equals("createRole")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String roleId = argsMap.get("roleId");
                        String roleName = argsMap.get("roleName");
                        String createRoleTime = argsMap.get("createRoleTime");
                        // All three role values are passed through as strings, without parsing.
                        Dot.getAppController().createRole(roleId,roleName,
                                        createRoleTime);
                    } else if (name.equals("sendAdCustomEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final String eventID = argsMap.get("eventID");
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // Both outcomes reply through call(), which quotes eventID with
                        // JSONObject.quote. An ID containing a double quote, such as a"b,
                        // therefore arrives as "a\"b".
                        PlatformProxy.sendAdCustomEvent(eventID,
                                new PlatformSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        call(true);
                                    }

                                    @Override
                                    public void onError(PlatformError error) {
                                        if (Log.isShowDebugLog()) {

                                        }
                                        call(false);
                                    }

                                    // The shared reply builder for both outcomes, so success and
                                    // error differ only in the boolean.
                                    private void call(boolean success) {
                                        String args = String
                                                .format(Locale.US,
                                                        "{\"success\":%b, \"eventID\":%s}",
                                                        success, JSONObject.quote(eventID));

                                        registerCallback(callbackId, args);
                                    }
                                });

                    } else if (name.equals("showAdIconListView")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // frameID must be integer text. position is passed as given.
                        int frameID = Integer.parseInt(argsMap.get("frameID"));
                        String position = argsMap.get("position");
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        PlatformProxy.showAdIconListView(appController,
                                frameID, position, new PlatformSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        call(true);
                                    }

                                    @Override
                                    public void onError(PlatformError error) {
                                        if (Log.isShowDebugLog()) {

                                        }
                                        call(false);
                                    }

                                    private void call(boolean success) {
                                        String args = String.format(Locale.US,
                                                "{\"success\":%b}", success);

                                        registerCallback(callbackId, args);
                                    }
                                });

                    } else if (name.equals("hideAdIconListView")) {
                        PlatformProxy.hideAdIconListView(appController);
                    } else if (name.equals("showAdPopupDialog")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        int frameID = Integer.parseInt(argsMap.get("frameID"));
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        PlatformProxy.showAdPopupDialog(appController, frameID,
                                new PlatformSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        call(true);
                                    }

                                    @Override
                                    public void onError(PlatformError error) {
                                        if (Log.isShowDebugLog()) {
                                        }
                                        call(false);
                                    }

                                    private void call(boolean success) {
                                        String args = String.format(Locale.US,
                                                "{\"success\":%b}", success);

                                        registerCallback(callbackId, args);
                                    }
                                });

                    } else if (name.equals("showAdOfferwall")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // The title and the two error messages are optional strings and are passed
                        // through, possibly null, to showAdOfferwall.
                        int frameID = Integer.parseInt(argsMap.get("frameID"));
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));
                        String title = argsMap.get("title");
                        String networkErrorMessage = argsMap.get("networkError");
                        String defaultErrorMessage = argsMap.get("defaultError");

                        PlatformProxy.showAdOfferwall(appController, frameID,
                                title, networkErrorMessage, defaultErrorMessage,
                                new PlatformSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        call(true);
                                    }

                                    @Override
                                    public void onError(PlatformError error) {
                                        if (Log.isShowDebugLog()) {

                                        }
                                        call(false);
                                    }

                                    private void call(boolean success) {
                                        String args = String.format(Locale.US,
                                                "{\"success\":%b}", success);

                                        registerCallback(callbackId, args);
                                    }
                                });
                    } else if (name.equals("websocket")) {
                        try {
                            // The whole argument object goes to the bridge, so nested values keep
                            // their JSON types. Parse errors are only printed, and no callback is
                            // sent.
                            wsBridge.parse(getArgsAsJSON(nameAndArgs));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals("setRalnevanDashboardListener")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        int onOpenCallback = Integer.parseInt(argsMap
                                .get("onOpenCallback"));
                        int onDismissCallback = Integer.parseInt(argsMap
                                .get("onDismissCallback"));
                        int onErrorCallback = Integer.parseInt(argsMap
                                .get("onErrorCallback"));
                    } else if (name.equals("resetRalnevanDashboardListener")) {
                        // no-op
                    } else if (name.equals("postToSocialService")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String service = argsMap.get("service");
                        String text = argsMap.get("text");
                        String url = argsMap.get("url");
                        String imageURL = argsMap.get("imageURL");
                        int callback = Integer.parseInt(argsMap.get("callback"));
                        if (service.equals("twitter")) {
                        } else {
                        }
                    } else if (name.equals("storeTwitterAccessToken")) {
                        // no-op
                    } else if (name.equals("clearTwitterAccessToken")) {
                        // no-op
                    } else if (name.equals("hasTwitterAccessToken")) {
                        // no-op
                    } else if (name.equals("getTwitterScreenName")) {
                        // no-op
                    } else if (name.equals("signInGPGService")) {
                        // no-op
                    } else if (name.equals("signOutGPGService")) {
                        // no-op
                    } else if (name.equals("isConnectedGPGService")) {
                        // no-op
                    } else if (name.equals("openAchievementUIGPGService")) {
                        // no-op
                    } else if (name.equals("unlockAchievementGPGService")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String achievementId = argsMap.get("id");
                    } else if (name.equals("incrementAchievementGPGService")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String achievementId = argsMap.get("id");
                        int numSteps = Integer.parseInt(argsMap
                                .get("numSteps"));
                    } else if (name.equals("openAllLeaderboardsUIGPGService")) {
                        // no-op
                    } else if (name.equals("openLeaderboardUIGPGService")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String leaderboardId = argsMap.get("id");
                    } else if (name.equals("submitScoreGPGService")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String leaderboardId = argsMap.get("id");
                        int score = Integer.parseInt(argsMap.get("score"));
                    } else if (name.equals("getRemoteNotificationLog")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // args stays null when no remote notification is stored, so the page gets
                        // callCallback(id, null).
                        String args = null;
                        if (appController.getRemoteNotificationInfo() != null) {
                            String status = appController
                                    .getRemoteNotificationInfo().status;
                            String extras = appController
                                    .getRemoteNotificationInfo().extras;
                            // status is always quoted. extras goes through toJSONValue, so JSON
                            // object text is embedded as an object and any other text as a string.
                            args = String
                                    .format(Locale.US,
                                            "{\"status\":%s, \"extras\":%s}",
                                            JSONObject.quote(status),
                                            toJSONValue(extras));

                            // Cleared after it is read, so each stored notification is reported
                            // once.
                            appController.clearRemoteNotificationInfo();
                        }

                        registerCallback(callbackId, args);

                    } else if (name.equals("sendCreateEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String category = argsMap.get("category");
                        String action = argsMap.get("action");
                        String label = argsMap.get("label");
                        // value is parsed as an int and then widened to long, so it must fit the
                        // int range even though the call takes a long.
                        long value = Integer.parseInt(argsMap.get("value"));
                        GASDKBridge.sendCreateEvent(category, action, label,
                                value);
                    } else if (name.equals("sendScreenName")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String screenName = argsMap.get("name");
                        GASDKBridge.sendScreenName(screenName);
                    } else if (name.equals("webViewInfo")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // progress is wrapped in quotes; callState is appended as-is and so must
                        // render as a JSON value.
                        final String info = "{ \"progress\":"
                                + '"'
                                + appController.getWebViewProgress()
                                + '"'
                                + ","
                                + "\"callState\":"
                                + appController.getCallState()
                                + "}";

                        registerCallback(callbackId, info);

                    } else if (name.equals("setSampleRate")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        float rate = Float.parseFloat(argsMap.get("rate"));
                        GASDKBridge.setSampleRate(rate);
                    } else if (name.equals("isNetworkEnable")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));
                        String info;
                        // A connecting network also counts as connected.
                        if (NetworkUtil
                                .isNetworkConnectedOrConnecting(appController)) {
                            info = "{ \"isConnected\":true}";
                        } else {
                            info = "{ \"isConnected\":false}";
                        }
                        registerCallback(callbackId, info);
                    } else if (name.equals("finishApplication")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        // Same call and same doConfirm rule as exitApplication.
                        boolean doConfirm = argsMap.get("doConfirm").equals(
                                "true");
                        appController.exitApplication(doConfirm, true);
                    } else if (name.equals("openPlayerInviter")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        String message = argsMap.get("message");
                        String imageUrl = argsMap.get("imageUrl");
                        int onInvitedCallBack = Integer.parseInt(argsMap
                                .get("onInvitedCallBack"));
                        int onDismissCallback = Integer.parseInt(argsMap
                                .get("onDismissCallback"));
                    } else if (name.equals("userInfo")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap
                                .get("callback"));
                        // Goes through the same path as peopleGetCurrentUser, with the page's
                        // callback id.
                        PlatformProxyUtil.peopleGetCurrentUser(appController,
                                callbackId);

                    } else if (name.equals("openInternalWebBrowser")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                        String url = argsMap.get("url");

                        appController.showWebBrowser(url);
                    } else if (name.equals("getUrlSchemeLog")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(argsMap
                                .get("callback"));

                        // The reply is null unless URL-scheme info exists and its query is
                        // non-empty. The query goes through toJSONValue. The info is not cleared
                        // here, so repeated calls return the same query.
                        String args = null;
                        Dot.UrlschemeInfo usinfo = appController
                                .getUrlschemeInfo();
                        if (usinfo != null) {
                            if (!TextUtils.isEmpty(usinfo.query)) {
                                args = String.format(Locale.US,
                                        "{\"query\":%s}", toJSONValue(usinfo.query));
                            }
                        }

                        registerCallback(callbackId, args);

                    } else {
                        // Unmatched names go to the native engine on the GL thread as the full
                        // name{json} line. A non-empty returned string is kept as a breadcrumb.
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                String breadcrumb = DotWebViewClient
                                        .callFromJavaScript(nameAndArgs);
                                if (breadcrumb != null && !breadcrumb.isEmpty()) {
                                    DotCrittercism.leaveBreadcrumb(breadcrumb);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Queues a processAnimation command for the native engine with destroyLayer on layer "*", in
     * the same name{json} form the page uses.
     */
    public void destroyAllAnimation() {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                DotWebViewClient.callFromJavaScript("processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}");
            }
        });
    }

    /**
     * Before every page load, all native animation layers are destroyed so that none stays visible
     * over the new page.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Hide before page load
        destroyAllAnimation();

        // makeGameServerURL("") gives the server base URL. Any page outside it hides the button,
        // and nothing in this method shows it again.
        String serverURL = AppConfig.makeGameServerURL("");
        if (!url.startsWith(serverURL)) {
            mGameViewController.hideRalnevanButton();
        }
    }

    /**
     * HTTP auth challenges are answered by NetworkUtil, with the same view, handler, host and
     * realm.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        NetworkUtil.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        // A null screenUrls turns screen tracking off entirely.
        final String[] urls = AppConfig.screenUrls;
        if (urls == null) {
            return;
        }
        // Matching runs on a new thread for each finished page, so compiling the patterns never
        // blocks the UI thread.
        Thread screenNamingThread = new Thread((new Runnable() {
            @Override
            public void run() {
                for (int i = 0, n = urls.length; i < n; i++) {
                    // Each entry is appended to the server base URL, and the whole text is
                    // compiled as a regular expression anchored at both ends, so it has to match
                    // the entire URL.
                    String regex = '^' + AppConfig.makeGameServerURL(urls[i])
                            + '$';
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(url);
                    // The first matching index i selects the screen name. A null name sends
                    // nothing, and the break stops the search in either case.
                    if (matcher.find()) {
                        String screenName = AppConfig.getScreenName(
                                appController, i);
                        if (screenName != null) {
                            GASDKBridge.sendScreenName(screenName);
                        }
                        break;
                    }
                }
            }
        }));
        screenNamingThread.start();
    }

    /**
     * The args text is inserted verbatim, so it must be a valid JavaScript expression; null prints
     * as null. Example: registerCallback(7, "{}") queues callCallback(7, {});.
     */
    public synchronized void registerCallback(int callbackId, String args) {
        commandQueue.add(String.format(Locale.US, "callCallback(%d, %s);",
                callbackId, args));
    }

    /**
     * Called on each renderer timeout. When the queue is empty it returns without touching the
     * WebView.
     */
    public synchronized void callCallback() {
        if (commandQueue.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();

        // The guard runs the statements only if the page has defined $ and $.nativefn. Inside
        // with($.nativefn), callCallback resolves to $.nativefn.callCallback. Two queued entries
        // give ...with($.nativefn){callCallback(3, {});callCallback(4, null);}.
        sb.append("javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn){");
        for (String command : commandQueue) {
            sb.append(command);
        }
        ;

        // Cleared inside the same synchronized method that read it, so anything registered
        // meanwhile waits for the next flush. Commands are dropped even when the page guard later
        // skips them.
        commandQueue.clear();

        sb.append('}');

        callCallbackFromNative(sb.toString());
    }

    /**
     * mWebView.post moves loadUrl onto the WebView's own thread, whichever thread calls this
     * method.
     */
    public void callCallbackFromNative(final String expr) {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl(expr);
            }
        });
    }

    /**
     * Turns text into a JSON value for embedding. null gives null, "{\"a\":1}" gives {"a":1}, "42"
     * gives 42, "hello" gives "hello" with quotes, and text that cannot be parsed is quoted as a
     * whole.
     */
    private static String toJSONValue(String value) {
        if (value == null) {
            return "null";
        }
        try {
            // nextValue returns a JSONObject, JSONArray, Number, Boolean, JSONObject.NULL or
            // String. Only the String case needs quoting again.
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) {
                return JSONObject.quote((String) parsed);
            }
            return String.valueOf(parsed);
        } catch (JSONException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * Parses from the first '{' to the end of the line. The value is cast to JSONObject, so the
     * arguments must form an object.
     */
    private JSONObject getArgsAsJSON(String nameAndArgs) throws JSONException {
        int argsLocation = nameAndArgs.indexOf("{");
        String args = nameAndArgs.substring(argsLocation);
        return (JSONObject) new JSONTokener(args).nextValue();
    }

    /**
     * Flattens the top-level arguments into strings. If parsing fails, the stack trace is printed
     * and the map comes back partly filled or empty, so later get calls return null for the
     * missing keys.
     */
    private Map<String, String> getArgsAsMap(String nameAndArgs) {
        final HashMap<String, String> argsMap = new HashMap<String, String>();

        try {

            JSONObject args = getArgsAsJSON(nameAndArgs);
            Iterator<?> keyIt = args.keys();

            while (keyIt.hasNext()) {
                String name = (String) keyIt.next();
                // Values are read as strings. This is why the branches parse numbers with parseInt
                // and compare booleans against "true".
                argsMap.put(name, args.getString(name));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return argsMap;
    }

    /**
     * First purchase step: sends billingParams as itemData to the create URL. A response with
     * success true and a transactionId moves on to continueTransaction. Anything else reports
     * FAILED through notifyError.
     */
    public void createTransaction(String createTransactionURL,
            final String closeTransactionURL, final String billingParams,
            final int callbackId) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "begin createTransaction");
        }

        // prepare params
        Map<String, String> paramMap = new HashMap<String, String>();
        // itemData is the only parameter; the loop copies the map into RequestParams.
        paramMap.put("itemData", billingParams);
        RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        // create transaction
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "Url: " + createTransactionURL);
            Log.i(TAG, "params: " + params.toString());
        }
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    // optBoolean gives false when success is missing or not a boolean, and that
                    // takes the failure path.
                    boolean success = json.optBoolean("success");
                    if (!success) {
                        notifyError(
                                new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                        "purchasing item failed"), callbackId);
                        return;
                    }
                    String transactionID = json.optString("transactionId");
                    if (Log.isShowDebugLog()) {
                        Log.i("DotWebViewClient",
                                success + ":" + transactionID);
                    }
                    continueTransaction(transactionID, closeTransactionURL,
                            billingParams, callbackId);
                } catch (JSONException e) {
                    // A body that is not JSON is sent to onFailure, so the page receives the same
                    // FAILED callback as for a network error.
                    onFailure(e, "");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable err, String content) {
                if (Log.isShowDebugLog()) {
                    Log.e(TAG, err.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, err
                        .toString()), callbackId);
            }
        };
        // 120000 ms is 120 seconds. It is set on the shared client, so closeTransaction keeps the
        // same timeout.
        client.setTimeout(120000);
        // Uses the verb that the current purchaseItem stored.
        if (mRequestHttpMethod.equals("POST")) {
            client.post(createTransactionURL, params, handler);
        } else {
            client.get(createTransactionURL, params, handler);
        }
    }

    /**
     * Second purchase step: hands the transaction to the platform. On error or cancel, the
     * transaction is cancelled on the platform first, and then FAILED or CANCELED is reported to
     * the page.
     */
    public void continueTransaction(final String transactionID,
            String closeTransactionURL, String billingParams,
            final int callbackId) {

        // The dialog is dismissed before the platform flow starts; mDialog must already exist from
        // purchaseItem.
        mDialog.dismiss();

        PlatformProxy.continueTransaction(
                appController, transactionID, new PlatformSuccessCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onSuccess(PlatformTransaction transaction) {
                        // Success
                        if (Log.isShowDebugLog()) {
                        }
                    }

                    @Override
                    public void onError(PlatformError error) {
                        if (Log.isShowDebugLog()) {
                            Log.i(TAG,
                                    "continueTransaction Error:"
                                            + error.toString());
                        }
                        // The cancel request is sent before the error callback is queued; its own
                        // result is only logged.
                        cancelTransaction(transactionID);
                        notifyError(
                                new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                        error.toString()), callbackId);
                    }

                    @Override
                    public void onCancel() {
                        if (Log.isShowDebugLog()) {
                            Log.i(TAG, "continueTransaction cancel");
                        }
                        cancelTransaction(transactionID);
                        // A user cancel is reported with ERROR_CODE_PURCHASING_CANCELED, so the
                        // page can tell it apart from a failure.
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED,
                                "purchasing canceled"), callbackId);
                    }
                });
    }

    /**
     * Final purchase step: sends transactionId and itemData to the close URL, using the client and
     * verb left by purchaseItem. A success reply passes the raw response body to the page.
     */
    public void closeTransaction(final String transactionID,
            String closeTransactionURL, String billingParams,
            final int callbackId) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(appController);
            mDialog.setCancelable(false);
        }

        // The dialog is created here as well if needed, since notifyComplete dismisses it on every
        // outcome.
        mDialog.setMessage("Closing transaction...");
        mDialog.show();

        if (Log.isShowDebugLog()) {
            Log.i(TAG, "begin closeTransaction");
        }

        // prepare params
        Map<String, String> paramMap = new HashMap<String, String>();
        // Both parameters go in one request; the order of a HashMap is not fixed, and the
        // parameters are sent by name.
        paramMap.put("transactionId", transactionID);
        paramMap.put("itemData", billingParams);
        RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        // close transaction
        if (Log.isShowDebugLog()) {
            Log.i("DotWebViewClient", "Url: " + closeTransactionURL);
            Log.i("DotWebViewClient", "Params: " + params.toString());
        }
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {

                try {
                    JSONObject json = new JSONObject(content);
                    boolean success = json.optBoolean("success");
                    if (!success) {
                        notifyError(
                                new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                        "purchasing item failed"), callbackId);
                        return;
                    }
                    if (Log.isShowDebugLog()) {
                        Log.i(TAG, "closeTransaction success: " + success + ":"
                                + transactionID);
                    }
                    // The body is passed unparsed. notifyComplete escapes it for a single-quoted
                    // JavaScript string.
                    notifySuccess(content, callbackId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(e, "");
                }

            }

            @Override
            public void onFailure(Throwable err, String content) {
                if (Log.isShowDebugLog()) {
                    Log.e(TAG, err.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, err
                        .toString()), callbackId);
            }
        };

        // Uses the same verb as the create step, because both read mRequestHttpMethod.
        if (mRequestHttpMethod.equals("POST")) {
            client.post(closeTransactionURL, params, handler);
        } else {
            client.get(closeTransactionURL, params, handler);
        }
    }

    /**
     * The literal "null" serves as the no-error marker that notifyComplete tests for.
     */
    public void notifySuccess(String resultString, int callbackId) {
        String errorCode = "null";
        String description = "null";
        notifyComplete(errorCode, description, resultString, callbackId);
    }

    /**
     * The error code becomes decimal text such as "10002", and the result string is empty.
     */
    public void notifyError(WGFError error, int callbackId) {
        String resultString = "";
        notifyComplete(String.valueOf(error.getCode()), error.getDescription(),
                resultString, callbackId);
    }

    /**
     * Ends a purchase on every outcome: dismisses the dialog, removes the mask, refreshes the
     * balance button, and then queues the reply.
     */
    private void notifyComplete(String errorCode, String description,
            String resultString, int callbackId) {

        // mDialog must not be null here; each caller reaches this method only after purchaseItem
        // or closeTransaction created it.
        mDialog.dismiss();
        mGameViewController.removeMaskView();

        mGameViewController.updateBalanceButton();

        // Backslashes are doubled before quotes are escaped. Otherwise the backslash added in
        // front of each quote would itself be doubled. Example: a\b'c becomes a\\b\'c.
        String escapedResultString = resultString.replace("\\", "\\\\")
                .replace("'", "\\'");

        String args;
        // == compares identity. The "null" literal passed by notifySuccess is the same interned
        // constant, so the test holds for it. notifyError builds a new string with String.valueOf,
        // so errors take the else branch.
        if (errorCode == "null") {
            args = String.format(Locale.US,
                    "{\"err\":null, \"resultString\":'%s'}",
                    escapedResultString);
        } else {
            // Example for a cancel: {"err":{"errorCode":10003}, "resultString":''}.
            args = String.format(Locale.US,
                    "{\"err\":{\"errorCode\":%s}, \"resultString\":'%s'}",
                    errorCode, escapedResultString);
        }

        registerCallback(callbackId, args);
    }

    /**
     * Sends the cancel request and does not wait for it. Success is ignored and errors are only
     * logged, so the page callback never depends on it.
     */
    private static void cancelTransaction(String transactionId) {
        PlatformProxy.cancelTransaction(transactionId,
                new PlatformSuccessCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onSuccess(PlatformTransaction transaction) {
                        // Success
                        if (Log.isShowDebugLog()) {
                        }
                    }

                    @Override
                    public void onError(PlatformError error) {
                        if (Log.isShowDebugLog()) {
                            Log.e(TAG, "cancel transaction error");
                        }
                    }
                });
    }

    /**
     * Splits text into a list. The separator is treated as a regular expression.
     */
    private List separate(String separator, String tweet) {
        List<String> tweetList = new ArrayList<String>();
        // A limit of 0 drops trailing empty strings, so "a,b,," gives [a, b].
        String[] tweetArray = tweet.split(separator, 0);
        for (int i = 0; i < tweetArray.length; i++) {
            tweetList.add(tweetArray[i]);
        }

        return tweetList;
    }

    /**
     * Native counterparts of the download counters and the cache flag.
     */
    private static native boolean getUpdatedCProxyCache();

    private static native boolean setUpdatedCProxyCache(boolean boo);

    /**
     * Called with (0, 0) before polling starts, to reset both counters.
     */
    private static native int updateCProxyDownload(int total_size, int total_downloaded);

    /**
     * Doubles as a status: -1 done, -2 download failed, -3 bundle extraction failed, as the
     * polling task reads it.
     */
    private static native int getCProxyDownloadTotal();

    private static native int getCProxyDownloadDone();

    /**
     * Takes a full name{json} command line and returns breadcrumb text, which may be null or
     * empty.
     */
    private static native String callFromJavaScript(String arg);

    /**
     * playVideo treats an empty result as meaning the file is not in the cache.
     */
    public static native String getCachedFilePath(String file_path);

    /**
     * Public static wrapper, so other classes can read the native cache flag without calling the
     * private native method.
     */
    public static boolean getCacheStatus() {
        return getUpdatedCProxyCache();
    }

    /**
     * Public static counterpart that sets the native cache flag; the native method's boolean
     * result is not passed on.
     */
    public static void setCacheStatus(boolean flg) {
        setUpdatedCProxyCache(flg);
    }
}

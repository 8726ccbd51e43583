/*
 * Switches remote notifications on or off through the platform at the page's request and reports
 * success or failure to page JavaScript. The injected `setRemoteNotificationsEnabled(enable,
 * callback)` stores the callback under the next registry index and navigates to this command's URL
 * with `enable` and `cbid` in the fragment. `execute` masks the game view, shows a dialog, keeps
 * `cbid`, parses `enable` and calls `PlatformProxy`. Each platform callback ends in
 * `notifyComplete`, which clears the mask and dialog and dispatches a DOM event that calls the
 * page's callback with only an error object. `activity` and `callbackId` are set per `execute`, so
 * overlapping calls share them.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.json.JSONObject;

@Deprecated
public class SetRemoteNotificationsEnabledCommand implements Command {
  private static String TAG = "SetRemoteNotificationsEnabledCommand";
  private Dot activity;
  private ProgressDialog mDialog;
  public static int ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1002;
  /**
   * Echoes the request's `cbid` back to the page, so the page can find its callback. It is null
   * when the fragment carried no `cbid`.
   */
  private String callbackId;

  @Override
  public String getName() {
    return "/set_remote_notifications_enabled";
  }

  @Override
  public String getJSInterface() {
    return "(function(){"
        + "window.sphybrid.setRemoteNotificationsEnabledCallback = document.createElement('div');"
        + "window.sphybrid.setRemoteNotificationsEnabled = function(enable, callback){"
        + "    var callbackId = window.sphybrid.callbackRegistry.length;"
        + "    window.sphybrid.callbackRegistry[callbackId] = callback;"
        + "    location.href=\"sphybrid://" + getName() + "#enable=\" + enable + "
        + "\"&cbid=\" + callbackId;  "
        + "};"
        + "window.sphybrid.setRemoteNotificationsEnabledCallback.addEventListener(  "
        + "'onSetRemoteNotificationsEnabledComplete', function(event) {    "
        + "window.sphybrid.callbackRegistry[event.callbackId]"
        + ".call(this, event.error);  }, false);"
        + "window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent =   "
        + "function(callbackId, errorCode, description){    "
        + "var onCompleteEvent = document.createEvent(\"Event\");    "
        + "onCompleteEvent.initEvent(\"onSetRemoteNotificationsEnabledComplete\", true, true);  "
        + "  onCompleteEvent.callbackId = callbackId;    if(errorCode){      "
        + "onCompleteEvent.error = {};      onCompleteEvent.error.errorCode = errorCode;  "
        + "    onCompleteEvent.error.description = description;    } else {      "
        + "onCompleteEvent.error = null;    }    "
        + "window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);  "
        + "}; })();";
  }

  @Override
  public void execute(Dot activity, Map<String, String> params) {
    this.activity = activity;
    this.activity.getGameViewController().addMaskView();
    // The dialog is created once per command instance and reused on later calls, and it cannot be
    // cancelled.
    if (mDialog == null) {
      mDialog = new ProgressDialog(activity);
      mDialog.setCancelable(false);
    }
    mDialog.setMessage("setting remote notification enabled...");
    mDialog.show();
    this.callbackId = params.get("cbid");

    if (Log.isShowDebugLog())
      Log.i(TAG, "callbackId: " + callbackId);

    String enabled = params.get("enable");
    // `Boolean.parseBoolean` returns true only for `true` in any letter case. A missing value, `1`
    // or `yes` all give false, so such a request turns notifications off.
    final boolean enable = Boolean.parseBoolean(enabled);

    if (Log.isShowDebugLog())
      Log.d(TAG, "execute SetRemoteNotificationsEnabledCommand");

    PlatformProxy.setRemoteNotificationsEnabled(enable,  
        new PlatformSuccessCallback() {

          // The platform reports this result through the no-argument `onSuccess`.
          public void onSuccess() {
            if (Log.isShowDebugLog())
              Log.i(TAG, "Set Notification Enabled: Success");
            notifySuccess();
          }

          public void onError(PlatformError error) {
            notifyError(new WGFError(ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED,
                "failed to set remote notifications enabled"));
          }

        });

  }

  public void notifySuccess() {
    // The bare `null` literal is spliced into the script unquoted, so the page's `if(errorCode)`
    // falls through to success.
    String errorCode = "null";
    String description = "null";
    notifyComplete(errorCode, description);
  }

  public void notifyError(WGFError error) {
    // The code is inserted as a number literal, for example `1002`, which is truthy on the page.
    notifyComplete(String.valueOf(error.getCode()), error.getDescription());
  }

  private void notifyComplete(String errorCode, String description) {
    // This assumes `execute` ran first, since `mDialog` and `activity` are only set there.
    mDialog.dismiss();
    
    this.activity.getGameViewController().removeMaskView();
    this.activity
        .getGameViewController()
        .getWebView()
        .invokeJS(
            "if(window.sphybrid && window.sphybrid.setRemoteNotificationsEnabledCallback)  window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent("
                + toJSString(this.callbackId) + "," + errorCode + ","
                + toJSString(description) + ");");
  }

  /**
   * A null value becomes the JavaScript literal `null`. Any other value is quoted and escaped by
   * `JSONObject.quote`.
   */
  private static String toJSString(String value) {
    return value == null ? "null" : JSONObject.quote(value);
  }

}

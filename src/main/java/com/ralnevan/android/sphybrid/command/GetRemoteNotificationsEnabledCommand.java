/*
 * Asks the platform whether remote notifications are enabled and reports the answer to page
 * JavaScript. `getJSInterface` installs `window.sphybrid.getRemoteNotificationsEnabled`, which
 * stores the page's callback and navigates to this command's `sphybrid` URL with the callback's id
 * as `cbid`. `execute` masks the game view, shows a progress dialog, remembers `cbid` and queries
 * `PlatformProxy`. Both the success and error callbacks end in `notifyComplete`, which undoes the
 * mask and dialog and calls the injected `dispatchCompleteEvent`. `activity` and `callbackId` are
 * instance state set by `execute`, so a second call before completion overwrites them.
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
public class GetRemoteNotificationsEnabledCommand implements Command {
  private static String TAG = "GetRemoteNotificationsEnabledCommand";
  private Dot activity;
  private ProgressDialog mDialog;
  public static int ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1001;
  /**
   * Holds the `cbid` fragment value, which is echoed back so the page can find its callback. It is
   * null when the URL carried no `cbid`.
   */
  private String callbackId;

  @Override
  public String getName() {
    return "/get_remote_notifications_enabled";
  }

  @Override
  public String getJSInterface() {
    // Each callback id is the registry's current length, so ids are sequential indexes while
    // entries are only appended.
    return "(function(){"
        + "window.sphybrid.getRemoteNotificationsEnabledCallback = document.createElement('div');"
        + "window.sphybrid.getRemoteNotificationsEnabled = function(callback){"
        + "    var callbackId = window.sphybrid.callbackRegistry.length;"
        + "    window.sphybrid.callbackRegistry[callbackId] = callback;"
        + "    location.href=\"sphybrid://" + getName() + "#cbid=\" + callbackId;  "
        + "};"
        + "window.sphybrid.getRemoteNotificationsEnabledCallback.addEventListener(  "
        + "'onGetRemoteNotificationsEnabledComplete', function(event) {    "
        + "window.sphybrid.callbackRegistry[event.callbackId].call(      "
        + "this, event.error, event.ralnevanEnabled, event.deviceEnabled);  "
        + "}, false);" 
        + ""
        + "window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent =   "
        + "function(callbackId, errorCode, description, ralnevanEnabled, deviceEnabled){"
        + "    var onCompleteEvent = document.createEvent(\"Event\");"
        + "    onCompleteEvent.initEvent(\"onGetRemoteNotificationsEnabledComplete\", true, true);"
        + "    onCompleteEvent.callbackId = callbackId;"
        + "    if(errorCode){"
        + "      onCompleteEvent.error = {};"
        + "      onCompleteEvent.error.errorCode = errorCode;"
        + "      onCompleteEvent.error.description = description;"
        + "    } else {"
        + "      onCompleteEvent.error = null;" 
        + "      onCompleteEvent.ralnevanEnabled = ralnevanEnabled;"
        + "      onCompleteEvent.deviceEnabled = deviceEnabled;" 
        + "    }"
        + "    window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);"
        + "  }; })();";
  }

  @Override
  public void execute(Dot activity, Map<String, String> params) {
    this.activity = activity;
    this.activity.getGameViewController().addMaskView();
    // The dialog is built once per command instance and reused, and it cannot be dismissed by the
    // user.
    if (mDialog == null) {
      mDialog = new ProgressDialog(activity);
      mDialog.setCancelable(false);
    }
    mDialog.setMessage("getting remote notification enabled...");
    mDialog.show();
    this.callbackId = params.get("cbid");

    if (Log.isShowDebugLog())
      Log.d(TAG, "execute GetRemoteNotificationsEnabledCommand");

    PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {

        // Only the boolean `onSuccess` variant reports back, and this no-argument one does
        // nothing.
        public void onSuccess() {

        }

        public void onSuccess(boolean status) {
            if (Log.isShowDebugLog()) {
                Log.i(TAG, "Get Notification Enabled: " + status + ", "
                  + status);
            }
            // The single platform status is reported as both `ralnevanEnabled` and
            // `deviceEnabled`.
            notifySuccess(status, status);
        }

        public void onError(PlatformError error) {
            notifyError(new WGFError(ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED,
                "failed to get remote notifications enabled"));
        }

      });

  }

  public void notifySuccess(boolean ralnevanEnabled, boolean deviceEnabled) {
    // `errorCode` is spliced into the script unquoted, so the literal `null` makes the page's
    // `if(errorCode)` take the success branch.
    String errorCode = "null";
    String description = "null";
    notifyComplete(errorCode, description, ralnevanEnabled, deviceEnabled);
  }

  public void notifyError(WGFError error) {
    // The code becomes a bare number literal, for example `1001`, which is truthy in JavaScript.
    // `false`/`false` are sent for both flags.
    notifyComplete(String.valueOf(error.getCode()), error.getDescription(),
        false, false);
  }

  private void notifyComplete(String errorCode, String description,
      boolean ralnevanEnabled, boolean deviceEnabled) {
    // This relies on `execute` having set `mDialog` and `activity`.
    mDialog.dismiss();
    this.activity.getGameViewController().removeMaskView();
    this.activity
        .getGameViewController()
        .getWebView()
        .invokeJS(
            "if(window.sphybrid && window.sphybrid.getRemoteNotificationsEnabledCallback)  window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent("
                + toJSString(this.callbackId) + "," + errorCode + ","
                + toJSString(description)
                + "," + ralnevanEnabled + "," + deviceEnabled + ");");
  }

  /**
   * `JSONObject.quote` produces a quoted, escaped JavaScript string literal, and a null value
   * becomes the bare literal `null`.
   */
  private static String toJSString(String value) {
    return value == null ? "null" : JSONObject.quote(value);
  }

}

/*
 * When run on the UI thread, this task builds and shows one alert for an SDK error, choosing among
 * three layouts by error type. A session-occupied error gets a fixed message and
 * OccupiedExitListener. Temporary or permanent freezes get a freeze-type message and
 * FrozenExitListener. Every other type shows the event handler's message with ErrorExitListener.
 * Each of these buttons ends the app through onExit.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.AlertDialog;
import android.content.res.Resources;

import com.sydelix.lcm.sdk.LCMError;

import jp.obtarel.dot.Dot;

class ErrorDialogTask implements Runnable {
    private final LCMError error;

    ErrorDialogTask(LCMError e) {
        error = e;
    }

    public void run() {
        Dot.getAppController();
        // The event handler's text is the default message; the occupied and frozen branches
        // replace it with fixed text.
        String msg = Dot.getEventHandler().getLcmErrorMsg(error);
        if (error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED) {
            msg = "在另一台设备登录。";

            AlertDialog builder = new AlertDialog.Builder(Dot.getAppController()).setTitle("消息").setMessage("该账号:" + msg).setPositiveButton("确定", new OccupiedExitListener(this)).create();
            // Turning off cancel means back presses and outside taps do nothing, so the only way
            // out is the button, which exits.
            builder.setCancelable(false);
            builder.show();
        } else if (error.getErrorType() != LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY && error.getErrorType() != LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT) {
            // Title and button texts are looked up by resource name in the host app
            Resources resources = Dot.getAppController().getResources();
            String package_name = Dot.getAppController().getPackageName();
            // getIdentifier returns 0 when the host app has no such string name, and getString
            // then throws Resources.NotFoundException.
            String errorStr = resources.getString(resources.getIdentifier(
                    "error", "string", package_name));
            String ok_button = resources.getString(resources.getIdentifier(
                    "ok_button", "string", package_name));

            if (error != null) {
                // This dialog keeps the default cancelable setting, so back can close it without
                // calling onExit, unlike the other two branches.
                new AlertDialog.Builder(Dot.getAppController()).setTitle(errorStr).setMessage(msg).setPositiveButton(ok_button, new ErrorExitListener(this)).create().show();
            }
        } else {
            LCMError.ErrorType errorType = error.getErrorType();
            // Only the two freeze types reach this branch, so msg becomes the label matching the
            // freeze kind.
            switch (errorType) {
                case AUTH_USER_FREEZE_TEMPORARY:
                    msg = "临时冻结";
                    break;
                case AUTH_USER_FREEZE_PERMANENT:
                    msg = "永久冻结";
                    break;
                default:
                    msg = "临时冻结";
                    break;
            }
            Resources resources = Dot.getAppController().getResources();
            String package_name = Dot.getAppController().getPackageName();
            String errorStr = resources.getString(resources.getIdentifier(
                    "error", "string", package_name));
            String ok_button = resources.getString(resources.getIdentifier(
                    "ok_button", "string", package_name));

            if (error != null) {
                AlertDialog builder = new AlertDialog.Builder(Dot.getAppController()).setTitle(errorStr).setMessage("该账号已被冻结\n冻结类型:" + msg).setPositiveButton(ok_button, new FrozenExitListener(this)).create();
                builder.setCancelable(false);

                builder.show();
            }

        }
    }
}

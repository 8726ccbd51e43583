/*
 * Runnable that shows a non-cancelable purchase error alert on the given activity. The title and
 * button text come from the host app's "error" and "ok_button" string resources, and the message
 * comes from the event handler. The button uses DismissListener, so the app keeps running after
 * the user acknowledges the error.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import com.sydelix.lcm.sdk.LCMError;

import jp.obtarel.dot.Dot;

class PurchaseErrorDialogTask implements Runnable {
    private final LCMError error;
    private final Activity activity;

    PurchaseErrorDialogTask(LCMError e, Activity a) {
        error = e;
        activity = a;
    }

    public void run() {
        Dot.getAppController();
        String msg = Dot.getEventHandler().getLcmErrorMsg(error);

        Resources resources = Dot.getAppController().getResources();
        String package_name = Dot.getAppController().getPackageName();
        String errorStr = resources.getString(resources.getIdentifier(
                "error", "string", package_name));
        String ok_button = resources.getString(resources.getIdentifier(
                "ok_button", "string", package_name));

        if (error != null) {
            // The dialog is built on the passed activity, not the app controller used by
            // ErrorDialogTask.
            new AlertDialog.Builder(activity).setTitle(errorStr).setMessage(msg).setCancelable(false).setPositiveButton(ok_button, new DismissListener(this)).show();
        }
    }
}

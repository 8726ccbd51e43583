/*
 * Static helpers that show toasts and SDK error dialogs. The UI-thread variants post their work
 * through Activity.runOnUiThread, so they can be called from any thread.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.sydelix.lcm.sdk.LCMError;

public class Utils {

    /**
     * Toast.makeText needs a thread with a Looper, normally the UI thread; from other threads use
     * showLongToastOnUiThread.
     */
    public static void showLongToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToastOnUiThread(final Activity activity, final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showDialogOnUiThread(Activity activity, LCMError error){
        activity.runOnUiThread(new ErrorDialogTask(error));
    }

    public static void showPurchaseDialogOnUiThread(Activity activity, LCMError error){
        activity.runOnUiThread(new PurchaseErrorDialogTask(error, activity));
    }
}

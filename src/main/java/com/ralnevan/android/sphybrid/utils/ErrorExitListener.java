/*
 * Positive-button handler for the generic error dialog in ErrorDialogTask: a click calls onExit on
 * the app controller rather than just dismissing.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.DialogInterface;

import jp.obtarel.dot.Dot;

class ErrorExitListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask owner;

    ErrorExitListener(ErrorDialogTask o) {
        owner = o;
    }

    public void onClick(DialogInterface dialog, int which) {
        Dot.getAppController().onExit();
    }
}

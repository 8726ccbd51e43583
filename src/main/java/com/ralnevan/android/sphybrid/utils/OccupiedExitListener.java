/*
 * Positive-button handler for the session-occupied dialog in ErrorDialogTask: a click calls onExit
 * on the app controller, ending the app.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.DialogInterface;

import jp.obtarel.dot.Dot;

class OccupiedExitListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask owner;

    OccupiedExitListener(ErrorDialogTask o) {
        owner = o;
    }

    public void onClick(DialogInterface dialog, int which) {
        Dot.getAppController().onExit();
    }
}

/*
 * Positive-button handler for the frozen-account dialog in ErrorDialogTask: a click calls onExit
 * on the app controller, ending the app.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.DialogInterface;

import jp.obtarel.dot.Dot;

class FrozenExitListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask owner;

    FrozenExitListener(ErrorDialogTask o) {
        owner = o;
    }

    public void onClick(DialogInterface dialog, int which) {
        Dot.getAppController().onExit();
    }
}

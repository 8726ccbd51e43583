/*
 * Click handler for the purchase error dialog's button: a click only dismisses the dialog, so the
 * app keeps running.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final PurchaseErrorDialogTask owner;

    DismissListener(PurchaseErrorDialogTask o) {
        owner = o;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Dialog button handler that only cancels the dialog it is attached to, whichever button was
 * pressed.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

    // The owning settings
    private RefreshSettings2 settings;

    DialogCancelListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

/*
 * Dismiss listener for one of the managed dialogs in RefreshSettings2, keyed by the dialog id
 * given at construction.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class SettingsDialogDismissListener implements DialogInterface.OnDismissListener {

    // The id of the dialog to remove
    private final int dialogId;

    // The owning settings
    private RefreshSettings2 settings;

    SettingsDialogDismissListener(RefreshSettings2 settings, int dialogId) {
        this.settings = settings;
        this.dialogId = dialogId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // onDismiss fires whatever closed the dialog, so the removal below happens on every close.
        dialog.dismiss();
        // Drops the managed dialog, so the next showDialog with this id builds a fresh one instead
        // of reusing the cached one.
        settings.removeDialog(dialogId);
    }
}

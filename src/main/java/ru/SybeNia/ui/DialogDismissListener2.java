package ru.SybeNia.ui;

import android.content.DialogInterface;

final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

    // The id of the dialog to remove
    private final int dialogId;

    // The owning settings
    private RefreshSettings2 settings;

    DialogDismissListener2(RefreshSettings2 settings, int dialogId) {
        this.settings = settings;
        this.dialogId = dialogId;
    }

    @Override
    public final void onDismiss(DialogInterface arg0) {
        arg0.dismiss();
        // Drops the managed dialog, so the next showDialog with this id builds a fresh one instead
        // of reusing the cached one.
        settings.removeDialog(dialogId);
    }
}

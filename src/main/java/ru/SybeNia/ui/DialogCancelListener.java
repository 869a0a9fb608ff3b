package ru.SybeNia.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

    // The owning settings
    private RefreshSettings2 settings;

    DialogCancelListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        // Cancels the dialog without saving anything from it.
        arg0.cancel();
    }
}

/*
 * Click listener for a time button in a settings row: it records the row's setting in
 * settings.editingItem and opens dialog 1 of RefreshSettings2.
 */
package ru.SybeNia.ui;

import android.view.View;

final class TimeClickListener implements View.OnClickListener {

    // The owning settings
    private RefreshSettings2 settings;

    TimeClickListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        // The button's parent is the row used to find the setting. editingItem must be set before
        // the dialog opens, because its save listener reads it.
        View row = (View)v.getParent();
        settings.editingItem = RefreshSettings2.getSettingFromView(row);
        settings.showDialog(1, null);
    }
}

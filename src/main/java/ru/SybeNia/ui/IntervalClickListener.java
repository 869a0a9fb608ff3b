package ru.SybeNia.ui;

import android.view.View;

final class IntervalClickListener implements View.OnClickListener {

    // The owning settings
    private RefreshSettings2 settings;

    IntervalClickListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        // Same as the time button, but this one opens dialog 0. editingItem must be set first.
        View row = (View)v.getParent();
        settings.editingItem = RefreshSettings2.getSettingFromView(row);
        settings.showDialog(0, null);
    }
}

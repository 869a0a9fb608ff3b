/*
 * Saves the number picked in the settings dialog to the setting being edited. The setting
 * range-checks and converts the value, the result goes under its duration key, the list is
 * redrawn, and the service is told when the daily-time setting changed.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.picker.NumberPicker;

final class PickerSaveClickListener implements DialogInterface.OnClickListener {

    // The picker control to edit the settings
    private final NumberPicker picker;

    // The owning settings
    private RefreshSettings2 settings;

    PickerSaveClickListener(RefreshSettings2 settings, NumberPicker picker) {
        this.settings = settings;
        this.picker = picker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int value = picker.getCurrent();
        // editingItem must be set before the dialog opens. The saved value is what applyValue
        // returns, which for the daily-time setting is milliseconds rather than the picked number.
        long duration = settings.editingItem.applyValue(value);
        SharedPreferences.Editor edit = SybeNiaApp.getPrefs().edit();
        edit.putLong(settings.editingItem.durationKey, duration);
        edit.commit();

        RefreshSettings2.refreshList(settings);
        if (settings.editingItem.getClass() == RefreshSixClockSetting.class) {
            RefreshSettings2.notifyServiceSettingsChanged(settings);
        }
    }
}

package ru.SybeNia.ui;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Helper class to hold the controls of the RefreshSettings list box
 */
final class SettingRowHolder {
    /**
     * Caches one settings row's controls. timeButton is set only for RefreshSixClockSetting rows
     * and stays null otherwise.
     */
    private RefreshSettings2 settings;
    TextView summary;  // refresh summary label
    Button durationButton; // duration
    Button timeButton; // time of operation
    CheckBox checkBox; // the checkbox to enable/disable the setting

    SettingRowHolder(RefreshSettings2 settings) {
        this.settings = settings;
    }
}

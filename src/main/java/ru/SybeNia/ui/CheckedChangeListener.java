/*
 * Reacts to a setting row's checkbox. It enables or disables the row's buttons, stores the new
 * state under the setting's enabled key and tells the service when the daily-time setting is
 * switched on. The setting is found through the row that is the checkbox's parent.
 */
package ru.SybeNia.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import ru.SybeNia.SybeNiaApp;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    // The owning settings
    private RefreshSettings2 settings;

    CheckedChangeListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes fired while a row is being bound are ignored, so filling a recycled row never
        // writes preferences.
        if (settings.bindingRow) {
            return;
        }
        View row = (View)buttonView.getParent();
        RefreshSetting setting = RefreshSettings2.getSettingFromView(row);
        setting.setControlsEnabled(row, isChecked);
        if (isChecked && setting.getClass() == RefreshSixClockSetting.class) {
            RefreshSettings2.notifyServiceSettingsChanged(settings);
        }
        SharedPreferences.Editor edit = SybeNiaApp.getPrefs().edit();
        edit.putBoolean(setting.enabledKey, isChecked);
        edit.commit();
        setting.enabled = isChecked;
    }
}

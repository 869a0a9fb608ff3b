/*
 * Stores the time picked in the time dialog as the start time of the setting being edited, which
 * must be the daily-time setting for the cast to succeed. It then saves it, redraws the list and
 * notifies the service.
 */
package ru.SybeNia.ui;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import java.util.Date;

import ru.SybeNia.SybeNiaApp;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    // The owning settings
    private RefreshSettings2 settings;

    TimeSetListener(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        RefreshSixClockSetting setting = (RefreshSixClockSetting)settings.editingItem;

        long ms = RefreshSettings2.hoursMinutesToMillis(hourOfDay, minute);
        // A negative time or one past getMaxTime falls back to hour 6, minute 0 before it is
        // saved.
        if (ms < 0 || ms > RefreshSixClockSetting.getMaxTime()) {
            ms = RefreshSettings2.hoursMinutesToMillis(6, 0);
        }
        setting.startTime = new Date(ms);
        SharedPreferences.Editor edit = SybeNiaApp.getPrefs().edit();
        edit.putLong(setting.timeKey, ms);
        edit.commit();
        RefreshSettings2.refreshList(settings);
        RefreshSettings2.notifyServiceSettingsChanged(settings);
    }
}

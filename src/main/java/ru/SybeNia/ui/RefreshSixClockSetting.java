/*
 * A refresh setting whose interval is a whole number of hours held in milliseconds, and which also
 * keeps a daily start time. Both values are read from preferences in the constructor and clamped.
 * The row gets an extra time button wired to the screen's time listener. The interval picker works
 * in hours from 1 to 24, and applyValue turns the picked hours back into milliseconds.
 */
package ru.SybeNia.ui;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import java.util.Date;

import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.R;
import ru.SybeNia.picker.NumberPicker;

/**
 * Refresh setting with an interval in hours and a daily start time
 */
class RefreshSixClockSetting extends RefreshSetting {

    public static long getMaxTime() {
        return RefreshSettings2.hoursMinutesToMillis(23, 0);
    }

    // The key to find the corresponding value in the preferences
    String timeKey;

    // The time of the first refresh every day
    Date startTime;

    public RefreshSixClockSetting(RefreshSettings2 settings, long defDurationValue, long defTimeValue) {
        super(settings, R.layout.refresh3, R.string.pr_refresh_6clock, 
                R.string.refresh_6clock_summary, R.string.refresh_6clock_duration, R.string.duration_time,
                true, defDurationValue);
        timeKey = settings.resources.getString(R.string.refresh_6clock_time);
        // The superclass constructor already passed the stored value to the overridden applyValue,
        // which treats it as hours; here it is re-read as milliseconds and set to the 24-hour
        // maximum when below 1 or above it.
        long ms = SybeNiaApp.getPrefs().getLong(durationKey, defDurationValue);
        if (ms < 1 || ms > getMaxValue()) {
            ms = getMaxValue();
        }
        duration = new Date(ms);
        
        ms = SybeNiaApp.getPrefs().getLong(timeKey, defTimeValue);
        // A stored start time that is negative or past getMaxTime falls back to hour 6, minute 0.
        if (ms < 0 || ms > getMaxTime()) {
            ms = RefreshSettings2.hoursMinutesToMillis(6, 0);
        }
        startTime = new Date(ms);
    }

    @Override
    public final long getMaxValue() {
        return RefreshSettings2.hoursMinutesToMillis(24, 0);
    }

    @Override
    public final long getMinValue() {
        return 1;
    }

    @Override
    public final long applyValue(long newValue) {
        // The argument is in hours, so a pick of 6 becomes hoursMinutesToMillis(6, 0); a result
        // under 1 or above the 24-hour maximum is replaced by that maximum.
        long millis = RefreshSettings2.hoursMinutesToMillis((int) newValue, 0);
        if (millis < 1 || millis > getMaxValue()) {
            millis = getMaxValue();
        }
        duration = new Date(millis);
        return millis;
    }

    @Override
    public final SettingRowHolder createHolder(View view) {
        SettingRowHolder holder = super.createHolder(view);
        holder.timeButton = (Button)view.findViewById(R.id.buttonTime);
        // The time button opens the time picker of the settings screen.
        holder.timeButton.setOnClickListener(settings.timeClickListener);
        return holder;
    }

    @Override
    public final void setControlsEnabled(View row, boolean value) {
        super.setControlsEnabled(row, value);
        Button timeButton = (Button)row.findViewById(R.id.buttonTime);
        timeButton.setEnabled(value);
    }

    @Override
    public final void initPicker(NumberPicker np) {
        np.setRange(1, 24);
        // The picker starts at the interval converted back to whole hours, dropping any minutes.
        np.setCurrent((int)(duration.getTime() / DateUtils.HOUR_IN_MILLIS));
    }

    @Override
    public final void bindHolder(SettingRowHolder holder) {
        super.bindHolder(holder);
        
        long durationValue = duration.getTime();
        // The plain number the superclass wrote on the duration button is replaced by a formatted
        // time.
        holder.durationButton.setText(RefreshSettings2.formatTime(durationValue) + " " + unit);
        
        long startTimeValue = startTime.getTime();
        holder.timeButton.setText(RefreshSettings2.formatTime(startTimeValue) + " " + unit);
        holder.timeButton.setEnabled(enabled);
    }
}

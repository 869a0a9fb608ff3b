package ru.SybeNia.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Date;

import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.R;
import ru.SybeNia.picker.NumberPicker;

/**
 * Refresh setting shown as a row of the RefreshSettings2 list
 */
class RefreshSetting {

    // The key to find the corresponding value in the preferences
    String enabledKey;

    // Flag if this setting is enabled
    boolean enabled;

    // Layout for the setting
    int layoutRes;

    // The preference entry title
    private String title;

    /**
     * Preference key for the stored value. Its unit depends on the subclass.
     */
    String durationKey;

    // The stored value, in the unit the subclass uses
    Date duration;

    // The time unit
    String unit;

    // The owning settings
    RefreshSettings2 settings;

    /**
     * applyValue is called here before any subclass field is assigned, so an override must not
     * depend on its own fields.
     */
    public RefreshSetting(RefreshSettings2 settings, int layoutRes, 
            int enabledKey, int title, int durationKey, int unit,
            boolean defEnabled, long defValue) {
        this.settings = settings;
        this.layoutRes = layoutRes;
        this.enabledKey = settings.resources.getString(enabledKey);
        this.title = settings.resources.getString(title);
        this.durationKey = settings.resources.getString(durationKey);
        this.unit = settings.resources.getString(unit);
        this.enabled = SybeNiaApp.getPrefs().getBoolean(this.enabledKey, defEnabled);
        long value = SybeNiaApp.getPrefs().getLong(this.durationKey, defValue);
        // The value is range-checked and stored in duration.
        applyValue(value);
    }

    public long getMinValue() {
        return 0;
    }

    public long getMaxValue() {
        return 60;
    }

    /**
     * Values outside getMinValue..getMaxValue fall back to the minimum, so 75 becomes 0.
     */
    public long applyValue(long newValue) {
        if (newValue < getMinValue() || newValue > getMaxValue()) {
            newValue = getMinValue();
        }
        duration = new Date(newValue);
        return newValue;
    }

    public SettingRowHolder createHolder(View view) {
        SettingRowHolder holder = new SettingRowHolder(settings);
        holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        holder.summary = (TextView)view.findViewById(R.id.summary);
        holder.durationButton = (Button)view.findViewById(R.id.buttonDuration);
        holder.checkBox.setOnCheckedChangeListener(settings.checkedListener);
        holder.durationButton.setOnClickListener(settings.intervalClickListener);
        // The summary's tag carries this setting, so a row's controls can find it.
        holder.summary.setTag(this); // set this setting to the summary tag
        view.setTag(holder);
        return holder;
    }

    public void setControlsEnabled(View row, boolean value) {
        Button durationButton = (Button)row.findViewById(R.id.buttonDuration);
        durationButton.setEnabled(value);
    }

    public void initPicker(NumberPicker np) {
        np.setRange((int)getMinValue(), (int)getMaxValue());
        // The picker holds the plain value, cast to int.
        np.setCurrent((int)duration.getTime());
    }

    public void bindHolder(SettingRowHolder holder) {
        // The flag makes CheckedChangeListener ignore this setChecked. finally clears it even if
        // setChecked throws.
        settings.bindingRow = true;
        try {
            holder.checkBox.setChecked(enabled);
        } finally {
            settings.bindingRow = false;
        }
        
        holder.summary.setText(title);
        
        long durationValue = duration.getTime();
        holder.durationButton.setText(Long.toString(durationValue) + " " + unit);
        holder.durationButton.setEnabled(enabled);
    }
}

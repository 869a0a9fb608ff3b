/*
 * Tests of the settings tab and of the RefreshSettings2 list of balance-refresh rules. Each row
 * has a checkbox and a duration button that opens a NumberPicker dialog, and the daily row also
 * has a time button. Values are saved to shared preferences under keys the tests read back. row()
 * builds one RefreshSettings2 per test and reuses it, so a later row() call reflects values saved
 * through an earlier dialog. Stored values out of range are shown as defaults, and the daily row's
 * edits are checked against the alarm that ends up scheduled.
 */
package ru.SybeNia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ru.SybeNia.AppTest;
import ru.SybeNia.Phone;
import ru.SybeNia.R;
import ru.SybeNia.Start;
import ru.SybeNia.picker.NumberPicker;

public class SettingsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first row() call in a test. JUnit makes a new instance for each test, so
     * every test starts from null.
     */
    private RefreshSettings2 settings;

    @Test
    public void theSettingsTabEditsTheKeysTheAppReads() {
        SettingsActivity tab = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditTextPreference ussd = (EditTextPreference) tab.findPreference("USSD");
        // The summary shows the stored code, "*102#" before any edit. Setting text saves it under
        // the USSD key and updates the summary.
        assertEquals("*102#", ussd.getSummary());
        ussd.setText("*100#");
        assertEquals("*100#", prefs().getString("USSD", ""));
        assertEquals("*100#", ussd.getSummary());
        // Clearing the text makes the summary fall back to the ussd_summary resource.
        ussd.setText("");
        assertEquals(app.getString(R.string.ussd_summary), ussd.getSummary());
        // Each key must resolve to a preference on the tab.
        for (String key : new String[] { "USSDResultCount", "USSDBalance", "USSDFractional", "BalanceError", "ItemAction" })
            assertEquals(key, tab.findPreference(key).getKey());
        Preference refresh = tab.findPreference("RefreshSettings");
        assertEquals(RefreshSettings2.class.getName(), refresh.getIntent().getComponent().getClassName());
    }

    private View row(int position) {
        // The activity is built once per test and reused. A null convertView gives a freshly bound
        // row each time.
        settings = settings != null ? settings : Robolectric.buildActivity(RefreshSettings2.class).setup().get();
        Phone.idle();
        return settings.getListAdapter().getView(position, null, settings.getListView());
    }

    private static String button(View row, int id) {
        return ((Button) row.findViewById(id)).getText().toString();
    }

    private NumberPicker openPicker(View row) {
        row.findViewById(R.id.buttonDuration).performClick();
        // The picker lives inside the dialog that the duration button opens.
        return (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.pref_num_picker);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void aRowsCheckboxAndPickerSaveItsSettings() {
        // Row 1 drives the RefreshInCall key. It is unchecked by default, and checking it saves
        // true and enables its duration button.
        View incoming = row(1);
        assertFalse(((CheckBox) incoming.findViewById(R.id.checkBox)).isChecked());
        ((CheckBox) incoming.findViewById(R.id.checkBox)).setChecked(true);
        assertTrue(prefs().getBoolean("RefreshInCall", false));
        assertTrue(incoming.findViewById(R.id.buttonDuration).isEnabled());
        NumberPicker picker = openPicker(incoming);
        // Starting from 0, two increments give 2. This is saved as 2 under RefreshInCallDuration
        // and shown as "2" plus the seconds label.
        picker.findViewById(R.id.increment).performClick();
        picker.findViewById(R.id.increment).performClick();
        yes();
        assertEquals(2L, prefs().getLong("RefreshInCallDuration", -1));
        assertEquals("2 " + app.getString(R.string.duration_sec), button(row(1), R.id.buttonDuration));
    }

    @Test
    public void outOfRangeStoredValuesFallBack() {
        // The stored values are 75 for the in-call duration, 0 for the daily interval, and 23:30
        // (84600000 ms) for the daily time.
        prefs().edit().putLong("RefreshInCallDuration", 75).putLong("Refresh6clockDuration", 0)
                .putLong("Refresh6clockTime", 23 * 3600000L + 1800000L).commit();
        String hours = " " + app.getString(R.string.duration_time);
        // These display as 0 s, 24 h and 06:00.
        assertEquals("0 " + app.getString(R.string.duration_sec), button(row(1), R.id.buttonDuration));
        assertEquals("24:00" + hours, button(row(6), R.id.buttonDuration));
        assertEquals("06:00" + hours, button(row(6), R.id.buttonTime));
    }

    @Test
    public void theDailyRowsIntervalAndTimeReachTheServiceAlarm() {
        // The service is bound before any edit, because the test ends by reading the alarm that
        // the time edits schedule.
        Start.bindCallListService();
        View daily = row(6);
        NumberPicker picker = openPicker(daily);
        // With nothing stored, the daily interval picker opens at 24.
        assertEquals(24, picker.getCurrent());
        // 6 hours is saved in milliseconds: 6 × 3600000 = 21600000.
        picker.setCurrent(6);
        yes();
        assertEquals(21600000L, prefs().getLong("Refresh6clockDuration", -1));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Cleared so that the peek below sees only alarms set by the time edits.
        alarms.getScheduledAlarms().clear();
        daily.findViewById(R.id.buttonTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 23:30 is stored as 06:00 (21600000 ms), the same fallback seen on display.
        time.updateTime(23, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(6 * 3600000L, prefs().getLong("Refresh6clockTime", -1));

        daily.findViewById(R.id.buttonTime).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:15 is stored as 7 × 3600000 + 15 × 60000 = 26100000 ms.
        time.updateTime(7, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(7 * 3600000L + 15 * 60000L, prefs().getLong("Refresh6clockTime", -1));
        // The next alarm fires at minute 15 and repeats every 3600000 ms, one hour.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(15, at.get(Calendar.MINUTE));
        assertEquals(3600000L, alarm.getIntervalMs());
    }
}

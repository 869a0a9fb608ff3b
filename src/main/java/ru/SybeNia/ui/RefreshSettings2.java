/*
 * Settings list for balance refreshes. It binds to the call-list service, builds seven rows (six
 * RefreshSetting duration rows and one RefreshSixClockSetting time row) and shows them through
 * RefreshSettingsAdapter. Dialog 0 edits a number with a picker and dialog 1 edits a start time;
 * both read editingItem, so it must be set before showDialog is called.
 * notifyServiceSettingsChanged asks the bound service to reload its settings.
 */
package ru.SybeNia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import ru.SybeNia.CallListApi;
import ru.SybeNia.R;
import ru.SybeNia.picker.NumberPicker;

public class RefreshSettings2
	extends ListActivity
{
	private static final String TAG = RefreshSettings2.class.getSimpleName();
	Resources resources;
	/**
	 * Row models in display order; the adapter reads this list directly for counts, items and
	 * views.
	 */
	ArrayList<RefreshSetting> items = new ArrayList<RefreshSetting>();
	/**
	 * Stays null while no service is bound; notifyServiceSettingsChanged checks for null before
	 * calling it.
	 */
	CallListApi service = null;
	private ServiceConnection serviceConnection = new RefreshServiceConnection(this);
	boolean bindingRow = false;
	CompoundButton.OnCheckedChangeListener checkedListener = new CheckedChangeListener(this);
	/**
	 * Row being edited by the open dialog. For dialog 1 it must be a RefreshSixClockSetting,
	 * because of the cast.
	 */
	RefreshSetting editingItem = null;
	View.OnClickListener intervalClickListener = new IntervalClickListener(this);
	View.OnClickListener timeClickListener = new TimeClickListener(this);
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this);

	/** Formats milliseconds as HH:mm. */
	static String formatTime(long millis)
	{
		// Hours are not wrapped at 24. For example, 23,400,000 ms gives 6 and 30, which prints
		// "06:30", and 86,400,000 ms prints "24:00".
		int hours = (int) (millis / DateUtils.HOUR_IN_MILLIS);
		int minutes = (int) (millis % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
		NumberFormat format = new DecimalFormat("00");
		return format.format(hours) + ":" + format.format(minutes);
	}

	/**
	 * Depends on the row's summary view carrying the row's RefreshSetting as its tag; the adapter
	 * re-tags it whenever a row view is reused.
	 */
	static RefreshSetting getSettingFromView(View view)
	{
		return (RefreshSetting) ((TextView) view.findViewById(R.id.summary)).getTag();
	}

	static void notifyServiceSettingsChanged(RefreshSettings2 settings)
	{
		// Without a service nothing happens. A RemoteException is only printed, so the service may
		// keep its old settings.
		if (settings.service != null) {
			try {
				settings.service.reloadSettings();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	static Long hoursMinutesToMillis(int hours, int minutes)
	{
		// 24 hours gives 86400000.
		return hours * DateUtils.HOUR_IN_MILLIS
			+ minutes * DateUtils.MINUTE_IN_MILLIS;
	}

	static void refreshList(RefreshSettings2 settings)
	{
		((RefreshSettingsAdapter) settings.getListAdapter()).notifyDataSetChanged();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		resources = getResources();
		Intent serviceIntent = new Intent("ru.SybeNia.services.CallListService");
		// Flags 0 omit BIND_AUTO_CREATE, so the binding connects only once the service is running
		// by other means.
		bindService(serviceIntent, serviceConnection, 0);
		// The order of these add calls is the order of rows on screen.
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_onboot,
			R.string.refresh_onboot_summary,
			R.string.refresh_onboot_duration,
			R.string.duration_sec, true, 0));
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_incall,
			R.string.refresh_incall_summary,
			R.string.refresh_incall_duration,
			R.string.duration_sec, false, 0));
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_outcall,
			R.string.refresh_outcall_summary,
			R.string.refresh_outcall_duration,
			R.string.duration_sec, true, 0));
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_insms,
			R.string.refresh_insms_summary,
			R.string.refresh_insms_duration,
			R.string.duration_sec, false, 0));
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_outsms,
			R.string.refresh_outsms_summary,
			R.string.refresh_outsms_duration,
			R.string.duration_sec, true, 0));
		items.add(new RefreshSetting(
			this,
			R.layout.refresh2,
			R.string.pr_refresh_internet,
			R.string.refresh_internet_summary,
			R.string.refresh_internet_duration,
			R.string.duration_sec, false, 0));
		// Takes 24:00 and 06:00 as millisecond values.
		items.add(new RefreshSixClockSetting(
			this,
			hoursMinutesToMillis(24, 0),
			hoursMinutesToMillis(6, 0)));
		RefreshSettingsAdapter adapter = new RefreshSettingsAdapter(this, this);
		setListAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0: {
			LayoutInflater inflater = getLayoutInflater();
			// The picker dialog is built from editingItem at creation time; initPicker loads that
			// item's value into the picker.
			View picker = inflater.inflate(
				R.layout.number_picker_pref,
				(ViewGroup) findViewById(R.id.layout_picker));
			NumberPicker np = (NumberPicker) picker.findViewById(R.id.pref_num_picker);
			editingItem.initPicker(np);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(picker);
			// The dialog cannot be cancelled with Back, so it closes only through the save or
			// cancel button.
			builder.setCancelable(false);
			builder.setPositiveButton(
				android.R.string.yes,
				new PickerSaveClickListener(this, np));
			builder.setNegativeButton(
				android.R.string.cancel,
				new DialogCancelListener(this));
			result = builder.create();
			break;
		}
		case 1: {
			long startTime = ((RefreshSixClockSetting) editingItem).startTime.getTime();
			// Splits the stored start time into picker fields. For example, 21,600,000 ms gives 6
			// and 0, and the final true selects 24-hour mode.
			int hours = (int) (startTime / DateUtils.HOUR_IN_MILLIS);
			int minutes = (int) (startTime % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
			result = new TimePickerDialog(
				this,
				timeSetListener,
				hours,
				minutes,
				true);
			break;
		}
		}
		if (result != null) {
			// Each dialog gets a dismiss listener that knows its id.
			result.setOnDismissListener(new SettingsDialogDismissListener(this, id));
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try {
			// unbindService throws when the connection is not registered, so a failure here is
			// only logged.
			unbindService(serviceConnection);
		} catch (Throwable e) {
			Log.w(TAG, "Failed to unbind from the service", e);
		}
	}
}

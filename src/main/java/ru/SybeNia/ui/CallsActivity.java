/*
 * Calls tab: shows the service's call records through CallsAdapter and turns a tap on a row into a
 * phone call, an SMS compose screen or a context menu, depending on the ItemAction preference. The
 * service handle is copied from the parent StartActivity by attachService, not bound here. A
 * receiver for the ADD_CALL and CONNECT_SERVICE actions is registered in onCreate and released in
 * onDestroy. handleItemClick stores the tapped record in selectedItem, which onContextItemSelected
 * reads afterwards.
 */
package ru.SybeNia.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ru.SybeNia.CallData;
import ru.SybeNia.CallListApi;
import ru.SybeNia.CallParcelable;
import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.R;

public class CallsActivity extends ListActivity
{
	static final String TAG = CallsActivity.class.getSimpleName();
	/**
	 * Copied from StartActivity by attachService and null until then; each use checks for null.
	 */
	CallListApi service = null;
	private BroadcastReceiver receiver = new CallsBroadcastReceiver(this);
	private AdapterView.OnItemClickListener itemClickListener = new CallItemClickListener(this);
	/**
	 * Record from the latest tap. It is null when the lookup failed or the action preference
	 * matched neither known option.
	 */
	private CallData selectedItem = null;

	/**
	 * A null or empty number only shows a toast. ACTION_CALL places the call directly, which needs
	 * the CALL_PHONE permission.
	 */
	private void dial(String phone)
	{
		if (phone == null || phone.length() <= 0) {
			Toast.makeText(
				this,
				getResources().getString(R.string.phone_empty),
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Returns the service's last error text, "" when no service is attached, or the
	 * RemoteException message (which may be null) when the call itself fails.
	 */
	final String getLastError()
	{
		String result = "";
		try {
			if (service != null)
				result = service.getLastError();
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to GetLastError", e);
			result = e.getMessage();
		}
		return result;
	}

	/**
	 * A null or empty number only shows a toast. An smsto: URI opens a compose screen addressed to
	 * the number; nothing is sent here.
	 */
	private void sendSms(String phone)
	{
		if (phone == null || phone.length() <= 0) {
			Toast.makeText(
				this,
				getResources().getString(R.string.phone_empty),
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone));
		startActivity(intent);
	}

	/**
	 * Works only while this activity is hosted as a tab of StartActivity, because getParent is
	 * cast to it. The list is refreshed so rows reflect the new service.
	 */
	static void attachService(CallsActivity activity)
	{
		activity.service = ((StartActivity) activity.getParent()).service;
		activity.refreshList();
	}

	final void refreshList()
	{
		((CallsAdapter) this.getListAdapter()).notifyDataSetChanged();
	}

	protected final void handleItemClick(int position)
	{
		selectedItem = null;
		try {
			if (service != null) {
				// Example: with 5 unseen calls, position 0 fetches index 4 and position 4 fetches
				// index 0.
				int count = service.getUnseenCount();
				// items are displayed in reverse order
				CallParcelable call = service.getCall(count - position - 1);
				if (call != null)
					selectedItem = call.getData();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to get item", e);
			String lastError = getLastError();
			Toast.makeText(
				this,
				e.getMessage() + " " + lastError,
				Toast.LENGTH_LONG).show();
		}
		if (selectedItem != null) {
			SharedPreferences prefs = SybeNiaApp.getPrefs();
			String dflt = getString(R.string.pr_item_call);
			String action = prefs.getString("ItemAction", dflt);
			// The default action dials for types 0 to 3 and opens SMS for types 4 and 5. Any other
			// type does nothing.
			if (action.equals(dflt)) {
				int type = selectedItem.getType();
				String phone = (String) selectedItem.get("phone");
				if (phone == null || phone.length() <= 0) {
					Toast.makeText(
						this,
						getResources().getString(R.string.phone_empty),
						Toast.LENGTH_LONG).show();
				} else {
					switch (type) {
					case 0:
					case 2:
					case 1:
					case 3:
						dial(phone);
						break;
					case 4:
					case 5:
						sendSms(phone);
						break;
					}
				}
			} else if (action.equals(getString(R.string.pr_item_contextmenu))) {
				int type = selectedItem.getType();
				switch (type) {
				case 0:
				case 2:
				case 1:
				case 3:
				case 4:
				case 5:
					// The list is registered only around openContextMenu, so a long press on it
					// does not open the menu on its own.
					ListView list = getListView();
					registerForContextMenu(list);
					openContextMenu(list);
					unregisterForContextMenu(list);
					break;
				}
			} else selectedItem = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Reads the selectedItem that handleItemClick set just before opening this menu.
		String phone = (String) selectedItem.get("phone");
		if (phone == null || phone.length() <= 0) {
			Toast.makeText(
				this,
				getResources().getString(R.string.phone_empty),
				Toast.LENGTH_LONG).show();
			return true;
		}
		switch (item.getItemId()) {
		case R.id.pm_call:
			dial(phone);
			break;
		case R.id.pm_sms:
			sendSms(phone);
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CallsAdapter adapter = new CallsAdapter(this, this);
		setListAdapter(adapter);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ru.SybeNia.action.ADD_CALL");
		filter.addAction("ru.SybeNia.action.CONNECT_SERVICE");
		// The receiver stays registered for the activity's whole lifetime and is unregistered in
		// onDestroy.
		registerReceiver(receiver, filter);
		final ListView list = getListView();
		list.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}
}

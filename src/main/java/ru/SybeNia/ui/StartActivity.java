/*
 * Main screen that hosts the calls and settings tabs. It owns the service binding, the last known
 * balance and the balance-change dialog state that the listener classes read and write. onResume
 * starts and binds the call-list service. postBalanceUpdate runs a BalanceUpdater on uiHandler,
 * which updates balance and balanceDelta and may show dialog 0. That dialog's choice, confirm,
 * show and dismiss listeners track selectedChoice, the countdown thread and balanceDialog.
 */
package ru.SybeNia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import ru.SybeNia.CallListApi;
import ru.SybeNia.CallListListenerStub;
import ru.SybeNia.R;

public class StartActivity
	extends Activity
{
	static final String TAG = StartActivity.class.getSimpleName();
	private LocalActivityManager activityManager;
	TextView ussdResultView = null;
	/**
	 * Static so the last result text outlives this activity instance; BalanceUpdater writes it and
	 * onResume shows it again.
	 */
	static String ussdResult = "";
	Handler uiHandler;
	RefreshThread countdownThread;
	/**
	 * -9999.0 is the same no-value marker that BalanceUpdater compares against.
	 */
	double balance = -9999.0;
	/**
	 * Public so the calls tab can copy it through getParent in attachService.
	 */
	public CallListApi service = null;
	boolean bound = false;
	CallListListenerStub callback = new BundleActionListener(this);
	private ServiceConnection serviceConnection = new StartServiceConnection(this);
	/**
	 * -1 means no option chosen; set by onCreateDialog and BalanceChoiceListener and read by
	 * BalanceConfirmListener.
	 */
	int selectedChoice = -1;
	/**
	 * Signed change of the last balance update. A negative value selects the write-off text, and
	 * zero or positive selects the receipt text.
	 */
	double balanceDelta = 0.0;
	Dialog balanceDialog = null;
	/**
	 * Set to 20 each time dialog 0 is built and shown on its positive button.
	 */
	int countdown;
	final Handler balanceHandler = new CountdownHandler(this);

	/**
	 * The window's active state is captured now, when posting, not when the update runs. uiHandler
	 * must already exist, so this may only run after onCreate.
	 */
	static void postBalanceUpdate(StartActivity activity, Bundle bundle)
	{
		boolean active = activity.getWindow().isActive();
		activity.uiHandler.post(new BalanceUpdater(activity, bundle, active));
	}

	/**
	 * Returns "" without a service, the service's error text, or the RemoteException message when
	 * the call fails.
	 */
	private String getLastError()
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		uiHandler = new Handler();
		ussdResultView = (TextView) findViewById(R.id.ussd_result);
		// An empty shared result is replaced with the ussd_result resource text before it is
		// displayed.
		if (ussdResult.length() == 0) {
			ussdResult = this.getResources().getString(R.string.ussd_result);
		}
		ussdResultView.setText(ussdResult);
		Button refreshButton = (Button) findViewById(R.id.button);
		refreshButton.setOnClickListener(new RefreshBalanceClickListener(this));
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		// The manager is set up and dispatchCreate is called before any tab is added, because the
		// tab contents are activities. onPause, onResume and onDestroy forward their lifecycle
		// events to it.
		activityManager = new LocalActivityManager(this, false);
		tabHost.setup(activityManager);
		activityManager.dispatchCreate(savedInstanceState);
		Resources res = getResources();
		{
			Intent intent = new Intent().setClass(this, CallsActivity.class);
			TabHost.TabSpec spec = tabHost
				.newTabSpec("calls")
				.setIndicator(
					res.getString(R.string.tab_calls),
					res.getDrawable(R.drawable.ic_tab_calls))
				.setContent(intent);
			tabHost.addTab(spec);
		}
		{
			Intent intent = new Intent().setClass(this, SettingsActivity.class);
			TabHost.TabSpec spec = tabHost
				.newTabSpec("settings")
				.setIndicator(
					res.getString(R.string.tab_settings),
					res.getDrawable(R.drawable.ic_tab_settings))
				.setContent(intent);
			tabHost.addTab(spec);
		}
		// The calls tab opens first.
		tabHost.setCurrentTab(0);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id) {
		case 0: {
			CharSequence[] choices = new CharSequence[2];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.balance_dialog_title);
			Resources res = getResources();
			String pattern = res.getString(R.string.balance_format);
			java.text.NumberFormat formatter = new DecimalFormat(pattern);
			String amount = formatter.format(balanceDelta);
			if (balanceDelta < 0.0) {
				pattern = res.getString(R.string.balance_add_writeoff);
			} else {
				pattern = res.getString(R.string.balance_add_receipt);
			}
			choices[0] = String.format(pattern, amount);
			choices[1] = res.getString(R.string.balance_add_tolist);
			// Matches the row preselected below, so confirming without a tap records option 0.
			selectedChoice = 0;
			builder.setSingleChoiceItems(
				choices,
				0,
				new BalanceChoiceListener(this));
			builder.setPositiveButton(
				android.R.string.yes,
				new BalanceConfirmListener(this));
			builder.setNegativeButton(
				android.R.string.cancel,
				new BalanceCancelListener(this));
			builder.setCancelable(false);
			result = builder.create();
			result.setOnDismissListener(new DialogDismissListener(this));
			result.setOnShowListener(new DialogShowListener(this));
			// The dialog is shown inside onCreateDialog so its positive button exists for
			// findViewById. The label then reads the yes text followed by " (20)".
			result.show();
			countdown = 20;
			{
				Button button = (Button) result.findViewById(android.R.id.button1);
				if (button != null) {
					String baseValue = res.getString(android.R.string.yes);
					button.setText(baseValue + " (" + countdown + ")");
				}
			}
			// Kept so other code can reach the open dialog; DialogDismissListener sets this back
			// to null.
			balanceDialog = result;
			break;
		}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Passes whether the activity is finishing to the hosted tab activities.
		activityManager.dispatchDestroy(isFinishing());
		try {
			if (service != null) {
				// Unregistered under its toString key before unbinding. A failure here is logged
				// and the service is still unbound.
				try {
					service.unregisterListener(callback.toString(), callback);
				} catch (RemoteException e) {
					Log.w(TAG, "Failed to unregister the listener", e);
				}
			}
			unbindService(serviceConnection);
			// Cleared so a later check sees the activity as unbound.
			bound = false;
			service = null;
		} catch (Throwable e) {
			Log.w(TAG, "Failed to unbind from the service", e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.mn_backup: {
			boolean result = false;
			try {
				// result stays false when no service is bound or the call throws, and the toast
				// then shows the error text from getLastError.
				if (service != null)
					result = service.backup();
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to backup", e);
				String lastError = getLastError();
				if (lastError.length() == 0) lastError = e.getMessage();
			}
			Resources r = getResources();
			String msg;
			if (result) {
				msg = r.getString(R.string.successful_backup);
			} else {
				String lastError = getLastError();
				msg = r.getString(R.string.error_backup) + " " + lastError;
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.mn_about: {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.mn_exit: {
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		activityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding is tried on every resume until the connection provides the service. startService
		// keeps the service running apart from this binding, and bind flags 0 rely on that.
		if (service == null) {
			Intent startServiceIntent = new Intent(
				"ru.SybeNia.services.CallListService");
			startService(startServiceIntent);
			bindService(startServiceIntent, serviceConnection, 0);
		}
		activityManager.dispatchResume();
		// Shows any result that BalanceUpdater stored while this screen was not in front.
		if (ussdResult.length() > 0 && ussdResultView != null) {
			ussdResultView.setText(ussdResult);
		}
	}
}

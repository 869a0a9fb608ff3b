/*
 * Runs on the UI thread to read the balance from the service and write it into the shared USSD
 * result text. It then decides whether a balance change should open dialog 0. The value -9999.0 is
 * the default for both the bundle's OLD_BALANCE and the activity's balance, and the same value
 * returned by the service skips the whole update.
 */
package ru.SybeNia.ui;

import android.os.Bundle;
import android.util.Log;

import ru.SybeNia.R;

final class BalanceUpdater
	implements Runnable
{
	private StartActivity activity;
	private final Bundle bundle;
	private final boolean shouldShowDialog;

	BalanceUpdater(
		StartActivity activity,
		Bundle bundle,
		boolean shouldShowDialog)
	{
		this.activity = activity;
		this.bundle = bundle;
		this.shouldShowDialog = shouldShowDialog;
	}

	public final void run()
	{
		try {
			if (activity.service != null) {
				double newbalance = activity.service.getBalance();
				double oldbalance = bundle.getDouble("OLD_BALANCE", -9999.0);
				if (newbalance != -9999.0) {
					StartActivity.ussdResult = activity
						.getResources()
						.getString(R.string.ussd_result)
						+ " " + String.valueOf(newbalance);
					if (activity.ussdResultView != null) {
						activity.ussdResultView
							.setText(StartActivity.ussdResult);
					}
					// A change is recorded only when the old balance is present, differs from the
					// new one, and the activity does not already hold the new value. For example,
					// old 100.0 and new 85.5 give a delta of -14.5.
					if (oldbalance != -9999.0 && oldbalance != newbalance
						&& activity.balance != newbalance) {
						activity.balanceDelta = newbalance - oldbalance;
						activity.balance = newbalance;
						// shouldShowDialog is whether the window was active when the update was
						// posted.
						if (shouldShowDialog && activity.balanceDelta != 0.0) {
							activity.showDialog(0, null);
						}
					} else {
						// No usable old value or no change: store the new balance without touching
						// balanceDelta.
						activity.balance = newbalance;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(
				StartActivity.TAG,
				"Error while updating the UI with balance",
				e);
		}
	}
}

/*
 * Handles the balance dialog's positive button by passing the chosen option, delta and new balance
 * to the service's addCall.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;

final class BalanceConfirmListener
	implements android.content.DialogInterface.OnClickListener
{
	private StartActivity activity;

	BalanceConfirmListener(StartActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// A value of -1 means no option is chosen. onCreateDialog presets it to 0, so this only
		// fails if the value was reset.
		if (activity.selectedChoice != -1) {
			try {
				// Without a bound service the confirmation is dropped with no message.
				if (activity.service != null)
					activity.service.addCall(
						activity.selectedChoice,
						-1,
						activity.balanceDelta,
						activity.balance);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(StartActivity.TAG, "Failed to ChangeServiceLog", e);
			}
		}
	}
}

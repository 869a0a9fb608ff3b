/*
 * When the balance dialog is dismissed, sets the countdown thread's state to 0 and dismisses the
 * dialog. It then calls removeDialog(0), so the next showDialog(0) rebuilds it with fresh text,
 * and clears the activity's reference to it.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class DialogDismissListener
	implements android.content.DialogInterface.OnDismissListener
{
	private StartActivity activity;

	DialogDismissListener(StartActivity activity)
	{
		this.activity = activity;
	}

	public final void onDismiss(DialogInterface dialog)
	{
		if (activity.countdownThread != null) {
			activity.countdownThread.state = 0;
		}
		dialog.dismiss();
		activity.removeDialog(0);
		activity.balanceDialog = null;
	}
}

/*
 * Each time the balance dialog is shown, starts a new RefreshThread that uses the activity's
 * balanceHandler. The dismiss listener later sets that thread's state to 0.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class DialogShowListener
	implements android.content.DialogInterface.OnShowListener
{
	private StartActivity activity;

	DialogShowListener(StartActivity activity)
	{
		this.activity = activity;
	}

	public final void onShow(DialogInterface dialog)
	{
		activity.countdownThread = new RefreshThread(
			activity,
			activity.balanceHandler);
		activity.countdownThread.start();
	}
}

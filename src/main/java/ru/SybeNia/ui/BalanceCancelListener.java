/*
 * Handles the balance-change dialog's negative button by cancelling the dialog, so no call is
 * recorded through the service.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class BalanceCancelListener
	implements android.content.DialogInterface.OnClickListener
{
	private StartActivity activity;

	BalanceCancelListener(StartActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}

/*
 * Handles taps on the balance dialog's option list by storing the tapped row index for the confirm
 * handler to use.
 */
package ru.SybeNia.ui;

import android.content.DialogInterface;

final class BalanceChoiceListener
	implements android.content.DialogInterface.OnClickListener
{
	private StartActivity activity;

	BalanceChoiceListener(StartActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.selectedChoice = which;
	}
}

/*
 * Holds references to the icon, text and stopwatch views of one call row, together with the
 * CallsAdapter it belongs to.
 */
package ru.SybeNia.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder 
{
	private CallsAdapter adapter;
	ImageView iconView;
	TextView nameView;
	TextView dateView;
	TextView costView;
	TextView durationView;
	TextView balanceView;
	ImageView stopwatchView;

	ViewHolder(CallsAdapter adapter)
	{
		this.adapter = adapter;
	}
}

package ru.SybeNia.ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one call list row for CallsAdapter.
 */
final class ViewHolder 
{
	private CallsAdapter adapter;
	ImageView iconView;
	TextView titleView;
	TextView summaryView;
	TextView dateView;
	TextView timeView;
	TextView amountView;
	ImageView arrowView;

	ViewHolder(CallsAdapter adapter)
	{
		this.adapter = adapter;
	}
}

/*
 * Adapts RefreshSettings2's items list to the ListView. Each row is inflated from its item's own
 * layout and bound through its SettingRowHolder. Plain RefreshSetting rows are view type 0 and any
 * subclass is type 1, which together with getViewTypeCount of 2 ensures a reused view only goes
 * back to a row of the same kind.
 */
package ru.SybeNia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

final class RefreshSettingsAdapter
	extends BaseAdapter
{
	private RefreshSettings2 settings;
	private LayoutInflater inflater;

	public RefreshSettingsAdapter(RefreshSettings2 settings, Context context)
	{
		super();
		this.settings = settings;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount()
	{
		return settings.items.size();
	}

	public final Object getItem(int position)
	{
		return settings.items.get(position);
	}

	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final int getItemViewType(int position)
	{
		RefreshSetting item = settings.items.get(position);
		return (item.getClass() == RefreshSetting.class) ? 0 : 1;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		SettingRowHolder holder;
		RefreshSetting item = settings.items.get(position);
		// For a new view the item creates the holder. For a reused view the holder is read from
		// its tag, and the summary tag is pointed at the current item so getSettingFromView
		// returns the row now shown.
		if (convertView == null) {
			convertView = inflater.inflate(item.layoutRes, null);
			holder = item.createHolder(convertView);
		} else {
			holder = (SettingRowHolder) convertView.getTag();
			holder.summary.setTag(item);
		}
		item.bindHolder(holder);
		return convertView;
	}

	@Override
	public final int getViewTypeCount()
	{
		return 2;
	}
}

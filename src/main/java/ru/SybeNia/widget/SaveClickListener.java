/*
 * Save handler for the widget settings screen: it writes the checkbox and radio choices to
 * sybenia_res_prefs, broadcasts a balance request, and returns RESULT_OK with the widget id when
 * one was supplied, then closes the activity.
 */
package ru.SybeNia.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class SaveClickListener implements View.OnClickListener{
	
	private Widget1x1Settings settings;
	
	SaveClickListener(Widget1x1Settings setting){
		settings = setting;
	}
	
	public final void onClick(View v){		
		SharedPreferences srp = settings.getSharedPreferences("sybenia_res_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = srp.edit();
		editor.putBoolean("BackgroundTrans", settings.backgroundCheck.isChecked());
		editor.commit();
		
		editor.putBoolean("RefreshWidget", settings.refreshCheck.isChecked());
		editor.commit();
		
		// The radio choice is stored as a code: 0 for last connection (also used when no radio is
		// checked), 1 for last good connection and 2 for day expense; Widget1x1Settings maps these
		// codes back to radios.
		int extra = 0;
		if(!settings.lastConnectionRadio.isChecked()){
			if(settings.lastGoodConnectionRadio.isChecked())
				extra = 1;
			else if(settings.dayExpenseRadio.isChecked())
				extra = 2;
		}
		
		editor.putInt("Widget1x1Extra", extra);
		editor.commit();
		
		Intent intent = new Intent("ru.SybeNia.action.ASK_BALANCE");
		settings.sendBroadcast(intent);
		
		// Only a valid id yields RESULT_OK; otherwise the RESULT_CANCELED set in onCreate stays in
		// force.
		if(settings.appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
			Intent resultValue = new Intent();
		    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, settings.appWidgetId);
		    settings.setResult(Activity.RESULT_OK, resultValue);
		}
		settings.finish();
	}
}

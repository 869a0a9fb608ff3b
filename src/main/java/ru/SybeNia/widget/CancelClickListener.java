/*
 * Cancel handler for the widget settings screen: it closes the activity with RESULT_CANCELED, so
 * nothing is saved or confirmed.
 */
package ru.SybeNia.widget;

import android.app.Activity;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	
	private Widget1x1Settings settings;
	
	CancelClickListener(Widget1x1Settings setting){
		settings = setting;
	}
	
	public final void onClick(View v){				
		settings.setResult(Activity.RESULT_CANCELED);
		settings.finish();
	}
}

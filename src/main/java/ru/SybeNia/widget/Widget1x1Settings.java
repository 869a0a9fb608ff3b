/*
 * Configuration activity for the 1x1 widget. It reads the widget id from the launching intent and
 * loads the stored background, refresh and extra-data choices into its checkboxes and radios. It
 * then attaches CancelClickListener and SaveClickListener, which read these package-private fields
 * directly to finish or save.
 */
package ru.SybeNia.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import ru.SybeNia.R;

/**
 * Configuration screen for Widget1x1. It edits the same sybenia_res_prefs keys the widget reads.
 */
public class Widget1x1Settings extends Activity {
	
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	CheckBox backgroundCheck, refreshCheck;
	RadioButton lastConnectionRadio, lastGoodConnectionRadio, dayExpenseRadio;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// This is set first, so leaving the screen any way other than Save reports cancellation to
		// the host.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.widget1x1settings);
		
		Bundle extras = getIntent().getExtras();
		// Without extras appWidgetId stays INVALID_APPWIDGET_ID, so Save will not return RESULT_OK.
		if(extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		SharedPreferences srp = getSharedPreferences("sybenia_res_prefs", MODE_PRIVATE);
		backgroundCheck = (CheckBox)findViewById(R.id.cbBackground);
		backgroundCheck.setChecked(srp.getBoolean("BackgroundTrans", false));
		refreshCheck = (CheckBox)findViewById(R.id.cbRefresh);
		refreshCheck.setChecked(srp.getBoolean("RefreshWidget", false));
		
		// Values outside 0..3 become 0; below, 2 and 1 select their radios and any other value
		// checks lastConnectionRadio.
		int extra = srp.getInt("Widget1x1Extra", 0);
		if(!(extra >= 0 && extra <= 3))
			extra = 0;
		
		lastConnectionRadio = (RadioButton)findViewById(R.id.rbLastConnection);
		lastGoodConnectionRadio = (RadioButton)findViewById(R.id.rbLastGoodConnection);
		dayExpenseRadio = (RadioButton)findViewById(R.id.rbDayExpense);
		
		if(extra == 2)
			dayExpenseRadio.setChecked(true);
		else if(extra == 1)
			lastGoodConnectionRadio.setChecked(true);
		else lastConnectionRadio.setChecked(true);
		
		// Both listeners get this activity so they can read its views and call setResult and
		// finish.
		Button cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		Button saveButton = (Button)findViewById(R.id.btnOK);
		saveButton.setOnClickListener(new SaveClickListener(this));
	}
}

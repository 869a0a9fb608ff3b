/*
 * Keeps the USSD preference summary in step with its stored value. The summary is set on resume
 * and again whenever the USSD key changes while the screen is active, with the change listener
 * registered only between onResume and onPause.
 */
package ru.SybeNia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.SybeNia.R;

/**
 * Preferences tab stored in the private sybenia_res_prefs file. The USSD summary shows the current
 * value.
 */
public class SettingsActivity
	extends PreferenceActivity
	implements
	SharedPreferences.OnSharedPreferenceChangeListener	
{
	private Resources resources;
	private EditTextPreference ussdPreference;

	/**
	 * An empty or missing USSD value falls back to the ussd_summary resource text.
	 */
	private void updateUssdSummary()
	{
		SharedPreferences prefs = this
			.getSharedPreferences("sybenia_res_prefs",
				Context.MODE_PRIVATE);
		String s = prefs.getString("USSD", "");
		if (s.length() == 0) {
			s = resources.getString(R.string.ussd_summary);
		}
		ussdPreference.setSummary(s);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		// The file name and mode are set before addPreferencesFromResource, so the preference
		// widgets read and write that file instead of the default shared preferences.
		pm.setSharedPreferencesName("sybenia_res_prefs");
		pm.setSharedPreferencesMode(MODE_PRIVATE);
		this.resources = getResources();
		addPreferencesFromResource(R.xml.preferences);
		// updateUssdSummary uses this preference on every resume, so the XML must define a USSD
		// key.
		this.ussdPreference = (EditTextPreference) getPreferenceScreen()
			.findPreference("USSD");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences prefs = this
			.getSharedPreferences("sybenia_res_prefs",
				Context.MODE_PRIVATE);
		// Unregistering here matches the registration in onResume, so no change callbacks arrive
		// while the screen is paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.updateUssdSummary();
		SharedPreferences prefs = this
			.getSharedPreferences("sybenia_res_prefs",
				Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences,
		String key)
	{
		// Only the USSD key updates the summary; other keys are ignored.
		if (key.equals("USSD")) {
			this.updateUssdSummary();
		}
	}
}

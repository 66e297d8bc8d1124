package com.dorrevan.app.module.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pririlix.dorrevan.R;

/**
 * Settings screen of the framework preference classes, for systems before API 11.
 */
public class LegacyPreferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.legacy_preferences);
	}
}

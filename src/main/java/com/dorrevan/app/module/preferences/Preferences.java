/*
 * Settings screen that places one of three preference fragments in R.id.fragment_placeholder,
 * chosen in onCreate from the launching intent's action: no action gives the main screen, the
 * advanced and experimental actions give their screens with a matching toolbar title, and the
 * clear-caches action empties several caches, shows a snackbar, then opens the experimental
 * screen. Each fragment inflates its own XML, paints a darker background, pads its list for window
 * insets, and keeps ListPreference summaries showing the chosen entry. Summaries are refreshed in
 * bulk in onResume and per key through a listener registered in onResume and removed in onPause.
 */
package com.dorrevan.app.module.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.services.AddressService;
import com.pririlix.sunsurveyorcore.services.AltitudeService;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.app.AppState;
import com.dorrevan.app.util.WindowInsets;
import logging.AppLog;

@SuppressLint("NewApi")
public class Preferences extends AppCompatActivity {
	/**
	 * Matched by string equality in onCreate; an intent opening a specific screen must carry one
	 * of these exact strings.
	 */
	private static final String ACTION_PREFS_ADVANCED = "com.dorrevan.prefs.PREFS_ADVANCED";
	private static final String ACTION_PREFS_EXPERIMENTAL = "com.dorrevan.prefs.PREFS_EXPERIMENTAL";
	private static final String ACTION_PREFS_CLEAR_CACHES = "com.dorrevan.prefs.PREFS_CLEAR_CACHES";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView so the window draws behind the system
		// bars; the insets listener at the end of onCreate then pads the toolbar out from under
		// them.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferences_v11);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		// setSupportActionBar has just installed the toolbar, so the action bar is present; the up
		// arrow it shows comes back as android.R.id.home in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Retrieve setting from intent launcher, if any
		String action = getIntent().getAction();

		// With no action the main screen is shown. An action not among the three leaves mode at
		// -1, which matches no case below, so no fragment is placed and the title is unchanged.
		if (action != null) {
			// Local final ints set from constants are constant expressions, which is what lets
			// them be case labels in the second switch.
			final int advancedSettingsMode = 0;
			final int prefsClearCachesMode = 1;
			final int prefsExperimentalMode = 2;

			int mode = -1;

			switch (action) {
				case ACTION_PREFS_ADVANCED:
					mode = advancedSettingsMode;
					break;
				case ACTION_PREFS_CLEAR_CACHES:
					mode = prefsClearCachesMode;
					break;
				case ACTION_PREFS_EXPERIMENTAL:
					mode = prefsExperimentalMode;
					break;
			}

			switch (mode) {
				case advancedSettingsMode:
					getSupportActionBar().setTitle(R.string.preference_title_screen_advanced_settings);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_placeholder, new AdvancedPreferencesFragment())
							.commit();

					break;
				case prefsClearCachesMode:
					// Calls clearCache on FormatUtil, AddressService, TimezoneService and
					// AltitudeService and clearCaches on AppState before the snackbar confirms
					// with the clear-caches title text. Unlike the other two branches, the toolbar
					// title is not set here.
					FormatUtil.clearCache();
					AddressService.clearCache();
					TimezoneService.clearCache();
					AltitudeService.clearCache();
					AppState.getInstance().clearCaches();

					Snackbar.make(findViewById(android.R.id.content),
							R.string.preference_title_clear_caches,
							Snackbar.LENGTH_LONG)
							.show();

					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_placeholder, new ExperimentalPreferencesFragment())
							.commit();

					break;
				case prefsExperimentalMode:
					getSupportActionBar().setTitle(R.string.preference_category_experimental);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_placeholder, new ExperimentalPreferencesFragment())
							.commit();

					break;
			}
		} else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_placeholder, new MainPreferencesFragment())
					.commit();
		}

		WindowInsets.configureWindow(this);

		// Pads only the toolbar and returns the insets unconsumed, so the fragment views below
		// still receive them for their own listeners.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
			WindowInsets.applyToolbarInsets(toolbar, insets);
			return insets;
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow acts, finishing this activity; returning true for every item reports
		// all selections as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Main screen built from R.xml.preferences; the experimental and advanced fragments below
	 * repeat its logic with their own XML.
	 */
	public static class MainPreferencesFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater,
				@Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			// super builds the root view holding the preference list; it is recoloured and given
			// an insets listener before being returned.
			View view = super.onCreateView(inflater, container, savedInstanceState);

			AppLog.log("Preferences: view class: " + view.getClass().getSimpleName());

			// Resources.getColor without a theme argument is the deprecated form, hence the
			// warning suppression.
			view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

			// Once the list exists the insets go to it through applyListInsets; before that the
			// root view is padded instead. Insets are returned unconsumed.
			ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
				RecyclerView recyclerView = getListView();
				if (recyclerView != null) {
					WindowInsets.applyListInsets(recyclerView, insets);
				} else {
					WindowInsets.applyInsets(v, insets);
				}

				return insets;
			});

			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {
			// Removed before super.onPause, pairing with the registration in onResume so summaries
			// change only while the screen is in the foreground.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {
			super.onResume();

			// Registered after super.onResume, then every summary is refreshed, since values may
			// have changed while no listener was registered.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// Try and update all the summary text to reflect latest changes
			// noinspection deprecation
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				// noinspection deprecation
				androidx.preference.Preference preference = getPreferenceScreen().getPreference(i);

				// Only one level of grouping is walked: a group's direct children get an update,
				// but children of a group nested inside it do not.
				if (preference instanceof PreferenceGroup) {
					PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

					for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
						androidx.preference.Preference singlePref = preferenceGroup.getPreference(j);
						updateListSummary(singlePref, singlePref.getKey());
					}
				}
				else {
					updateListSummary(preference, preference.getKey());
				}
			}
		}

		@SuppressWarnings({"unchecked", "deprecation"})
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// findPreference returns null for a key not on this screen, such as
			// info_panel_setup_key, and updateListSummary then does nothing.
			updateListSummary(findPreference(key), key);
		}

		private void updateListSummary(androidx.preference.Preference preference, String preferenceName) {
			if (preference == null) {
				return;
			}

			// Only list preferences change: getEntry gives the label matching the stored value,
			// e.g. entries Metric and Imperial with values m and i and a stored i give the summary
			// Imperial; a stored value not among the values gives a null entry and clears the
			// summary.
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;

				listPreference.setSummary(listPreference.getEntry());
			}
		}
	}

	/**
	 * Screen built from R.xml.preferences_experimental, opened by both the experimental and the
	 * clear-caches actions; its view setup, listener pairing and summary refresh match
	 * MainPreferencesFragment.
	 */
	public static class ExperimentalPreferencesFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences_experimental, rootKey);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater,
				@Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);

			view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

			ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
				RecyclerView recyclerView = getListView();
				if (recyclerView != null) {
					WindowInsets.applyListInsets(recyclerView, insets);
				} else {
					WindowInsets.applyInsets(v, insets);
				}

				return insets;
			});

			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {
			super.onResume();

			// Registration here and removal in onPause keep this fragment from handling changes
			// while paused.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// Try and update all the summary text to reflect latest changes
			// noinspection deprecation
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				// noinspection deprecation
				androidx.preference.Preference preference = getPreferenceScreen().getPreference(i);

				if (preference instanceof PreferenceGroup) {
					PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

					for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
						androidx.preference.Preference singlePref = preferenceGroup.getPreference(j);
						updateListSummary(singlePref, singlePref.getKey());
					}
				}
				else {
					updateListSummary(preference, preference.getKey());
				}
			}
		}

		@SuppressWarnings({"unchecked", "deprecation"})
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keys not defined in preferences_experimental give a null preference and are ignored.
			updateListSummary(findPreference(key), key);
		}

		private void updateListSummary(androidx.preference.Preference preference, String preferenceName) {
			if (preference == null) {
				return;
			}

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;

				listPreference.setSummary(listPreference.getEntry());
			}
		}
	}

	/**
	 * Screen built from R.xml.preferences_advanced, opened only by the advanced action; otherwise
	 * it behaves like MainPreferencesFragment.
	 */
	public static class AdvancedPreferencesFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences_advanced, rootKey);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater,
				@Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);

			view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

			ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
				RecyclerView recyclerView = getListView();
				if (recyclerView != null) {
					WindowInsets.applyListInsets(recyclerView, insets);
				} else {
					WindowInsets.applyInsets(v, insets);
				}

				return insets;
			});

			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {
			super.onResume();

			// Same pairing with onPause as the other screens, followed by a full summary refresh
			// of this screen's list preferences.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// Try and update all the summary text to reflect latest changes
			// noinspection deprecation
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				// noinspection deprecation
				androidx.preference.Preference preference = getPreferenceScreen().getPreference(i);

				if (preference instanceof PreferenceGroup) {
					PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

					for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
						androidx.preference.Preference singlePref = preferenceGroup.getPreference(j);
						updateListSummary(singlePref, singlePref.getKey());
					}
				}
				else {
					updateListSummary(preference, preference.getKey());
				}
			}
		}

		@SuppressWarnings({"unchecked", "deprecation"})
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keys not defined in preferences_advanced give a null preference and are ignored.
			updateListSummary(findPreference(key), key);
		}

		private void updateListSummary(androidx.preference.Preference preference, String preferenceName) {
			if (preference == null) {
				return;
			}

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;

				listPreference.setSummary(listPreference.getEntry());
			}
		}
	}

}

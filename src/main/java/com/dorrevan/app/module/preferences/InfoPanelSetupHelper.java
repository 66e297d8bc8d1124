/*
 * Keeps the ordered list of info panels, loaded once from a JSON array in the default shared
 * preferences under info_panel_setup_key and cached on one shared instance. getItems seeds
 * size-dependent defaults on first run, parses the stored text, appends any key from PANE_KEYS the
 * stored list lacks, and saves only when something was appended. setItems swaps the cached list
 * and raises the loaded flag without writing to storage; persistItems is reached only from
 * getItems.
 */
package com.dorrevan.app.module.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLog;

public class InfoPanelSetupHelper {
	/**
	 * Eager single instance; because items lives here, every caller in the process shares one
	 * cached list.
	 */
	private static final InfoPanelSetupHelper INSTANCE = new InfoPanelSetupHelper();

	/**
	 * Set only by setItems; getItems leaves it false even after loading from storage.
	 */
	private boolean loaded = false;
	private List<InfoPanel> items;

	/**
	 * Known panel keys; getItems appends any of these that are missing from the stored list, so a
	 * key added here reaches existing users at the end of their list.
	 */
	public static final String[] PANE_KEYS = new String[] {
		"pane_sun",
		"pane_moon",
		"pane_twilight",
		"pane_sun_moon",
		"pane_golden_blue_hours",
		"pane_moon_phases",
		"pane_solstices_equinoxes",
		"pane_shadow_length",
		"pane_milky_way_position",
		"pane_photo_times",
		"pane_position_search"
	};

	private InfoPanelSetupHelper() {
	}

	@NonNull
	public static InfoPanelSetupHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Converts each panel through toJson into one array and writes it with commit, which blocks
	 * until stored, then logs it with 4-space indentation. A JSONException is logged and
	 * swallowed; if it is raised before commit, nothing is written.
	 */
	private void persistItems(@NonNull Context context, @NonNull List<InfoPanel> items) {
		try {
			JSONArray jsonArray = new JSONArray();

			for (InfoPanel infoPanel : items) {
				JSONObject jsonObject = infoPanel.toJson();

				jsonArray.put(jsonObject);
			}

			PreferenceManager.getDefaultSharedPreferences(context)
					.edit()
					.putString("info_panel_setup_key", jsonArray.toString())
					.commit();

			AppLog.log("InfoPaneSetupHelper.persistItems(): item list:\n" + jsonArray.toString(4));
		} catch (JSONException jsonException) {
			AppLog.log("InfoPaneSetupHelper.persistItems(): error persisting: " + jsonException);
		}
	}

	public List<InfoPanel> getItems(@NonNull Context context) {
		// Loads only while items is null; afterwards, including after setItems, the cached list is
		// returned as is, whatever context is passed.
		if (items == null) {
			items = new ArrayList<>();

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			if (! sharedPreferences.contains("info_panel_setup_key")) {
				// Nothing stored yet: populate the defaults for this screen size and save them
				String defaultPanels;

				// Masking screenLayout keeps only the size class; large and extra-large screens
				// start with sun_moon on and separate sun and moon off, other sizes the reverse.
				int screenSizeMask = context.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;

				if (screenSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| screenSizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// Large and extra-large screens
					defaultPanels = "["
							+ "{\"isActive\":false,\"key\":\"pane_sun\"},"
							+ "{\"isActive\":false,\"key\":\"pane_moon\"},"
							+ "{\"isActive\":true,\"key\":\"pane_sun_moon\"},"
							+ "{\"isActive\":true,\"key\":\"pane_twilight\"},"
							+ "{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},"
							+ "{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},"
							+ "{\"isActive\":true,\"key\":\"pane_photo_times\"},"
							+ "{\"isActive\":true,\"key\":\"pane_milky_way_position\"},"
							+ "{\"isActive\":true,\"key\":\"pane_shadow_length\"},"
							+ "{\"isActive\":true,\"key\":\"pane_moon_phases\"},"
							+ "{\"isActive\":true,\"key\":\"pane_position_search\"}"
							+ "]";
				} else {
					// Smaller screens
					defaultPanels = "["
							+ "{\"isActive\":true,\"key\":\"pane_sun\"},"
							+ "{\"isActive\":true,\"key\":\"pane_moon\"},"
							+ "{\"isActive\":false,\"key\":\"pane_sun_moon\"},"
							+ "{\"isActive\":true,\"key\":\"pane_twilight\"},"
							+ "{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},"
							+ "{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},"
							+ "{\"isActive\":true,\"key\":\"pane_photo_times\"},"
							+ "{\"isActive\":true,\"key\":\"pane_milky_way_position\"},"
							+ "{\"isActive\":true,\"key\":\"pane_shadow_length\"},"
							+ "{\"isActive\":true,\"key\":\"pane_moon_phases\"},"
							+ "{\"isActive\":true,\"key\":\"pane_position_search\"}"
							+ "]";
				}

				// Written before the read below, so the key now exists and these same defaults are
				// parsed now and on later loads.
				sharedPreferences.edit()
						.putString("info_panel_setup_key", defaultPanels)
						.commit();
			}

			// Same content as the smaller-screen defaults; used as the getString fallback and as
			// the list parsed when the stored text fails, so a parse failure gives small-screen
			// defaults on any screen.
			String defaultPanels = "["
					+ "{\"isActive\":true,\"key\":\"pane_sun\"},"
					+ "{\"isActive\":true,\"key\":\"pane_moon\"},"
					+ "{\"isActive\":false,\"key\":\"pane_sun_moon\"},"
					+ "{\"isActive\":true,\"key\":\"pane_twilight\"},"
					+ "{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},"
					+ "{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},"
					+ "{\"isActive\":true,\"key\":\"pane_photo_times\"},"
					+ "{\"isActive\":true,\"key\":\"pane_milky_way_position\"},"
					+ "{\"isActive\":true,\"key\":\"pane_shadow_length\"},"
					+ "{\"isActive\":true,\"key\":\"pane_moon_phases\"},"
                    + "{\"isActive\":true,\"key\":\"pane_position_search\"}"
					+ "]";

			String infoPaneJSON = sharedPreferences.getString(
					"info_panel_setup_key",
					defaultPanels);

			InfoPanel panel;

			try {
				JSONArray jsonArray = new JSONArray(infoPaneJSON);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					panel = InfoPanel.fromJson(jsonObject);

					items.add(panel);
				}

				// Add any known panes missing from the stored list, and save the list if any were added
				boolean persist = false;
				// Example: a stored list of ten panels lacking pane_position_search gets new
				// InfoPanel("pane_position_search", true) as its eleventh entry and is saved;
				// stored keys not in PANE_KEYS, and duplicates, stay untouched.
				for (String paneKey : PANE_KEYS) {
					boolean found = false;

					for (InfoPanel infoPanel : items) {
						String key = infoPanel.getKey();
						found = paneKey.equals(key);

						if (found) {
							break;
						}
					}

					if (! found) {
						items.add(new InfoPanel(paneKey, true));
						persist = true;
					}
				}

				if (persist) {
					persistItems(context, items);
				}
			} catch (JSONException e) {
				AppLog.log("InfoPanelSetupHelper.getItems(): error retrieving " + e);

				try {
					// Drops entries parsed before the failure so the fallback starts empty. The
					// fallback is not saved, so the stored text is parsed again in a new process.
					items.clear();

					JSONArray jsonArray = new JSONArray(defaultPanels);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						panel = InfoPanel.fromJson(jsonObject);

						items.add(panel);
					}
				} catch (JSONException exception2) {
					// If this fails too, items stays non-null, possibly partial, and is cached, so
					// no later call retries.
					AppLog.log("InfoPanelSetupHelper.getItems(): error retrieving, second attempt " + exception2);
				}
			}
		}

		return items;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Stores the caller's list itself, not a copy, and marks it loaded; storage is not updated
	 * here.
	 */
	public void setItems(@NonNull List<InfoPanel> updatedItems) {
		this.items = updatedItems;
		this.loaded = true;
	}
}

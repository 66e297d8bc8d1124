/*
 * Opens the Preferences activity, either plain or with a row's intent, and reads the
 * PreferenceFragmentCompat it places in the placeholder. row() also checks through the package
 * manager that a row's intent resolves back to Preferences, so sub-screens open the same way the
 * app opens them. The tests cover list summaries and a sub-screen title, cache clearing, and the
 * legacy rate row. Service answers arrive through callbacks into one shared slot that await()
 * polls.
 */
package com.dorrevan.app.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dorrevan.app.AppState;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.services.AltitudeService;
import com.pririlix.sunsurveyorcore.services.TimezoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;

import settings.AppSettings;
import webservices.LocalWebServices;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * One slot is shared by both services' callbacks. await() clears it before each request, so
	 * only one request may be in flight at a time.
	 */
	private final Object[] answer = new Object[1];

	private static PreferenceFragmentCompat open(Intent intent) {
		Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	/** The intent of the row, which the manifest resolves to the settings screen. */
	private static Intent row(PreferenceFragmentCompat screen, String key) {
		Intent intent = screen.findPreference(key).getIntent();
		assertEquals(Preferences.class.getName(), screen.getActivity().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent;
	}

	@Test
	public void changedListSettingShowsInItsSummary() {
		PreferenceFragmentCompat main = open(new Intent());
		ListPreference units = main.findPreference("unit_type");
		assertEquals("Metric", units.getSummary());
		// The summary shows the entry's label, not its value: the value imperial shows as
		// Imperial.
		units.setValue("imperial");
		assertEquals("Imperial", units.getSummary());

		// Opened through the row's intent, the sub-screen sets the action bar title to its own
		// title.
		PreferenceFragmentCompat advanced = open(row(main, "screen_advanced"));
		assertEquals(advanced.getString(R.string.preference_title_screen_advanced_settings), ((Preferences) advanced.getActivity()).getSupportActionBar().getTitle());
		assertEquals("High (satellites)", ((ListPreference) advanced.findPreference("location_request_mode")).getSummary());
	}

	@Test
	public void clearCachesEmptiesTheServicesCaches() throws Exception {
		LocalWebServices server = new LocalWebServices(0, new InputStreamReader(LocalWebServices.class.getResourceAsStream("places.csv")));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString(AppSettings.SERVICE_BASE_URL_KEY, server.getBaseUrl()).commit();
		AppSettings.getInstance().update(prefs);
		assertEquals("Europe/Paris", lookups());
		// The first round reaches the server and fills the caches. With the server stopped, the
		// second round still gives the same answers, so they must come from the caches.
		server.stop();
		assertEquals("Europe/Paris", lookups());
		// Sets a time-zone text so the test can show that clearing also empties it.
		AppState.getInstance().setTimezoneText("CET");

		PreferenceFragmentCompat experimental = open(row(open(new Intent()), "screen_experimental"));
		// Opening Preferences with the clear_caches row's intent performs the clearing.
		open(row(experimental, "clear_caches"));

		// Both lookups must now go to the stopped server: the time zone gives NETWORK_ERROR, and
		// lookups() itself requires the elevation to fail as well.
		assertEquals(TimezoneService.Status.NETWORK_ERROR, lookups());
		assertEquals("", AppState.getInstance().getTimezoneText());
	}

	@Test
	public void legacySettingsRateRowOpensTheStoreLink() {
		PreferenceScreen screen = Robolectric.buildActivity(LegacyPreferences.class).setup().get().getPreferenceScreen();
		// The rate row is taken to be the screen's last preference, and its click listener is
		// called directly.
		Preference rate = screen.getPreference(screen.getPreferenceCount() - 1);
		rate.getOnPreferenceClickListener().onPreferenceClick(rate);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(rate.getContext().getString(R.string.link_market_full), started.getDataString());
	}

	/** The elevation and then the time zone of a place near Paris, each from the cache or the server. */
	private Object lookups() throws InterruptedException {
		// Both requests use the same point. The assertion below requires both to succeed or both
		// to fail, and the time-zone answer is returned: either an id String or a Status.
		AltitudeService altitude = new AltitudeService("");
		altitude.setCallback(new AltitudeService.AltitudeCallback() {
			public void onAltitudeUpdated(Double value) { answer[0] = value; }
			public void onAltitudeFailed(AltitudeService.AltitudeError error) { answer[0] = error; }
		});
		Object altitudeAnswer = await(() -> altitude.requestAltitude(48.9, 2.4));
		TimezoneService timezone = new TimezoneService("");
		timezone.setListener(new TimezoneService.Listener() {
			public void onTimezoneChanged(String id) { answer[0] = id; }
			public void onTimezoneFailed(TimezoneService.Status status) { answer[0] = status; }
		});
		Object timezoneAnswer = await(() -> timezone.requestTimezone(48.9, 2.4));
		assertEquals(timezoneAnswer instanceof String, altitudeAnswer instanceof Double);
		return timezoneAnswer;
	}

	/**
	 * Clears the slot, runs the request, and polls up to 500 × 10 ms, idling the main looper so
	 * callbacks posted there run. On timeout it returns null, which passes the type check in
	 * lookups() and fails the caller's equality check.
	 */
	private Object await(Runnable request) throws InterruptedException {
		answer[0] = null;
		request.run();
		for (int i = 0; i < 500 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer[0];
	}
}

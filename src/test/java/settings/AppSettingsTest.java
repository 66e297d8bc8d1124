/*
 * Registers the AppSettings instance as a change listener on the default preferences and registers
 * a second listener with AppSettings itself. A single commit of four keys should then show up in
 * the getters, including the fallback for an unknown map type, and as four forwarded change
 * callbacks.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Settings come from the default preferences as they change; unknown values fall back to defaults. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void readsPreferencesAsTheyChange() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppSettings settings = AppSettings.getInstance();
        List<String> changed = new ArrayList<>();
        // update loads the current values first, because only changes made after registration
        // reach settings through the listener.
        settings.update(prefs);
        prefs.registerOnSharedPreferenceChangeListener(settings);
        SharedPreferences.OnSharedPreferenceChangeListener pane = (p, key) -> changed.add(key);
        settings.registerListener(pane);

        // The four keys are changed in one commit; "no such type" is not a known map type.
        prefs.edit().putString("unit_type", "imperial").putString("timezone_mode", "Manual")
                .putString("map_type", "no such type").putBoolean("display_moon_v2", false).commit();

        assertEquals(SettingsValues.UnitSystem.IMPERIAL, settings.getUnitSystem());
        assertEquals(AppSettings.TimezoneMode.Manual, settings.getTimezoneMode());
        // The unknown map type falls back to NORMAL instead of failing.
        assertEquals(SettingsValues.MapTypeOption.NORMAL, settings.getMapType());
        // A DisplaySettings created after the commit reports the moon as off.
        assertFalse(DisplaySettings.create().isMoonEnabled());
        // Each changed key is passed on to the pane listener once, which gives 4.
        assertEquals(4, changed.size());
        // getInstance returns a shared instance, so both registrations are undone to leave it as
        // it was found.
        prefs.unregisterOnSharedPreferenceChangeListener(settings);
        settings.unregisterListener(pane);
    }
}

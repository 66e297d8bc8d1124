/*
 * Keeps one shared settings object on top of the preference store held in DisplaySettings, so the
 * display toggles and the app-wide options below all read the same store. update installs the
 * preferences without notifying anyone, while each change callback replaces them and then forwards
 * the key to every registered listener. Every getter reads the store on each call and falls back
 * to its default while no preferences are installed. Enum options are stored as text and matched
 * to constant names.
 */
package settings;

import android.content.SharedPreferences;

import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings over the default SharedPreferences. MainActivity hands it the preferences
 * (update) and registers it for changes; getters read the current value, with defaults until
 * then. Registered listeners hear each change after it is taken in.
 */
public class AppSettings extends DisplaySettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Where the geocoding, time zone, elevation and Street View metadata requests go.
     */
    public static final String SERVICE_BASE_URL_KEY = "service_base_url";
    /**
     * Created eagerly with the class; the private constructor keeps it the only instance.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    /**
     * Copy-on-write: dispatch iterates a snapshot, so a listener may register or unregister, even
     * itself, during a callback without disturbing the loop.
     */
    private final CopyOnWriteArrayList<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();

    public enum TimezoneMode {
        Autodetect, Local, Manual
    }

    public enum StatusBarMode {
        DEFAULT, NO_MODIFICATION, HIDE_STATUS_BAR, IMMERSIVE
    }

    public enum CompassSensorType {
        ROTATION_VECTOR, MAGNETOMETER, NONE
    }

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public void update(SharedPreferences preferences) {
        // Installs the store only; registered listeners are not called.
        prefs = preferences;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Replaced before forwarding, so listeners that call the getters already see the changed
        // value.
        prefs = preferences;

        for (SharedPreferences.OnSharedPreferenceChangeListener listener : listeners) {
            listener.onSharedPreferenceChanged(preferences, key);
        }
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registering the same listener twice still yields one call per change.
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private String getString(String key, String defaultValue) {
        // A null store means defaults everywhere, as before update has run.
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    /**
     * The constant whose name matches the stored text, ignoring case; the default otherwise.
     */
    private <E extends Enum<E>> E getEnum(String key, E defaultValue) {
        // The default's name doubles as the fallback text, so a missing key resolves to the
        // default itself.
        String value = getString(key, defaultValue.name());

        // Uses getDeclaringClass rather than getClass, since a constant with its own body has an
        // anonymous subclass whose getEnumConstants is null. For example, stored text "immersive"
        // matches IMMERSIVE, while "fast" matches nothing and yields the default.
        for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }

        return defaultValue;
    }

    public SettingsValues.UnitSystem getUnitSystem() {
        return getEnum("unit_type", SettingsValues.UnitSystem.METRIC);
    }

    public boolean isTrueNorth() {
        return getBoolean("gen_use_true_north", true);
    }

    public boolean isTrackingLocation() {
        return getBoolean("app_track_location", true);
    }

    public TimezoneMode getTimezoneMode() {
        return getEnum("timezone_mode", TimezoneMode.Autodetect);
    }

    /**
     * A time zone id, used in Manual mode.
     */
    public String getManualTimezone() {
        // The default is the device's zone at call time, so it follows the device until a zone is
        // stored.
        return getString("timezone_manual", TimeZone.getDefault().getID());
    }

    public boolean isSearchEnabled() {
        return getBoolean("location_search_enabled", true);
    }

    public boolean usesFusedLocation() {
        return getBoolean("location_use_fused", true);
    }

    public SettingsValues.RequestMode getRequestMode() {
        return getEnum("location_request_mode", SettingsValues.RequestMode.HIGH_ACCURACY);
    }

    public boolean isAddressLookupEnabled() {
        return getBoolean("address_lookup_enabled", true);
    }

    /**
     * Elevations looked up for the observer and the map target, and shown.
     */
    public boolean isAltitudeEnabled() {
        return getBoolean("altitude_lookup_enabled", true);
    }

    public StatusBarMode getStatusBarMode() {
        return getEnum("status_bar_mode", StatusBarMode.DEFAULT);
    }

    public SettingsValues.MapTypeOption getMapType() {
        return getEnum("map_type", SettingsValues.MapTypeOption.NORMAL);
    }

    public boolean isShowTraffic() {
        return getBoolean("map_show_traffic", false);
    }

    public boolean isMapToolbarEnabled() {
        return getBoolean("map_toolbar_enabled", false);
    }

    public boolean isShowSavedLocations() {
        return getBoolean("map_show_saved_locations", true);
    }

    public boolean isShowMyLocation() {
        return getBoolean("map_show_my_location", true);
    }

    public CompassSensorType getCompassSensorType() {
        return getEnum("compass_sensor_type", CompassSensorType.ROTATION_VECTOR);
    }

    public boolean isFusedOrientationEnabled() {
        return getBoolean("compass_fused_orientation", true);
    }

    /**
     * Map labels follow the finger while dragging, not only when it settles.
     */
    public boolean isLiveTextUpdateEnabled() {
        return getBoolean("map_live_text_update", true);
    }

    public boolean isAutoRotateEnabled() {
        return getBoolean("app_auto_rotate", true);
    }

    public String getServiceBaseUrl() {
        // Falls back to the built-in base address while the key is unset.
        return getString(SERVICE_BASE_URL_KEY, "https://maps.googleapis.com");
    }
}

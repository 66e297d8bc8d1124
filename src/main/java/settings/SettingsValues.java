package settings;

/**
 * The values of the list settings that several parts of the app read.
 */
public class SettingsValues {

    /**
     * "unit_type": "metric" or "imperial".
     */
    public enum UnitSystem {
        METRIC, IMPERIAL
    }

    public enum MapTypeOption {
        NORMAL, SATELLITE, HYBRID, TERRAIN
    }

    /**
     * How a device fix is asked for: satellites first, or the network first.
     */
    public enum RequestMode {
        HIGH_ACCURACY, BALANCED
    }
}

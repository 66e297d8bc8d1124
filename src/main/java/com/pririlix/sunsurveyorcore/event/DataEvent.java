package com.pririlix.sunsurveyorcore.event;

import android.location.Location;
import android.text.format.Time;

/**
 * What the older screens pass to their views: a type code with the location and time it
 * carries. Types: 0 location changed, 2 time changed, 3 data recalculated, 5 full reload,
 * 6 preferences changed, 7 time only, 14 summary refresh.
 */
public class DataEvent {
    private static final int LOCATION_CHANGED = 0;
    private static final int PREFERENCES_CHANGED = 6;

    public int type;
    /**
     * Who sent it; 1 is the map.
     */
    public int origin;
    public Location location;
    public Location secondaryLocation;
    public Time time;

    public DataEvent(int type) {
        this.type = type;
    }

    public static DataEvent create(Location location, int origin) {
        DataEvent event = new DataEvent(LOCATION_CHANGED);
        event.location = location;
        event.origin = origin;
        return event;
    }

    public static DataEvent preferencesChanged() {
        return new DataEvent(PREFERENCES_CHANGED);
    }
}

package com.pririlix.sunsurveyorcore.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The sun's or the moon's bodies for one day: now, rise, set and (moon) the coming phases. */
public class SkySnapshot {
    private final Map<BodyInfo.BodyType, BodyInfo> bodies = new EnumMap<BodyInfo.BodyType, BodyInfo>(BodyInfo.BodyType.class);
    private final List<BodyInfo> phases = new ArrayList<BodyInfo>();
    private final RiseSetState state;

    SkySnapshot(RiseSetTable table, double latDeg, double lonDeg) {
        state = table.getState();
        for (RiseSetEvent event : table.getEvents()) {
            switch (event.getType()) {
                case NewMoon:
                case FirstQuarter:
                case FullMoon:
                case LastQuarter:
                    phases.add(BodyInfo.of(event, latDeg, lonDeg));
                    break;
                case CurrentSun:
                case Sunrise:
                case Sunset:
                case CurrentMoon:
                case Moonrise:
                case Moonset:
                    bodies.put(BodyInfo.BodyType.valueOf(event.getType().name()), BodyInfo.of(event, latDeg, lonDeg));
                    break;
                default:
                    break;
            }
        }
    }

    /** The body of that type; one with {@code noRise} set when the day has none. */
    public BodyInfo getBody(BodyInfo.BodyType type) {
        BodyInfo body = bodies.get(type);
        return body != null ? body : BodyInfo.of(RiseSetEvent.absent(EventType.valueOf(type.name())), 0, 0);
    }

    public RiseSetState getState() {
        return state;
    }

    /** The principal moon phases of the next four lunations, in time order. */
    public List<BodyInfo> getPhases() {
        return phases;
    }
}

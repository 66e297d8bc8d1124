/*
 * Samples the sun's or moon's altitude every ten minutes over one local day and bisects between
 * neighbouring samples wherever it crosses a threshold. The constructor fills the samples that
 * every search in build reads. build finds rise and set first and takes the day's state from which
 * of them were found. It then adds the sun-only events, the optional marks, the current place and
 * the moon phases, and sorts last. Every entry goes into the list, while the map keeps the first
 * entry of each type for getEvent.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.MoonPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.PositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The sun's or the moon's events over one day, in time order: rise, set and (for the sun) noon,
 * twilights, golden and blue hours; quarter-hour marks; the body's place now; for the moon the
 * principal phases of the next four lunations.
 */
public class RiseSetTable {
    /** Sun's centre at rise and set: 34' refraction and 16' semi-diameter below the horizon. */
    static final double SUN_HORIZON = -0.8333;
    /**
     * Sampling interval; a crossing is found only where two neighbouring samples lie on opposite
     * sides of the threshold.
     */
    private static final long STEP_MS = 10 * 60 * 1000L;
    /**
     * Indexed by quarter % 4, the same value handed to MoonUtil.nextPhase for that search.
     */
    private static final EventType[] PHASES = {EventType.NewMoon, EventType.FirstQuarter, EventType.FullMoon, EventType.LastQuarter};

    private final List<RiseSetEvent> events = new ArrayList<RiseSetEvent>();
    private final Map<EventType, RiseSetEvent> named = new EnumMap<EventType, RiseSetEvent>(EventType.class);
    private RiseSetState state;

    private final boolean moon;
    private final double lat, lon;
    private final float declination;
    private final PositionProvider provider;
    private final long[] times;
    private final double[] altitudes;

    private RiseSetTable(boolean moon, double lat, double lon, float declination, long dayStart, long dayEnd) {
        this.moon = moon;
        this.lat = lat;
        this.lon = lon;
        this.declination = declination;
        provider = moon ? new MoonPositionProvider() : new SunPositionProvider();
        // Ceiling of the day over the step, plus one for the end point: a 24-hour day gives 144 +
        // 1 = 145 samples, and a 25-hour day at a clock change gives 151.
        int n = (int) ((dayEnd - dayStart + STEP_MS - 1) / STEP_MS) + 1;
        times = new long[n];
        altitudes = new double[n];
        for (int i = 0; i < n; i++) {
            times[i] = Math.min(dayStart + i * STEP_MS, dayEnd);
            altitudes[i] = altitude(times[i]);
        }
    }

    /**
     * Builds the table of the local day (in the zone) that holds {@code day}, for a place
     * (east-positive longitude), with the body's place at {@code now} and, if asked, the
     * quarter-hour marks.
     */
    public static RiseSetTable build(boolean moon, double lat, double lon, float declination, TimeZone zone, long day,
                              long now, boolean marks) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();
        // Adding a calendar day rather than 24 hours keeps dayEnd at the next local midnight, so a
        // day with a clock change spans 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = calendar.getTimeInMillis();
        RiseSetTable table = new RiseSetTable(moon, lat, lon, declination, dayStart, dayEnd);
        double horizon = SUN_HORIZON;
        if (moon) {
            // The moon's semi-diameter is 0.2725 of its horizontal parallax asin(6378.14 /
            // distance), with index 3 read in the same unit as that earth radius in kilometres; at
            // 384,400 km this gives about -0.5667 - 0.259 = -0.826 degrees.
            double distance = AstronomyUtil.moonPosition(AstronomyUtil.millisToJulianDate((dayStart + dayEnd) / 2))[3];
            horizon = -0.5667 - 0.2725 * Math.toDegrees(Math.asin(6378.14 / distance));
        }
        RiseSetEvent rise = table.crossing(moon ? EventType.Moonrise : EventType.Sunrise, horizon, true);
        RiseSetEvent set = table.crossing(moon ? EventType.Moonset : EventType.Sunset, horizon, false);
        if (!rise.absent && !set.absent) {
            table.state = RiseSetState.StateNormal;
        } else if (!rise.absent) {
            table.state = RiseSetState.StateNoSet;
        } else if (!set.absent) {
            table.state = RiseSetState.StateNoRise;
        } else {
            // Neither crossing means every sample lies on one side of the horizon, so the first
            // sample decides.
            table.state = table.altitudes[0] > horizon ? RiseSetState.StateAlwaysAbove : RiseSetState.StateAlwaysBelow;
        }
        if (!moon) {
            table.add(table.noon());
            table.crossing(EventType.DawnCivil, -6, true);
            table.crossing(EventType.DawnNautical, -12, true);
            table.crossing(EventType.DawnAstronomical, -18, true);
            table.crossing(EventType.DuskCivil, -6, false);
            table.crossing(EventType.DuskNautical, -12, false);
            table.crossing(EventType.DuskAstronomical, -18, false);
            table.crossing(EventType.GoldenHourMorningEnd, 6, true);
            table.crossing(EventType.GoldenHourEveningBegin, 6, false);
            // Blue hour runs from -6 to -4 degrees, so BlueHourMorningBegin repeats the DawnCivil
            // search and BlueHourEveningEnd repeats the DuskCivil one.
            table.crossing(EventType.BlueHourMorningBegin, -6, true);
            table.crossing(EventType.BlueHourMorningEnd, -4, true);
            table.crossing(EventType.BlueHourEveningBegin, -4, false);
            table.crossing(EventType.BlueHourEveningEnd, -6, false);
        }
        if (marks) {
            // Marks fall every 15 minutes (900000 ms) of elapsed time from midnight: k = 4 is an
            // hour, k = 6 a half hour and k = 5 a quarter hour.
            for (int k = 0; dayStart + k * 900000L < dayEnd; k++) {
                EventType type = k % 4 == 0 ? EventType.Hour : k % 2 == 0 ? EventType.HalfHour : EventType.QuarterHour;
                table.add(table.event(type, dayStart + k * 900000L));
            }
        }
        table.add(table.event(moon ? EventType.CurrentMoon : EventType.CurrentSun, now));
        if (moon) {
            double jd = AstronomyUtil.millisToJulianDate(now);
            // The next principal phase after now: elongation 100 gives quarter 2, so the search
            // begins with full moon. Sixteen searches cover four lunations, each starting from the
            // previous result.
            int quarter = (int) (MoonUtil.getElongation(jd) / 90.0) + 1;
            for (int k = 0; k < 16; k++, quarter++) {
                jd = MoonUtil.nextPhase(jd, quarter % 4);
                table.add(table.event(PHASES[quarter % 4], AstronomyUtil.julianDateToMillis(jd)));
            }
        }
        // Collections.sort is stable, so entries with equal times keep their insertion order, and
        // absent entries, whose time stays 0, sort first.
        Collections.sort(table.events, new Comparator<RiseSetEvent>() {
            @Override
            public int compare(RiseSetEvent a, RiseSetEvent b) {
                return Long.compare(a.getTime(), b.getTime());
            }
        });
        return table;
    }

    private double altitude(long time) {
        return provider.getPosition(AstronomyUtil.millisToJulianDate(time), lat, -lon)[1];
    }

    private RiseSetEvent event(EventType type, long time) {
        return RiseSetEvent.at(type, time, moon, lat, lon, declination);
    }

    private void add(RiseSetEvent event) {
        events.add(event);
        // Later entries of the same type stay only in the list, so for marks getEvent returns
        // midnight's Hour entry.
        if (!named.containsKey(event.getType())) {
            named.put(event.getType(), event);
        }
    }

    /**
     * The first crossing of the altitude in the given direction, refined to about a second, at the
     * side where the body stands at or above the altitude.
     */
    private RiseSetEvent crossing(EventType type, double threshold, boolean rising) {
        for (int i = 0; i + 1 < times.length; i++) {
            // Rising wants the earlier sample below and the later one at or above the threshold;
            // setting wants the reverse. Only the first such pair is used.
            if ((altitudes[i] < threshold) == rising && (altitudes[i + 1] < threshold) != rising) {
                long lo = times[i], hi = times[i + 1];
                // Bisection keeps lo on the earlier side and hi on the later; a full ten-minute
                // bracket reaches under 600 ms after ten halvings.
                while (hi - lo > 1000) {
                    long mid = (lo + hi) / 2;
                    if ((altitude(mid) < threshold) == rising) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                // Returns the end at or above the threshold: hi when rising, lo when setting.
                RiseSetEvent event = event(type, rising ? hi : lo);
                add(event);
                return event;
            }
        }
        RiseSetEvent event = RiseSetEvent.absent(type);
        add(event);
        return event;
    }

    /** Upper transit of the sun: its hour angle passes from negative to positive. */
    private RiseSetEvent noon() {
        for (int i = 0; i + 1 < times.length; i++) {
            // Upper transit is where the hour angle turns from negative to zero or positive; the
            // time returned is the bracket's midpoint.
            if (sunHourAngle(times[i]) < 0 && sunHourAngle(times[i + 1]) >= 0) {
                long lo = times[i], hi = times[i + 1];
                while (hi - lo > 1000) {
                    long mid = (lo + hi) / 2;
                    if (sunHourAngle(mid) < 0) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                return event(EventType.SolarNoon, (lo + hi) / 2);
            }
        }
        return RiseSetEvent.absent(EventType.SolarNoon);
    }

    private double sunHourAngle(long time) {
        double jd = AstronomyUtil.millisToJulianDate(time);
        // Unlike the providers, hourAngle takes the longitude as given, as in ModelUpdates.
        return AstronomyUtil.hourAngle(jd, lon, AstronomyUtil.sunPosition(jd)[0]);
    }

    /** The entry of that type; an entry with {@code absent} set when the table has none. */
    public RiseSetEvent getEvent(EventType type) {
        RiseSetEvent event = named.get(type);
        return event != null ? event : RiseSetEvent.absent(type);
    }

    /** All entries in time order (absent events first). */
    public List<RiseSetEvent> getEvents() {
        return events;
    }

    public RiseSetState getState() {
        return state;
    }
}

package interval;

import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.PositionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An instant (Julian date) where a value crosses its threshold: the start or the end of a window
 * on the wanted side. Searches sample every ten minutes and narrow each crossing down to a second.
 */
public class TimeEvent {
    public enum Direction {
        ABOVE, BELOW
    }

    private static final double STEP = 1.0 / 144.0;
    private static final double PRECISION = 1.0 / 86400.0;

    private interface Curve {
        /** Positive above the threshold. */
        double at(double jd);
    }

    private final double time;
    private final boolean start;

    private TimeEvent(double time, boolean start) {
        this.time = time;
        this.start = start;
    }

    public double getTime() {
        return time;
    }

    /** True where a window on the wanted side opens. */
    public boolean isStart() {
        return start;
    }

    /**
     * Crossings of the provider's zero (the horizon, or an altitude provider's threshold).
     *
     * @param lonDeg          east-positive; the provider takes it negated
     * @param keepOpenWindows with true, a window already open at the search's start or still open
     *                        at its end is closed there; with false only real crossings count
     */
    public static List<TimeEvent> findEvents(final PositionProvider provider, double startJD, int numDays,
                                             final double latDeg, final double lonDeg,
                                             boolean keepOpenWindows, Direction direction) {
        return scan(new Curve() {
            @Override
            public double at(double jd) {
                return provider.getPosition(jd, latDeg, -lonDeg)[1];
            }
        }, startJD, numDays, keepOpenWindows, direction);
    }

    /** Crossings of the moon's illuminated fraction (0..1); windows open at the edges are kept. */
    public static List<TimeEvent> findIlluminationEvents(double startJD, int numDays, final double fraction,
                                                         Direction direction) {
        return scan(new Curve() {
            @Override
            public double at(double jd) {
                return MoonUtil.getIllumination(jd) - fraction;
            }
        }, startJD, numDays, true, direction);
    }

    private static List<TimeEvent> scan(Curve curve, double startJD, int numDays, boolean keepOpenWindows,
                                        Direction direction) {
        int sign = direction == Direction.ABOVE ? 1 : -1;
        double endJD = startJD + numDays;
        List<TimeEvent> events = new ArrayList<>();
        double t0 = startJD;
        boolean in0 = sign * curve.at(t0) > 0;
        if (in0 && keepOpenWindows) {
            events.add(new TimeEvent(startJD, true));
        }
        while (t0 < endJD) {
            double t1 = Math.min(t0 + STEP, endJD);
            boolean in1 = sign * curve.at(t1) > 0;
            if (in1 != in0) {
                double a = t0, b = t1;
                while (b - a > PRECISION) {
                    double m = (a + b) / 2;
                    if ((sign * curve.at(m) > 0) == in0) {
                        a = m;
                    } else {
                        b = m;
                    }
                }
                events.add(new TimeEvent((a + b) / 2, in1));
            }
            t0 = t1;
            in0 = in1;
        }
        if (in0 && keepOpenWindows) {
            events.add(new TimeEvent(endJD, false));
        }
        return events;
    }

    /** The windows between each start and the end after it; an end with no start before it is skipped. */
    public static List<TimeInterval> toIntervals(List<TimeEvent> events) {
        List<TimeInterval> intervals = new ArrayList<>();
        double open = Double.NaN;
        for (TimeEvent event : events) {
            if (event.start) {
                open = event.time;
            } else if (!Double.isNaN(open)) {
                intervals.add(new TimeInterval(open, event.time));
                open = Double.NaN;
            }
        }
        return intervals;
    }

    public static List<TimeInterval> unionEvents(List<TimeEvent> a, List<TimeEvent> b) {
        List<TimeInterval> all = new ArrayList<>(toIntervals(a));
        all.addAll(toIntervals(b));
        Collections.sort(all, (x, y) -> Double.compare(x.getStart(), y.getStart()));
        List<TimeInterval> merged = new ArrayList<>();
        for (TimeInterval next : all) {
            TimeInterval last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && next.getStart() <= last.getEnd()) {
                merged.set(merged.size() - 1, new TimeInterval(last.getStart(), Math.max(last.getEnd(), next.getEnd())));
            } else {
                merged.add(next);
            }
        }
        return merged;
    }

    public static List<TimeInterval> intersectEvents(List<TimeEvent> a, List<TimeEvent> b) {
        return TimeInterval.intersect(toIntervals(a), toIntervals(b));
    }

    public static List<TimeInterval> intersectEventsWithIntervals(List<TimeEvent> events, List<TimeInterval> intervals) {
        return TimeInterval.intersect(toIntervals(events), intervals);
    }

    /**
     * A window from beforeDays ahead of each rising (or, with rising false, setting) event to
     * afterDays past it.
     */
    public static List<TimeInterval> intervalsAroundEvents(List<TimeEvent> events, double afterDays, double beforeDays,
                                                           boolean rising) {
        List<TimeInterval> intervals = new ArrayList<>();
        for (TimeEvent event : events) {
            if (event.start == rising) {
                intervals.add(new TimeInterval(event.time - beforeDays, event.time + afterDays));
            }
        }
        return intervals;
    }
}

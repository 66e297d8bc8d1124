package interval;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed range: of Julian dates in the searches, of azimuth degrees for ofRange. A range whose
 * start is above its end wraps through zero (an azimuth range across north).
 */
public class TimeInterval {
    private final double start;
    private final double end;

    public TimeInterval(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public static TimeInterval ofRange(double min, double max) {
        return new TimeInterval(min, max);
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    /** Length in days for Julian-date ranges. */
    public double getDuration() {
        return end - start;
    }

    public boolean contains(double value) {
        return start <= end ? value >= start && value <= end : value >= start || value <= end;
    }

    /** Overlaps of two lists of ranges, each in time order; the returned list is a new one. */
    public static List<TimeInterval> intersect(List<TimeInterval> a, List<TimeInterval> b) {
        List<TimeInterval> out = new ArrayList<>();
        int i = 0, j = 0;
        while (i < a.size() && j < b.size()) {
            TimeInterval x = a.get(i), y = b.get(j);
            double s = Math.max(x.start, y.start), e = Math.min(x.end, y.end);
            if (s < e) {
                out.add(new TimeInterval(s, e));
            }
            if (x.end < y.end) {
                i++;
            } else {
                j++;
            }
        }
        return out;
    }
}

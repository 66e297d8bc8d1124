package com.pririlix.sunsurveyorcore.model;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.MilkyWayCenterPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.PositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sky of the current app for one place, time and zone: the sun and moon of the day, the
 * solstices and equinoxes of the year and the Milky Way centre. {@link #updateModel} recomputes it
 * and tells every listener.
 */
public class SkyModel {
    public interface ModelListener {
        void onSkyUpdate(SkyModel model);

        /** Called after {@link #onSkyUpdate} when an update brought another place. */
        default void onLocationChanged(SkyModel model) {
        }
    }

    private static final SkyModel instance = new SkyModel();
    private static final long HOUR_MS = 3600000L;

    private final List<ModelListener> listeners = new CopyOnWriteArrayList<ModelListener>();
    private TimeZone timezone = TimeZone.getDefault();
    private Location location;
    private long timeMillis = System.currentTimeMillis();
    private GeomagneticField geomagneticField;
    private State state;
    private Snapshots snapshots;
    private long juneTime, decemberTime, marchTime, septemberTime;

    public static SkyModel getInstance() {
        return instance;
    }

    /** Adds a listener once; when the model has been computed the listener hears it at once. */
    public void addListener(ModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (state != null) {
                listener.onSkyUpdate(this);
            }
        }
    }

    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public String getTimezoneId() {
        return timezone.getID();
    }

    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean hasLocation() {
        return location != null;
    }

    /** The earth's field at the place and time; its declination turns true into magnetic azimuths. */
    public GeomagneticField getGeomagneticInfo() {
        return geomagneticField;
    }

    public String getLatitudeSign() {
        return location != null && location.getLatitude() < 0 ? "-" : "+";
    }

    public String getLongitudeSign() {
        return location != null && location.getLongitude() < 0 ? "-" : "+";
    }

    /** Recomputes the sky for the place and instant in the model's zone, then tells the listeners. */
    public void updateModel(Context context, Location newLocation, long millis) {
        boolean moved = location == null || location.getLatitude() != newLocation.getLatitude()
                || location.getLongitude() != newLocation.getLongitude();
        location = newLocation;
        timeMillis = millis;
        double lat = newLocation.getLatitude(), lon = newLocation.getLongitude();
        geomagneticField = new GeomagneticField((float) lat, (float) lon, (float) newLocation.getAltitude(), millis);
        float declination = geomagneticField.getDeclination();

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        marchTime = sunLongitudeTime(year, 2, 20, 0);
        juneTime = sunLongitudeTime(year, 5, 21, 90);
        septemberTime = sunLongitudeTime(year, 8, 22, 180);
        decemberTime = sunLongitudeTime(year, 11, 21, 270);

        RiseSetTable sun = RiseSetTable.build(false, lat, lon, declination, timezone, millis, millis, false);
        RiseSetTable moon = RiseSetTable.build(true, lat, lon, declination, timezone, millis, millis, false);
        snapshots = new Snapshots(new SkySnapshot(sun, lat, lon), solstice(juneTime, declination),
                solstice(decemberTime, declination), solstice(marchTime, declination), solstice(septemberTime, declination));
        state = new State(new SkyData(milkyWayWindow(lat, lon, millis), milkyWayBodies(lat, lon, millis, declination)),
                new SkySnapshot(moon, lat, lon));

        for (ModelListener listener : listeners) {
            listener.onSkyUpdate(this);
        }
        if (moved) {
            for (ModelListener listener : listeners) {
                listener.onLocationChanged(this);
            }
        }
    }

    private SkySnapshot solstice(long time, float declination) {
        RiseSetTable table = RiseSetTable.build(false, location.getLatitude(), location.getLongitude(), declination,
                timezone, time, time, false);
        return new SkySnapshot(table, location.getLatitude(), location.getLongitude());
    }

    /** The instant the sun's apparent longitude reaches the target, from a first guess (Meeus ch. 27). */
    private long sunLongitudeTime(int year, int month, int day, double target) {
        Calendar guess = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        guess.clear();
        guess.set(year, month, day, 12, 0);
        double jd = AstronomyUtil.millisToJulianDate(guess.getTimeInMillis());
        for (int i = 0; i < 4; i++) {
            jd += 58 * Math.sin(Math.toRadians(target - AstronomyUtil.sunPosition(jd)[2]));
        }
        return AstronomyUtil.julianDateToMillis(jd);
    }

    private static boolean visible(double lat, double lon, long time) {
        double jd = AstronomyUtil.millisToJulianDate(time);
        return new SunPositionProvider().getPosition(jd, lat, -lon)[1] < -18.0
                && new MilkyWayCenterPositionProvider().getPosition(jd, lat, -lon)[1] > -0.5667;
    }

    /**
     * The span in which the centre is above the horizon while the sun is more than 18 degrees
     * down: the one holding the model time, else the next one within a day.
     */
    private SunDetails milkyWayWindow(double lat, double lon, long millis) {
        long step = 600000L, from = millis - 12 * HOUR_MS;
        int n = 36 * 6, now = 12 * 6;
        boolean[] seen = new boolean[n + 1];
        boolean dark = false;
        for (int i = 0; i <= n; i++) {
            seen[i] = visible(lat, lon, from + i * step);
            dark |= i >= now && new SunPositionProvider().getPosition(AstronomyUtil.millisToJulianDate(from + i * step), lat, -lon)[1] < -18.0;
        }
        int start = now;
        while (start > 0 && seen[start] && seen[start - 1]) {
            start--;
        }
        while (start <= n && !seen[start]) {
            start++;
        }
        if (start > n || start > now + 24 * 6) {
            return new SunDetails(dark ? RiseSetState.StateAlwaysBelow : RiseSetState.StateNoRise, 0, 0, bandRotation(lat, lon, millis));
        }
        int end = start;
        while (end < n && seen[end + 1]) {
            end++;
        }
        long rise = start == 0 ? from : edge(lat, lon, from + (start - 1) * step, from + start * step);
        long set = end == n ? from + n * step : edge(lat, lon, from + (end + 1) * step, from + end * step);
        return new SunDetails(RiseSetState.StateNormal, rise, set, bandRotation(lat, lon, millis));
    }

    /** Bisects between an instant out of the window and one in it. */
    private static long edge(double lat, double lon, long out, long in) {
        while (Math.abs(in - out) > 1000) {
            long mid = (in + out) / 2;
            if (visible(lat, lon, mid)) {
                in = mid;
            } else {
                out = mid;
            }
        }
        return in;
    }

    /** Tilt of the galactic plane at the centre: the line between galactic longitudes -5 and +5. */
    public static float bandRotation(double lat, double lon, long millis) {
        double jd = AstronomyUtil.millisToJulianDate(millis);
        double[] a = galacticPlane(-5, jd, lat, lon), b = galacticPlane(5, jd, lat, lon);
        double dAz = AstronomyUtil.normalizeDegrees(b[0] - a[0] + 180) - 180;
        double dx = dAz * Math.cos(Math.toRadians((a[1] + b[1]) / 2)), dy = b[1] - a[1];
        return (float) -Math.toDegrees(Math.atan2(dy, dx));
    }

    /** Horizontal place of a point on the galactic equator (J2000 pole RA 192.85948, Dec 27.12825). */
    public static double[] galacticPlane(double l, double jd, double lat, double lon) {
        double d = Math.toRadians(27.12825), x = Math.toRadians(122.93192 - l);
        double dec = Math.toDegrees(Math.asin(Math.cos(d) * Math.cos(x)));
        double ra = 192.85948 + Math.toDegrees(Math.atan2(Math.sin(x), -Math.sin(d) * Math.cos(x)));
        double[] eq = AstronomyUtil.precess(AstronomyUtil.normalizeDegrees(ra), dec, jd);
        return AstronomyUtil.horizontal(jd, lat, lon, eq[0], eq[1]);
    }

    /** The centre now and at each hour of the next day. */
    private static List<BodyInfo> milkyWayBodies(double lat, double lon, long millis, float declination) {
        PositionProvider provider = new MilkyWayCenterPositionProvider();
        List<BodyInfo> bodies = new ArrayList<BodyInfo>();
        for (int h = 0; h <= 24; h++) {
            long time = millis + h * HOUR_MS;
            bodies.add(new BodyInfo(null, time, provider.getPosition(AstronomyUtil.millisToJulianDate(time), lat, -lon), declination));
        }
        return bodies;
    }

    /** The moon now and the Milky Way. */
    public State getState() {
        return state;
    }

    /** The sun now and on the solstices and equinoxes. */
    public Snapshots getSnapshots() {
        return snapshots;
    }

    public long getJuneTime() {
        return juneTime;
    }

    public long getDecemberTime() {
        return decemberTime;
    }

    public long getMarchTime() {
        return marchTime;
    }

    public long getSeptemberTime() {
        return septemberTime;
    }

    public static class State {
        private final SkyData skyData;
        private final SkySnapshot snapshot;

        State(SkyData skyData, SkySnapshot snapshot) {
            this.skyData = skyData;
            this.snapshot = snapshot;
        }

        public SkyData getSkyData() {
            return skyData;
        }

        /** The moon's day. */
        public SkySnapshot getSnapshot() {
            return snapshot;
        }
    }

    public static class SkyData {
        private final SunDetails sun;
        private final List<BodyInfo> bodies;

        SkyData(SunDetails sun, List<BodyInfo> bodies) {
            this.sun = sun;
            this.bodies = bodies;
        }

        /** The Milky Way centre's visibility window. */
        public SunDetails getSun() {
            return sun;
        }

        /** The Milky Way centre now (first) and hourly over the next day. */
        public List<BodyInfo> getBodies() {
            return bodies;
        }
    }

    public static class Snapshots {
        private final SkySnapshot currentSun, june, december, march, september;

        Snapshots(SkySnapshot currentSun, SkySnapshot june, SkySnapshot december, SkySnapshot march, SkySnapshot september) {
            this.currentSun = currentSun;
            this.june = june;
            this.december = december;
            this.march = march;
            this.september = september;
        }

        public SkySnapshot getCurrentSun() {
            return currentSun;
        }

        public SkySnapshot getJune() {
            return june;
        }

        public SkySnapshot getDecember() {
            return december;
        }

        public SkySnapshot getMarch() {
            return march;
        }

        public SkySnapshot getSeptember() {
            return september;
        }
    }
}

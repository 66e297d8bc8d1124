/*
 * Turns a computed SkyModel and an observer position into ground positions for every map item,
 * writing into a fixed set of MapPoint objects and lists that the getters hand out directly. Each
 * update call first stores the centre and radius that every placement helper reads. It then places
 * the compass points, the sun and moon directions, civil twilight, the hourly paths for the
 * current day and the four season days, and the Milky Way band. Because the same objects are
 * reused, a caller holding one sees its fields change on the next update; isValid tells whether
 * update has run at all.
 */
package mappoints;

import android.location.Location;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.MoonPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.PositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;
import com.google.android.gms.maps.model.LatLng;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.model.SkySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import geo.GeoUtils;

/**
 * Where the sun, moon and Milky Way items of the map lie on the ground around the observer. A
 * direction (compass point, rise, set, twilight, the body now) lies at the radius along its
 * azimuth; a place in the sky (path hours, Milky Way band, the sun's centre) lies along its
 * azimuth at the radius times (90 - altitude) / 90, so the horizon is at the radius and the zenith
 * at the observer. Items below the horizon are not visible.
 */
public class MapPoints {
    /**
     * One hour in milliseconds, the step between path samples.
     */
    private static final long HOUR_MS = 3600000L;
    /** The sun and moon images sit just beyond their direction points. */
    private static final double BITMAP_RADIUS_SCALE = 1.15;

    /**
     * Created once with no location and reused; update overwrites their fields in place.
     */
    private final MapPoint north = point(), south = point(), west = point(), east = point();
    private final MapPoint twilightDawn = point(), twilightDusk = point(), sunRise = point(), sunSet = point();
    private final MapPoint moonRise = point(), moonSet = point(), sunCurrent = point(), sunCenter = point();
    private final MapPoint sunBitmap = point(), moonCurrent = point(), moonBitmap = point();
    /**
     * Cleared and refilled on each update with only the samples above the horizon.
     */
    private final List<MapPoint> sunPath = new ArrayList<MapPoint>(), moonPath = new ArrayList<MapPoint>();
    private final List<MapPoint> juneSolstice = new ArrayList<MapPoint>(), decemberSolstice = new ArrayList<MapPoint>();
    private final List<MapPoint> marchEquinox = new ArrayList<MapPoint>(), septemberEquinox = new ArrayList<MapPoint>();
    private final List<MapPoint> milkyWay = new ArrayList<MapPoint>();
    /**
     * Set at the end of the first update and never cleared; before that every single point has a
     * null location.
     */
    private boolean valid;
    private Date date;
    private Location observer;
    private boolean darkMode;
    private float moonRotation;

    private LatLng center;
    private double radius;

    private static MapPoint point() {
        return new MapPoint(null, false, 0);
    }

    /** Places every item for the model's time around the observer; needs a computed model. */
    public void update(SkyModel model, LatLng observerLocation, double radiusMeters, boolean dark) {
        // Must come first, because place, sky and path all read center and radius.
        center = observerLocation;
        radius = radiusMeters;
        darkMode = dark;
        date = new Date(model.getTimeMillis());
        observer = new Location("MapPoints");
        observer.setLatitude(center.latitude);
        observer.setLongitude(center.longitude);

        direction(north, 0, true);
        direction(east, 90, true);
        direction(south, 180, true);
        direction(west, 270, true);

        SkySnapshot sun = model.getSnapshots().getCurrentSun();
        direction(sunRise, sun.getBody(BodyInfo.BodyType.Sunrise));
        direction(sunSet, sun.getBody(BodyInfo.BodyType.Sunset));
        BodyInfo sunNow = sun.getBody(BodyInfo.BodyType.CurrentSun);
        // The sun's direction marker is always visible, even at night; only its sky and image
        // points depend on altitude.
        direction(sunCurrent, sunNow.getTrueAzimuth(), true);
        sky(sunCenter, sunNow.getTrueAzimuth(), sunNow.getAltitude());
        // Just past the ring: with a 1000 m radius the image sits 1150 m out, and it is shown only
        // while the sun is up.
        place(sunBitmap, sunNow.getTrueAzimuth(), radius * BITMAP_RADIUS_SCALE, sunNow.getAltitude() > 0);

        SkySnapshot moon = model.getState().getSnapshot();
        direction(moonRise, moon.getBody(BodyInfo.BodyType.Moonrise));
        direction(moonSet, moon.getBody(BodyInfo.BodyType.Moonset));
        BodyInfo moonNow = moon.getBody(BodyInfo.BodyType.CurrentMoon);
        direction(moonCurrent, moonNow.getTrueAzimuth(), true);
        place(moonBitmap, moonNow.getTrueAzimuth(), radius * BITMAP_RADIUS_SCALE, moonNow.getAltitude() > 0);
        moonRotation = moonNow.getDrawRotation();

        double lat = center.latitude, lon = center.longitude;
        float declination = model.getGeomagneticInfo().getDeclination();
        // Twilight comes from a table built for the model's instant at this position, using the
        // geomagnetic declination and the model's time zone.
        RiseSetTable table = RiseSetTable.build(false, lat, lon, declination, model.getTimezone(), model.getTimeMillis(), model.getTimeMillis(), false);
        direction(twilightDawn, table.getEvent(EventType.DawnCivil));
        direction(twilightDusk, table.getEvent(EventType.DuskCivil));

        PositionProvider sunPosition = new SunPositionProvider();
        path(sunPath, sunPosition, model, model.getTimeMillis());
        path(moonPath, new MoonPositionProvider(), model, model.getTimeMillis());
        // Each season path is sampled over the local day holding that season's instant, not the
        // current day.
        path(juneSolstice, sunPosition, model, model.getJuneTime());
        path(decemberSolstice, sunPosition, model, model.getDecemberTime());
        path(marchEquinox, sunPosition, model, model.getMarchTime());
        path(septemberEquinox, sunPosition, model, model.getSeptemberTime());

        // Galactic longitude 5 * index: the centre at 0 and 72, the anticentre at 36.
        milkyWay.clear();
        double jd = AstronomyUtil.millisToJulianDate(model.getTimeMillis());
        // 73 samples: longitude 360 repeats longitude 0, so a fully risen band closes on itself.
        for (int i = 0; i <= 72; i++) {
            double[] position = SkyModel.galacticPlane(5 * i, jd, lat, lon);
            // The position holds azimuth, then altitude. Points below the horizon are dropped, and
            // the stored index shows where the band was cut.
            if (position[1] > 0) {
                milkyWay.add(sky(new MapPoint(null, false, i), position[0], position[1]));
            }
        }
        valid = true;
    }

    /**
     * Overwrites the point and returns it, so sky can place a new point inside an add call.
     */
    private MapPoint place(MapPoint point, double azimuth, double distance, boolean visible) {
        point.location = GeoUtils.destination(center, azimuth, distance);
        point.visible = visible;
        return point;
    }

    private void direction(MapPoint point, double azimuth, boolean visible) {
        place(point, azimuth, radius, visible);
    }

    private void direction(MapPoint point, BodyInfo body) {
        // Hidden when the body's noRise flag is set.
        direction(point, body.getTrueAzimuth(), !body.noRise);
    }

    private void direction(MapPoint point, RiseSetEvent event) {
        // Hidden when the event is marked absent.
        direction(point, event.getTrueAzimuth(), !event.absent);
    }

    private MapPoint sky(MapPoint point, double azimuth, double altitude) {
        // Negative altitudes are clamped to 0, so the point rests on the ring but is hidden. With
        // a 1000 m radius, altitude 30 gives 1000*60/90 = 667 m, altitude 90 gives the observer's
        // own spot, and altitude -10 gives 1000 m.
        return place(point, azimuth, radius * (90 - Math.max(0, altitude)) / 90, altitude > 0);
    }

    /** The body at each whole hour (index 0..24) of the model's local day holding the time, while above the horizon. */
    private void path(List<MapPoint> points, PositionProvider provider, SkyModel model, long time) {
        // Local midnight in the model's time zone, starting from the given instant.
        Calendar day = Calendar.getInstance(model.getTimezone());
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        points.clear();
        // 25 samples, hour 0 through hour 24, so both ends of the day are sampled.
        for (int hour = 0; hour <= 24; hour++) {
            double jd = AstronomyUtil.millisToJulianDate(day.getTimeInMillis() + hour * HOUR_MS);
            // Longitude is negated, as the provider expects.
            double[] position = provider.getPosition(jd, center.latitude, -center.longitude);
            if (position[1] > 0) {
                // Only hours with the body above the horizon are kept; index keeps the hour, not
                // the list position.
                points.add(sky(new MapPoint(null, false, hour), position[0], position[1]));
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the shared instance, not a copy; its fields change on each update.
     */
    public MapPoint northPoint() {
        return north;
    }

    public MapPoint southPoint() {
        return south;
    }

    public MapPoint westPoint() {
        return west;
    }

    public MapPoint eastPoint() {
        return east;
    }

    /** Civil dawn: the sun 6 degrees below the horizon, rising. */
    public MapPoint twilightDawnPoint() {
        return twilightDawn;
    }

    public MapPoint twilightDuskPoint() {
        return twilightDusk;
    }

    public MapPoint sunRisePoint() {
        return sunRise;
    }

    public MapPoint sunSetPoint() {
        return sunSet;
    }

    public MapPoint moonRisePoint() {
        return moonRise;
    }

    public MapPoint moonSetPoint() {
        return moonSet;
    }

    public MapPoint sunCurrentPoint() {
        return sunCurrent;
    }

    /** The sun's place in the sky now. */
    public MapPoint sunCenterPoint() {
        return sunCenter;
    }

    public MapPoint sunBitmapPoint() {
        return sunBitmap;
    }

    public MapPoint moonCurrentPoint() {
        return moonCurrent;
    }

    public MapPoint moonBitmapPoint() {
        return moonBitmap;
    }

    /**
     * The live list, rewritten by each update.
     */
    public List<MapPoint> sunPathPoints() {
        return sunPath;
    }

    public List<MapPoint> moonPathPoints() {
        return moonPath;
    }

    public List<MapPoint> juneSolsticePoints() {
        return juneSolstice;
    }

    public List<MapPoint> decemberSolsticePoints() {
        return decemberSolstice;
    }

    public List<MapPoint> marchEquinoxPoints() {
        return marchEquinox;
    }

    public List<MapPoint> septemberEquinoxPoints() {
        return septemberEquinox;
    }

    public List<MapPoint> milkyWayPoints() {
        return milkyWay;
    }

    /**
     * The model's instant at the last update; null before the first.
     */
    public Date getDate() {
        return date;
    }

    /**
     * A location built from the map centre at the last update; null before the first.
     */
    public Location getObserver() {
        return observer;
    }

    /** Light shades for the Milky Way over satellite imagery, grey over the plain map. */
    public boolean isDarkMode() {
        // The dark flag given to the last update.
        return darkMode;
    }

    /** Clockwise rotation of the moon image, degrees. */
    public float getMoonRotation() {
        return moonRotation;
    }
}

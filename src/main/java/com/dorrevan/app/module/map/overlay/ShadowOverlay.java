package com.dorrevan.app.module.map.overlay;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;

import java.util.ArrayList;
import java.util.List;

import geo.GeoUtils;
import mappoints.MapPoint;
import mappoints.MapPoints;
import settings.DisplaySettings;

/**
 * The sun, moon and shadow lines drawn on the map around the observer: the directions of the sun
 * and moon now and at rise and set, the shadow of an object of the set height, and the paths of
 * the day, the solstices and the equinoxes. Its MapPoints are also what the event text overlay
 * labels.
 */
public class ShadowOverlay {
    private static final float LINE_WIDTH = 6f;
    private static final int SHADOW_COLOR = 0xff202020;

    private final Context context;
    private final MapPoints mapPoints = new MapPoints();
    private final DisplaySettings displaySettings = DisplaySettings.create();
    private final List<Polyline> lines = new ArrayList<Polyline>();
    private float objectHeight;
    private LatLng lastObserver;
    private long lastTime;

    public ShadowOverlay(Context context) {
        this.context = context;
    }

    /** Meters; the next update redraws the shadow. */
    public void setObjectHeight(float meters) {
        objectHeight = meters;
        lastObserver = null;
    }

    /** The same instance for the overlay's life. */
    public MapPoints getMapPoints() {
        return mapPoints;
    }

    /**
     * Redraws around the observer out to the radius. Without a forced recompute or a hemisphere
     * crossing, nothing is redone while the observer and the model time stay the same.
     */
    public void update(Context context, SkyModel model, GoogleMap map, LatLng observer, double radiusMeters, boolean recompute, boolean latitudeCrossed, boolean longitudeCrossed) {
        if (model.getState() == null || (!recompute && !latitudeCrossed && !longitudeCrossed
                && observer.equals(lastObserver) && model.getTimeMillis() == lastTime)) {
            return;
        }
        lastObserver = observer;
        lastTime = model.getTimeMillis();
        mapPoints.update(model, observer, radiusMeters, map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE || map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);

        for (Polyline line : lines) {
            line.remove();
        }
        lines.clear();

        if (displaySettings.isSunEnabled()) {
            BodyInfo sun = model.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.CurrentSun);
            ray(map, R.color.sun_current, mapPoints.sunCurrentPoint());
            if (sun.getAltitude() > 0) {
                double length = Math.min(objectHeight * sun.getShadowRatio(), radiusMeters);
                line(map, SHADOW_COLOR, observer, GeoUtils.destination(observer, sun.getTrueAzimuth() + 180, length));
            }
            if (displaySettings.isSunPathEnabled()) {
                path(map, R.color.sun_current, mapPoints.sunPathPoints());
            }
        }
        if (displaySettings.isSunRiseSetEnabled()) {
            ray(map, R.color.sun_rise, mapPoints.sunRisePoint());
            ray(map, R.color.sun_set, mapPoints.sunSetPoint());
        }
        if (displaySettings.isMoonEnabled()) {
            ray(map, R.color.moon_current, mapPoints.moonCurrentPoint());
            if (displaySettings.isMoonPathEnabled()) {
                path(map, R.color.moon_current, mapPoints.moonPathPoints());
            }
        }
        if (displaySettings.isMoonRiseSetEnabled()) {
            ray(map, R.color.moon_rise, mapPoints.moonRisePoint());
            ray(map, R.color.moon_set, mapPoints.moonSetPoint());
        }
        if (displaySettings.isSolsticeEnabled()) {
            path(map, R.color.june_solstice, mapPoints.juneSolsticePoints());
            path(map, R.color.december_solstice, mapPoints.decemberSolsticePoints());
        }
        if (displaySettings.isEquinoxEnabled()) {
            path(map, R.color.march_equinox, mapPoints.marchEquinoxPoints());
            path(map, R.color.september_equinox, mapPoints.septemberEquinoxPoints());
        }
    }

    private void ray(GoogleMap map, int colorId, MapPoint point) {
        if (point.visible) {
            line(map, ContextCompat.getColor(context, colorId), lastObserver, point.location);
        }
    }

    /** Joins the hour points, broken where hours below the horizon lie between. */
    private void path(GoogleMap map, int colorId, List<MapPoint> points) {
        List<LatLng> run = new ArrayList<LatLng>();
        for (int i = 0; i < points.size(); i++) {
            run.add(points.get(i).location);
            if (i == points.size() - 1 || points.get(i + 1).index != points.get(i).index + 1) {
                lines.add(map.addPolyline(new PolylineOptions().addAll(run).color(ContextCompat.getColor(context, colorId)).width(LINE_WIDTH)));
                run = new ArrayList<LatLng>();
            }
        }
    }

    private void line(GoogleMap map, int color, LatLng from, LatLng to) {
        lines.add(map.addPolyline(new PolylineOptions().add(from, to).color(color).width(LINE_WIDTH)));
    }
}

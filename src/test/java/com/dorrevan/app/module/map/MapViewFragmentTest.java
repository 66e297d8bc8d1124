/*
 * Each test first starts a local web-service server and points AppSettings at it. It then puts a
 * fresh MapTargetState in the fragment's static field, fixes the sky model on a Denver observer at
 * one instant, and publishes that position to LocationBroker. MapViewFragment is added to a plain
 * AppCompatActivity that also carries a 1x1 view with the time-machine slider id. Only after the
 * fragment has settled is a listener added that records the status of each later location, so
 * tests count only what their own actions publish. Teardown removes that listener first, then
 * destroys the activity and stops the server.
 */
package com.dorrevan.app.module.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dorrevan.app.module.map.overlay.ShadowOverlay;
import com.dorrevan.app.module.streetview.StreetViewFragment;
import com.dorrevan.app.services.LocationBroker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo.BodyType;
import com.pririlix.sunsurveyorcore.model.SkyModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geo.GeoUtils;
import mappoints.MapPoint;
import mappoints.MapPoints;
import settings.AppSettings;
import webservices.LocalWebServices;

/** Map mode in a plain host: overlays, panning, target lock, Street View. */
@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest {
    /**
     * Statuses are kept in arrival order; failures are not recorded.
     */
    private final List<LocationBroker.LocationStatus> statuses = new ArrayList<>();
    private final LocationBroker.Listener recorder = new LocationBroker.Listener() {
        public void onLocationReceived(Location l, LocationBroker.LocationSource s, LocationBroker.LocationStatus status, String label) {
            statuses.add(status);
        }

        public void onLocationFailed(LocationBroker.LocationSource s, LocationBroker.LocationStatus status) {
        }
    };
    private LocalWebServices server;
    private ActivityController<AppCompatActivity> controller;
    private MapViewFragment fragment;

    private static Location location(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, including delayed
     * posts, without waiting in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void showMap() throws Exception {
        server = new LocalWebServices(0, new InputStreamReader(LocalWebServices.class.getResourceAsStream("places.csv")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppSettings.SERVICE_BASE_URL_KEY, server.getBaseUrl()).commit();
        // AppSettings is refreshed by hand so its copy of the base URL matches the preference just
        // written.
        AppSettings.getInstance().update(prefs);
        // A static field outlives a single test, so a new state keeps one test's target and
        // observer from reaching the next.
        ReflectionHelpers.setStaticField(MapViewFragment.class, "mapState", new MapTargetState());
        Location denver = location(39.7392, -104.9903);
        SkyModel.getInstance().updateModel(RuntimeEnvironment.getApplication(), denver, 1719000000000L);
        // Published before the fragment exists, so Denver is already the broker's last location
        // when the fragment starts.
        LocationBroker.getInstance().publishLocation(denver, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationStatus.INITIAL);
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        View slider = new View(controller.get());
        slider.setId(R.id.time_machine_slider);
        controller.get().addContentView(slider, new ViewGroup.LayoutParams(1, 1));
        fragment = new MapViewFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Lets the fragment's delayed start-up work run before the recorder is attached, so none
        // of it is counted.
        idle(1000);
        LocationBroker.getInstance().addListener(recorder);
    }

    @After
    public void close() {
        LocationBroker.getInstance().removeListener(recorder);
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Initial bearing on the sphere, as the map's projection shows it. */
    private static double bearing(LatLng from, MapPoint point) {
        // θ = atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ). atan2 gives (−180, 180],
        // and adding 360 then taking % 360 maps that to [0, 360). For example, from (0, 0) to (0,
        // 1): Δλ = 1° and φ1 = φ2 = 0, so atan2(sin 1°, 0) = 90. To (0, −1) the result is −90,
        // shown as 270.
        double f1 = Math.toRadians(from.latitude), f2 = Math.toRadians(point.location.latitude);
        double dl = Math.toRadians(point.location.longitude - from.longitude);
        return (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl))) + 360) % 360;
    }

    @Test
    public void overlayPointsLieAtTheCalculatorsAzimuths() {
        // Read through the private field name mShadowOverlay, so renaming that field breaks this
        // test.
        MapPoints points = ((ShadowOverlay) ReflectionHelpers.getField(fragment, "mShadowOverlay")).getMapPoints();
        LatLng observer = MapViewFragment.getMapState().getObserverLocation();
        SkyModel model = SkyModel.getInstance();
        assertTrue(points.isValid());
        // Sunrise and sunset come from the current-sun snapshot and the moon from the state's
        // snapshot. Each must match the bearing of its overlay point within 0.01°.
        assertEquals(model.getSnapshots().getCurrentSun().getBody(BodyType.Sunrise).getTrueAzimuth(), bearing(observer, points.sunRisePoint()), 0.01);
        assertEquals(model.getSnapshots().getCurrentSun().getBody(BodyType.Sunset).getTrueAzimuth(), bearing(observer, points.sunSetPoint()), 0.01);
        assertEquals(model.getState().getSnapshot().getBody(BodyType.CurrentMoon).getTrueAzimuth(), bearing(observer, points.moonCurrentPoint()), 0.01);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0, so each event carries its
        // own down time rather than the gesture's.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void panningPublishesTheMapCentre() {
        View wrapper = fragment.getView().findViewById(R.id.map_wrapper);
        // The finger goes from x 200 to 60 at a fixed y, in seven moves of 20 px. Dragging left
        // moves the camera east, which the final longitude check confirms.
        touch(wrapper, MotionEvent.ACTION_DOWN, 200, 300);
        for (int x = 180; x >= 60; x -= 20) {
            touch(wrapper, MotionEvent.ACTION_MOVE, x, 300);
        }
        touch(wrapper, MotionEvent.ACTION_UP, 60, 300);
        // The camera glides on east after the release; only where it stops is published.
        for (int i = 0; i < 4; i++) {
            LatLng at = fragment.mMap.getCameraPosition().target;
            // Four steps of 0.01° east, 50 ms apart, 0.04° in all.
            fragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(at.latitude, at.longitude + 0.01)));
            idle(50);
        }
        idle(1000);
        LatLng centre = fragment.mMap.getCameraPosition().target;
        // Seven moves and four camera steps must give exactly one MAP_MOVE, and it must be the
        // last status seen.
        assertEquals(1, Collections.frequency(statuses, LocationBroker.LocationStatus.MAP_MOVE));
        assertEquals(LocationBroker.LocationStatus.MAP_MOVE, statuses.get(statuses.size() - 1));
        // The broker's position must equal the resting camera centre to within 1e-9°.
        assertEquals(centre.longitude, LocationBroker.getInstance().getLastLocation().getLongitude(), 1e-9);
        assertTrue(centre.longitude > -104.9903);
    }

    @Test
    public void resumeWithoutAutoRotateKeepsTheShownOrientation() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("app_auto_rotate", false).commit();
        AppSettings.getInstance().update(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        // +land adds the landscape qualifier to the current configuration. With the display turned
        // to 90° and auto-rotate off, the resumed activity must request landscape.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void compassOrientationUpdatesStopWhilePaused() {
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager has no sensors until one is added here.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ImageButton compass = new ImageButton(controller.get());
        fragment.onCompassClicked(compass);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Pausing must drop the compass listener. Resuming, once posted work has run, must add
        // exactly one back.
        controller.pause();
        assertEquals(0, shadowOf(sensors).getListeners().size());
        controller.resume();
        idle(1000);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        fragment.onCompassClicked(compass);
    }

    @Test
    public void targetLockGivesDistanceAndAzimuth() {
        // An array, so the anonymous listener can write values the test reads: distance first,
        // then azimuth.
        String[] shown = new String[2];
        fragment.setInfoListener(new MapViewFragment.MapInfoListener() {
            public void onDistanceInfoChanged(int visibility, String distance, String azimuth) {
                shown[0] = distance;
                shown[1] = azimuth;
            }

            public void onLocationInfoChanged(int visibility, String altitude, int deltaVisibility, String delta, String elevationAngle) {
            }
        });
        fragment.onTargetLockClicked(new ImageButton(controller.get()));
        LatLng target = fragment.mMap.getCameraPosition().target;
        // Moves the camera off the locked point along bearing 270. The expected 1.00 km and 90.0°
        // are the distance and the bearing from the new centre back to the target, which lies due
        // east.
        fragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(GeoUtils.destination(target, 270, 1000)));
        idle(1000);
        assertEquals("1.00 km", shown[0]);
        assertEquals("90.0\u00b0", shown[1]);
    }

    @Test
    public void streetViewButtonShowsWhereThereIsAPanorama() throws Exception {
        View button = fragment.getView().findViewById(R.id.streetview_button);
        // Publishes a manual position elsewhere. The button turns visible only after an
        // asynchronous panorama lookup, so this polls up to 300 times, each with 10 ms of real
        // time plus 50 ms of looper time.
        LocationBroker.getInstance().publishLocation(location(40.7130, -74.0062), LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.LOADED);
        for (int i = 0; i < 300 && button.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        // fetchPanoramaInfo returns the lookup's JSON; for (0, 0) the local server answers that
        // there is no panorama.
        assertEquals("ZERO_RESULTS", MapViewFragment.fetchPanoramaInfo(location(0, 0)).getString("status"));
    }

    @Test
    public void walkingInStreetViewPublishesTheMove() {
        StreetViewFragment streetView = new StreetViewFragment();
        // Street View replaces the map in the same container, and the first child of its view is
        // taken as the panorama.
        controller.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, streetView).commitNow();
        idle(100);
        View panorama = ((ViewGroup) streetView.getView()).getChildAt(0);
        // A tap at the panorama's horizontal centre on its top edge. The published position must
        // then lie north of Denver's latitude.
        touch(panorama, MotionEvent.ACTION_DOWN, panorama.getWidth() / 2f, 0);
        touch(panorama, MotionEvent.ACTION_UP, panorama.getWidth() / 2f, 0);
        idle(100);
        assertEquals(LocationBroker.LocationStatus.STREET_VIEW_MOVE, statuses.get(statuses.size() - 1));
        assertTrue(LocationBroker.getInstance().getLastLocation().getLatitude() > 39.7392);
    }
}

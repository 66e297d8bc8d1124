/*
 * Tests the legacy map and the Maps v2 map, both opened through MainMenu's map button, with the
 * "map_use_new_api" preference choosing which. Before each test the app gets fine location
 * permission and a last known position in Munich from the passive provider, which is where the
 * maps start. drag() sends a horizontal gesture and draws the window twice before idling. The
 * Drawing canvas records circles and text colours, so the overlay test can locate the sun and
 * count hour dots. Location keys are compared through placeKey, which formats the map centre to
 * four decimals.
 */
package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.pririlix.dorrevan.mapv2.MapV2Activity;
import com.pririlix.dorrevan.view.CustomMapView;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The legacy map (J23) and the Maps v2 map with the event overlay (J24). */
@RunWith(RobolectricTestRunner.class)
public class OlderMapsTest {

	/** Records the circles (x, y, colour) and the colours of the texts drawn. */
	private static final class Drawing extends Canvas {
		/**
		 * Each entry is {x, y, colour}, with the colour int held in the float array; count casts
		 * it back to compare.
		 */
		final List<float[]> circles = new ArrayList<float[]>();
		final List<Integer> texts = new ArrayList<Integer>();

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) {
			circles.add(new float[] { x, y, paint.getColor() });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Only the paint colour is kept, which is enough to count the labels drawn in the
			// sun's colour.
			texts.add(paint.getColor());
		}

		/**
		 * Counts the circles drawn in exactly this colour.
		 */
		int count(int color) {
			int n = 0;
			for (float[] circle : circles) {
				n += (int) circle[2] == color ? 1 : 0;
			}
			return n;
		}
	}

	@Before
	public void placeTheDevice() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location munich = new Location(LocationManager.GPS_PROVIDER);
		munich.setLatitude(48.1374);
		munich.setLongitude(11.5755);
		// The legacy map must open centred here: 48.1374° × 1e6 = 48137400 microdegrees.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, munich);
	}

	/** Drags the map sideways, then lets two frames pass so that it settles. */
	private static void drag(Activity activity, View map, float dx) {
		long t = SystemClock.uptimeMillis();
		// The gesture starts at the view's centre.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Two moves 50 ms apart cover half of dx each, and the up follows at the end point 150 ms
		// after the down.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
		// The bitmap serves only as a drawing target; its pixels are never read.
		Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(frame));
		activity.getWindow().getDecorView().draw(new Canvas(frame));
		ShadowLooper.idleMainLooper();
	}

	/** MainMenu's map button opens the map the setting names. */
	private static <T extends Activity> T startFromMenu(boolean newApi, Class<T> map) {
		// commit writes synchronously, so MainMenu reads the chosen value when it builds the map
		// intent.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("map_use_new_api", newApi).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.intro_maps_button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(map.getName(), intent.getComponent().getClassName());
		// The map activity is built from the exact intent MainMenu started, so whatever that
		// intent carries reaches the map.
		T activity = Robolectric.buildActivity(map, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static String placeKey(GeoPoint point) {
		// Converts microdegrees back to degrees, with Locale.US forcing a dot as the separator.
		// The trailing comma makes startsWith match whole fields: 48137400 and 11575500 become
		// "48.1374,11.5755,".
		return String.format(Locale.US, "%.4f,%.4f,", point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}

	@Test
	public void panningTheLegacyMapMovesThePlaceUnlessTheLocationIsLocked() {
		LegacyMapActivity activity = startFromMenu(false, LegacyMapActivity.class);
		CustomMapView map = activity.findViewById(R.id.mapview);
		assertEquals(48137400, map.getMapCenter().getLatitudeE6());

		// Dragging the content 100 px left moves the centre east, past Munich's 11575500, and the
		// calculator's location key must start with the new centre.
		drag(activity, map, -100);
		assertTrue(map.getMapCenter().getLongitudeE6() > 11575500);
		assertTrue(SunMoonCalculator.getInstance().getLocationKey().startsWith(placeKey(map.getMapCenter())));

		// Once the location is locked, a second drag must leave the calculator's key exactly as it
		// was.
		activity.findViewById(R.id.map_lock_button).performClick();
		String key = SunMoonCalculator.getInstance().getLocationKey();
		drag(activity, map, -100);
		assertEquals(key, SunMoonCalculator.getInstance().getLocationKey());
	}

	/** Saved locations that cannot be read leave the place, the position and the (empty) saved points on the map. */
	@Test
	public void unreadableSavedLocationsKeepTheMapOverlays() throws Exception {
		File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.pririlix.dorrevan/files/locations.json");
		saved.getParentFile().mkdirs();
		// Truncated JSON makes the saved locations unreadable; the map must still end up with all
		// three of its overlays.
		Files.write(saved.toPath(), "[{\"name\":".getBytes("UTF-8"));
		CustomMapView map = startFromMenu(false, LegacyMapActivity.class).findViewById(R.id.mapview);
		assertEquals(3, map.getOverlays().size());
	}

	@Test
	public void eventOverlayPutsTheSunAtItsAzimuthAndEachHourDotOnce() {
		MapV2Activity activity = startFromMenu(true, MapV2Activity.class);
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		ShadowLooper.idleMainLooper();
		// Munich's screen position is the origin that the sun's direction is measured from.
		Point place = map[0].getProjection().toScreenLocation(new LatLng(48.1374, 11.5755));
		Drawing drawing = new Drawing();
		activity.findViewById(R.id.map_event_overlay).draw(drawing);

		int sunColor = activity.getResources().getColor(R.color.sun_current);
		float[] sun = null;
		for (float[] circle : drawing.circles) {
			// Keeps the first circle in the sun's colour and ignores later matches; sun stays null
			// if there is none.
			sun = sun == null && (int) circle[2] == sunColor ? circle : sun;
		}
		// atan2(dx, -dy) gives a bearing clockwise from up, because screen y grows downwards: a
		// circle 10 px right of the place and level with it gives 90°.
		double drawn = Math.toDegrees(Math.atan2(sun[0] - place.x, place.y - sun[1]));
		float azimuth = SunMoonCalculator.getInstance().getCurrentData().getSunTable().getEvent(EventType.CurrentSun).getTrueAzimuth();
		// Adding 540 before the second remainder keeps Java's signed % non-negative, so the result
		// lies in [-180, 180): for drawn 359 and azimuth 1, (358 + 540) % 360 - 180 = -2.
		assertEquals(0, ((drawn - azimuth) % 360 + 540) % 360 - 180, 1);

		// The sun's hour dots (yellow) are drawn once each, one per hour label.
		int labels = 0;
		for (int color : drawing.texts) {
			labels += color == sunColor ? 1 : 0;
		}
		assertTrue(labels > 0);
		// Each sun-coloured label must match exactly one yellow circle.
		assertEquals(labels, drawing.count(Color.YELLOW));
	}
}

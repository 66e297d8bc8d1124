/*
 * Tests MainMenu, Compass3D and CompassCalibration under Robolectric, with orientation,
 * accelerometer and magnetic field sensors added before each test. The Drawing canvas records
 * circle positions and colours and the text strings, so compass output can be checked by calling
 * onDraw directly. The compass test places the device in Munich and compares the sun circle's
 * bearing from the view centre with the magnetic bearing. Other tests push accuracy and
 * orientation events to registered listeners, click through MainMenu's buttons and options, and
 * read the dialogs MainMenu shows on start: licence check, EULA, calibration note, what's new and
 * refusal.
 */
package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.preferences.Preferences;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainMenu (J19), the 3D compass (J21) and the calibration screen (J22). */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	private Context context;
	private ShadowSensorManager sensors;

	/** Records where the compass draws its circles and texts. */
	private static final class Drawing extends Canvas {
		final List<float[]> circles = new ArrayList<float[]>();
		final List<String> texts = new ArrayList<String>();

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) {
			circles.add(new float[] { x, y, paint.getColor() });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}
	}

	/**
	 * Idling first lets layout run; the width check ensures the view is measured. onDraw is called
	 * directly, so only the view's own drawing is recorded.
	 */
	private static Drawing draw(CompassView compass) {
		ShadowLooper.idleMainLooper();
		assertTrue(compass.getWidth() > 0);
		Drawing drawing = new Drawing();
		compass.onDraw(drawing);
		return drawing;
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		// All three sensor types are added before any activity is built, so the lookups made at
		// creation find them.
		for (int type : new int[] { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
	}

	@Test
	public void compassShowsTheSunForThePlaceAndWarnsOfAnUnreliableMagnetometer() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location munich = new Location(LocationManager.GPS_PROVIDER);
		munich.setLatitude(48.1374);
		munich.setLongitude(11.5755);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, munich);

		Compass3D compass3D = Robolectric.buildActivity(Compass3D.class).setup().get();
		// The place label must begin with latitude and longitude to four decimals.
		assertTrue(((TextView) compass3D.findViewById(R.id.compass_place)).getText().toString().startsWith("48.1374, 11.5755"));
		CompassView compass = compass3D.findViewById(R.id.compass_view);
		SunMoonCalculator.Data data = SunMoonCalculator.getInstance().getCurrentData();
		// The compass is expected to draw the magnetic bearing: a true azimuth of 180° with a
		// declination of 3° gives 177°.
		float expected = data.getSunTable().getEvent(EventType.CurrentSun).getTrueAzimuth() - data.getMagneticDeclination();
		float[] sun = null;
		for (float[] circle : draw(compass).circles) {
			// The last circle in this colour is kept; sun stays null if none is drawn.
			if ((int) circle[2] == Color.rgb(255, 200, 0)) {
				sun = circle;
			}
		}
		// Same bearing formula as the map test, measured from the view's centre: clockwise from
		// up, with screen y growing downwards.
		double drawn = Math.toDegrees(Math.atan2(sun[0] - compass.getWidth() / 2f, compass.getHeight() / 2f - sun[1]));
		assertEquals(0, ((drawn - expected) % 360 + 540) % 360 - 180, 0.5);

		// Called directly on the activity's listener; an unreliable magnetometer must produce the
		// warning toast.
		compass3D.sensorListener.onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(compass3D.getString(R.string.sensor_warning_unreliable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calibrationShowsEachSensorsAccuracyAndTheHeading() {
		CompassCalibration calibration = Robolectric.buildActivity(CompassCalibration.class).setup().get();
		// Sends each registered listener an accuracy only for the sensors it is registered on: low
		// for the accelerometer, high for the other two.
		for (SensorEventListener listener : sensors.getListeners()) {
			for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
				if (sensors.hasListener(listener, sensor)) {
					listener.onAccuracyChanged(sensor, sensor.getType() == Sensor.TYPE_ACCELEROMETER ? SensorManager.SENSOR_STATUS_ACCURACY_LOW : SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
				}
			}
		}
		assertEquals("Accelerometer: low accuracy", ((TextView) calibration.findViewById(R.id.cal_accuracy_accel)).getText().toString());
		assertEquals("Magnetometer: high accuracy", ((TextView) calibration.findViewById(R.id.cal_accuracy_mag)).getText().toString());
		assertEquals("Orientation sensor: high accuracy", ((TextView) calibration.findViewById(R.id.cal_accuracy_orient)).getText().toString());

		Sensor orientation = sensors.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
		// values[0] of an orientation event is the azimuth, so a heading of 90 must appear in the
		// calibration compass as the text "90°".
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build(), orientation);
		assertTrue(draw((CompassView) calibration.findViewById(R.id.compass_view)).texts.contains("90°"));
	}

	private static MainMenu startMainMenu() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	private static void assertOpened(MainMenu menu, Class<?> screen) {
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// resolveActivity must find a match, which shows that the target screen can be resolved
		// from the intent.
		assertTrue(menu.getPackageManager().resolveActivity(intent, 0) != null);
	}

	/** The buttons and the options menu open their screens, with the licence refusal showing (MainMenu's map button: OlderMapsTest). */
	@Test
	public void mainMenuOpensItsScreens() {
		MainMenu menu = startMainMenu();
		// buttons and screens pair by index: the i-th click must open the i-th screen.
		int[] buttons = { R.id.intro_compass_button, R.id.intro_camera_button, R.id.intro_info_button, R.id.intro_about_button, R.id.intro_calibration_button };
		Class<?>[] screens = { Compass3D.class, CameraActivityGBPlus.class, Details.class, Help.class, CompassCalibration.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertOpened(menu, screens[i]);
		}
		RoboMenu options = new RoboMenu(menu);
		// Fills a RoboMenu through the activity's own callback, so items can be found by id and
		// passed to onOptionsItemSelected.
		menu.onCreateOptionsMenu(options);
		int[] items = { R.id.menu_preferences, R.id.menu_about, R.id.menu_compass_calibration };
		screens = new Class<?>[] { Preferences.class, Help.class, CompassCalibration.class };
		for (int i = 0; i < items.length; i++) {
			menu.onOptionsItemSelected(options.findItem(items[i]));
			assertOpened(menu, screens[i]);
		}
		menu.onOptionsItemSelected(options.findItem(R.id.menu_more_apps));
		// More apps opens the store link, and what's new shows a dialog with that title.
		assertEquals(menu.getString(R.string.link_market_more), shadowOf(menu).getNextStartedActivity().getDataString());
		menu.onOptionsItemSelected(options.findItem(R.id.menu_whats_new));
		assertEquals(menu.getString(R.string.help_tab_whats_new), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Starts MainMenu and returns the titles of the dialogs its start shows. */
	private static List<String> launchTitles() {
		// The shown-dialog list keeps growing across launches, so only the entries added after
		// this index belong to this launch.
		int before = ShadowDialog.getShownDialogs().size();
		startMainMenu();
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
			titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		return titles;
	}

	/** One notice a launch beside the licence check: the EULA (its acceptance leads to the calibration note), then what's new for a new version. */
	@Test
	public void startUpNoticesComeInOrder() {
		String check = "Licence check";
		// First launch: the licence check, the EULA, then a second licence-check entry, in that
		// order.
		assertEquals(Arrays.asList(check, "Licence agreement", check), launchTitles());
		// Index 1 is the EULA because this is the test's first launch, so the list begins with
		// this launch's dialogs.
		AlertDialog eula = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("Licence agreement\n\nThis app shows"));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the EULA leads to the calibration note, which mentions the figure-eight
		// motion; its negative button closes it.
		assertTrue(shadowOf(note).getMessage().toString().contains("figure eight"));
		note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Once the EULA is accepted, a new launch shows neither the EULA nor what's new.
		assertEquals(Arrays.asList(check, check), launchTitles());

		// Removing the seen flag for the current version name makes the next launch show What's
		// new again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("whats_new_seen_" + context.getString(R.string.version_name)).commit();
		assertEquals(Arrays.asList(check, "What's new", check), launchTitles());
	}

	/** The check on MainMenu's start: the refusal replaces the progress, the copy is not marked good, Buy opens the store. */
	@Test
	public void licenceCheckEndsInTheRefusal() {
		MainMenu menu = startMainMenu();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.license_check_reject_body), shadowOf(refusal).getMessage());
		// Dialog 0, the progress shown during the check, must no longer be showing once the
		// refusal appears.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		// With false as the default, a missing "good_copy" key counts as not good, just like a
		// stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("good_copy", false));
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(menu.getString(R.string.link_market_full), shadowOf(menu).getNextStartedActivity().getDataString());
		// Pressing Buy both opens the full-version store link and finishes MainMenu.
		assertTrue(menu.isFinishing());
	}
}

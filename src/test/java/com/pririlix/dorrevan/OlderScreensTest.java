package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The 3D compass (J21), the calibration screen (J22) and MainMenu's licence check. */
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
		assertTrue(((TextView) compass3D.findViewById(R.id.compass_place)).getText().toString().startsWith("48.1374, 11.5755"));
		CompassView compass = compass3D.findViewById(R.id.compass_view);
		SunMoonCalculator.Data data = SunMoonCalculator.getInstance().getCurrentData();
		float expected = data.getSunTable().getEvent(EventType.CurrentSun).getTrueAzimuth() - data.getMagneticDeclination();
		float[] sun = null;
		for (float[] circle : draw(compass).circles) {
			if ((int) circle[2] == Color.rgb(255, 200, 0)) {
				sun = circle;
			}
		}
		double drawn = Math.toDegrees(Math.atan2(sun[0] - compass.getWidth() / 2f, compass.getHeight() / 2f - sun[1]));
		assertEquals(0, ((drawn - expected) % 360 + 540) % 360 - 180, 0.5);

		compass3D.sensorListener.onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(compass3D.getString(R.string.sensor_warning_unreliable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calibrationShowsEachSensorsAccuracyAndTheHeading() {
		CompassCalibration calibration = Robolectric.buildActivity(CompassCalibration.class).setup().get();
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
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build(), orientation);
		assertTrue(draw((CompassView) calibration.findViewById(R.id.compass_view)).texts.contains("90°"));
	}

	/** A screen with MainMenu's licence dialogs: 1 the check in progress, 0 the refusal. */
	public static class LicensedScreen extends Activity {
		@Override
		protected Dialog onCreateDialog(int id) {
			return new AlertDialog.Builder(this).setMessage("dialog " + id).create();
		}
	}

	/** The check as MainMenu makes it: the refusal replaces the progress and the copy is not marked good. */
	@Test
	public void licenceCheckEndsInTheRefusal() {
		LicensedScreen screen = Robolectric.buildActivity(LicensedScreen.class).setup().get();
		screen.showDialog(1);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		new LicenseChecker(screen, new ServerManagedPolicy(screen, new AESObfuscator(new byte[20], screen.getPackageName(), "device")), "key")
				.checkAccess(new MainMenuLicenseCallback(screen));
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertEquals("dialog 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("good_copy", false));
	}
}

package com.pririlix.dorrevan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pririlix.dorrevan.view.ArOverlayView;
import com.pririlix.dorrevan.view.CompassDelegate;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.listeners.LocationCallback;
import com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;
import com.pririlix.sunsurveyorcore.sensor.AccelMagSensorListener;
import com.pririlix.sunsurveyorcore.sensor.ArSensorController;
import com.pririlix.sunsurveyorcore.sensor.CompassSensorListener;
import com.pririlix.sunsurveyorcore.services.LocationFormatException;
import com.pririlix.sunsurveyorcore.services.LocationPayload;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import settings.AppSettings;

/**
 * Runs an older screen: takes the place (a saved location the user opened, else the device's
 * fix) and the current time, brings the calculator up to date with them, and sends the results
 * as DataEvents through its InfoPanel. Each resume starts with the full load (type 5); then
 * come place changes (0, followed by the recalculated data, 3), device fixes (11) and, every
 * minute, the data for the new time (3). On the compass screen it also feeds the compass from
 * the sensors.
 */
public class DetailsController {

	private static final int REQUEST_LOCATION = 1;
	private static final long REFRESH_MS = 60000;
	/** State that onRestoreInstanceState hands over before the new controller resumes. */
	private static Bundle restoredState;

	private final Activity activity;
	private final InfoPanel infoPanel;
	private final Handler handler = new Handler();
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			update(3, 0);
			handler.postDelayed(this, REFRESH_MS);
		}
	};
	private OneShotLocationListener deviceListener;
	private CompassView compassView;
	private CompassSensorListener compassFeed;
	private TextView placeText;
	private int displayMode;
	private boolean calibrationMode;
	private int initialEventType = 5;
	private boolean autoUpdate = true;
	private ArOverlayView arView;
	private ArSensorController sensorController;
	/** The place the user chose; null follows the device. */
	private Location location;
	private Location deviceLocation;

	public DetailsController(Activity activity) {
		this.activity = activity;
		this.infoPanel = new InfoPanel(this, activity, activity);
	}

	public InfoPanel getInfoPanel() {
		return infoPanel;
	}

	/** 0 compass, 1 camera, 2 map, 3 calibration. On the compass screen the controller turns the compass with the device. */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	/** Gives the layout's compass view its renderer and adds it to the panel; finds the AR overlay. */
	public void setupViews() {
		setupViews(activity.getWindow().getDecorView());
	}

	/** As setupViews(), with the views found in the given view (a fragment's own). */
	public void setupViews(View root) {
		arView = (ArOverlayView) root.findViewById(R.id.ar_overlay_view);
		compassView = (CompassView) root.findViewById(R.id.compass_view);
		if (compassView != null) {
			compassView.setRenderer(new CompassDelegate(compassView));
			infoPanel.addListener(compassView);
		}
	}

	/** The layout's compass view, set up on first use; null if the layout has none. */
	public CompassView getCompassView() {
		if (compassView == null) {
			setupViews();
		}
		return compassView;
	}

	/** The layout's AR overlay; null if the layout has none. */
	public ArOverlayView getArView() {
		return arView;
	}

	/** The sensors that turn the AR overlay with the device; the activity starts them, onPause stops them. */
	public ArSensorController getSensorController() {
		if (sensorController == null) {
			sensorController = new ArSensorController(activity, arView);
		}
		return sensorController;
	}

	/** The event type each resume starts with. */
	public void setInitialEventType(int initialEventType) {
		this.initialEventType = initialEventType;
	}

	/** Off: no new data every minute, only on changes of place. */
	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	/** Binds the line that shows the coordinates of the place and the time. */
	public void setupControls() {
		placeText = (TextView) activity.findViewById(R.id.compass_place);
	}

	/** The body whose numbers the compass shows: 0 sun, 1 moon. */
	public void setSelectedItem(int item) {
		getCompassView().getDelegate().setSelectedItem(item);
	}

	/** CompassView.MODE_NORMAL turns the compass with the device; MODE_ALT keeps north up. */
	public void setCompassMode(int mode) {
		getCompassView().setTracking(mode == CompassView.MODE_NORMAL);
	}

	/** The calibration compass shows the magnetic heading, without the declination. */
	public void setupCalibration() {
		getCompassView().setDeclination(0);
	}

	/** In calibration mode the compass keeps the magnetic heading when the place changes. */
	public void setCalibrationMode(boolean calibrationMode) {
		this.calibrationMode = calibrationMode;
	}

	public void startUpdates() {
		getCompassView().start();
	}

	/** A place chosen by a view (origin 1, the map) or by the user (0): the data are recalculated for it. */
	public void setLocation(Location location, int origin) {
		this.location = location;
		if (origin == 0) {
			update(0, 0);
		}
		update(3, origin);
	}

	/** The sensors turn the compass on the compass screen (display mode 0) while it is resumed. */
	private void registerCompassFeed() {
		if (displayMode == 0 && getCompassView() != null) {
			if (compassFeed == null) {
				compassFeed = new AccelMagSensorListener(infoPanel);
			}
			compassFeed.initialize();
			SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
			sensors.registerListener(compassFeed, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			sensors.registerListener(compassFeed, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void update(int type, int origin) {
		Location place = location != null ? location : deviceLocation;
		// Only the data events (3 recalculated, 5 full load) bring the calculator up to date.
		if (place != null && (type == 3 || type == 5)) {
			SunMoonCalculator calculator = SunMoonCalculator.getInstance();
			calculator.setTimeZone(TimeZone.getDefault());
			calculator.setLocationAndTime(place, System.currentTimeMillis());
			if (!calibrationMode && getCompassView() != null) {
				compassView.setDeclination(calculator.getCurrentData().getMagneticDeclination());
			}
			if (arView != null) {
				arView.refresh();
			}
		}
		DataEvent event = new DataEvent(type);
		event.origin = origin;
		event.location = type == 11 ? deviceLocation : place;
		event.secondaryLocation = deviceLocation;
		event.time = new Time();
		event.time.setToNow();
		if (placeText != null && place != null) {
			placeText.setText(String.format(Locale.US, "%.4f, %.4f  ", place.getLatitude(), place.getLongitude())
					+ DateFormat.getTimeFormat(activity).format(new Date()));
		}
		infoPanel.dispatchEvent(event);
	}

	public void onStart() {
		deviceListener = new OneShotLocationListener(activity);
		deviceListener.setCallback(new LocationCallback() {
			@Override
			public void onLocationUpdate(Location fix) {
				deviceLocation = fix;
				update(11, 0);
				if (location == null) {
					setLocation(null, 0);
				}
			}
		});
		try {
			deviceLocation = ((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			deviceListener.requestLocation(AppSettings.getInstance().getRequestMode());
		} catch (SecurityException e) {
			// No location permission: only a saved location can be shown.
		}
	}

	public void onStop() {
		deviceListener.cancel();
	}

	public void onResume() {
		restoreState();
		registerCompassFeed();
		update(initialEventType, 0);
		if (autoUpdate) {
			handler.postDelayed(refresh, REFRESH_MS);
		}
	}

	public void onPause() {
		handler.removeCallbacks(refresh);
		if (compassFeed != null) {
			((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE)).unregisterListener(compassFeed);
		}
		if (sensorController != null) {
			sensorController.stop();
		}
		infoPanel.markLocationSnapshot();
	}

	public void saveState(Bundle outState) {
		outState.putParcelable("location", location);
	}

	public static void restoreState(Bundle inState) {
		restoredState = inState;
	}

	/** Takes over the state that restoreState(Bundle) handed over, if any. */
	public void restoreState() {
		if (restoredState != null) {
			location = restoredState.getParcelable("location");
			restoredState = null;
		}
	}

	/** The place shown now (notes: its time and data), for a screenshot's description and KML. */
	public SurveyItem getCurrentData() {
		Location place = location != null ? location : deviceLocation;
		Time now = new Time();
		now.setToNow();
		String name = location != null ? location.getProvider() : activity.getString(R.string.app_name);
		if (place == null) {
			return new SurveyItem(name, FormatUtil.formatDateTime(activity, now).toString(), 0, 0, 0);
		}
		return new SurveyItem(name, FormatUtil.formatDateTime(activity, now) + " " + String.format(Locale.US, "(%.5f, %.5f)",
				place.getLatitude(), place.getLongitude()), place.getLatitude(), place.getLongitude(), place.getAltitude());
	}

	/**
	 * Text to share, one part per choice of send_details_choices: the place and the day's sun and
	 * moon events, the sun's table, the moon's table.
	 */
	public String getDetailsText(boolean[] choices) {
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		StringBuilder text = new StringBuilder(getCurrentData().notes).append('\n');
		if (calculator.isReady()) {
			RiseSetTable sun = calculator.getCurrentData().getSunTable(), moon = calculator.getCurrentData().getMoonTable();
			if (choices[0]) {
				appendEvents(text.append('\n'), sun, false);
				appendEvents(text.append('\n'), moon, false);
			}
			if (choices[1]) {
				appendEvents(text.append('\n'), sun, true);
			}
			if (choices[2]) {
				appendEvents(text.append('\n'), moon, true);
			}
		}
		return text.toString();
	}

	/** One line per event of the day (with the quarter-hour marks if asked): time, name, azimuth, altitude. */
	private void appendEvents(StringBuilder text, RiseSetTable table, boolean marks) {
		Time time = new Time(SunMoonCalculator.getInstance().getTimeZone().getID());
		boolean trueNorth = MapTypeNames.getBoolean(activity, "gen_use_true_north", true);
		for (RiseSetEvent event : table.getEvents()) {
			EventType type = event.getType();
			boolean mark = type == EventType.Hour || type == EventType.HalfHour || type == EventType.QuarterHour;
			if (event.absent || (mark && !marks) || type == EventType.CurrentSun || type == EventType.CurrentMoon
					|| type == EventType.NewMoon || type == EventType.FirstQuarter || type == EventType.FullMoon || type == EventType.LastQuarter) {
				continue;
			}
			time.set(event.getTime());
			text.append(FormatUtil.formatTime(activity, time)).append(mark ? "" : " " + type.name()).append("  ")
					.append(FormatUtil.formatAzimuth(trueNorth ? event.getTrueAzimuth() : event.getMagneticAzimuth())).append("  ")
					.append(FormatUtil.formatAngle(event.getAltitude())).append('\n');
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.menu_with_data, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			return true;
		case R.id.menu_saved_locations:
			activity.startActivityForResult(new Intent(activity, LegacyLocationList.class), REQUEST_LOCATION);
			return true;
		case R.id.menu_my_location:
			setLocation(null, 0);
			return true;
		default:
			return false;
		}
	}

	/** A saved location opened in LegacyLocationList becomes the place. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("LocationTime")) {
			try {
				LocationPayload payload = LocationPayload.parse(data.getStringExtra("LocationTime"));
				Location place = new Location(LegacyLocationList.class.getSimpleName());
				place.setLatitude(payload.latitude);
				place.setLongitude(payload.longitude);
				place.setAltitude(payload.altitude);
				setLocation(place, 0);
			} catch (LocationFormatException e) {
				e.printStackTrace();
			}
		}
	}
}

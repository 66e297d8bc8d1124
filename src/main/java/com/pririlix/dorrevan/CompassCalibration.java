/*
 * Runs a portrait-only calibration screen that reports live accuracy for the orientation sensor,
 * accelerometer and magnetometer as text lines beside a compass view. onCreate builds the
 * DetailsController, registers it with the base class and wires two CompassSensorListeners that
 * share one InfoPanel. It then puts the controller and compass view into calibration display.
 * Sensors are registered in onResume and unregistered in onPause, so readings arrive only while
 * the screen is in the foreground. Each accuracy callback rewrites the matching TextView as a
 * sensor label followed by a status label.
 */
package com.pririlix.dorrevan;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.sensor.AccelMagSensorListener;
import com.pririlix.sunsurveyorcore.sensor.AccuracyListener;
import com.pririlix.sunsurveyorcore.sensor.CompassSensorListener;
import com.pririlix.sunsurveyorcore.sensor.OrientationSensorListener;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

public class CompassCalibration extends BaseActivity {
	
	/**
	 * Obtained in onCreate; onPause and onResume rely on it already being set.
	 */
	private SensorManager sensorManager;	
	private CompassSensorListener orientationListener;
	/**
	 * One listener is registered for two sensors, so a single unregister call in onPause detaches
	 * both.
	 */
	private CompassSensorListener accelMagListener;
	
	private DetailsController controller;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.act_compass_calibration);
		// The action-bar up affordance exists only from Honeycomb on, and getActionBar can still
		// return null when the theme has no action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			if(ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
		if (DeviceUtils.supportsHardwareAcceleration()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		controller=new DetailsController(this);
		//set controller on activity
		setController(controller);
		controller.setCompassMode(CompassView.MODE_NORMAL);
		
		CompassView cv=controller.getCompassView();

		final TextView orientText=(TextView) findViewById(R.id.cal_accuracy_orient);
		final TextView magText=(TextView) findViewById(R.id.cal_accuracy_mag);
		final TextView accelText=(TextView) findViewById(R.id.cal_accuracy_accel);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// A single InfoPanel, built from the controller and this activity, is shared by both
		// sensor listeners.
		InfoPanel iPanel=new InfoPanel(controller, this, this);
		orientationListener=new OrientationSensorListener(iPanel);
		orientationListener.initialize();
		orientationListener.setAccuracyListener(new AccuracyListener() {
			@Override
			public final void onAccuracyChanged(Sensor sensor, int accuracy) {
				// If the layout lacks this id, findViewById returns null and the callback does
				// nothing. Otherwise, SENSOR_STATUS_ACCURACY_LOW, for example, sets the line to
				// the orientation label, a space, then the low-status string.
				if(orientText!=null) {
					switch (accuracy) {
					case SensorManager.SENSOR_STATUS_UNRELIABLE: {
						orientText.setText(getResources().getString(R.string.sensor_orientation)+" "+getResources().getString(R.string.sensor_status_unreliable));
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW: {
						orientText.setText(getResources().getString(R.string.sensor_orientation)+" "+getResources().getString(R.string.sensor_status_low));
						
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: { 
						orientText.setText(getResources().getString(R.string.sensor_orientation)+" "+getResources().getString(R.string.sensor_status_medium));
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
						orientText.setText(getResources().getString(R.string.sensor_orientation)+" "+getResources().getString(R.string.sensor_status_high));
					break;
					}
					default:
						break;
					}
				}
			}
		});
	
		accelMagListener=new AccelMagSensorListener(iPanel);
		accelMagListener.initialize();
		accelMagListener.setAccuracyListener(new AccuracyListener() {
			@Override
			public final void onAccuracyChanged(Sensor sensor, int accuracy) {
				
				TextView theTextView=null;
				String sensorName=null;
				// The sensor type picks both the label and the target line; any other type leaves
				// theTextView null, so nothing is written.
				switch (sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER: {
					sensorName=getResources().getString(R.string.sensor_accelerometer);
					theTextView=accelText;
					break;
				}
				case Sensor.TYPE_MAGNETIC_FIELD: {
					sensorName=getResources().getString(R.string.sensor_magnetometer);
					theTextView=magText;
					break;
				}
				default: {
				}
				}
				if(theTextView!=null) {
					switch (accuracy) {
					case SensorManager.SENSOR_STATUS_UNRELIABLE: {
						theTextView.setText(sensorName+" "+getResources().getString(R.string.sensor_status_unreliable));
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW: {
						theTextView.setText(sensorName+" "+getResources().getString(R.string.sensor_status_low));
						
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: { 
						theTextView.setText(sensorName+" "+getResources().getString(R.string.sensor_status_medium));
						break;
					}
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
						theTextView.setText(sensorName+" "+getResources().getString(R.string.sensor_status_high));
					break;
					}
					default:
						break;
					}
				}
			}
		});
		
        // The controller is switched into calibration before updates start and is then given its
        // display mode; the compass view is adjusted afterwards.
        controller.setupCalibration();
        controller.setCalibrationMode(true);
        controller.startUpdates();
        controller.setDisplayMode(3);
        
        // Hides markers, overlays and paths and turns on accuracy, heading and labels, leaving a
        // bare compass for calibration.
        cv.hideMarkers();
        cv.resetView();
        cv.setShowAccuracy(true);
        cv.hideOverlays();
        cv.resetOrientation();
        cv.setShowHeading(true);
        cv.hidePaths();
        cv.setShowLabels(true);
	}
	
	/**
	 * Replaces the base class's delegation: the calibration menu is inflated here and returning
	 * true shows it, while item selection still reaches the controller through the base.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calibration, menu);
        return true;
    }
	
	@Override
    public void onPause() {
        // Stops sensor delivery before the base class pauses the controller.
        sensorManager.unregisterListener(orientationListener);
		sensorManager.unregisterListener(accelMagListener);
		
        super.onPause();
    }
    
	@Override
    public void onResume() {
        // The orientation sensor gets its own listener; the accelerometer and magnetometer share
        // accelMagListener, whose callback tells them apart by sensor type.
        sensorManager.registerListener(orientationListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
        
        sensorManager.registerListener(accelMagListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(accelMagListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
        
        // Sensors are registered before the base class resumes the controller and logs a page
        // view.
        super.onResume();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opens after the base class forwards onStart, and onStop closes it after the
		// base has stopped the controller.
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
		FlurryAgent.logEvent("Activity_Calibration");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}

/*
 * Shows the compass screen through a DetailsController and warns the user, at most once per
 * resume, when the magnetometer reports degraded accuracy. onCreate builds the controller, hands
 * it to the base class for lifecycle forwarding, inflates the layout and starts the compass view.
 * onResume attaches a fresh accuracy callback and registers the magnetic-field sensor. The
 * callback shows a toast and then unregisters itself, while onPause unregisters it and cancels any
 * toast still showing. onStart and onStop bracket a FlurryAgent session.
 */
package com.pririlix.dorrevan;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.sensor.AccuracyListener;
import com.pririlix.sunsurveyorcore.sensor.AccuracySensorListener;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;

public class Compass3D extends BaseActivity {
	
	/**
	 * This is the same object that setController gives the base class; it is kept here so onCreate
	 * can configure it directly.
	 */
	private DetailsController controller;
	/**
	 * Holds the last warning shown, so onPause can cancel it.
	 */
	private Toast toast;
	
	AccuracySensorListener sensorListener = new AccuracySensorListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Before Honeycomb, landscape runs fullscreen; newer versions keep the normal window.
		 if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		 	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		 			         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 	}
		 }
		if (DeviceUtils.supportsHardwareAcceleration()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// The controller is registered with the base class before setContentView, so the base's
		// forwarding callbacks have a controller from this point on.
		controller=new DetailsController(this);
		//set controller on activity
		setController(controller);

		controller.setDisplayMode(0);
        setContentView(R.layout.act_compass);
        
        controller.setupViews();
        controller.setupControls();
        controller.setSelectedItem(0);
        controller.setCompassMode(CompassView.MODE_NORMAL);
        
        CompassView compassView=controller.getCompassView();
        compassView.setShowLabels(true);
        compassView.start();
	}
	
	@Override
	protected void onPause() {
		if (sensorListener != null) {
            // Unregister listeners.
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
        }

        if (toast != null) {
            toast.cancel();
        }

        super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		//Obtain reference to SensorManager.
        final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        sensorListener.setAccuracyListener(new AccuracyListener() {
			@Override
			public final void onAccuracyChanged(Sensor sensor, int accuracy) {
				switch (sensor.getType())
				{
				case Sensor.TYPE_ACCELEROMETER:
				{
					// do nothing

					break;
				}
				default:
				{
					// Any non-accelerometer reading lands here; for example,
					// SENSOR_STATUS_ACCURACY_LOW shows the low warning, while high accuracy shows
					// no toast. After any such reading, high included, the listener unregisters
					// itself, so no further warning appears until the next resume registers it
					// again.
					switch (accuracy)
					{
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
					{
						toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_unreliable,
								 Toast.LENGTH_LONG);
						toast.show();
		                break;
		            }

		            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
		            {
		                toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_low, Toast.LENGTH_LONG);
		                toast.show();
		                break;
		            }

		            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
		            {
		                toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_medium,
		                        Toast.LENGTH_LONG);
		                toast.show();
		                break;
		            }
		            // no warning when accuracy is high
					
					}
					//as soon as we encounter any accuracy that isn't accel, we unregister
					sensorManager.unregisterListener(sensorListener);
                	break;
				}
				}
			}
		});
		

        // Only the magnetic-field sensor is registered here, and SENSOR_DELAY_GAME sets the rate
        // at which it delivers.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session starts after the base class has forwarded onStart to the controller, keyed
		// by the API key string resource.
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
		FlurryAgent.logEvent("Activity_3D_Compass");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}

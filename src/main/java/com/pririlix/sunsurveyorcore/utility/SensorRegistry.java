/*
 * Builds one SensorEventListener that turns sensor readings into azimuth, pitch and roll in
 * degrees and hands them to an OrientationListener. register picks the rotation-vector sensor when
 * the device has one, otherwise the accelerometer and magnetometer, and registers the same
 * listener for each sensor it finds. It returns that listener in a list, which unregister takes to
 * remove it again.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.pririlix.sunsurveyorcore.listeners.OrientationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds an OrientationListener from the rotation-vector sensor, or, on devices without one, from
 * the accelerometer and the magnetometer.
 */
public final class SensorRegistry {
    private SensorRegistry() {
    }

    /**
     * Registers at the period; events arrive on the handler's thread (the main thread when null).
     * The returned list is what unregister takes.
     */
    public static List<SensorEventListener> register(Context context, final OrientationListener listener, Handler handler, int periodMicros) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener sensorListener = new SensorEventListener() {
            // rotation and values are reused on every event; gravity and magneticField keep the
            // latest reading of each sensor for the fallback path.
            private final float[] rotation = new float[9];
            private final float[] values = new float[3];
            private float[] gravity;
            private float[] magneticField;

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getRotationMatrixFromVector(rotation, event.values);
                } else {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // The readings are copied because the system may reuse the event's values
                        // array after the callback returns.
                        gravity = event.values.clone();
                    } else {
                        magneticField = event.values.clone();
                    }
                    // Nothing is reported until both readings have arrived, or while
                    // getRotationMatrix fails, as in free fall.
                    if (gravity == null || magneticField == null || !SensorManager.getRotationMatrix(rotation, null, gravity, magneticField)) {
                        return;
                    }
                }
                SensorManager.getOrientation(rotation, values);
                // getOrientation gives azimuth from -π to π; adding 360 and taking the remainder
                // maps, e.g., -90° to 270°, while pitch and roll pass through in degrees.
                listener.onOrientationChanged(new float[] {((float) Math.toDegrees(values[0]) + 360) % 360,
                        (float) Math.toDegrees(values[1]), (float) Math.toDegrees(values[2])});
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // When a rotation-vector sensor exists, it alone is used and the other two are never
        // registered.
        int[] types = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                ? new int[] {Sensor.TYPE_ROTATION_VECTOR} : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD};
        for (int type : types) {
            Sensor sensor = manager.getDefaultSensor(type);
            // A missing sensor is skipped, so on a device with neither kind the listener never
            // fires.
            if (sensor != null) {
                manager.registerListener(sensorListener, sensor, periodMicros, handler);
            }
        }
        List<SensorEventListener> listeners = new ArrayList<SensorEventListener>();
        listeners.add(sensorListener);
        return listeners;
    }

    public static void unregister(Context context, List<SensorEventListener> listeners) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : listeners) {
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            manager.unregisterListener(listener);
        }
    }
}

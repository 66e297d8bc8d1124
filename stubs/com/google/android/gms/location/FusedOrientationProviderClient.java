// Stand-in for Google Play services location (play-services-location 21.2+): the fused
// orientation client, handing on to Android's rotation vector sensor through SensorManager.
// The request fails where the device has no such sensor.
package com.google.android.gms.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedOrientationProviderClient {
    /**
     * Shared by all clients: the app removes a listener through a client other than the one
     * that added it.
     */
    private static final Map<DeviceOrientationListener, SensorEventListener> registrations = new HashMap<>();
    private final SensorManager sensorManager;

    FusedOrientationProviderClient(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public Task<Void> requestOrientationUpdates(DeviceOrientationRequest request, final Executor executor,
                                                final DeviceOrientationListener listener) {
        Task<Void> task = new Task<>();
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (sensor == null) {
            task.setException(new IllegalStateException("No rotation vector sensor"));
            return task;
        }

        SensorEventListener sensorListener = new SensorEventListener() {
            private final float[] rotation = new float[9];
            private final float[] angles = new float[3];

            @Override
            public void onSensorChanged(SensorEvent event) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                SensorManager.getOrientation(rotation, angles);
                // Only a heading is built from the rotation vector's azimuth here, while the Play
                // services DeviceOrientation also carries the device attitude and a heading error
                // estimate.
                final DeviceOrientation orientation = new DeviceOrientation((float) ((Math.toDegrees(angles[0]) + 360) % 360));
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceOrientationChanged(orientation);
                    }
                });
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        removeOrientationUpdates(listener);
        registrations.put(listener, sensorListener);
        sensorManager.registerListener(sensorListener, sensor, (int) request.samplingPeriodMicros);
        task.setResult(null);
        return task;
    }

    public Task<Void> removeOrientationUpdates(DeviceOrientationListener listener) {
        SensorEventListener sensorListener = registrations.remove(listener);

        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}

package com.dorrevan.app.module.map;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.pririlix.sunsurveyorcore.model.SkyModel;

/**
 * Heading listener for the fused orientation provider. Updates arrive on the fragment's
 * orientation executor and are throttled like the sensor listener.
 */
class CompassOrientationListener implements DeviceOrientationListener {
  final MapViewFragment fragment;
  long lastTimestampNanos;
  float lastHeadingDegrees;

  CompassOrientationListener(final MapViewFragment fragment) {
    this.fragment = fragment;
    lastTimestampNanos = System.nanoTime();
    lastHeadingDegrees = 0f;
  }

  @Override
  public void onDeviceOrientationChanged(@NonNull DeviceOrientation orientation) {
    float headingDegrees = orientation.getHeadingDegrees();
    long nanoTime = System.nanoTime();

    // throttle: at most every 100 ms and only for heading changes above 2 degrees
    if ((nanoTime - lastTimestampNanos) / 1000000L > 100L && Math.abs(headingDegrees - lastHeadingDegrees) > 2.0 && !fragment.inAnimation) {
      // Camera work is posted to the main thread because GoogleMap may only be used there. The
      // throttle baseline is updated here on the executor, so later updates compare against it
      // before the post has run.
      lastTimestampNanos = nanoTime;
      lastHeadingDegrees = headingDegrees;
      fragment.handler.post(() -> {
        if (fragment.mMap != null) {
          CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
              .zoom(fragment.mMap.getCameraPosition().zoom).tilt(fragment.mMap.getCameraPosition().tilt)
              .target(fragment.mMap.getCameraPosition().target)
              .bearing(SkyModel.getInstance().getGeomagneticInfo().getDeclination() + headingDegrees).build());
          // Set before animating so further headings wait until this 50 ms rotation ends.
          fragment.inAnimation = true;
          fragment.mMap.animateCamera(update, 50, new CompassAnimationCallback(this));
        }
      });
    }
  }
}

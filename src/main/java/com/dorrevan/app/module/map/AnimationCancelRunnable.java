/*
 * Posted when a location animation is cancelled. It jumps the camera straight to the callback's
 * target using the fragment's static zoom, tilt and bearing. It then clears inAnimation, redraws
 * overlays, checks Street View and adds the fragment's sky-model listener.
 */
package com.dorrevan.app.module.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.pririlix.sunsurveyorcore.model.SkyModel;

class AnimationCancelRunnable implements Runnable {
  private final LocationAnimationCallback callback;

  AnimationCancelRunnable(final LocationAnimationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.fragment.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(callback.target)
        .tilt(MapViewFragment.currentTilt).bearing(MapViewFragment.currentBearing).zoom(MapViewFragment.currentZoom).build()));
    callback.fragment.inAnimation = false;
    callback.fragment.updateOverlays(true);
    callback.fragment.checkStreetView(callback.location);
    SkyModel.getInstance().addListener(callback.fragment.modelChangeListener);
  }
}

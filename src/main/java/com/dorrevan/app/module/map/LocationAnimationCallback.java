/*
 * Receives the outcome of the camera animation that MapViewFragment.animateToLocation starts,
 * carrying that location and its target. A cancel posts an AnimationCancelRunnable to snap the
 * camera into place; a finish posts an AnimationEndRunnable after 100 ms. Both paths clear the
 * static longAnimation flag, so later moves use the short 200 ms duration.
 */
package com.dorrevan.app.module.map;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class LocationAnimationCallback implements GoogleMap.CancelableCallback {
  final MapViewFragment fragment;

  Location location;
  LatLng target;

  LocationAnimationCallback(final MapViewFragment fragment, Location location, LatLng target) {
    this.fragment = fragment;
    this.location = location;
    this.target = target;
  }

  @Override
  public void onCancel() {
    MapViewFragment.logMessage("animateToNewLocation(): onCancel():");
    fragment.handler.post(new AnimationCancelRunnable(this));
    fragment.inAnimation = false;
    MapViewFragment.longAnimation = false;
  }

  @Override
  public void onFinish() {
    MapViewFragment.logMessage("animateToNewLocation(): onFinish():");
    fragment.handler.postDelayed(new AnimationEndRunnable(this), 100L);
    MapViewFragment.longAnimation = false;
  }
}

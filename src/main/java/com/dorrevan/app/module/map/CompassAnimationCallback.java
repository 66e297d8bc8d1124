/*
 * Ends a compass-driven camera rotation. On finish it reprojects the event text for the new
 * bearing and clears inAnimation 25 ms later, so orientation updates in that window are still
 * dropped; on cancel it clears the flag at once.
 */
package com.dorrevan.app.module.map;

import com.google.android.gms.maps.GoogleMap;

class CompassAnimationCallback implements GoogleMap.CancelableCallback {
  CompassAnimationCallback(final CompassOrientationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onFinish() {
    listener.fragment.mEventTextOverlay.projectAllPoints(listener.fragment.mMap.getProjection(), true);

    listener.fragment.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        listener.fragment.inAnimation = false;
      }
    }, 25);
  }

  @Override
  public void onCancel() {
    listener.fragment.inAnimation = false;
  }

  final CompassOrientationListener listener;
}

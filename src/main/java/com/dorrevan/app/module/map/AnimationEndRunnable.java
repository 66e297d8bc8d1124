/*
 * Posted 100 ms after a location animation finishes: clears inAnimation, redraws overlays with
 * animation, checks Street View for the reached location and adds the fragment's sky-model
 * listener.
 */
package com.dorrevan.app.module.map;

import com.pririlix.sunsurveyorcore.model.SkyModel;

class AnimationEndRunnable implements Runnable {
  final LocationAnimationCallback callback;

  AnimationEndRunnable(final LocationAnimationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.fragment.inAnimation = false;
    callback.fragment.updateOverlays(true);
    callback.fragment.checkStreetView(callback.location);
    SkyModel.getInstance().addListener(callback.fragment.modelChangeListener);
  }
}

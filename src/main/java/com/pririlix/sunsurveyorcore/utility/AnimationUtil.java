package com.pririlix.sunsurveyorcore.utility;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Small view animations.
 */
public class AnimationUtil {

    public static void animateBackgroundColor(View view, int fromColor, int toColor, int durationMs) {
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor", fromColor, toColor);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(durationMs);
        animator.start();
    }
}

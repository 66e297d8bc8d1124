/*
 * Starts one-shot view animations: colour fades through ArgbEvaluator, alpha fades that show or
 * hide a view, and size changes that rewrite the layout params on every frame. The width and
 * height methods all go through animateSize with its fixed 300 ms duration, while the fade and
 * colour methods take their duration from the caller.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Small view animations.
 */
public class AnimationUtil {
    private static final int SIZE_DURATION_MS = 300;

    public static void animateBackgroundColor(View view, int fromColor, int toColor, int durationMs) {
        // The property name "backgroundColor" makes the animator call setBackgroundColor on the
        // view each frame.
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor", fromColor, toColor);
        // ArgbEvaluator blends each colour channel on its own; plain int interpolation of the
        // packed ARGB value would pass through unrelated colours.
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(durationMs);
        animator.start();
    }

    public static void animateTextColor(TextView view, int durationMs, int fromColor, int toColor) {
        // Unlike animateBackgroundColor, the duration comes before the two colours here.
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "textColor", fromColor, toColor);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(durationMs);
        animator.start();
    }

    /** Fades the view in from transparent. */
    public static void show(View view, int durationMs) {
        // Alpha is set to 0 before the view becomes visible, so it does not flash at its old alpha
        // for a frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener stops one left by hide from setting the view GONE when this
        // fade-in ends.
        view.animate().alpha(1f).setDuration(durationMs).setListener(null);
    }

    /** Fades the view out, then takes it out of the layout (GONE). */
    public static void hide(final View view, int durationMs) {
        view.animate().alpha(0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Alpha returns to 1, so a later plain VISIBLE shows the view opaque.
                view.setAlpha(1f);
            }
        });
    }

    public static void expandWidth(View view, int fromWidth, int toWidth) {
        animateSize(view, true, fromWidth, toWidth);
    }

    public static void collapseWidth(View view, int fromWidth) {
        // The view ends VISIBLE with width 0, not GONE.
        animateSize(view, true, fromWidth, 0);
    }

    /** Ends with the layout height exactly toHeight. */
    public static void animateHeight(View view, int fromHeight, int toHeight) {
        animateSize(view, false, fromHeight, toHeight);
    }

    public static void collapse(View view) {
        // The start value is the height in the layout params, not the measured height.
        animateSize(view, false, view.getLayoutParams().height, 0);
    }

    /** A pager that starts collapsed. */
    public static void initPager(ViewPager pager) {
        // Only the param changes; it takes effect at the next layout pass.
        pager.getLayoutParams().height = 0;
    }

    private static void animateSize(final View view, final boolean width, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(SIZE_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (width) {
                    // ValueAnimator.ofInt yields Integer values, so the cast holds; e.g. from 0 to
                    // 300 the halfway frame writes about 150, and requestLayout has the parent
                    // measure with it.
                    params.width = (Integer) animation.getAnimatedValue();
                } else {
                    params.height = (Integer) animation.getAnimatedValue();
                }
                view.requestLayout();
            }
        });
        // Made visible before starting, so an expand from a GONE view can be seen; the end value
        // stays in the params afterwards.
        view.setVisibility(View.VISIBLE);
        animator.start();
    }
}

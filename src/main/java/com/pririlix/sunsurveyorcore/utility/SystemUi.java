/*
 * Hides or shows an activity's status and navigation bars through WindowInsetsControllerCompat.
 * Each call builds a new controller over the current window and its decor view, so no state is
 * kept between calls.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.app.Activity;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * The system bars of an activity's window: hidden (immersive, a swipe shows them for a while),
 * or shown again.
 */
public class SystemUi {

    public static void setImmersive(Activity activity) {
        WindowInsetsControllerCompat controller = controller(activity);
        // The behaviour is set before hiding, so an edge swipe shows the bars for a while without
        // leaving the hidden state.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    public static void resetSystemUi(Activity activity) {
        // The bars come back, but the swipe behaviour set by setImmersive stays.
        controller(activity).show(WindowInsetsCompat.Type.systemBars());
    }

    public static void showStatusBar(Activity activity) {
        controller(activity).show(WindowInsetsCompat.Type.statusBars());
    }

    public static void hideStatusBar(Activity activity) {
        controller(activity).hide(WindowInsetsCompat.Type.statusBars());
    }

    private static WindowInsetsControllerCompat controller(Activity activity) {
        return new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
    }
}

/*
 * Tests the TimeMachine slider at a width of 1000 px, with a delegate that stores each new time in
 * selected. Dragging 500 px to the left advances the time 12 hours under the default span, so that
 * span covers a day across the width. Under HOUR, dragging the same distance to the right goes
 * back 30 minutes. Setting a time directly switches to ADHOC mode, and snapToNow returns to CLOCK
 * and reports the current time.
 */
package com.dorrevan.app.timemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dragging moves the time by the span's share of the drag and holds it; "now" snaps back to the clock. */
@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {
    /**
     * A one-element array, so the lambda in slider() can store the delegate's latest time for the
     * tests to read afterwards.
     */
    private final Time[] selected = new Time[1];

    private TimeMachine slider() {
        TimeMachine slider = new TimeMachine(RuntimeEnvironment.getApplication(), null);
        // The 1000 px width is what drag distances are measured against: a 500 px drag is half the
        // span.
        slider.layout(0, 0, 1000, 100);
        slider.setDelegate((span, newTime) -> selected[0] = newTime);
        return slider;
    }

    /**
     * Sends down, one move and up at the same instant and height, so each drag is a single
     * horizontal step from fromX to toX.
     */
    private static void drag(TimeMachine slider, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 50, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void dragAcrossHalfTheSpan() {
        TimeMachine slider = slider();
        slider.setTime(1_000_000_000_000L);

        // Moving left from 750 to 250 advances the time by half of a 24-hour span: 1e12 ms plus 12
        // × 3,600,000 ms.
        drag(slider, 750, 250);
        assertEquals(1_000_000_000_000L + 12 * 3600_000L, selected[0].toMillis(false));
        assertEquals(TimeMachine.TimeKeepingMode.ADHOC, slider.getTimeKeepingMode());

        slider.setSpan(TimeMachine.Span.HOUR);
        // Under HOUR, moving right by 500 px takes off half an hour, leaving 11.5 hours past the
        // start; the value is read through getTime rather than the delegate.
        drag(slider, 250, 750);
        assertEquals(1_000_000_000_000L + 11 * 3600_000L + 1800_000L, slider.getTime().toMillis(false));
    }

    @Test
    public void snapToNowFollowsTheClock() {
        TimeMachine slider = slider();
        slider.handleTimeMillis(1_000_000_000_000L);
        assertEquals(TimeMachine.TimeKeepingMode.ADHOC, slider.getTimeKeepingMode());

        slider.snapToNow();
        assertEquals(TimeMachine.TimeKeepingMode.CLOCK, slider.getTimeKeepingMode());
        // The snapped time must be within two seconds of the system clock, read after the
        // delegate's call.
        assertTrue(Math.abs(System.currentTimeMillis() - selected[0].toMillis(false)) < 2000);
    }
}

package com.dorrevan.app.timemachine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pririlix.sunsurveyorcore.model.SkyModel;

/**
 * The time slider: a scale one span wide centred on the app's time. Dragging it moves the time
 * by the span share of the drag (half the width of a DAY span is 12 hours) and holds it there
 * (ADHOC); in CLOCK mode the time follows the real clock. Every change of the time goes to the
 * delegate, in the sky model's time zone.
 */
public class TimeMachine extends View implements SkyModel.ModelListener {
    private static final long MINUTE_MS = 60000L;

    public enum Span {
        YEAR(365L * 24 * 60 * MINUTE_MS), DAY(24 * 60 * MINUTE_MS), HOUR(60 * MINUTE_MS);

        final long millis;

        Span(long millis) {
            this.millis = millis;
        }
    }

    public enum TimeKeepingMode {
        CLOCK, ADHOC
    }

    public interface Delegate {
        void didFinishTimeSelect(Span span, Time newTime);
    }

    private final Time time = new Time();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Span span = Span.DAY;
    private TimeKeepingMode timeKeepingMode = TimeKeepingMode.CLOCK;
    private Delegate delegate;
    private float lastTouchX;

    /**
     * In CLOCK mode, moves the time to now at each full minute.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            setTimeMillis(System.currentTimeMillis());
            scheduleClockTick();
        }
    };

    public TimeMachine(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(0xff888888);
        markerPaint.setColor(0xffffffff);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        time.setToNow();
        scheduleClockTick();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
        invalidate();
    }

    public TimeKeepingMode getTimeKeepingMode() {
        return timeKeepingMode;
    }

    public void setTimeKeepingMode(TimeKeepingMode mode) {
        timeKeepingMode = mode;

        if (mode == TimeKeepingMode.CLOCK) {
            setTimeMillis(System.currentTimeMillis());
        }

        scheduleClockTick();
    }

    /**
     * A copy of the time in the slider's zone.
     */
    public Time getTime() {
        return new Time(time);
    }

    public void setTime(long timeMillis) {
        setTimeMillis(timeMillis);
    }

    /**
     * Sets the time and whether it is held (adhoc) or follows the clock from now on.
     */
    public void setCurrentTime(long timeMillis, boolean adhoc) {
        timeKeepingMode = adhoc ? TimeKeepingMode.ADHOC : TimeKeepingMode.CLOCK;
        setTimeMillis(timeMillis);
        scheduleClockTick();
    }

    /**
     * A time chosen elsewhere; it is held.
     */
    public void handleTime(Time newTime) {
        handleTimeMillis(newTime.toMillis(false));
    }

    public void handleTimeMillis(long timeMillis) {
        setCurrentTime(timeMillis, true);
    }

    public void snapToNow() {
        setCurrentTime(System.currentTimeMillis(), false);
    }

    public void setTimeZone(String timezoneId) {
        time.switchTimezone(timezoneId);
        setTimeMillis(time.toMillis(false));
    }

    /**
     * Takes on the model's zone when it changed, handing the time on again in that zone.
     */
    @Override
    public void onSkyUpdate(SkyModel model) {
        if (!time.timezone.equals(model.getTimezoneId())) {
            setTimeZone(model.getTimezoneId());
        }
    }

    /**
     * Stops following the clock; the view is going away.
     */
    public void release() {
        handler.removeCallbacks(clockTick);
    }

    private void scheduleClockTick() {
        handler.removeCallbacks(clockTick);

        if (timeKeepingMode == TimeKeepingMode.CLOCK) {
            handler.postDelayed(clockTick, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS);
        }
    }

    private void setTimeMillis(long timeMillis) {
        time.set(timeMillis);
        invalidate();

        if (delegate != null) {
            delegate.didFinishTimeSelect(span, getTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging the scale to the right brings earlier times under the centre mark.
                long shift = (long) ((lastTouchX - event.getX()) / getWidth() * span.millis);
                lastTouchX = event.getX();

                if (shift != 0) {
                    setCurrentTime(time.toMillis(false) + shift, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A tick at each month (YEAR), hour (DAY) or five minutes (HOUR) within the span, and the
     * centre mark at the time.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        long centre = time.toMillis(false);
        Time tick = new Time(time);

        tick.set(centre - span.millis / 2);
        tick.second = 0;

        switch (span) {
            case YEAR:
                tick.monthDay = 1;
                tick.hour = 0;
                tick.minute = 0;
                break;
            case DAY:
                tick.minute = 0;
                break;
            case HOUR:
                tick.minute -= tick.minute % 5;
                break;
        }

        for (long t = tick.normalize(false); t <= centre + span.millis / 2; ) {
            float x = width / 2 + (t - centre) * width / span.millis;
            canvas.drawLine(x, height * 0.6f, x, height, tickPaint);

            switch (span) {
                case YEAR:
                    tick.month++;
                    break;
                case DAY:
                    tick.hour++;
                    break;
                case HOUR:
                    tick.minute += 5;
                    break;
            }
            t = tick.normalize(false);
        }

        canvas.drawLine(width / 2, 0, width / 2, height, markerPaint);
    }
}

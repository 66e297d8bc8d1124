/*
 * Lets its children handle each touch first and returns their result unchanged, then tells an
 * optional observer the gesture's phase: a press starts it, every move reports a possible camera
 * change plus the finger's step since the previous event, and a lift or cancel ends it. The
 * previous event's coordinates persist between calls so each move can become a scroll delta.
 */
package com.pririlix.sunsurveyorcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout around a map that reports the touches going to it to an observer, after the map has
 * handled them, without taking any.
 */
public class TouchWrapperRelativeLayout extends RelativeLayout {
    public interface TouchObserver {
        void onGestureStarted();

        /** The camera may have moved with the gesture. */
        void onMapMoved();

        void onMapScrolled(int dx, int dy, int width, int height);

        void onMapTouchReleased();
    }

    private TouchObserver observer;
    private float lastX;
    private float lastY;

    public TouchWrapperRelativeLayout(Context context) {
        super(context);
    }

    public TouchWrapperRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObserver(TouchObserver observer) {
        this.observer = observer;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (observer != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    observer.onGestureStarted();
                    break;
                case MotionEvent.ACTION_MOVE:
                    observer.onMapMoved();
                    // The step is previous minus current, so dragging from x=200 to x=170 gives
                    // dx=30.
                    observer.onMapScrolled(Math.round(lastX - event.getX()), Math.round(lastY - event.getY()), getWidth(), getHeight());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    observer.onMapTouchReleased();
                    break;
                default:
                    break;
            }
        }
        // Saved after every action, the press included, so the first move's step is measured from
        // the press point.
        lastX = event.getX();
        lastY = event.getY();
        return handled;
    }
}

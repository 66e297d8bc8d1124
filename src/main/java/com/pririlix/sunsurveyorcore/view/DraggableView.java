/*
 * Turns raw touches into a drag sequence for its delegate: started on down, a moved and an updated
 * call on each move, then released and ended on up or cancel. With no delegate the view takes no
 * touches.
 */
package com.pririlix.sunsurveyorcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A handle that reports a finger's drag to its delegate; the deltas are totals since the drag
 * began, on the screen, so a handle that moves with the drag does not disturb them.
 */
public class DraggableView extends View {

    public interface Delegate {
        void onDragStarted();

        void onDragMoved(float touchX, float touchY, float deltaX, float deltaY);

        void onDragUpdated(float touchX, float touchY, float deltaX, float deltaY);

        void onDragReleased();

        void onDragEnded();
    }

    private Delegate delegate;
    private float startX, startY;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (delegate == null) {
            // Returning false on down means the view gets no later events of that gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates: a down at raw x 100 and a move at raw x 140 give deltaX 40,
                // even if the view itself moved meanwhile.
                startX = event.getRawX();
                startY = event.getRawY();
                delegate.onDragStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - startX, deltaY = event.getRawY() - startY;
                // touchX and touchY are relative to the view, unlike the deltas.
                delegate.onDragMoved(event.getX(), event.getY(), deltaX, deltaY);
                delegate.onDragUpdated(event.getX(), event.getY(), deltaX, deltaY);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is handled like a lift, so the delegate always sees the drag end.
            case MotionEvent.ACTION_CANCEL:
                delegate.onDragReleased();
                delegate.onDragEnded();
                break;
        }
        // Claiming each event keeps the gesture's later moves coming to this view.
        return true;
    }
}

/*
 * A custom Android view that hands compass data events, lifecycle calls, display options, sizing,
 * drawing and touch to a pluggable CompassDelegate. The delegate comes from setRenderer. Drawing,
 * size changes, data events and touch check that it is set, but the other forwarding methods use
 * it directly, so setRenderer must be called before them. The active flag gates drawing and the
 * interactive flag gates touch; nothing in this class sets either back to true after
 * disableRendering or disableTouch. The view keeps its own Handler and returns it from getHandler.
 */
package com.pririlix.dorrevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.view.CompassListener;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

public class CompassView extends View implements CompassListener
{
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the view.
	 */
	private Handler handler = new Handler();
	protected boolean active = true;
	protected boolean interactive = true;

	public static final int MODE_NORMAL = 0, MODE_ALT = 1;

	private CompassDelegate delegate;

	public CompassView(Context context) 
	{
		super(context);
	}

	public CompassView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	//CompassListener implementation
	@Override
	public final void onEvent(DataEvent e)
	{
		// Events that arrive before a delegate is set are dropped, not queued.
		if(delegate != null) delegate.updateSunData(e);
	}

	@Override
	public final void setListener(InfoPanel infoPanel) {}
	

	@Override
	public final void markLocationSnapshot()
	{
		if(delegate != null)
		{
		}
	}

	private void setAzimuth(float azimuth)
	{
		delegate.setAzimuth(azimuth);
	}

	private void setPitch(float pitch)
	{
		delegate.setPitch(pitch);
	}

	public final void disableRendering()
	{
		this.active = false;
	}

	public final CompassDelegate getDelegate()
	{
		return this.delegate;
	}

	public final void start()
	{
		delegate.start();
	}

	public final void stop()
	{
		delegate.stop();
	}

	/**
	 * Callers get this view's own Handler instead of the one from the window it is attached to.
	 */
	@Override
	public Handler getHandler()
	{
		return this.handler;
	}

	public final void pause() 
	{
		delegate.pause();
	}

	public final void resume() 
	{
		delegate.resume();
	}

	public final void reset() 
	{
		delegate.reset();
	}

	public final void calibrate()
	{
		delegate.calibrate();
	}

	public final void updateOrientation()
	{
		delegate.updateOrientation();
	}


	
	public final void dispose()
	{
		delegate.dispose();
	}

	@Override
	public final void onDetach()
	{
		// Releases the delegate's resources, so the delegate must already be set.
		delegate.release();
	}
	public final void setDeclination(float declination)
	{
		delegate.setDeclination(declination);
	}


	public final void disableTouch()
	{
		this.interactive = false;
	}

	public final void attachView(CompassView view)
	{
		this.delegate.attachView(view);
	}
	
	public final void setShowGrid(boolean show)
	{
		this.delegate.setShowGrid(show);
	}

	public final void setShowLabels(boolean show)
	{
		this.delegate.setShowLabels(show);
	}

	public final void setShowHeading(boolean show)
	{
		this.delegate.setShowHeading(show);
	}

	public final void setShowAccuracy(boolean show)
	{
		this.delegate.setShowAccuracy(show);
	}

	public final void hideMarkers()
	{
		this.delegate.hideMarkers();
	}

	public final void hideOverlays()
	{
		this.delegate.hideOverlays();
	}

	public final void hidePaths()
	{
		this.delegate.hidePaths();
	}

	public final void resetView()
	{
		this.delegate.resetView();
	}

	public final void resetOrientation()
	{
		this.delegate.resetOrientation();
	}

	/**
	 * Replaces the delegate without releasing the previous one. The new delegate gets its size
	 * only at the next onSizeChanged, so one set after layout has no size until the view is
	 * resized.
	 */
	public final void setRenderer(CompassDelegate delegate)
	{
		this.delegate = delegate;
	}
	public final void setTracking(boolean tracking) 
	{
		delegate.setTracking(tracking);			
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// Skips drawing when the view is invisible or gone, when rendering is disabled, or when
		// there is no delegate.
		if(this.getVisibility() == View.VISIBLE && active && delegate != null) delegate.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the parent's sizes whatever the spec mode. For example, AT_MOST 1080 by 1920
		// measures as exactly 1080 by 1920.
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		this.setMeasuredDimension(wSize,hSize);
		if(this.delegate != null)
		{
		}
	}
	@Override 
	public void onSizeChanged(int w , int h , int oldw , int oldh) 
	{ 
		super.onSizeChanged(w, h, oldw, oldh); 
		if(delegate != null) delegate.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Without a delegate, or with touch disabled, touches are not consumed and pass on to the
		// parent.
		if(delegate != null && interactive) return delegate.onTouchEvent(event);
		else return false;
	}
}

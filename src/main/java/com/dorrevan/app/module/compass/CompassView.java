/*
 * A custom View that holds a CompassDelegate and passes drawing, measuring, size changes, touch
 * input and every display setting through to it. The view itself keeps only a few flags (sensor
 * enabled, primary) and its own Handler. setDelegate must run before refresh, setBearing, the
 * sensing calls, setOrientation and the setFlag/setter methods, because those use the delegate
 * without a null check. setRotationMatrix and the View callbacks (draw, measure, size change,
 * touch) check for null and do nothing when no delegate is set. Layout runs the normal View layout
 * first and then places the view through ViewLayoutHelper.
 */
package com.dorrevan.app.module.compass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrevan.app.util.ViewLayoutHelper;

/**
 * Used to display / graph the current compass
 */
public class CompassView extends View
{  
	//composition delegate
	private CompassDelegate delegate;
	
	//flag for sensors
	private boolean sensorEnabled = true;

	//are we the primary display
	public boolean isPrimary = true;

    //flag for active
    protected boolean active = true;
    
    //handler returned by getHandler
    private Handler handler = new Handler();
	
	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompassView(Context context) {
		super(context);
	}
	
    public void refresh() {
        this.delegate.refresh();
    }
	
	public void setBearing(float bearing) {
	    this.delegate.setBearing(bearing);
	}
	
	public void startSensing() {
	    this.delegate.startSensing();
	}
	
	public void stopSensing() {
	    this.delegate.stopSensing();
	}
	
	public void setRotationMatrix(float[] rotationMatrix) {
	    // The null check drops rotation updates that arrive before setDelegate has been called,
	    // rather than failing.
	    if(this.delegate != null) this.delegate.setRotationMatrix(rotationMatrix);
	}
	
	public void setOrientation(float[] rotation, float[] magField, float[] gravity) {
	    this.delegate.setOrientation(rotation, magField, gravity);
	}
	
	public boolean isSensorEnabled() {
	    return this.sensorEnabled;
	}
	
	public CompassDelegate getCompassDelegate() {
	    return this.delegate;
	}
	
	@Override
	public Handler getHandler() {
	    return this.handler;
	}
	    
    @SuppressLint("WrongCall")
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
 
        // Skips the delegate's drawing when the view is INVISIBLE or GONE; only the base View
        // drawing above still runs.
        if(this.getVisibility() != View.VISIBLE) return;
        
        if(this.delegate != null) this.delegate.drawCompass(c);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		super.onLayout(changed, l, t, r, b);
		// Runs after the standard layout so that ViewLayoutHelper can use the final
		// left/top/right/bottom values.
		ViewLayoutHelper.layoutView(getContext(), this, l, t, r, b);
    }
    
    @SuppressLint("WrongCall")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure-spec mode is ignored, so the view always claims exactly the size the parent
        // offers in each spec.
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.setMeasuredDimension(myWidth, myHeight);
        // The delegate gets the raw specs only after this view's own measured size has been set,
        // so the delegate's measuring cannot change it.
        if(this.delegate != null) this.delegate.measure(widthMeasureSpec,heightMeasureSpec);
    }
    
    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(this.delegate != null) this.delegate.sizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)   
    {  
        // With no delegate the event is not consumed, so the touch passes on to views underneath
        // or to the parent.
        if(delegate == null) return false;
        return this.delegate.handleTouch(event);
    }
    
    public void setDelegate(CompassDelegate del) {
        this.delegate = del;
    }
    
    public void setFieldOfView(float fov) {
        delegate.setFieldOfView(fov);
    } 
 
    public void setFillCompass(boolean fill) {
        delegate.setFillCompass(fill);
    } 
    
    public void setFlagAllowPitch(boolean allow) {
        delegate.setAllowPitch(allow);
    } 

    public void setFlagAllowSizePlacementChange(boolean allow) {
        delegate.setAllowSizePlacementChange(allow);
    } 
    
    public void setFlagDisplayBearing(boolean display) {
        delegate.setDisplayBearing(display);
    } 

    public void setFlagDisplaySunData(boolean display) {
        delegate.setDisplaySunData(display);
    } 

    public void setFlagShowSWE(boolean show) {
        delegate.setShowSWE(show);
    } 
    public void setFlagShowSunMoonText(boolean show) {
        delegate.setShowSunMoonText(show);
    } 
    
    public void setFlagUseBitmaps(boolean use) {
        delegate.setUseBitmaps(use);
    } 

    public void setFlagUseTrueNorth(boolean use) {
        delegate.setUseTrueNorth(use);
    } 
    
    public void setIsPrimary(boolean isPrimary) {
        // Only stored here; nothing in this class reads isPrimary.
        this.isPrimary = isPrimary;
    } 
    
    public void setIsSensorEnabled(boolean sensor) {
        // Only stored and returned by isSensorEnabled; startSensing and stopSensing do not check
        // it.
        this.sensorEnabled = sensor;
    } 
    
    public void setSecondaryDisplay(CompassView secondary) {
        delegate.setSecondaryDisplay(secondary);
    }
    
    public void setZoomEnabled(boolean zoom) {
        delegate.setZoomEnabled(zoom);
    }
    
}

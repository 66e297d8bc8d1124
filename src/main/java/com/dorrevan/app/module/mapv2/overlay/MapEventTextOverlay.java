/*
 * Draws the text and marker layer that sits over a Google map: compass letters, a touch crosshair,
 * twilight and rise/set dots, current sun and moon points, Milky Way centre dots, hour labels
 * along the solstice, equinox, sun and moon paths, and the sun and moon bitmaps. setMapPoints
 * supplies a shared MapPoints object. projectSunPoints or projectAllPoints then write each point's
 * screen position into that object through the map Projection and set the readiness flags, and
 * onDraw reads those stored screen positions. markNeedsUpdate blanks drawing until the next
 * projection call, and the touching and hide flags reduce drawing to the crosshair.
 * DisplaySettings switches gate both projection and drawing. When projectAllPoints runs with
 * highres false, path and event points keep whatever screen positions they had before.
 */
package com.dorrevan.app.module.mapv2.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.Projection;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.AstroModel;
import com.pririlix.sunsurveyorcore.utility.DrawUtils;
import com.dorrevan.app.util.BitmapUtils;
import com.dorrevan.app.util.ViewLayoutHelper;

import java.util.Iterator;
import java.util.List;

import mappoints.MapPoint;
import mappoints.MapPoints;
import settings.DisplaySettings;

public class MapEventTextOverlay extends View 
{
    //these are used to scale relative to screen size
    private static final float defaultRadiusScale = .020f;
    /**
     * The sun bitmap's half-size is this fraction of the shorter view side. For a 1080x1920 view
     * that is (int)(0.037*1080)=39, so the sun is drawn in a 78px square. The moon uses the same
     * fraction times .93, which gives (int)37.16=37.
     */
    private static final float sunBitmapScale = .037f;
    
	//sun bitmap
    private static Bitmap sunBitmap = null;
    /**
     * Shared by every instance, like the static sunBitmap. Setting inScaled to false decodes the
     * resource at its stored pixel size instead of scaling it for screen density.
     */
    private static BitmapFactory.Options bitmapOptions;
    
    static {
    	bitmapOptions = new BitmapFactory.Options();
    	bitmapOptions.inScaled = false;
    }
    
    //grey used for the sun center marker
    private final static int greyColor = Color.rgb(160, 160, 160);
    
    //defaults, replaced from resources in initResources
	private static int juneSolsticeColor = Color.rgb(0, 204, 32);
	/**
	 * These static defaults are replaced by every constructor through initResources, and because
	 * they are static the values are shared by all instances.
	 */
	private static int decemberSolsticeColor = Color.rgb(0, 128, 0);
	private static int marchEquinoxColor = Color.rgb(153, 102, 153);
	private static int septemberEquinoxColor = Color.rgb(204, 51, 153);
	
	/**
	 * Per-instance colours, all loaded in initResources. The two highlight colours are copies of
	 * the matching current colours.
	 */
	private int sunSetColor;
	private int sunRiseColor;
	private int moonSetColor;
	private int moonRiseColor;
	private int moonHighlightColor;
	private int sunHighlightColor;
	private int sunCurrentColor;
	private int	moonCurrentColor;
	private int twilightDuskColor;
	private int twilightDawnColor;
	private int milkyWayCenterColor;
	private int blackColor;
	
	//data
	private DisplaySettings displaySettings = DisplaySettings.create();
    /**
     * Read only once, in initResources, so a later change to the system's 24-hour setting does not
     * reach an existing view.
     */
    private boolean is24HourFormat = false;
    
    private Paint linePaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * True between startTouch and endTouch. It is also what isInTouchMode reports.
     */
    private boolean touching = false;
    
    //bounds for drawing the sun bitmap
    private Rect sunSourceRect = new Rect();
    /**
     * sunSourceRect covers the whole sun bitmap and is set once in initResources. moonSourceRect
     * is refilled by AstroModel.computeSourceRect on every projectAllPoints call where the moon
     * bitmap point is visible.
     */
    private Rect moonSourceRect = new Rect();
    
    /**
     * Destination rectangles in view pixels, centred on the sun and moon bitmap points' screen
     * positions and computed in projectAllPoints.
     */
    private RectF sunBounds = new RectF();
    private RectF moonBounds = new RectF();
    
    //only show when needed
    private boolean showSun = false;
    /**
     * Copied from the settings during projectAllPoints, so the bitmap drawing follows the settings
     * as they were at projection time.
     */
    private boolean showMoon = false;
    private boolean hidePathText = false;
    private boolean hideAllText = false;
    private boolean sunMarkerVisible = false;
    /**
     * dataReady is set by both projection methods and gates the compass letters. layoutReady is
     * set only by projectAllPoints and gates everything drawn after the crosshair branch.
     */
    private boolean dataReady = false;
    private boolean layoutReady = false;

    //util
    private float pointRadius = 0;
    /**
     * Horizontal gap between a path point and its hour label. onSizeChanged replaces it with
     * pointRadius/2, and pointRadius stays 0 until the first non-zero size change.
     */
    private float labelOffsetX = 3;
    /**
     * Replaced in initResources by the theme's medium text dimension.
     */
    private float textSize = 25;
    private Typeface labelTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL); 
    
    //data
	private MapPoints mapPoints;
	
	//labels
	private String labelNorth, labelSouth, labelWest, labelEast;

	//set while the points still need to be projected; drawing is skipped meanwhile
	private boolean needsUpdate = false;
	
	//vertical offset of the crosshair
	private int crosshairOffset = 0;

	public MapEventTextOverlay(Context context) {
		super(context);
		initResources(context);
	}
	
	public MapEventTextOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}
	
	public MapEventTextOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}
	
	/**
	 * Draws N in red and S, W, E in white at the compass points' screen positions. The size scales
	 * compound: this method sets textSize*1.5, and drawLabel scales that by 1.5 again for drawing.
	 * For textSize 20 the paint goes to 30, each letter is drawn at 45, drawLabel returns the
	 * paint to 30, and the last line restores 20.
	 */
	private void drawLabels(Canvas canvas) {
    	
    	//draw the compass point labels
		textPaint.setTextSize(textSize*1.5f);
		textPaint.setTextAlign(Align.CENTER);
		
		drawLabel(this.labelNorth,
				Color.RED,
				mapPoints.northPoint().screenPoint,
				textPaint,
				canvas);
		drawLabel(this.labelSouth,
				Color.WHITE,
				mapPoints.southPoint().screenPoint,
				textPaint,
				canvas);
		drawLabel(this.labelWest,
				Color.WHITE,
				mapPoints.westPoint().screenPoint,
				textPaint,
				canvas);
		drawLabel(this.labelEast,
				Color.WHITE,
				mapPoints.eastPoint().screenPoint,
				textPaint,
				canvas);
		
		// Returns the shared paint to its base size so the hour labels in onDraw are not drawn at
		// the enlarged size.
		textPaint.setTextSize(textSize);
    	
	}
	
	private void drawCrosshair(Canvas canvas) {
		
		linePaint.setColor(Color.RED);
		// Leaves linePaint at width 5; nothing in this class sets it back to the 2 set in
		// initResources.
		linePaint.setStrokeWidth(5);
		
		// The centre is lifted by half the bottom offset, using integer division. Example:
		// 600x1000 view with offset 100 gives centerX=300, centerY=450 and
		// armLength=(int)(300*.08)=24, so each arm is 48px long.
		float centerX = getWidth()/2f;
		float centerY = getHeight()/2f -(crosshairOffset/2);
		
		// The cast truncates the arm length, and taking the smaller of the two centre coordinates
		// keeps the arm short in a narrow or heavily offset view.
		int armLength = (int) (Math.min(centerX,centerY) * .08);
		
		canvas.drawLine(centerX-armLength, centerY, centerX+armLength, centerY, linePaint);
		canvas.drawLine(centerX, centerY-armLength, centerX, centerY+armLength, linePaint);

	}
	
	/**
	 * Sets colour, alignment and size on the field textPaint but draws with the parameter. The
	 * only caller passes the same object, so these settings take effect. Scaling the size by 1.5
	 * and then dividing it back leaves the paint's size unchanged, apart from float rounding. The
	 * text is centred horizontally on p.
	 */
	private void drawLabel(String label, int color, Point p, Paint textPaint, Canvas canvas) {
		this.textPaint.setColor(color);
		this.textPaint.setTextAlign(Align.CENTER);
		this.textPaint.setTextSize(this.textPaint.getTextSize()*1.5f);
		DrawUtils.drawText(canvas, label, p.x, p.y, textPaint);
		this.textPaint.setTextSize(this.textPaint.getTextSize()/1.5f);
	}
	
	/**
	 * Called from every constructor. It decodes the static sun bitmap only once for all instances,
	 * then loads the text size, the 24-hour flag, colours, compass letters and paint setup. The
	 * source rect reads the sun bitmap's size, so the decode must have succeeded.
	 */
	private void initResources(Context context) {
		
        //bitmaps
        if(sunBitmap == null) sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sun_projection, bitmapOptions);
        
        // The text size comes from a dimension resource, which is already in pixels, and
        // setTextSize applies it to both paints.
        setTextSize(context.getResources().getDimension(R.dimen.theme_text_medium));
        
        is24HourFormat = DateFormat.is24HourFormat(context);
        
        sunSourceRect.left = 0;
        sunSourceRect.right = sunBitmap.getWidth();
        
        sunSourceRect.top = 0;
        sunSourceRect.bottom = sunBitmap.getHeight();
		
        //load colors
        juneSolsticeColor = ContextCompat.getColor(context,R.color.june_solstice);
		decemberSolsticeColor = ContextCompat.getColor(context,R.color.december_solstice);
		marchEquinoxColor = ContextCompat.getColor(context,R.color.march_equinox);
		septemberEquinoxColor = ContextCompat.getColor(context,R.color.september_equinox);
		
		sunSetColor = ContextCompat.getColor(context,R.color.sun_set);
		sunRiseColor = ContextCompat.getColor(context,R.color.sun_rise);
		moonSetColor = ContextCompat.getColor(context,R.color.moon_set);
		moonRiseColor = ContextCompat.getColor(context,R.color.moon_rise);
		sunCurrentColor = ContextCompat.getColor(context,R.color.sun_current);
		moonCurrentColor = ContextCompat.getColor(context,R.color.moon_current);
		twilightDawnColor = ContextCompat.getColor(context,R.color.twi_dawn);
		twilightDuskColor = ContextCompat.getColor(context,R.color.twi_dusk);
		milkyWayCenterColor = ContextCompat.getColor(context,R.color.milky_way_center);
		// The highlights copy the current colours, so path dots and current points share a colour.
		sunHighlightColor = sunCurrentColor;
		moonHighlightColor = moonCurrentColor;
		blackColor = Color.BLACK;
		
        labelNorth = context.getResources().getString(R.string.compass_n_abbrev);
        labelSouth = context.getResources().getString(R.string.compass_s_abbrev);
        labelWest = context.getResources().getString(R.string.compass_w_abbrev);
        labelEast = context.getResources().getString(R.string.compass_e_abbrev);
        
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(2f);
        linePaint.setAntiAlias(true);
        linePaint.setTextAlign(Align.CENTER);
        
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTypeface(labelTypeface);
        
	}
	
	/**
	 * Writes each point's screen position in place onto the shared MapPoint objects. An empty list
	 * does nothing.
	 */
	private void projectPoints(Projection projection, List<MapPoint> points) {
		
		Iterator<MapPoint> iterPoints = points.iterator();
		MapPoint point;
		
		while(iterPoints.hasNext()) {
			point = iterPoints.next();
			// toScreenLocation maps a LatLng to a pixel Point in the map view's coordinates, as
			// seen through the current camera.
			point.screenPoint = projection.toScreenLocation(point.location);
		}
	}
	
	/**
	 * Must be called before either projection method, since both call mapPoints.isValid() first.
	 * onDraw reaches mapPoints only after a projection has set the ready flags.
	 */
	public void setMapPoints(MapPoints mapPoints) {
		this.mapPoints = mapPoints;
	}
	
	private void setTextSize(float textSize) {
		this.textSize = textSize;
		// linePaint is kept at the same text size so that either paint gives the same text
		// measurements.
		this.textPaint.setTextSize(textSize);
		linePaint.setTextSize(this.textSize);
	}
	
	public void startTouch() {
		// Invalidates only when touch state changes, so repeated start calls during a gesture do
		// not queue extra redraws.
		if(touching == false) {
			touching = true;
			postInvalidate();
		}
	}
	
	/**
	 * marks that the points must be projected again before the next draw
	 */
	public void markNeedsUpdate() {
		this.needsUpdate = true;
		postInvalidate();
	}
 	
	public void endTouch() { 
		// Always invalidates so the full overlay comes back after the crosshair-only frames.
		// projectAllPoints skips invalidating while touching and relies on this.
		touching = false;
		postInvalidate();
	}
	
	public void setCrosshairOffset(int l, int t, int r, int b) {
	    //only the bottom value is used
	    crosshairOffset = b;
	}
	
	/**
	 * Reports this overlay's own touch flag in place of the window-level touch mode that View
	 * normally returns.
	 */
	@Override
	public boolean isInTouchMode() {
		return this.touching;
	}
	
	/**
	 * A lighter refresh that projects only the four compass points. It sets dataReady but not
	 * layoutReady, and it invalidates even while touching.
	 */
	public void projectSunPoints(Projection projection) {
      
	    // On a null projection or invalid points it returns before clearing needsUpdate, so a
	    // pending markNeedsUpdate keeps the view blank.
	    if(projection == null || !this.mapPoints.isValid()) return;
	      
        if(this.displaySettings.isSunPointsEnabled()) {

            mapPoints.northPoint().screenPoint = projection.toScreenLocation(mapPoints.northPoint().location);
            mapPoints.southPoint().screenPoint = projection.toScreenLocation(mapPoints.southPoint().location);
            mapPoints.westPoint().screenPoint = projection.toScreenLocation(mapPoints.westPoint().location);
            mapPoints.eastPoint().screenPoint = projection.toScreenLocation(mapPoints.eastPoint().location);
            
        }
        
        this.dataReady = true;
        this.needsUpdate = false;
        postInvalidate();
	}

	/**
	 * projects all the points into screen coordinates
	 * @param projection
	 */
	public void projectAllPoints(Projection projection, boolean highres) {
      
      // The same early return as projectSunPoints, so needsUpdate stays set. With highres false,
      // only the compass points, current sun and moon, sun centre, Milky Way and bitmap points are
      // reprojected.
      if(projection == null || !this.mapPoints.isValid()) return;
      
      if(this.displaySettings.isSunPointsEnabled()) {

          mapPoints.northPoint().screenPoint = projection.toScreenLocation(mapPoints.northPoint().location);
          mapPoints.southPoint().screenPoint = projection.toScreenLocation(mapPoints.southPoint().location);
          mapPoints.westPoint().screenPoint = projection.toScreenLocation(mapPoints.westPoint().location);
          mapPoints.eastPoint().screenPoint = projection.toScreenLocation(mapPoints.eastPoint().location);
          
      }
      
      //the path and event points are only projected when highres is set
      if(highres) {
          
          if(this.displaySettings.isTwilightEnabled()) {
              // Only points marked visible are projected. onDraw checks the same visible flags, so
              // hidden points are never read.
              if(mapPoints.twilightDawnPoint().visible) mapPoints.twilightDawnPoint().screenPoint = projection.toScreenLocation(mapPoints.twilightDawnPoint().location);
              if(mapPoints.twilightDuskPoint().visible) mapPoints.twilightDuskPoint().screenPoint = projection.toScreenLocation(mapPoints.twilightDuskPoint().location);              
          }
          
          if(this.displaySettings.isSunRiseSetEnabled()) {
              if(mapPoints.sunRisePoint().visible) mapPoints.sunRisePoint().screenPoint = projection.toScreenLocation(mapPoints.sunRisePoint().location);
              if(mapPoints.sunSetPoint().visible)  mapPoints.sunSetPoint().screenPoint = projection.toScreenLocation(mapPoints.sunSetPoint().location);
          }
          
          if(this.displaySettings.isMoonRiseSetEnabled()) {
              if(mapPoints.moonRisePoint().visible)  mapPoints.moonRisePoint().screenPoint = projection.toScreenLocation(mapPoints.moonRisePoint().location);
              if(mapPoints.moonSetPoint().visible)  mapPoints.moonSetPoint().screenPoint = projection.toScreenLocation(mapPoints.moonSetPoint().location);
          }
          
          // Requires both the path switch and the body switch, which matches the nested checks
          // onDraw uses before drawing a path.
          if(this.displaySettings.isSunPathEnabled() && this.displaySettings.isSunEnabled()) {
              this.projectPoints(projection, this.mapPoints.sunPathPoints());
          }
          
          if(this.displaySettings.isMoonPathEnabled() && this.displaySettings.isMoonEnabled()) {
              this.projectPoints(projection, this.mapPoints.moonPathPoints());
          }
          
          //solstice/equinox
          //only compute if enabled
          if(this.displaySettings.isSolsticeEnabled()) {
              this.projectPoints(projection, this.mapPoints.juneSolsticePoints());
              this.projectPoints(projection, this.mapPoints.decemberSolsticePoints());
          }
          
          //equinox
          if(this.displaySettings.isEquinoxEnabled()) {
              this.projectPoints(projection, this.mapPoints.marchEquinoxPoints());
              this.projectPoints(projection, this.mapPoints.septemberEquinoxPoints());
          }
          
      }
  	
  	this.showSun = this.displaySettings.isSunEnabled();
  	
  	//the sun center marker needs the sun enabled and its point visible
  	this.sunMarkerVisible = this.showSun && this.mapPoints.sunCenterPoint().visible;
    
    // Projected whether or not highres is set, because the Milky Way dots are drawn on every full
    // frame.
    if(this.displaySettings.isMilkyWayEnabled()) { 
        this.projectPoints(projection, this.mapPoints.milkyWayPoints());
    }
    

    if(this.displaySettings.isSunEnabled()) {
    	mapPoints.sunCurrentPoint().screenPoint = projection.toScreenLocation(mapPoints.sunCurrentPoint().location);
    	mapPoints.sunCenterPoint().screenPoint = projection.toScreenLocation(mapPoints.sunCenterPoint().location);

    }
    	
    if(showSun && mapPoints.sunBitmapPoint().visible) {
	    mapPoints.sunBitmapPoint().screenPoint = projection.toScreenLocation(mapPoints.sunBitmapPoint().location);

	  //set our rect for rendering
	    int sunBitmapSize = (int) (sunBitmapScale * Math.min(getWidth(), getHeight()));

	    sunBounds.bottom = mapPoints.sunBitmapPoint().screenPoint.y + sunBitmapSize;
	    sunBounds.top = mapPoints.sunBitmapPoint().screenPoint.y - sunBitmapSize;
	
	    sunBounds.left = mapPoints.sunBitmapPoint().screenPoint.x - sunBitmapSize;
	    sunBounds.right = mapPoints.sunBitmapPoint().screenPoint.x + sunBitmapSize;
    }
    
    this.showMoon = this.displaySettings.isMoonEnabled();
    
    if(this.displaySettings.isMoonEnabled()) {
    	mapPoints.moonCurrentPoint().screenPoint = projection.toScreenLocation(mapPoints.moonCurrentPoint().location);
    }
   
    //project our bounds for rendering
    if(showMoon && mapPoints.moonBitmapPoint().visible) {
    
    	mapPoints.moonBitmapPoint().screenPoint = projection.toScreenLocation(mapPoints.moonBitmapPoint().location);

		//compute the source rect but do not rotate - we will do this on the canvas
		AstroModel.computeSourceRect(this.mapPoints.getDate(), this.mapPoints.getObserver(), moonSourceRect);
	    
		//set our rect for rendering
		float constrainedSize = Math.min(getWidth(), getHeight()) * sunBitmapScale * .93f;
		int moonBitmapSize = (int) constrainedSize;
    
		moonBounds.bottom = mapPoints.moonBitmapPoint().screenPoint.y + moonBitmapSize;
		moonBounds.top = mapPoints.moonBitmapPoint().screenPoint.y - moonBitmapSize;
	
		moonBounds.left = mapPoints.moonBitmapPoint().screenPoint.x - moonBitmapSize;
		moonBounds.right = mapPoints.moonBitmapPoint().screenPoint.x + moonBitmapSize;
		
    }
    
    // Marks both kinds of data ready and clears the blanking flag set by markNeedsUpdate.
    this.dataReady = true;
    this.layoutReady = true;
    this.needsUpdate = false;
    
    //do not invalidate while touching
    if(!touching) postInvalidate();

	}
 
	@Override
	protected void onDraw(Canvas canvas) {
	  
	    // While a reprojection is pending, nothing is drawn at all, not even the crosshair, so
	    // stale screen positions are never shown.
	    if(this.needsUpdate) return;
	    
    	if(this.hideAllText) {
    		if(touching) {
    			drawCrosshair(canvas);
    		}
    		return;
    	}
		
    	//always draw the labels if enabled; but wait until we have data to display
    	if(displaySettings.isSunPointsEnabled() && dataReady) drawLabels(canvas);

    	// The compass letters may already have been drawn above; this branch adds only the
    	// crosshair and skips the points, paths and bitmaps.
    	if(touching || this.hidePathText) {
    	    //only the crosshair is drawn while touching or when path text is hidden
            drawCrosshair(canvas);
            return;
    	}
    	
    	// Only projectAllPoints sets this flag, so after projectSunPoints alone the view shows
    	// just the compass letters.
    	if(!layoutReady) return;

    		// In bitmap mode path points go through DrawUtils.drawPoint; otherwise they are plain
    		// circles drawn with linePaint.
    		boolean bitmapMode = displaySettings.isBitmapMode();
    		    		
        		if(displaySettings.isSunPointsEnabled()) {
	
    		    	//twilight/sunrise/sunset/moonrise/moonset points
    				//we show a dot at each of the points if enabled and visible
    		    	if(displaySettings.isTwilightEnabled()) {
    		    		
    		    		if(mapPoints.twilightDawnPoint().visible) {
	    			    	linePaint.setColor(twilightDawnColor);
	    			    	DrawUtils.drawPoint(canvas, this.mapPoints.twilightDawnPoint().screenPoint.x, this.mapPoints.twilightDawnPoint().screenPoint.y, pointRadius, linePaint);
    		    		}
    			    	
    			    	if(mapPoints.twilightDuskPoint().visible) {
    				    	linePaint.setColor(twilightDuskColor);
    				    	DrawUtils.drawPoint(canvas, this.mapPoints.twilightDuskPoint().screenPoint.x, this.mapPoints.twilightDuskPoint().screenPoint.y, pointRadius, linePaint);    	    		
    			    	}
    		    	}
    		    	
    		    	//sunrise/sunset
    		    	if(displaySettings.isSunRiseSetEnabled()) {
    		    		if(mapPoints.sunRisePoint().visible) {
	    			    	linePaint.setColor(sunRiseColor);
	    			    	DrawUtils.drawPoint(canvas, this.mapPoints.sunRisePoint().screenPoint.x, this.mapPoints.sunRisePoint().screenPoint.y, pointRadius, linePaint);    	    		
    		    		}
    			    	if(mapPoints.sunSetPoint().visible) {	    			    		
	    			    	linePaint.setColor(sunSetColor);
	    			    	DrawUtils.drawPoint(canvas, this.mapPoints.sunSetPoint().screenPoint.x, this.mapPoints.sunSetPoint().screenPoint.y, pointRadius, linePaint);
	    			    }
    		    	}
    		    	
    		    	//draw moonrise
    		    	if(displaySettings.isMoonRiseSetEnabled()) {

    		    		if(mapPoints.moonRisePoint().visible) {
	    			    	linePaint.setColor(moonRiseColor);
	    			    	DrawUtils.drawPoint(canvas, this.mapPoints.moonRisePoint().screenPoint.x, this.mapPoints.moonRisePoint().screenPoint.y, pointRadius, linePaint);	    			    	
    		    		}
    			    	if(mapPoints.moonSetPoint().visible) {	    			    		
	    			    	//draw moonset
	    			    	linePaint.setColor(moonSetColor);
	    			    	DrawUtils.drawPoint(canvas, this.mapPoints.moonSetPoint().screenPoint.x, this.mapPoints.moonSetPoint().screenPoint.y, pointRadius, linePaint);
    			    	}
    		    	}
        		} //end sun points enabled
        		
    		    //draw sun/moon current point
    		    if(displaySettings.isMoonEnabled()) {
    		    	// The current moon and sun points are drawn without a visible check. The sun
    		    	// is drawn second, so it sits on top where the two overlap.
    		    	linePaint.setColor(moonCurrentColor);
    			    DrawUtils.drawPoint(canvas, mapPoints.moonCurrentPoint().screenPoint.x,
    			    					mapPoints.moonCurrentPoint().screenPoint.y,
    			    					pointRadius,
    			    					linePaint);
    		    }
    		    
    		    if(displaySettings.isSunEnabled()) {

    		    	linePaint.setColor(sunCurrentColor);
    			    DrawUtils.drawPoint(canvas, mapPoints.sunCurrentPoint().screenPoint.x,
    			    					mapPoints.sunCurrentPoint().screenPoint.y,
    			    					pointRadius,
    			    					linePaint);
    		    	
    		    }
    		    
    		    //sun center marker
    		    if(sunMarkerVisible) {
    			    linePaint.setColor(blackColor);
	    			// linePaint is set to black and the grey is passed separately, giving an
	    			// outlined marker for the sun centre.
	    			DrawUtils.drawOutlinedPoint(canvas, mapPoints.sunCenterPoint().screenPoint.x,
	    						mapPoints.sunCenterPoint().screenPoint.y,
	    						pointRadius,
	    						greyColor,
	    						linePaint);
    		    }
    		  
    		    //reset draw mode before we draw the labels
    		    textPaint.setTextAlign(Align.LEFT);
    		    
    		    //milkyway center
    		    if(displaySettings.isMilkyWayEnabled()) { 
    		    	
    		    	// Labels that follow are left-aligned, so each hour label starts labelOffsetX
    		    	// to the right of its point.
    		    	linePaint.setColor(milkyWayCenterColor);
    		    	float radius;
    		    	    		    			    		
    		      	Iterator<MapPoint> milkyWayCenters = this.mapPoints.milkyWayPoints().iterator();
    		      	MapPoint center;
    		      	
    		      	while(milkyWayCenters.hasNext()) {
    		      		center = milkyWayCenters.next();

    		      		//radius is based on the global radius
    		      		radius = .4f * pointRadius;
    		      		    		      		
    		      		// The base radius r is .4*pointRadius. Index 0 gets 8r and a colour set by
    		      		// dark mode. Indices 1 to 9 grow by (10-index)*.5: index 1 gets 5.5r and
    		      		// index 9 gets 1.5r. Above 62, the count is taken back from 72: index 71
    		      		// gives reverse 1 and 5.5r, and index 63 gives 1.5r. Middle indices keep
    		      		// r.
    		      		if(center.index == 0) {
    		      			radius *= 8;
    		      			linePaint.setColor(this.mapPoints.isDarkMode() ? milkyWayCenterColor : Color.rgb(102, 102, 102));
    		      		} else if(center.index < 10) {
    		      			//enlarge the points near the start of the index range
    		      			radius += radius * (10-center.index) * .5f;
    		      		} else if(center.index > 62) {
    		      			//index counted back from 72
    		      			int reverseCenter = 72 - center.index;
    		      			
    		      			//enlarge the points near the end of the index range
    		      			radius += radius * (10-reverseCenter) * .5f;  
    		      		}
	    		      	
	    		      	//shade by distance from the middle of the index range
	    		      	float alpha = 2.0f*((72/2f)-center.index)/(72);
	    		      	// Alpha falls linearly from 1 at index 0 to 0 at index 36 and rises again
	    		      	// after that, but it never drops below .5. For example, index 0 gives
	    		      	// shade (int)(1*0.9*255)=229, and index 18 or 36 gives
	    		      	// (int)(0.5*0.9*255)=114.
	    		      	alpha = Math.max(.5f, Math.abs(alpha));
	    		      	int shade = (int) (alpha * 0.9 * 255.0);
	    		      	// Index 0 keeps the colour chosen above. In light mode every dot uses the
	    		      	// same fixed grey.
	    		      	if(center.index != 0) linePaint.setColor(this.mapPoints.isDarkMode() ? Color.argb(255, shade, shade, shade) : Color.rgb(102, 102, 102));
	    		      	
    		      		DrawUtils.drawPoint(canvas, center.screenPoint.x, center.screenPoint.y, radius, linePaint);
    		      	}
    		    } //milkyway enabled
    		    
    		    //solstice year labels
    		  if(this.displaySettings.isSolsticeEnabled() && displaySettings.isLabelsEnabled()) {
    		      //june solstice
    		    	textPaint.setColor(juneSolsticeColor);
    		    	// The dots use linePaint and the hour text uses textPaint, both in the
    		    	// solstice colour.
    		    	linePaint.setColor(juneSolsticeColor);
		    	
    		      	Iterator<MapPoint> juneSolstices = this.mapPoints.juneSolsticePoints().iterator();
    		      	MapPoint juneSolstice;
    		      	
    		      	while(juneSolstices.hasNext()) {
    		      		juneSolstice = juneSolstices.next();

    		      		if(bitmapMode) {
    		      			DrawUtils.drawPoint(canvas, juneSolstice.screenPoint.x, juneSolstice.screenPoint.y, pointRadius, linePaint);
    		      		} else {
    		      			canvas.drawCircle(juneSolstice.screenPoint.x, juneSolstice.screenPoint.y, pointRadius, linePaint);
    		      		}
    		      		
    		      		// The point's index looks up the hour text in AstroModel's arrays, so
    		      		// every index must fall within those arrays.
    		      		String hourLabel = is24HourFormat ? AstroModel.hourLabels24[juneSolstice.index] : AstroModel.hourLabels12[juneSolstice.index];
    		      		DrawUtils.drawText(canvas,
    		      					hourLabel,
    		      					juneSolstice.screenPoint.x+labelOffsetX,
    		      					juneSolstice.screenPoint.y,
    		      					textPaint);
    		      	}
    		    	
    		      	//december solstice
    		    	textPaint.setColor(decemberSolsticeColor);
    		    	// The December solstice is drawn in the same way with its own colour, on top
    		    	// of the June solstice points.
    		    	linePaint.setColor(decemberSolsticeColor);
    		      	
    		    	Iterator<MapPoint> decemberSolstices = this.mapPoints.decemberSolsticePoints().iterator();
    		      	MapPoint decemberSolstice;
    		      	
    		      	while(decemberSolstices.hasNext()) {
    		      		decemberSolstice = decemberSolstices.next();

    		      		if(bitmapMode) {
    		      			DrawUtils.drawPoint(canvas, decemberSolstice.screenPoint.x, decemberSolstice.screenPoint.y, pointRadius, linePaint);
    		      		} else {
    		      			canvas.drawCircle(decemberSolstice.screenPoint.x, decemberSolstice.screenPoint.y, pointRadius, linePaint);
    		      		}
    		      		
    		      		String hourLabel = is24HourFormat ? AstroModel.hourLabels24[decemberSolstice.index] : AstroModel.hourLabels12[decemberSolstice.index];
    		      		DrawUtils.drawText(canvas,
    		      					hourLabel,
    		      					decemberSolstice.screenPoint.x+labelOffsetX,
    		      					decemberSolstice.screenPoint.y,
    		      					textPaint);
    		      	} 
    		  }
    		  
    		  //equinox year graphs
    		  if(this.displaySettings.isEquinoxEnabled() && displaySettings.isLabelsEnabled()) {
    		    	//march equinox
    			    textPaint.setColor(marchEquinoxColor);
    			    // The equinox points follow the solstice pattern. Both sets are projected only
    			    // under highres in projectAllPoints.
    			    linePaint.setColor(marchEquinoxColor);
  			    
    		      	Iterator<MapPoint> marchEquinoxPoints = this.mapPoints.marchEquinoxPoints().iterator();
    		      	MapPoint marchEquinox;
    		      	
    		      	while(marchEquinoxPoints.hasNext()) {
    		      		marchEquinox = marchEquinoxPoints.next();

    		      		if(bitmapMode) {
    		      			DrawUtils.drawPoint(canvas, marchEquinox.screenPoint.x, marchEquinox.screenPoint.y, pointRadius, linePaint);
    		      		} else {
    		      			canvas.drawCircle(marchEquinox.screenPoint.x, marchEquinox.screenPoint.y, pointRadius, linePaint);
    		      		}
    		      		
    		      		String hourLabel = is24HourFormat ? AstroModel.hourLabels24[marchEquinox.index] : AstroModel.hourLabels12[marchEquinox.index];
    		      		DrawUtils.drawText(canvas,
    		      					hourLabel,
    		      					marchEquinox.screenPoint.x+labelOffsetX,
    		      					marchEquinox.screenPoint.y,
    		      					textPaint);
    		      	} 
  			    
    		    	//september equinox
    		    	textPaint.setColor(septemberEquinoxColor);
    		    	linePaint.setColor(septemberEquinoxColor);
  			    
    		      	Iterator<MapPoint> septemberEquinoxPoints = this.mapPoints.septemberEquinoxPoints().iterator();
    		      	MapPoint septemberEquinox;
    		      	
    		      	while(septemberEquinoxPoints.hasNext()) {
    		      		septemberEquinox = septemberEquinoxPoints.next();

    		      		if(bitmapMode) {
    		      			DrawUtils.drawPoint(canvas, septemberEquinox.screenPoint.x, septemberEquinox.screenPoint.y, pointRadius, linePaint);
    		      		} else {
    		      			canvas.drawCircle(septemberEquinox.screenPoint.x, septemberEquinox.screenPoint.y, pointRadius, linePaint);    		      			
    		      		}
    		      		
    		      		String hourLabel = is24HourFormat ? AstroModel.hourLabels24[septemberEquinox.index] : AstroModel.hourLabels12[septemberEquinox.index];
    		      		DrawUtils.drawText(canvas,
    		      					hourLabel,
    		      					septemberEquinox.screenPoint.x+labelOffsetX,
    		      					septemberEquinox.screenPoint.y,
    		      					textPaint);
    		      	} 
    		  } 
    		  
    		    //sunpath graphs
		    	if(this.displaySettings.isSunEnabled()) {
		    		if(this.displaySettings.isSunPathEnabled()) {
		    			if(displaySettings.isLabelsEnabled()) {
		    				// Path dots and hour labels are both gated by the labels switch, so
		    				// turning labels off also hides the sun path dots here.
		    				textPaint.setColor(sunCurrentColor);
		    				linePaint.setColor(sunHighlightColor);

		    				Iterator<MapPoint> sunPointIttr = this.mapPoints.sunPathPoints().iterator();
		    				MapPoint sunPoint;

		    				while(sunPointIttr.hasNext()) {
		    					sunPoint = sunPointIttr.next();

		    					if(bitmapMode) {
		    						DrawUtils.drawPoint(canvas, sunPoint.screenPoint.x, sunPoint.screenPoint.y, pointRadius, linePaint);
		    					} else {
		    						canvas.drawCircle(sunPoint.screenPoint.x, sunPoint.screenPoint.y, pointRadius, linePaint);    		      			
		    					}

		    					String hourLabel = is24HourFormat ? AstroModel.hourLabels24[sunPoint.index] : AstroModel.hourLabels12[sunPoint.index];
		    					DrawUtils.drawText(canvas,
		    							hourLabel,
		    							sunPoint.screenPoint.x+labelOffsetX,
		    							sunPoint.screenPoint.y,
		    							textPaint);

	    						
		    				} 
		    			} //end sun hours enabled
		    		} //end sun path enabled
		    	} //end sun enabled
		    	
		    	//moonpath graphs
		    	if(this.displaySettings.isMoonEnabled()){
		    		if(this.displaySettings.isMoonPathEnabled()) { 	    		
		    			if(displaySettings.isLabelsEnabled()) {
		    				// The moon path uses the highlight colour for both text and dots.
		    				textPaint.setColor(moonHighlightColor);
		    				linePaint.setColor(moonHighlightColor);

		    				MapPoint moonPoint;

		    				Iterator<MapPoint> moonPointIttr = this.mapPoints.moonPathPoints().iterator();

		    				while(moonPointIttr.hasNext()) {
		    					moonPoint = moonPointIttr.next();

		    					if(bitmapMode) {
		    						DrawUtils.drawPoint(canvas, moonPoint.screenPoint.x, moonPoint.screenPoint.y, pointRadius, linePaint);
		    					} else {
		    						canvas.drawCircle(moonPoint.screenPoint.x, moonPoint.screenPoint.y, pointRadius, linePaint);    		      			
		    					}

		    					String hourLabel = is24HourFormat ? AstroModel.hourLabels24[moonPoint.index] : AstroModel.hourLabels12[moonPoint.index];
		    					DrawUtils.drawText(canvas,
		    							hourLabel,
		    							moonPoint.screenPoint.x+labelOffsetX,
		    							moonPoint.screenPoint.y,
		    							textPaint);
		    				} 
		    			} //end moon hours enabled
		    		} //end moon path enabled
		    	} //end moon enabled
		    	
		    	//sun bitmap
		    	if(showSun && mapPoints.sunBitmapPoint().visible) {
		    		// sunBitmap is static and shared, decoded once in initResources.
		    		if(sunBitmap != null) {
		    			canvas.drawBitmap(sunBitmap, sunSourceRect, sunBounds, linePaint);
		    		}
		    	}
		    	
		    	//moon bitmap
		    	if(showMoon && mapPoints.moonBitmapPoint().visible) {
		        	// The moon bitmap is fetched from BitmapUtils on every draw instead of being
		        	// stored in this view.
		        	Bitmap moonBitmap = BitmapUtils.getBitmap(getContext());
		    		
		    		if(moonBitmap != null) {
		    			
		    			// Rotation is applied only when it is non-zero. save and restore keep the
		    			// rotation from affecting anything drawn later on this canvas.
		    			if(mapPoints.getMoonRotation() != 0) {
		    				
		    				canvas.save();
			    			canvas.rotate(mapPoints.getMoonRotation(),moonBounds.centerX(),moonBounds.centerY());
			    			canvas.drawBitmap(moonBitmap, moonSourceRect, moonBounds, linePaint);
			    			canvas.restore();
			    			
		    			} else {
		    				
		    				canvas.drawBitmap(moonBitmap, moonSourceRect, moonBounds, linePaint);
		    				
		    			}
		    			
    				}
		    		
		    	} //end haveMoonBitmap

    	
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		super.onLayout(changed, l, t, r, b);
		// Places the overlay through ViewLayoutHelper after the standard layout has run.
		ViewLayoutHelper.layoutView(getContext(), this, l, t, r, b);
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		//ignore zero sizes
		if(w == 0 || h == 0) return;		

		//scale the point radius from the shorter half dimension
		if(w/2 > h/2) {
			pointRadius = defaultRadiusScale * (float) (h/2*.85);
		} else {
			pointRadius = defaultRadiusScale * (float) (w/2*.92);
		}
		
		labelOffsetX = pointRadius/2;
	}
	
	public void setHideAllText(boolean hideAllText) {
		// Does not invalidate; the change appears at the next draw.
		this.hideAllText = hideAllText;
	}
	
	public void setHidePathText(boolean hide) {
		// Like setHideAllText, the change waits for the next invalidation.
		this.hidePathText = hide;
	}
	
}

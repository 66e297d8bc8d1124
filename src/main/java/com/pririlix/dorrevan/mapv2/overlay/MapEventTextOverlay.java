/*
 * Draws sun, moon and twilight event markers, compass labels and hour labels as an Android View
 * laid over a map. setEventData must be called before either update method, since both read
 * eventData straight away. updateAllProjections converts each needed point's latitude/longitude to
 * screen pixels through the map Projection, storing the result in that point's screenPoint, and
 * sizes the sun and moon icon rectangles. onDraw then paints only from those stored screen points
 * and the current AppSettings flags. Touch mode, crosshair mode and suppressDraw replace the
 * markers with a red crosshair, and onSizeChanged sets the dot radius and label offset that every
 * marker uses.
 */
package com.pririlix.dorrevan.mapv2.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.mapv2.model.EventData;
import com.pririlix.dorrevan.mapv2.model.EventPoint;
import com.pririlix.sunsurveyorcore.model.AstroModel;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.DrawUtils;
import settings.AppSettings;

import java.util.List;

public class MapEventTextOverlay extends View {
	/**
	 * Settings singleton read on every update and draw, so toggling a preference changes the next
	 * frame without any call into this view.
	 */
	private AppSettings preferences = AppSettings.getInstance();
	/**
	 * Read once at construction; picks the 24-hour or 12-hour hour-label table in onDraw.
	 */
	private boolean is24Hour = false;
	/**
	 * baseRadius is derived in onSizeChanged only to feed dotRadius; textSize is the base size
	 * that the compass labels scale up from and restore to.
	 */
	private float baseRadius, textSize = 25.0f;
	
	private Paint linePaint = new Paint();
	private Paint textPaint = new Paint();
	private boolean touchMode = false;
	private static final float DOT_SCALE = 0.02f;
	/**
	 * Zero until the first non-empty onSizeChanged, so markers drawn before layout have no radius.
	 */
	private float dotRadius;
	/**
	 * Horizontal gap between an hour dot and its left-aligned label; 3.0 until onSizeChanged
	 * replaces it with half the dot radius.
	 */
	private float labelOffset = 3.0f;

	/**
	 * Fraction of the view's shorter side used as the half-width of the sun and moon icon squares.
	 */
	private static final float BOX_SCALE = 0.037f;
	/**
	 * Static, so the two bitmaps are decoded once and shared by every instance of this view.
	 */
	private static Bitmap moonBitmap, sunBitmap;
	private Rect sunSrcRect = new Rect();
	private Rect moonSrcRect = new Rect();
	private RectF sunDstRect = new RectF();
	private RectF moonDstRect = new RectF();
	/**
	 * hasSun, hasMoon and sunSelected are snapshots taken in updateAllProjections and read by
	 * onDraw; suppressDraw shows the crosshair in place of markers outside touch mode.
	 */
	private boolean hasSun, hasMoon, suppressDraw = false, crosshairMode = false, sunSelected = false;
	private String northLabel, eastLabel, southLabel, westLabel;
	
	private EventData eventData;
	
	/**
	 * Set by both update methods; onDraw draws the compass labels only once it is true.
	 */
	private boolean needsTextUpdate = false;
	/**
	 * Stays false until the first full updateAllProjections, which keeps onDraw from reading event
	 * screen points that were never projected.
	 */
	private boolean hasProjections = false;

	private int twilightDawnColor;
	private int twilightDuskColor;
	private int sunCurrentColor;

	private int sunRiseColor, sunSetColor, moonRiseColor, moonSetColor, moonCurrentColor, colorBlack, colorYellow, colorWhite;


	/**
	 * inScaled is false so the bitmaps keep their pixel size instead of being scaled for screen
	 * density, which keeps the whole-bitmap sunSrcRect and the moon phase rectangles in pixel
	 * units.
	 */
	static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		decodeOptions.inScaled = false;
	}
	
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
	 * Called by every constructor; loads bitmaps only when the static copies are still null, then
	 * reads colours, compass strings and the clock format from resources.
	 */
	private void initResources(Context context) {
		if (moonBitmap == null) {
			moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon_phases, decodeOptions);
		}
		if (sunBitmap == null) {
			sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sun_projection, decodeOptions);
		}
		is24Hour = DateFormat.is24HourFormat(context);

		// The sun icon always draws its whole bitmap, so its source rectangle is fixed here from
		// the bitmap's size.
		sunSrcRect.left = 0;
		sunSrcRect.right = sunBitmap.getWidth();
		sunSrcRect.top = 0;
		sunSrcRect.bottom = sunBitmap.getHeight();
		
		sunSetColor = context.getResources().getColor(R.color.sun_set);
		sunRiseColor = context.getResources().getColor(R.color.sun_rise);
		moonSetColor = context.getResources().getColor(R.color.moon_set);
		moonRiseColor = context.getResources().getColor(R.color.moon_rise);
		sunCurrentColor = context.getResources().getColor(R.color.sun_current);
		moonCurrentColor = context.getResources().getColor(R.color.moon_current);
		twilightDawnColor = context.getResources().getColor(R.color.twi_dawn);
		twilightDuskColor = context.getResources().getColor(R.color.twi_dusk);

		colorYellow = Color.YELLOW;
		colorWhite = Color.WHITE;
		colorBlack = Color.BLACK;

        northLabel = context.getResources().getString(R.string.compass_n_abbrev);
        southLabel = context.getResources().getString(R.string.compass_s_abbrev);
        westLabel = context.getResources().getString(R.string.compass_w_abbrev);
        eastLabel = context.getResources().getString(R.string.compass_e_abbrev);
		
		// linePaint is shared by the crosshair, every dot and the bitmap draws; each draw sets its
		// own colour before use.
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(2.0f);
		linePaint.setAntiAlias(true);
		linePaint.setTextAlign(Paint.Align.CENTER);
		
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets linePaint to red with a 5-pixel stroke and leaves it that way, so later dots drawn with
	 * linePaint keep the wider stroke. Arm length is 8% of the smaller half-dimension: a 1080x1920
	 * view has its origin at (540, 960), giving (int)(540 * 0.08) = 43 pixels each side.
	 */
	private void drawCrosshair(Canvas canvas) {
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(5.0f);

		float originX = getWidth() / 2.0f;
		float originY = getHeight() / 2.0f;

		int lineLength = (int)(Math.min(originX, originY) * 0.08);

		// Horizontal
		canvas.drawLine(originX - lineLength, originY, originX + lineLength, originY, linePaint);
		// Vertical
		canvas.drawLine(originX, originY - lineLength, originX, originY + lineLength, linePaint);
	}

	/**
	 * Overwrites screenPoint on every element of the list; an empty list does nothing.
	 */
	private static void projectPoints(Projection projection, List<EventPoint> points) {
		for (EventPoint point : points) {
			point.screenPoint = projection.toScreenLocation(point.latLng);
		}
	}

	/**
	 * Temporarily enlarges textPaint by 1.5 and divides it back afterwards, so textPaint's size is
	 * the same before and after the call; the colour set here is the one used because every caller
	 * passes textPaint as paint.
	 */
	private void drawLabel(String label, int color, Point point, Paint paint, Canvas canvas) {
		textPaint.setColor(color);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
		DrawUtils.drawText(canvas, label, point.x, point.y, paint);
		textPaint.setTextSize(textPaint.getTextSize() / 1.5f);
	}
	
	/**
	 * The size set here is enlarged again inside drawLabel, so labels appear at 2.25 times
	 * textSize: with 25, the size is set to 37.5, drawn at 56.25 and reset to 25 at the end.
	 */
	private void drawCompassLabels(Canvas canvas) {
		textPaint.setTextSize(textSize * 1.5f);
		textPaint.setTextAlign(Paint.Align.CENTER);
        drawLabel(northLabel, Color.RED, eventData.getNorthPoint().screenPoint, textPaint, canvas);
        drawLabel(southLabel, Color.WHITE, eventData.getSouthPoint().screenPoint, textPaint, canvas);
        drawLabel(westLabel, Color.WHITE, eventData.getWestPoint().screenPoint, textPaint, canvas);
        drawLabel(eastLabel, Color.WHITE, eventData.getEastPoint().screenPoint, textPaint, canvas);

		textPaint.setTextSize(textSize);
	}
	
	/**
	 * Colours for the sun and moon rise/set hour-mark sets; rise and set of each body get a
	 * lighter and a darker shade.
	 */
	private static final int COLOR_GREY = Color.rgb(160, 160, 160);
	private static final int COLOR_GREEN = Color.rgb(0, 204, 32);
	private static final int COLOR_DARK_GREEN = Color.rgb(0, 128, 0);
	private static final int COLOR_PURPLE = Color.rgb(153, 102, 153);
	private static final int COLOR_PINK = Color.rgb(204, 51, 153);
	
	
	/**
	 * Set by hide() and cleared by either update method; while true onDraw draws nothing.
	 */
	private boolean hidden = false;
	private boolean showRingMarks;
	
	/**
	 * Invalidates only when the flag actually changes, so repeated calls during one gesture do not
	 * cause repeated redraws.
	 */
	public final void enableTouchMode() {
		if (touchMode == false) {
			touchMode = true;
			postInvalidate();
		}
	}

	/**
	 * Stored as the base that compass drawing restores textPaint to after enlarging it.
	 */
	public final void setTextSize(float sz) {
		textSize = sz;
		textPaint.setTextSize(textSize);
		linePaint.setTextSize(textSize);
	}
	
	/**
	 * Reprojects only the four compass points, for cases where the event markers need no new
	 * positions; returns without changes when the projection is null or the event data is not
	 * valid.
	 */
	public final void updateProjection(Projection projection) {
		if (projection == null || eventData.isValid() == false)
			return;

        if (preferences.isEventTextEnabled()) {
            eventData.getNorthPoint().screenPoint = projection.toScreenLocation(eventData.getNorthPoint().latLng);
            eventData.getSouthPoint().screenPoint = projection.toScreenLocation(eventData.getSouthPoint().latLng);
            eventData.getWestPoint().screenPoint = projection.toScreenLocation(eventData.getWestPoint().latLng);
            eventData.getEastPoint().screenPoint = projection.toScreenLocation(eventData.getEastPoint().latLng);
        }
		needsTextUpdate = true;
		hidden = false;
		postInvalidate();
	}
	
	/**
	 * Full reprojection. Event points are converted only when both their preference and their
	 * visible flag are set, matching the checks onDraw makes before using them, while hour-point
	 * lists are converted whole when their preference is on. updateEvents false keeps the previous
	 * event screen points but still refreshes the compass, current sun and moon positions and the
	 * icon rectangles.
	 */
	public final void updateAllProjections(Projection projection, boolean updateEvents) {
		if (projection == null || eventData.isValid() == false)
			return;
		
        if (preferences.isEventTextEnabled()) {
            eventData.getNorthPoint().screenPoint = projection.toScreenLocation(eventData.getNorthPoint().latLng);
            eventData.getSouthPoint().screenPoint = projection.toScreenLocation(eventData.getSouthPoint().latLng);
            eventData.getWestPoint().screenPoint = projection.toScreenLocation(eventData.getWestPoint().latLng);
            eventData.getEastPoint().screenPoint = projection.toScreenLocation(eventData.getEastPoint().latLng);
        }
	
		if (updateEvents) {
            if (preferences.isTwilightEnabled()) {
                if (eventData.getDawnTwilightPoint().visible)
                    eventData.getDawnTwilightPoint().screenPoint = projection.toScreenLocation(eventData.getDawnTwilightPoint().latLng);
                if (eventData.getDuskTwilightPoint().visible)
                    eventData.getDuskTwilightPoint().screenPoint = projection.toScreenLocation(eventData.getDuskTwilightPoint().latLng);
            }

            if (preferences.isSunRiseSetEnabled()) {
                if (eventData.getSunRisePoint().visible)
                    eventData.getSunRisePoint().screenPoint = projection.toScreenLocation(eventData.getSunRisePoint().latLng);
                if (eventData.getSunSetPoint().visible)
                    eventData.getSunSetPoint().screenPoint = projection.toScreenLocation(eventData.getSunSetPoint().latLng);
            }

            if (preferences.isMoonRiseSetEnabled()) {
                if (eventData.getMoonRisePoint().visible)
                    eventData.getMoonRisePoint().screenPoint = projection.toScreenLocation(eventData.getMoonRisePoint().latLng);
                if (eventData.getMoonSetPoint().visible)
                    eventData.getMoonSetPoint().screenPoint = projection.toScreenLocation(eventData.getMoonSetPoint().latLng);
            }

            if (preferences.isMoonHourLabelsEnabled()) {
                projectPoints(projection, eventData.getMoonHourPoints());
            }

            if (preferences.isSunHourLabelsEnabled()) {
                projectPoints(projection, eventData.getSunHourPoints());
            }

            if (preferences.isSunRiseSetHoursEnabled()) {
                projectPoints(projection, eventData.getSunriseHourPoints());
                projectPoints(projection, eventData.getSunsetHourPoints());
            }

            if (preferences.isMoonRiseSetHoursEnabled()) {
                projectPoints(projection, eventData.getMoonriseHourPoints());
                projectPoints(projection, eventData.getMoonsetHourPoints());
            }
		}

        hasSun = preferences.isSunEnabled();
        // The ring is drawn only when the sun is enabled and its ring point is visible; this
        // snapshot is what onDraw tests.
        sunSelected = hasSun && eventData.getSunRingPoint().visible;


        if (preferences.isSunEnabled()) {
            eventData.getSunCurrentPoint().screenPoint = projection.toScreenLocation(eventData.getSunCurrentPoint().latLng);
            eventData.getSunRingPoint().screenPoint = projection.toScreenLocation(eventData.getSunRingPoint().latLng);
        }

        if (hasSun) {
            if (eventData.getSunProjectionPoint().visible) {
                eventData.getSunProjectionPoint().screenPoint = projection.toScreenLocation(eventData.getSunProjectionPoint().latLng);
                // Half-width of the icon square: for a 1080x1920 view, (int)(1080 * 0.037) = 39,
                // giving a 78-pixel square centred on the projected point. Before layout the width
                // is 0, so the square collapses to that point.
                final int SIZE = (int) (Math.min(getWidth(), getHeight()) * BOX_SCALE);
                sunDstRect.bottom = eventData.getSunProjectionPoint().screenPoint.y + SIZE;
                sunDstRect.top = eventData.getSunProjectionPoint().screenPoint.y - SIZE;
                sunDstRect.left = eventData.getSunProjectionPoint().screenPoint.x - SIZE;
                sunDstRect.right = eventData.getSunProjectionPoint().screenPoint.x + SIZE;
            }
        }

        hasMoon = preferences.isMoonEnabled();

        if (preferences.isMoonEnabled()) {
            eventData.getMoonCurrentPoint().screenPoint = projection.toScreenLocation(eventData.getMoonCurrentPoint().latLng);
        }

        if (hasMoon) {
            if (eventData.getMoonProjectionPoint().visible) {
                eventData.getMoonProjectionPoint().screenPoint = projection.toScreenLocation(eventData.getMoonProjectionPoint().latLng);

                // The source region of the moon bitmap is chosen from the rise event on each
                // update. The sun always uses its whole bitmap (see sunSrcRect).
                RiseSetEvent.getPhaseRect(eventData.getRiseEvent().getIllumination(), eventData.getRiseEvent().getTrend(), moonSrcRect);

                final int SIZE = (int) (Math.min(getWidth(), getHeight()) * BOX_SCALE);
                moonDstRect.bottom = eventData.getMoonProjectionPoint().screenPoint.y + SIZE;
                moonDstRect.top = eventData.getMoonProjectionPoint().screenPoint.y - SIZE;
                moonDstRect.left = eventData.getMoonProjectionPoint().screenPoint.x - SIZE;
                moonDstRect.right = eventData.getMoonProjectionPoint().screenPoint.x + SIZE;
            }
        }
		// Unlike updateProjection, invalidation is skipped in touch mode because onDraw only shows
		// the crosshair then; disableTouchMode triggers the redraw later.
		needsTextUpdate = true;
		hasProjections = true;
		hidden = false;
		
		if (touchMode == false) {
			postInvalidate();
		}
	}

    /**
     * Must be called before any update method, which dereferences this object without a null
     * check.
     */
    public final void setEventData(final EventData eventData) {
        this.eventData = eventData;
    }
	
	public final void setCrosshairMode(boolean isCrosshair) {
		this.crosshairMode = isCrosshair;
	}
	
	public final void disableTouchMode() {
		touchMode = false;
		postInvalidate();
	}
	
	/**
	 * Takes effect at the next redraw; no invalidation is posted here.
	 */
	public final void setSuppressDraw(boolean suppressDraw) {
		this.suppressDraw = suppressDraw;
	}
	
	public final void hide() {
		hidden = true;
		postInvalidate();
	}
	
	/**
	 * Returns this view's own touchMode flag instead of the framework's touch-mode state.
	 */
	@Override
	public boolean isInTouchMode() {
		return touchMode;
	}
    
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (hidden == true)
			return;
		
		// In crosshair mode nothing but the crosshair is drawn, and only while touch mode is on.
		if (crosshairMode == true) {
			if (touchMode == true) {
				drawCrosshair(canvas);
			}
		}
		else {
			// Compass labels are drawn even in touch mode, so they stay visible above the
			// crosshair while the map is dragged.
			if (preferences.isEventTextEnabled() && needsTextUpdate) {
				textPaint.setTextSize(textSize * 1.5f);
				textPaint.setTextAlign(Paint.Align.CENTER);
		        drawLabel(northLabel, Color.RED, eventData.getNorthPoint().screenPoint, textPaint, canvas);
		        drawLabel(southLabel, Color.WHITE, eventData.getSouthPoint().screenPoint, textPaint, canvas);
		        drawLabel(westLabel, Color.WHITE, eventData.getWestPoint().screenPoint, textPaint, canvas);
		        drawLabel(eastLabel, Color.WHITE, eventData.getEastPoint().screenPoint, textPaint, canvas);
				
				textPaint.setTextSize(textSize);
			}
			
			// During touch mode or suppression the stored screen points may be stale, so only the
			// crosshair is drawn.
			if (touchMode == true || suppressDraw) {
				drawCrosshair(canvas);
			}

			else if (hasProjections) {
				// Chooses between DrawUtils.drawPoint and a plain filled circle for each hour mark
				// below.
				showRingMarks = preferences.isRingMarksEnabled();

				// Twilight, sun and moon rise/set dots are all gated by the event-text preference
				// as well as their own preference and visible flag.
				if (preferences.isEventTextEnabled()) {
					if (preferences.isTwilightEnabled()) {
						if (eventData.getDawnTwilightPoint().visible) {
							linePaint.setColor(twilightDawnColor);
							DrawUtils.drawPoint(canvas, eventData.getDawnTwilightPoint().screenPoint.x, eventData.getDawnTwilightPoint().screenPoint.y, dotRadius, linePaint);
						}
						if (eventData.getDuskTwilightPoint().visible) {
							linePaint.setColor(twilightDuskColor);
							DrawUtils.drawPoint(canvas, eventData.getDuskTwilightPoint().screenPoint.x, eventData.getDuskTwilightPoint().screenPoint.y, dotRadius, linePaint);
						}
					}
					
					if (preferences.isSunRiseSetEnabled()) {
						if (eventData.getSunRisePoint().visible) {
							linePaint.setColor(sunRiseColor);
							DrawUtils.drawPoint(canvas, eventData.getSunRisePoint().screenPoint.x, eventData.getSunRisePoint().screenPoint.y, dotRadius, linePaint);
						}
						if (eventData.getSunSetPoint().visible) {
							linePaint.setColor(sunSetColor);
							DrawUtils.drawPoint(canvas, eventData.getSunSetPoint().screenPoint.x, eventData.getSunSetPoint().screenPoint.y, dotRadius, linePaint);
						}
					}
					
					if (preferences.isMoonRiseSetEnabled()) {						
						if (eventData.getMoonRisePoint().visible) {
							linePaint.setColor(moonRiseColor);
							DrawUtils.drawPoint(canvas, eventData.getMoonRisePoint().screenPoint.x, eventData.getMoonRisePoint().screenPoint.y, dotRadius, linePaint);
						}
						if (eventData.getMoonSetPoint().visible) {
							linePaint.setColor(moonSetColor);
							DrawUtils.drawPoint(canvas, eventData.getMoonSetPoint().screenPoint.x, eventData.getMoonSetPoint().screenPoint.y, dotRadius, linePaint);
						}
					}
				}
				
				// Current moon and sun dots are drawn from the screen points set in the last full
				// update.
				if (preferences.isMoonEnabled()) {
					linePaint.setColor(moonCurrentColor);
					DrawUtils.drawPoint(canvas, eventData.getMoonCurrentPoint().screenPoint.x, eventData.getMoonCurrentPoint().screenPoint.y, dotRadius, linePaint);
				}

				if (preferences.isSunEnabled()) {
					linePaint.setColor(sunCurrentColor);
					DrawUtils.drawPoint(canvas, eventData.getSunCurrentPoint().screenPoint.x, eventData.getSunCurrentPoint().screenPoint.y, dotRadius, linePaint);
				}

				// Ring at the sun ring point when it is visible.
				if (sunSelected) {
					linePaint.setColor(colorBlack);
					DrawUtils.drawOutlinedPoint(canvas, eventData.getSunRingPoint().screenPoint.x, eventData.getSunRingPoint().screenPoint.y, dotRadius, COLOR_GREY, linePaint);
				}

				// Hour labels are left-aligned so each starts labelOffset pixels to the right of
				// its dot; the compass code sets CENTER again before its own drawing on the next
				// frame.
				textPaint.setTextAlign(Paint.Align.LEFT);
				
				// Each hour-mark set needs both its own preference and the global hour-label
				// preference. dot.hour indexes the chosen label table directly, so it must be a
				// valid index into both hourLabels24 and hourLabels12.
				if (preferences.isMoonHourLabelsEnabled()) {
					if (preferences.isHourLabelsEnabled()) {
						textPaint.setColor(colorWhite);
						linePaint.setColor(colorWhite);
						for (EventPoint dot : eventData.getMoonHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
					}
				}

				if (preferences.isSunHourLabelsEnabled()) {
					if (preferences.isHourLabelsEnabled()) {
						textPaint.setColor(sunCurrentColor);
						linePaint.setColor(colorYellow);
						for (EventPoint dot : eventData.getSunHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
					}
				}
				
				// Sunrise and sunset hour marks are drawn as two lists in two shades of green
				// under one preference.
				if (preferences.isSunRiseSetHoursEnabled()) {
					if (preferences.isHourLabelsEnabled()) {
						textPaint.setColor(COLOR_GREEN);
						linePaint.setColor(COLOR_GREEN);
						for (EventPoint dot : eventData.getSunriseHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
						
						textPaint.setColor(COLOR_DARK_GREEN);
						linePaint.setColor(COLOR_DARK_GREEN);
						for (EventPoint dot : eventData.getSunsetHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
					}
				}
				
				// Moonrise and moonset hour marks likewise share one preference, in purple and
				// pink.
				if (preferences.isMoonRiseSetHoursEnabled()) {
					if (preferences.isHourLabelsEnabled()) {
						textPaint.setColor(COLOR_PURPLE);
						linePaint.setColor(COLOR_PURPLE);
						for (EventPoint dot : eventData.getMoonriseHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
						
						textPaint.setColor(COLOR_PINK);
						linePaint.setColor(COLOR_PINK);
						for (EventPoint dot : eventData.getMoonsetHourPoints()) {
							if (showRingMarks) {
								DrawUtils.drawPoint(canvas, dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							} else {
								canvas.drawCircle(dot.screenPoint.x, dot.screenPoint.y, dotRadius, linePaint);
							}
							DrawUtils.drawText(canvas, is24Hour ? AstroModel.hourLabels24[dot.hour] : AstroModel.hourLabels12[dot.hour], dot.screenPoint.x + labelOffset, dot.screenPoint.y, textPaint); 
						}
					}
				}
				
				// The icons are drawn last so they sit above all dots and labels; each uses the
				// source and destination rectangles computed in updateAllProjections.
				if (hasMoon && eventData.getMoonProjectionPoint().visible) {
					if (moonBitmap != null) {
						canvas.drawBitmap(moonBitmap, moonSrcRect, moonDstRect, linePaint);
					}
				}
		
				if (hasSun && eventData.getSunProjectionPoint().visible) {
					if (sunBitmap != null)
						canvas.drawBitmap(sunBitmap, sunSrcRect, sunDstRect, linePaint);
				}
			}
		}
	}
	
	/**
	 * Returns early on a zero size so the previous radii stay in place.
	 */
	@Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		if (newWidth == 0 || newHeight == 0)
			return;
		// Uses the shorter half-dimension with a different factor for each orientation. For
		// 1920x1080, 540 * 0.85 = 459, giving dotRadius 9.18 and labelOffset 4.59; for 1080x1920,
		// 540 * 0.92 = 496.8, giving dotRadius 9.936. The halves use integer division, so odd
		// sizes round down first.
		if (newWidth / 2 > newHeight / 2) {
			baseRadius = (float)((newHeight / 2) * 0.85);
		}
		else {
			baseRadius = (float)((newWidth / 2) * 0.92);
		}
		
		dotRadius = baseRadius * DOT_SCALE;
		labelOffset = dotRadius / 2.0f;
    }

}

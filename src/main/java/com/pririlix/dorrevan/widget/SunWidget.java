/*
 * Builds the views for a 2x3 sun widget that shows the day's sunrise, sunset, solar noon,
 * golden-hour and blue-hour times for a location. The lifecycle callbacks pass widget ids and
 * passive-update scheduling to DorreVanWidgetService. The public static update methods fill a
 * RemoteViews and push it through AppWidgetManager. Event times come from the shared
 * SunMoonCalculator's current sun table, which must already hold data for the wanted place and
 * day. Absent events fall back to the none, above or below string resources.
 */
package com.pririlix.dorrevan.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

public class SunWidget extends AppWidgetProvider {
	
	/**
	 * Fallback views for when no location is known: always the standard 2x3 layout, even on the
	 * lock screen, with a fixed title, and the container still opens the main menu when tapped.
	 */
	private static RemoteViews createNoGpsViews(Context context) {
		RemoteViews noGpsViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_sun_2x3_layout);
        noGpsViews.setTextViewText(R.id.text_title, "*NO GPS*");
        noGpsViews.setOnClickPendingIntent(R.id.widget_container,
        		DorreVanWidgetService.getMainMenuIntent(context));
        return noGpsViews;
	}
	
	/**
	 * Fills a complete RemoteViews for one widget id and returns it without pushing it, so the
	 * caller must pass the result to AppWidgetManager.updateAppWidget.
	 */
	@SuppressLint("NewApi")
	private static RemoteViews buildWidgetViews(Context context,
			Location myLocation, Time utcTime, Address address,
			boolean isLocationTimezone, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		
		SunMoonCalculator smc = SunMoonCalculator.getInstance();
		// One Time in the device's current zone is reused for every event; each set overwrites it
		// just before it is formatted, so times show in local device time whatever zone utcTime
		// uses.
		Time myTime = new Time(Time.getCurrentTimezone());
    	Resources resources = context.getResources();
    	
		int id = R.layout.widget_sun_2x3_layout;
		// Host-category options exist only from API 17, so older devices always get the
		// home-screen layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
    		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
    		// A missing option yields the default -1, which never equals the keyguard category, so
    		// such hosts also get the home-screen layout.
    		boolean isKeyguard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 
    				-1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    		if(isKeyguard) {
    			id = R.layout.widget_sun_2x3_layout_keyguard;	
    		}
    	} 
    	
        RemoteViews views = new RemoteViews(context.getPackageName(), id);
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, utcTime).toString());
        views.setOnClickPendingIntent(R.id.widget_container,
        		DorreVanWidgetService.getMainMenuIntent(context));
        views.setTextViewText(R.id.text_title,
        		DorreVanWidgetService.describeLocation(myLocation, address));
        
        // The table is read, not computed: it reflects whatever data the singleton calculator last
        // produced.
        RiseSetTable riseSetTable = smc.getCurrentData().getSunTable();
        RiseSetEvent rse;
        
        rse = riseSetTable.getEvent(EventType.Sunrise);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sunrise,
        			FormatUtil.formatTime(context, myTime));
	        // When isLocationTimezone is true the true azimuth is shown, otherwise the magnetic
	        // azimuth; the same choice is repeated for sunset and noon.
	        views.setTextViewText(R.id.text_sunrise_angle,
	        		isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()));
			
        } else {
        	views.setTextViewText(R.id.text_sunrise_angle, "");
        	// The switch has no default, so a state not listed here (StateNoSet, for example)
        	// leaves text_sunrise as the layout supplies it while its angle is already blank.
        	switch (riseSetTable.getState()) {
			case StateNoRise:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_none));
				break;
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_below));
				break;
			}
        }
        
        rse = riseSetTable.getEvent(EventType.Sunset);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sunset,
        			FormatUtil.formatTime(context, myTime));
			views.setTextViewText(R.id.text_sunset_angle,
					isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()));
        } else {
        	views.setTextViewText(R.id.text_sunset_angle, "");
        	// Mirrors the sunrise case with StateNoSet in place of StateNoRise; unlisted states
        	// leave text_sunset untouched.
        	switch (riseSetTable.getState()) {
			case StateNoSet:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_none));
				break;
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_below));
				break;
			}
        }
        
        // Golden-hour fields show a single time, with no angle and no state check: any absent
        // event shows the none string.
        rse = riseSetTable.getEvent(EventType.GoldenHourMorningEnd);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_golden_hour_end,
        			FormatUtil.formatTime(context, myTime));
        } else {
			views.setTextViewText(R.id.text_golden_hour_end,
					resources.getString(R.string.overlay_value_none));
        }
        
        rse = riseSetTable.getEvent(EventType.SolarNoon);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sun_noon,
        			FormatUtil.formatTime(context, myTime));
			// The azimuth and altitude are joined into one field, for example an azimuth string,
			// then ", ", then the altitude string.
			views.setTextViewText(R.id.text_sun_noon_angle,
					(isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()))
					+ ", "
					+ FormatUtil.formatAngle(rse.getAltitude()));        	
        } else {
        	// Both noon fields are cleared first, and the later call then replaces the noon time,
        	// so the final text is the none string.
        	views.setTextViewText(R.id.text_sun_noon_angle, "");
        	views.setTextViewText(R.id.text_sun_noon, "");
			views.setTextViewText(R.id.text_sun_noon,
					resources.getString(R.string.overlay_value_none));
        }
        
        rse = riseSetTable.getEvent(EventType.GoldenHourEveningBegin);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
	        views.setTextViewText(R.id.text_golden_hour_begin,
	        		FormatUtil.formatTime(context, myTime));
        } else {
			views.setTextViewText(R.id.text_golden_hour_begin,
					resources.getString(R.string.overlay_value_none));
        }
		
		// A blue-hour range needs both ends. If either is absent, the field shows the none string.
		// Otherwise it shows the two formatted times joined by " - ", such as "start - end".
		RiseSetEvent start = riseSetTable.getEvent(EventType.BlueHourMorningBegin);
		RiseSetEvent end = riseSetTable.getEvent(EventType.BlueHourMorningEnd);
		if (!start.absent && !end.absent) {
			// Each end is formatted right after myTime is set, because the next set overwrites the
			// shared Time.
			myTime.set(start.getTime());
			CharSequence startTimeString = FormatUtil.formatTime(context, myTime);
			myTime.set(end.getTime());
			CharSequence endTimeString = FormatUtil.formatTime(context, myTime);
			views.setTextViewText(R.id.text_blue_hour_morning,
					startTimeString + " - " + endTimeString);
		} else {
			views.setTextViewText(R.id.text_blue_hour_morning,
					resources.getString(R.string.overlay_value_none));
		}
		
		start = riseSetTable.getEvent(EventType.BlueHourEveningBegin);
		end = riseSetTable.getEvent(EventType.BlueHourEveningEnd);
		if (!start.absent && !end.absent) {
			myTime.set(start.getTime());
			CharSequence startTimeString = FormatUtil.formatTime(context, myTime);
			myTime.set(end.getTime());
			CharSequence endTimeString = FormatUtil.formatTime(context, myTime);
			views.setTextViewText(R.id.text_blue_hour_evening,
					startTimeString + " - " + endTimeString);
		} else {
			views.setTextViewText(R.id.text_blue_hour_evening,
					resources.getString(R.string.overlay_value_none));		
		}
		return views;
	}

	/**
	 * Pushes the no-location views for one widget id; this replaces whatever that widget showed
	 * before.
	 */
	public static void updateNoGpsWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		DorreVanWidgetService.noOp();
        RemoteViews views = createNoGpsViews(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Fills the same fields in the same order and with the same fallbacks as buildWidgetViews,
	 * then pushes the result for appWidgetId itself.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Location myLocation, Time utcTime, Address address,
			boolean isLocationTimezone) {
		DorreVanWidgetService.noOp();
		SunMoonCalculator smc = SunMoonCalculator.getInstance();
		Time myTime = new Time(Time.getCurrentTimezone());
    	Resources resources = context.getResources();
    	
		// Layout choice follows the same rule as in buildWidgetViews: keyguard layout only on API
		// 17 or later when the host reports the keyguard category.
		int id = R.layout.widget_sun_2x3_layout;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
    		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
    		boolean isKeyguard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 
    				-1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    		if(isKeyguard) {
    			id = R.layout.widget_sun_2x3_layout_keyguard;	
    		}
    	} 
    	
        RemoteViews views = new RemoteViews(context.getPackageName(), id);
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, utcTime).toString());
        views.setOnClickPendingIntent(R.id.widget_container,
        		DorreVanWidgetService.getMainMenuIntent(context));
        views.setTextViewText(R.id.text_title,
        		DorreVanWidgetService.describeLocation(myLocation, address));
        
        // The sun table comes from the calculator's current data, so the caller must have updated
        // the calculator for myLocation and the wanted day before this call.
        RiseSetTable riseSetTable = smc.getCurrentData().getSunTable();
        RiseSetEvent rse;
        
        rse = riseSetTable.getEvent(EventType.Sunrise);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sunrise,
        			FormatUtil.formatTime(context, myTime));
	        views.setTextViewText(R.id.text_sunrise_angle,
	        		isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()));
			
        } else {
        	views.setTextViewText(R.id.text_sunrise_angle, "");
        	switch (riseSetTable.getState()) {
			// As in buildWidgetViews, states not named here leave text_sunrise as the layout
			// supplies it.
			case StateNoRise:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_none));
				break;
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunrise,
						resources.getString(R.string.overlay_value_below));
				break;
			}
        }
        
        rse = riseSetTable.getEvent(EventType.Sunset);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sunset,
        			FormatUtil.formatTime(context, myTime));
			views.setTextViewText(R.id.text_sunset_angle,
					isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()));
        } else {
        	views.setTextViewText(R.id.text_sunset_angle, "");
        	switch (riseSetTable.getState()) {
			// Unlisted states leave text_sunset as the layout supplies it; its angle field is
			// already blank.
			case StateNoSet:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_none));
				break;
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunset,
						resources.getString(R.string.overlay_value_below));
				break;
			}
        }
        
        rse = riseSetTable.getEvent(EventType.GoldenHourMorningEnd);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_golden_hour_end,
        			FormatUtil.formatTime(context, myTime));
        } else {
			views.setTextViewText(R.id.text_golden_hour_end,
					resources.getString(R.string.overlay_value_none));
        }
        
        rse = riseSetTable.getEvent(EventType.SolarNoon);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
        	views.setTextViewText(R.id.text_sun_noon,
        			FormatUtil.formatTime(context, myTime));
			views.setTextViewText(R.id.text_sun_noon_angle,
					(isLocationTimezone ?
	        				FormatUtil.formatAngle(rse.getTrueAzimuth())
	        				: FormatUtil.formatAngle(rse.getMagneticAzimuth()))
					+ ", "
					+ FormatUtil.formatAngle(rse.getAltitude()));        	
        } else {
        	// The noon time is cleared and then set to the none string; the later value is what
        	// the widget shows.
        	views.setTextViewText(R.id.text_sun_noon_angle, "");
        	views.setTextViewText(R.id.text_sun_noon, "");
			views.setTextViewText(R.id.text_sun_noon,
					resources.getString(R.string.overlay_value_none));
        }
        
        rse = riseSetTable.getEvent(EventType.GoldenHourEveningBegin);
        if (!rse.absent) {
        	myTime.set(rse.getTime());
	        views.setTextViewText(R.id.text_golden_hour_begin,
	        		FormatUtil.formatTime(context, myTime));
        } else {
			views.setTextViewText(R.id.text_golden_hour_begin,
					resources.getString(R.string.overlay_value_none));
        }
		
		RiseSetEvent start = riseSetTable.getEvent(EventType.BlueHourMorningBegin);
		RiseSetEvent end = riseSetTable.getEvent(EventType.BlueHourMorningEnd);
		// Both ends must be present; one absent end is enough to show the none string for the
		// whole range.
		if (!start.absent && !end.absent) {
			myTime.set(start.getTime());
			CharSequence startTimeString = FormatUtil.formatTime(context, myTime);
			myTime.set(end.getTime());
			CharSequence endTimeString = FormatUtil.formatTime(context, myTime);
			views.setTextViewText(R.id.text_blue_hour_morning,
					startTimeString + " - " + endTimeString);
		} else {
			views.setTextViewText(R.id.text_blue_hour_morning,
					resources.getString(R.string.overlay_value_none));
		}
		
		start = riseSetTable.getEvent(EventType.BlueHourEveningBegin);
		end = riseSetTable.getEvent(EventType.BlueHourEveningEnd);
		if (!start.absent && !end.absent) {
			myTime.set(start.getTime());
			CharSequence startTimeString = FormatUtil.formatTime(context, myTime);
			myTime.set(end.getTime());
			CharSequence endTimeString = FormatUtil.formatTime(context, myTime);
			views.setTextViewText(R.id.text_blue_hour_evening,
					startTimeString + " - " + endTimeString);
		} else {
			views.setTextViewText(R.id.text_blue_hour_evening,
					resources.getString(R.string.overlay_value_none));		
		}

		// updateAppWidget sends the full RemoteViews, so fields not set above show the layout's
		// own values rather than earlier ones.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Sets only the date line and the tap target on views the caller supplies; it neither chooses
	 * a layout nor pushes the views.
	 */
	private static void setInfoDate(Context context, Time utcTime, RemoteViews views) {
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, utcTime).toString());
        views.setOnClickPendingIntent(R.id.widget_container,
        		DorreVanWidgetService.getMainMenuIntent(context));
	}

	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		DorreVanWidgetService.noOp();
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		DorreVanWidgetService.noOp();
        DorreVanWidgetService.schedulePassiveUpdates(context);	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// A null id array is replaced by every instance of this provider, found through its
		// ComponentName, so no placed widget is skipped.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds == null ?
				appWidgetManager.getAppWidgetIds(new ComponentName(context, SunWidget.class)) //all instances
				: appWidgetIds);
		// Starts the service with a plain intent that carries no extras; the ids reach it only
		// through enqueueGpsWidgets above.
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}
}

package com.pririlix.dorrevan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

// A home-screen widget for sun and moon rise/set times
public class SunMoon1x1Widget extends AppWidgetProvider
{
	// Builds the views for this widget
	// context -- The context which will be associated with the views
	// currentTime -- The date for which information should be provided
	private static RemoteViews createSunMoonViews(Context context, Time currentTime)
	{
		// Rise/set times come from the shared calculator's current data. currentTime only sets the
		// date line.
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		// Reused for every event and created in the device's time zone, so times display as local
		// time.
		Time tempTime = new Time(Time.getCurrentTimezone());
		
		// Get resources and views
		Resources resources = context.getResources();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_1x1_layout);
		
				
		// Build date display and banner Intent
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, currentTime).toString());
		// Tapping anywhere in the widget container opens the app's main menu.
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		
		// Moon rise/set times
		
		// If the Moon sets before it rises, the rise and set slots are swapped
		RiseSetTable currTable = calculator.getCurrentData().getMoonTable();
		
		RiseSetEvent riseEvent = currTable.getEvent(EventType.Moonrise);
		RiseSetEvent setEvent = currTable.getEvent(EventType.Moonset);
		
		// If either time is missing, we don't want to flip the images
		boolean flipImages = (!riseEvent.absent && !setEvent.absent && (setEvent.getTime() < riseEvent.getTime()));
		
		// Set IDs for the views
		int moonriseArrowID = (flipImages ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow);
		int moonriseTextID = (flipImages ? R.id.text_moonset : R.id.text_moonrise);
		int moonsetArrowID = (flipImages ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow);
		int moonsetTextID = (flipImages ? R.id.text_moonrise : R.id.text_moonset);
		
		// Set the image sources
		views.setImageViewResource(moonriseArrowID, R.drawable.arrow_moonrise);
		views.setImageViewResource(moonsetArrowID, R.drawable.arrow_moonset_top);
		
		// Set the display strings
		riseEvent = currTable.getEvent(EventType.Moonrise);
		if(!riseEvent.absent)
		{
			tempTime.set(riseEvent.getTime());
			views.setTextViewText(moonriseTextID, FormatUtil.formatTime(context, tempTime));
		} else
		{
			switch(currTable.getState())
			{
				case StateNoRise: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		setEvent = currTable.getEvent(EventType.Moonset);
		if(!setEvent.absent)
		{
			tempTime.set(setEvent.getTime());
			views.setTextViewText(moonsetTextID, FormatUtil.formatTime(context, tempTime).toString());
		} else
		{
			switch(currTable.getState())
			{
				case StateNoSet: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		
		// Sun rise/set times
		currTable = calculator.getCurrentData().getSunTable();
		riseEvent = currTable.getEvent(EventType.Sunrise);
		if(!riseEvent.absent)
		{
			tempTime.set(riseEvent.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, tempTime));
		} else
		{
			switch(currTable.getState())
			{
				case StateNoRise: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		setEvent = currTable.getEvent(EventType.Sunset);
		if(!setEvent.absent)
		{
			tempTime.set(setEvent.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, tempTime));
		} else
		{
			switch(currTable.getState())
			{
				case StateNoSet: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		
		return views;
	}
	
	
	// Builds the GPS receipt missing display for this widget
	// context -- The context which will be associated with the views
	private static RemoteViews createNoGpsViews(Context context)
	{
		// Get ready to build views
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_1x1_layout);
		
		// Set the GPS receipt failure message
		views.setTextViewText(R.id.text_info_date, "*NO GPS*");
		
		// Build banner Intent
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		// Only the date line and the click target are set. Rise/set slots keep the layout's
		// defaults.
		return views;
	}
	
	
	// Performs an update of the views of the widget with the given ID
	// context -- The context to use when updating
	// appWidgetManager -- The manager to use when updating
	// widgetID -- The ID of the AppWidget to update
	// date -- The date for which information should be updated
	public static void updateSunMoon(Context context, AppWidgetManager appWidgetManager, int widgetID, Time date)
	{
		
		DorreVanWidgetService.noOp();
		// All rise/set times come from the shared calculator's current data. The date argument
		// only feeds the date line.
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		// One Time object is reused for all four events. It is created in the device's current
		// time zone, so every time is shown as local time.
		Time tempTime = new Time(Time.getCurrentTimezone());
		
		// Get resources and views
		Resources resources = context.getResources();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_1x1_layout);
		
				
		// Build date display and banner Intent
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, date).toString());
		// Tapping anywhere in the widget container opens the app's main menu.
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		
		// Moon rise/set times
		
		// If the Moon sets before it rises, the rise and set slots are swapped
		RiseSetTable currTable = calculator.getCurrentData().getMoonTable();
		
		RiseSetEvent riseEvent = currTable.getEvent(EventType.Moonrise);
		RiseSetEvent setEvent = currTable.getEvent(EventType.Moonset);
		
		// If either time is missing, we don't want to flip the images
		boolean flipImages = (!riseEvent.absent && !setEvent.absent && (setEvent.getTime() < riseEvent.getTime()));
		
		// Set IDs for the views
		int moonriseArrowID = (flipImages ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow);
		int moonriseTextID = (flipImages ? R.id.text_moonset : R.id.text_moonrise);
		int moonsetArrowID = (flipImages ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow);
		int moonsetTextID = (flipImages ? R.id.text_moonrise : R.id.text_moonset);
		
		// Set the image sources
		views.setImageViewResource(moonriseArrowID, R.drawable.arrow_moonrise);
		views.setImageViewResource(moonsetArrowID, R.drawable.arrow_moonset_top);
		
		// Set the display strings
		riseEvent = currTable.getEvent(EventType.Moonrise);
		if(!riseEvent.absent)
		{
			// set() overwrites the previous value, so each event must be formatted before the next
			// one is loaded.
			tempTime.set(riseEvent.getTime());
			views.setTextViewText(moonriseTextID, FormatUtil.formatTime(context, tempTime));
		} else
		{
			// A missing moonrise is labelled only for StateNoRise, AlwaysAbove and AlwaysBelow.
			// Any other state leaves the layout's own text in the slot.
			switch(currTable.getState())
			{
				case StateNoRise: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(moonriseTextID, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		setEvent = currTable.getEvent(EventType.Moonset);
		if(!setEvent.absent)
		{
			tempTime.set(setEvent.getTime());
			views.setTextViewText(moonsetTextID, FormatUtil.formatTime(context, tempTime).toString());
		} else
		{
			// A missing moonset is labelled only for StateNoSet, AlwaysAbove and AlwaysBelow. Any
			// other state sets no text, so the slot keeps whatever the freshly inflated layout
			// shows.
			switch(currTable.getState())
			{
				case StateNoSet: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(moonsetTextID, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		
		// Sun rise/set times
		currTable = calculator.getCurrentData().getSunTable();
		riseEvent = currTable.getEvent(EventType.Sunrise);
		if(!riseEvent.absent)
		{
			tempTime.set(riseEvent.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, tempTime));
		} else
		{
			// StateNoSet is not handled here, so a missing sunrise in that state keeps the
			// layout's text.
			switch(currTable.getState())
			{
				case StateNoRise: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		setEvent = currTable.getEvent(EventType.Sunset);
		if(!setEvent.absent)
		{
			tempTime.set(setEvent.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, tempTime));
		} else
		{
			// StateNoRise is not handled here, so a missing sunset in that state keeps the
			// layout's text.
			switch(currTable.getState())
			{
				case StateNoSet: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_none)); 
					break;
				case StateAlwaysAbove: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_above)); 
					break;
				case StateAlwaysBelow: 
					views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_below)); 
					break;
			}
		}
		
		// This replaces the widget's whole view set. Anything not set above shows as the layout
		// defines it.
		appWidgetManager.updateAppWidget(widgetID, views);
	}
	
	// Shows the GPS receipt failure message on the widget with the given ID
	// context -- The context to use when updating
	// appWidgetManager -- The manager to use when updating
	// appWidgetId -- The ID of the AppWidget to update
	public static void updateNoGps(Context context, AppWidgetManager appWidgetManager, 
			int appWidgetId)
	{
		DorreVanWidgetService.noOp();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_1x1_layout);
		
		// Set the GPS receipt failure message
		views.setTextViewText(R.id.text_info_date, "*NO GPS*");
		
		// Build banner Intent
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	
	// Sets the date display and the PendingIntent that returns to the app
	private static void bindDateAndClick(Context context, Time currentTime, RemoteViews currentViews)
	{
		// Applies the same date line and click target that both update paths set.
		currentViews.setTextViewText(R.id.text_info_date, 
				FormatUtil.formatDate(context, currentTime).toString());
		currentViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
	}

	
	
	// ---------------------------------------------------------------------------------------------
	// BroadcastReceiver Events
	
	
	// This method is called after onDeleted(), and when the user deletes the last instance
	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		
		DorreVanWidgetService.noOp();
		
		// This pairs with schedulePassiveUpdates in onEnabled. Once the last instance is gone,
		// passive location updates stop.
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}
	

	// Called when the first widget of this type is created
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);

		DorreVanWidgetService.noOp();
		
		// This runs only for the first instance, so passive updates are scheduled once, not once
		// per widget.
		DorreVanWidgetService.schedulePassiveUpdates(context);
	}

	
	// Hands the AppWidgetIDs to be updated to the service, which does the actual update
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Use all widget IDs registered for this class if none were passed
		if (appWidgetIds == null) 
		{
		    // Falls back to every instance of this provider, so a null array still refreshes all
		    // widgets.
		    appWidgetIds = appWidgetManager.getAppWidgetIds(
		            new ComponentName(context, SunMoon1x1Widget.class));
		}
		
		// The IDs are queued before the service starts, so the service already has them when it
		// runs.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds);
		// The views are built by the service, not here. onUpdate only hands over IDs.
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}

	
	// Called in response to the ACTION_APPWIDGET_DELETED broadcast when one or more 
	// AppWidgets have been deleted
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		DorreVanWidgetService.noOp();
	}
	
	
}

/*
 * Drives a 1x1 home-screen widget that shows a date and today's sunrise and sunset times, or a
 * "*NO GPS*" marker. onUpdate resolves the widget IDs, queues them with DorreVanWidgetService and
 * starts that service. The public static updateWidget and updateNoGps methods build RemoteViews
 * from widget_sun_1x1_layout and push them through the AppWidgetManager for one ID. Sun times come
 * from whatever data the SunMoonCalculator singleton currently holds, while the passed Time only
 * sets the date label. onEnabled and onDisabled switch passive location updates on and off through
 * the same service.
 */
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

public class Sun1x1Widget extends AppWidgetProvider
{
	
	/**
	 * Builds the views shown when no location fix is available.
	 */
	private static RemoteViews createNoGpsViews(Context context)
	{
		// Only the date field and the click target are set; every other text keeps what the layout
		// defines.
		RemoteViews stayDarkView = new RemoteViews(context.getPackageName(), R.layout.widget_sun_1x1_layout);

		stayDarkView.setTextViewText(R.id.text_info_date, "*NO GPS*");
		stayDarkView.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

		return stayDarkView;
	}

	/**
	 * Builds the sunrise/sunset views, or returns null if anything fails.
	 */
	private static RemoteViews createViews(Context context, Time curTime)
	{
		RemoteViews views = null;
		
		// Any Throwable from the calculator, resources or formatting is caught here and its stack
		// trace printed, and the method then returns null instead of a partly filled view.
		try {
			
			SunMoonCalculator calculator = SunMoonCalculator.getInstance();
			
			// One scratch Time in the device's current zone is reused for each event, so each set
			// call overwrites the previous event before it is formatted.
			Time tempTime = new Time(Time.getCurrentTimezone());
			
			Resources resources = context.getResources();
			
			views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_1x1_layout);

			views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, curTime)
					.toString());
			views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

			// The table is the calculator's current data, not data computed for curTime, so the
			// date label and the times can refer to different days if the calculator holds another
			// day.
			RiseSetTable sunTodayTable = calculator.getCurrentData().getSunTable();
			
			RiseSetEvent sunEvent = sunTodayTable.getEvent(EventType.Sunrise);
			// For an absent sunrise the table state picks the text: StateNoRise gives the none
			// string, and StateAlwaysAbove and StateAlwaysBelow each give their own string. A
			// state not listed, such as StateNoSet, leaves the field with its layout text.
			if (sunEvent.absent == false)
			{
				tempTime.set(sunEvent.getTime());
				views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, tempTime));
			}
			else
			{
				// No sunrise today; show why.
				switch (sunTodayTable.getState())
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
			sunEvent = sunTodayTable.getEvent(EventType.Sunset);
			// Mirrors the sunrise branch, but StateNoSet takes the place of StateNoRise, so an
			// absent sunset under StateNoRise keeps the layout text.
			if (sunEvent.absent == false)
			{
				tempTime.set(sunEvent.getTime());
				views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, tempTime));
			}
			else
			{
				// No sunset today; show why.
				switch (sunTodayTable.getState())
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
			
			DorreVanWidgetService.noOp();
		
		} catch (Throwable th) {
			th.printStackTrace();
			views = null;
		}
		
		return (views);
	}	
	
	/**
	 * Pushes a view with "*NO GPS*" in the date field and the main-menu click intent to one widget
	 * ID, replacing whatever that widget showed.
	 */
	public static void updateNoGps(Context context, AppWidgetManager manager, int appWidgetId)
	{
		DorreVanWidgetService.noOp();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_1x1_layout);
		
		views.setTextViewText(R.id.text_info_date, "*NO GPS*");
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		manager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Builds the views for one widget and pushes them to the manager.
	 */
	public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, Time curTime)
	{
		DorreVanWidgetService.noOp();
		
		manager.updateAppWidget(appWidgetId, createViews(context, curTime));
	}
	
	private static void fillDateAndClick(Context context, Time tempTime, RemoteViews views)
	{
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, tempTime).toString());
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
	}
		
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		DorreVanWidgetService.noOp();
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		DorreVanWidgetService.noOp();
		
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		DorreVanWidgetService.noOp();

		DorreVanWidgetService.schedulePassiveUpdates(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds)
	{
		super.onUpdate(context, manager, appWidgetIds);

		// A null array means no IDs were given, so every instance of this provider is looked up
		// and refreshed.
		if (appWidgetIds == null)
		{
			// Request updates for all widgets
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, Sun1x1Widget.class));
		}

		// IDs are queued before startService is called. startService runs on every update, and
		// Android delivers each new start to the service even when it is already running.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds);

		// Start the widget service.
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}
}

/*
 * Drives a 2x2 home-screen widget that shows a location title, a date and today's sun events:
 * sunrise and sunset with azimuths, the end of the morning golden hour, solar noon with azimuth
 * and altitude, the start of the evening golden hour, and morning and evening blue-hour ranges.
 * onUpdate queues the widget IDs with DorreVanWidgetService and starts it. The public static
 * updateWidget fills widget_sun_2x2_layout from the SunMoonCalculator singleton's current data and
 * pushes it for one ID, and createViews builds the same view without pushing it. A boolean flag
 * chooses true or magnetic azimuth for every angle shown, and onEnabled and onDisabled switch
 * passive location updates on and off.
 */
package com.pririlix.dorrevan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

public class Sun2x2Widget extends AppWidgetProvider
{
	/**
	 * Builds the views shown when no location fix is available.
	 */
	private static RemoteViews createNoGpsViews(Context context)
	{
		// Only the title and the click target are set; the date, times and angles keep their
		// layout text.
		RemoteViews stayDarkView = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);

		stayDarkView.setTextViewText(R.id.text_title, "*NO GPS*");
		stayDarkView.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

		return stayDarkView;
	}

	/**
	 * Unlike the 1x1 version, this builder has no try/catch, so a failure in the calculator or in
	 * formatting propagates to the caller.
	 */
	private static RemoteViews createViews(Context context, Location newLoc, Time curTime, Address locAddress, boolean shouldUseAlternateTimeAndAngle)
	{
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		
		// The scratch Time uses the device's current zone and is reused for each event; every set
		// call replaces the previous value before it is formatted.
		Time tempTime = new Time(Time.getCurrentTimezone());
		
		Resources resources = context.getResources();
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, curTime).toString());
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		views.setTextViewText(R.id.text_title, DorreVanWidgetService.describeLocation(newLoc, locAddress));

		RiseSetTable sunTodayTable = calculator.getCurrentData().getSunTable();
		RiseSetEvent sunEvent = sunTodayTable.getEvent(EventType.Sunrise);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, tempTime));

			// With the flag set the true azimuth is shown, otherwise the magnetic one; the same
			// choice applies to the sunset and noon angles.
			if (shouldUseAlternateTimeAndAngle)
			{
				views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatAngle(sunEvent.getTrueAzimuth()));
			}
			else
			{
				views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatAngle(sunEvent.getMagneticAzimuth()));
			}
		}
		else
		{
			// No sunrise today; show why.
			views.setTextViewText(R.id.text_sunrise_angle, "");
			// The angle is blanked first. Then StateNoRise, StateAlwaysAbove and StateAlwaysBelow
			// each pick a string, and any other state leaves the sunrise time with its layout
			// text.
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
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, tempTime));

			if (shouldUseAlternateTimeAndAngle)
			{
				views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatAngle(sunEvent.getTrueAzimuth()));
			}
			else
			{
				views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatAngle(sunEvent.getMagneticAzimuth()));
			}
		}
		else
		{
			// No sunset today; show why.
			views.setTextViewText(R.id.text_sunset_angle, "");
			// Works like the sunrise case with StateNoSet in place of StateNoRise. Under
			// StateNoRise an absent sunset keeps its layout text, while its angle is still
			// blanked.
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

		// The golden-hour and blue-hour events have no state switch: an absent event simply shows
		// the none string.
		sunEvent = sunTodayTable.getEvent(EventType.GoldenHourMorningEnd);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_golden_hour_end, FormatUtil.formatTime(context, tempTime));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_end, resources.getString(R.string.overlay_value_none));
		}

		sunEvent = sunTodayTable.getEvent(EventType.SolarNoon);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, tempTime));

			if (shouldUseAlternateTimeAndAngle)
			{
				CharSequence alternateAngle = FormatUtil.formatAngle(sunEvent.getTrueAzimuth());
				// The noon label joins azimuth and altitude with a comma, giving text of the form
				// "<azimuth>, <altitude>"; the altitude part is the same in both branches.
				views.setTextViewText(R.id.text_sun_noon_angle, alternateAngle + ", "
						+ FormatUtil.formatAngle(sunEvent.getAltitude()));
			}
			else
			{
				CharSequence deviationAngle = FormatUtil.formatAngle(sunEvent.getMagneticAzimuth());

				views.setTextViewText(R.id.text_sun_noon_angle, deviationAngle + ", "
						+ FormatUtil.formatAngle(sunEvent.getAltitude()));
			}
		}
		else
		{
			// Without a solar noon the angle is blanked and the time shows the none string; the
			// empty assignment to the time is overwritten right after it.
			views.setTextViewText(R.id.text_sun_noon_angle, "");
			views.setTextViewText(R.id.text_sun_noon, "");

			views.setTextViewText(R.id.text_sun_noon, resources.getString(R.string.overlay_value_none));
		}

		sunEvent = sunTodayTable.getEvent(EventType.GoldenHourEveningBegin);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_golden_hour_begin, FormatUtil.formatTime(context, tempTime));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_begin, resources.getString(R.string.overlay_value_none));
		}

		// Blue hour is shown as a range only when both its begin and end occur.
		sunEvent = sunTodayTable.getEvent(EventType.BlueHourMorningBegin);
		// Both ends are fetched before the test, and if either is absent the whole range shows
		// none. For example, a begin at 05:10 with no end gives none rather than half a range.
		RiseSetEvent sunEvent2 = sunTodayTable.getEvent(EventType.BlueHourMorningEnd);
		if (sunEvent.absent == false && sunEvent2.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			CharSequence blueTimeMorning = FormatUtil.formatTime(context, tempTime);
			tempTime.set(sunEvent2.getTime());
			// The range text is begin, " - ", end. tempTime is reset to the end event before the
			// second format call, so the order of these lines matters.
			blueTimeMorning = blueTimeMorning + " - " + FormatUtil.formatTime(context, tempTime);
			views.setTextViewText(R.id.text_blue_hour_morning, blueTimeMorning);
		}
		else
		{
			views.setTextViewText(R.id.text_blue_hour_morning, resources.getString(R.string.overlay_value_none));
		}
		sunEvent = sunTodayTable.getEvent(EventType.BlueHourEveningBegin);
		sunEvent2 = sunTodayTable.getEvent(EventType.BlueHourEveningEnd);
		if (sunEvent.absent == false && sunEvent2.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			CharSequence blueTimeObj = FormatUtil.formatTime(context, tempTime);
			tempTime.set(sunEvent2.getTime());
			blueTimeObj = blueTimeObj + " - " + FormatUtil.formatTime(context, tempTime);
			views.setTextViewText(R.id.text_blue_hour_evening, blueTimeObj);
		}
		else
		{
			views.setTextViewText(R.id.text_blue_hour_evening, resources.getString(R.string.overlay_value_none));
		}
		
		// The returned view is not pushed anywhere; the caller has to hand it to
		// AppWidgetManager.updateAppWidget.
		return views;
	}
	
	/**
	 * Pushes a view with "*NO GPS*" in the title and the main-menu click intent to one ID. All
	 * other fields revert to the layout text, because the new RemoteViews replaces the previous
	 * one.
	 */
	public static void updateNoGps(Context context, AppWidgetManager manager, int appWidgetId)
	{
		DorreVanWidgetService.noOp();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);
		
		views.setTextViewText(R.id.text_title, "*NO GPS*");
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		manager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Builds the views for one widget and pushes them to the manager.
	 */
	public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, Location newLoc, Time curTime,
			Address locAddress, boolean shouldUseAlternateTimeAndAngle)
	{
		DorreVanWidgetService.noOp();
		
		// Builds the same view as createViews, step by step. The sun data comes from the
		// calculator's current data, not from data for curTime, which only fills the date label.
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		
		Time tempTime = new Time(Time.getCurrentTimezone());
		
		Resources resources = context.getResources();
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, curTime).toString());
		views.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		
		views.setTextViewText(R.id.text_title, DorreVanWidgetService.describeLocation(newLoc, locAddress));

		RiseSetTable sunTodayTable = calculator.getCurrentData().getSunTable();
		RiseSetEvent sunEvent = sunTodayTable.getEvent(EventType.Sunrise);
		// Sunrise and sunset use the table state to explain a missing event, as in createViews.
		// Under StateNoSet an absent sunrise keeps its layout text, and under StateNoRise an
		// absent sunset does the same.
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, tempTime));

			if (shouldUseAlternateTimeAndAngle)
			{
				views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatAngle(sunEvent.getTrueAzimuth()));
			}
			else
			{
				views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatAngle(sunEvent.getMagneticAzimuth()));
			}
		}
		else
		{
			// No sunrise today; show why.
			views.setTextViewText(R.id.text_sunrise_angle, "");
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
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, tempTime));

			if (shouldUseAlternateTimeAndAngle)
			{
				views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatAngle(sunEvent.getTrueAzimuth()));
			}
			else
			{
				views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatAngle(sunEvent.getMagneticAzimuth()));
			}
		}
		else
		{
			// No sunset today; show why.
			views.setTextViewText(R.id.text_sunset_angle, "");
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

		sunEvent = sunTodayTable.getEvent(EventType.GoldenHourMorningEnd);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_golden_hour_end, FormatUtil.formatTime(context, tempTime));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_end, resources.getString(R.string.overlay_value_none));
		}

		// Solar noon shows its time plus "<azimuth>, <altitude>", with the azimuth true or
		// magnetic according to the flag. With no noon, the angle is blanked and the time shows
		// none.
		sunEvent = sunTodayTable.getEvent(EventType.SolarNoon);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, tempTime));

			if (shouldUseAlternateTimeAndAngle)
			{
				CharSequence alternateAngle = FormatUtil.formatAngle(sunEvent.getTrueAzimuth());
				views.setTextViewText(R.id.text_sun_noon_angle, alternateAngle + ", "
						+ FormatUtil.formatAngle(sunEvent.getAltitude()));
			}
			else
			{
				CharSequence deviationAngle = FormatUtil.formatAngle(sunEvent.getMagneticAzimuth());

				views.setTextViewText(R.id.text_sun_noon_angle, deviationAngle + ", "
						+ FormatUtil.formatAngle(sunEvent.getAltitude()));
			}
		}
		else
		{
			views.setTextViewText(R.id.text_sun_noon_angle, "");
			views.setTextViewText(R.id.text_sun_noon, "");

			views.setTextViewText(R.id.text_sun_noon, resources.getString(R.string.overlay_value_none));
		}

		sunEvent = sunTodayTable.getEvent(EventType.GoldenHourEveningBegin);
		if (sunEvent.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			views.setTextViewText(R.id.text_golden_hour_begin, FormatUtil.formatTime(context, tempTime));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_begin, resources.getString(R.string.overlay_value_none));
		}

		// Blue hour is shown as a range only when both its begin and end occur.
		sunEvent = sunTodayTable.getEvent(EventType.BlueHourMorningBegin);
		// A blue-hour range is written only when both ends exist: tempTime is set to the begin and
		// formatted, then set to the end. Otherwise the field shows none.
		RiseSetEvent sunEvent2 = sunTodayTable.getEvent(EventType.BlueHourMorningEnd);
		if (sunEvent.absent == false && sunEvent2.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			CharSequence blueTimeMorning = FormatUtil.formatTime(context, tempTime);
			tempTime.set(sunEvent2.getTime());
			blueTimeMorning = blueTimeMorning + " - " + FormatUtil.formatTime(context, tempTime);
			views.setTextViewText(R.id.text_blue_hour_morning, blueTimeMorning);
		}
		else
		{
			views.setTextViewText(R.id.text_blue_hour_morning, resources.getString(R.string.overlay_value_none));
		}
		sunEvent = sunTodayTable.getEvent(EventType.BlueHourEveningBegin);
		sunEvent2 = sunTodayTable.getEvent(EventType.BlueHourEveningEnd);
		if (sunEvent.absent == false && sunEvent2.absent == false)
		{
			tempTime.set(sunEvent.getTime());
			CharSequence blueTimeObj = FormatUtil.formatTime(context, tempTime);
			tempTime.set(sunEvent2.getTime());
			blueTimeObj = blueTimeObj + " - " + FormatUtil.formatTime(context, tempTime);
			views.setTextViewText(R.id.text_blue_hour_evening, blueTimeObj);
		}
		else
		{
			views.setTextViewText(R.id.text_blue_hour_evening, resources.getString(R.string.overlay_value_none));
		}

		// A single updateAppWidget call pushes the whole view for this ID. Nothing reaches the
		// widget before this point, so an exception earlier in the method leaves the old view in
		// place.
		manager.updateAppWidget(appWidgetId, views);
		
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
		
		// Called when the last instance of this provider is removed; passive location updates are
		// turned off through the service.
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		DorreVanWidgetService.noOp();

		// Called when the first instance of this provider is placed; passive updates are scheduled
		// through the service.
		DorreVanWidgetService.schedulePassiveUpdates(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds)
	{
		super.onUpdate(context, manager, appWidgetIds);

		// With no IDs given, every instance of this provider is looked up, so the whole set is
		// queued.
		if (appWidgetIds == null)
		{
			// Request updates for all widgets
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, Sun2x2Widget.class));
		}

		// The IDs are queued before the service is started, and the service is started on every
		// update, even when it is already running.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds);

		// Start the widget service.
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}
}

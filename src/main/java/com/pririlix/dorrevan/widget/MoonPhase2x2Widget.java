/*
 * Renders a 2x2 home-screen widget that shows upcoming new and full moon dates for a location, or
 * a "*NO GPS*" placeholder. Android lifecycle callbacks drive it: enabling schedules passive
 * location updates, disabling turns them off, and each update queues widget ids and starts
 * DorreVanWidgetService. updateWithLocation and updateNoGps push finished RemoteViews to one
 * widget id. buildViews reads moon events from the shared SunMoonCalculator and filters them
 * through a lazily built table of event codes. Every built view sends taps on the widget container
 * to the main-menu intent.
 */
package com.pririlix.dorrevan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

public class MoonPhase2x2Widget extends AppWidgetProvider {
	
	/**
	 * Event codes indexed by EventType ordinal. Null until getEventIndexes first runs, then reused
	 * by every buildViews call.
	 */
	private static int[] sEventIndexes;
	
	/**
	 * Builds the same placeholder as updateNoGps (title text plus click intent) but does not push
	 * it to any widget.
	 */
	private static RemoteViews buildNoGpsViews( Context context ) {
		RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget_moon_phase_2x2_layout );
		views.setTextViewText(R.id.text_title, "*NO GPS*" );
		setClickIntent( context, views );
		return views;
	}
	
	/**
	 * The title comes from the location and address description. Moon events are then scanned in
	 * the order the calculator's moon table returns them, and the first four new or full moons
	 * fill slots 1 to 4. For example, events Moonrise, NewMoon, Moonset, FullMoon, NewMoon,
	 * FullMoon, NewMoon fill the slots with new, full, new, full. The last new moon is dropped
	 * because index has reached 4. Unfilled slots keep whatever the layout defines.
	 */
	private static RemoteViews buildViews( Context context, Location loc, Address address ) {
		SunMoonCalculator calc = SunMoonCalculator.getInstance();
		// One Time in the device's current zone is shared by all events and is reset before each
		// date is formatted.
		Time time = new Time( Time.getCurrentTimezone() );
		RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget_moon_phase_2x2_layout );
		setClickIntent( context, views );
		views.setTextViewText( R.id.text_title, DorreVanWidgetService.describeLocation( loc, address ) );
		int index = 0;
		for ( RiseSetEvent event : calc.getCurrentData().getMoonTable().getEvents() ) {
			
			int icon = 0;
			int textResId = 0;
			int imgResId = 0;
			
			// Only new and full moons are shown, in up to four slots
			boolean accept = false;
			// Event types with no code in the table map to 0, fall to default and are rejected.
			switch ( getEventIndexes()[ event.getType().ordinal() ] ) {
			case 24:
				accept = true;
				icon = R.drawable.moon_phase_new;
				break;
			case 25:
				accept = true;
				icon = R.drawable.moon_phase_full;
				break;
			default:
				accept = false;
				break;
			}
			
			// Once four slots hold dates, later accepted events are skipped, although the loop
			// still runs to the end of the table.
			if ( accept && index < 4 ) {
				
				switch ( index ) {
				case 0:
					imgResId = R.id.img_phase_1;
					textResId = R.id.text_phase_1;
					break;
				case 1:
					imgResId = R.id.img_phase_2;
					textResId = R.id.text_phase_2;
					break;
				case 2:
					imgResId = R.id.img_phase_3;
					textResId = R.id.text_phase_3;
					break;
				case 3:
					imgResId = R.id.img_phase_4;
					textResId = R.id.text_phase_4;
					break;
				}
				
				time.set( event.getTime() );
				views.setImageViewResource( imgResId, icon );
				views.setTextViewText( textResId, FormatUtil.formatDate( context, time ) );
				// The slot index advances only after a slot is written, so rejected events leave
				// no gaps between shown dates.
				index++;
			}
		}
		return views;
	}
	
	/**
	 * Sets "*NO GPS*" as the title and pushes the view straight to the given widget. The phase
	 * slots stay as the layout defines them.
	 */
	public static void updateNoGps( Context context, AppWidgetManager manager, int widgetId ) {
		DorreVanWidgetService.noOp();
		RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget_moon_phase_2x2_layout );
		views.setTextViewText(R.id.text_title, "*NO GPS*" );
		
		setClickIntent( context, views );
		manager.updateAppWidget( widgetId, views );
		return;
	}
	
	/**
	 * Replaces the widget's current content with freshly built location-based views.
	 */
	public static void updateWithLocation( Context context, AppWidgetManager manager, int widgetId, Location loc, Address address ) {
		DorreVanWidgetService.noOp();
		manager.updateAppWidget( widgetId, buildViews( context, loc, address ) );
	}

	/**
	 * Both view builders apply this, so every pushed update keeps the tap action on
	 * widget_container.
	 */
	private static void setClickIntent( Context context, RemoteViews views ) {
		views.setOnClickPendingIntent( R.id.widget_container, DorreVanWidgetService.getMainMenuIntent( context ) );
	}

	
	/**
	 * Lazily fills a table that maps each EventType ordinal to a fixed code. NewMoon gets 24 and
	 * FullMoon gets 25, the only codes buildViews accepts. The table is sized from values(), so
	 * every ordinal present at runtime is in range. Each assignment is wrapped so that a
	 * NoSuchFieldError for a constant missing from the runtime enum leaves that entry at 0 instead
	 * of aborting the build.
	 */
	private static int[] getEventIndexes() {
        if ( sEventIndexes == null ) {
            int[] result = new int[EventType.values().length];
            try {
                result[EventType.BlueHourEveningBegin.ordinal()] = 15;
            } catch ( NoSuchFieldError e ) { }
            try {
                result[EventType.BlueHourEveningEnd.ordinal()] = 16;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.BlueHourMorningBegin.ordinal()] = 13;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.BlueHourMorningEnd.ordinal()] = 14;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.CurrentMoon.ordinal()] = 17;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.CurrentSun.ordinal()] = 1;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DawnAstronomical.ordinal()] = 7;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DawnCivil.ordinal()] = 5;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DawnNautical.ordinal()] = 6;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DuskAstronomical.ordinal()] = 10;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DuskCivil.ordinal()] = 8;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.DuskNautical.ordinal()] = 9;
            } catch ( NoSuchFieldError e )  { } 
            try {
                result[EventType.FirstQuarter.ordinal()] = 26;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.FiveMinute.ordinal()] = 23;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.FullMoon.ordinal()] = 25;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.GoldenHourEveningBegin.ordinal()] = 12;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.GoldenHourMorningEnd.ordinal()] = 11;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.HalfHour.ordinal()] = 21;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.Hour.ordinal()] = 20;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.LastQuarter.ordinal()] = 27;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.Moonrise.ordinal()] = 18;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.Moonset.ordinal()] = 19;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.NewMoon.ordinal()] = 24;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.QuarterHour.ordinal()] = 22;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.SolarNoon.ordinal()] = 4;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.Sunrise.ordinal()] = 2;
            } catch ( NoSuchFieldError e )  { }
            try {
                result[EventType.Sunset.ordinal()] = 3;
            } catch ( NoSuchFieldError e )  { }
            // The table is stored in the cache only after every entry has been attempted.
            sEventIndexes = result;
        }
        return sEventIndexes;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		DorreVanWidgetService.noOp();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.disablePassiveLocationUpdates( context );
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled( context );
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.schedulePassiveUpdates( context );
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Queue the widgets and let the service build their updates
		if ( appWidgetIds == null ) {
			appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, MoonPhase2x2Widget.class ) );
		}
		// Ids are queued before startService, so the queue already holds them when the service
		// handles the start intent.
		DorreVanWidgetService.enqueueGpsWidgets( appWidgetIds );
		
		Intent serviceIntent = new Intent( context, DorreVanWidgetService.class );
		context.startService( serviceIntent );
	}
}

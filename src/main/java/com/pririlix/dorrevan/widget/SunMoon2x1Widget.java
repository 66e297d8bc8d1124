/*
 * Drives a 2x1 Android home-screen widget that shows the sunrise and sunset times, the moonrise
 * and moonset times with illumination, a moon phase picture, a location title and a date.
 * Lifecycle callbacks hand the work to DorreVanWidgetService: enabling schedules passive updates,
 * disabling stops passive location updates, and onUpdate queues widget ids and then starts the
 * service. The public updateWidget and updateNoGps methods build a RemoteViews for one widget id
 * and push it through AppWidgetManager. Event times come from the shared SunMoonCalculator's
 * current data, not from the location and time arguments. A moon phase sprite sheet is decoded
 * once into a static field and shared by every build.
 */
package com.pririlix.dorrevan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.LunarPhaseTrend;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

/**
 * The static fields are the only state kept between callbacks, and they last only as long as the
 * process does.
 */
public class SunMoon2x1Widget extends AppWidgetProvider {
	/**
	 * Decoding with inScaled off keeps the sprite sheet at its native pixel size on every screen
	 * density, so the fixed 100x100 crops taken at the offsets from getPhaseRect line up
	 * with the frames.
	 */
	private static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	/**
	 * Stays null until the first full build decodes it. After that, every widget id and every
	 * build crops its 100x100 phase frames from this single bitmap.
	 */
	private static Bitmap moonPhaseBitmap = null;

	static {
		// Runs once when the class loads, before any decode, so every decode that uses
		// bitmapOptions gets unscaled pixels.
		bitmapOptions.inScaled = false;
	}

	/**
	 * Frees nothing per widget. Passive location updates stay active for any remaining instances
	 * until onDisabled runs.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		DorreVanWidgetService.noOp();
	}

	@Override
	public void onDisabled(Context context) {
		// The framework calls onDisabled when the last instance of this provider is removed, so
		// passive location updates stop only once no widget is left.
		super.onDisabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}

	/**
	 * The framework calls onEnabled when the first instance is added, so passive updates are
	 * scheduled once and not again for each added widget.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.schedulePassiveUpdates(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Identifies this provider so that getAppWidgetIds returns only this widget's ids and no
		// ids from other providers in the app.
		ComponentName cn = new ComponentName(context, SunMoon2x1Widget.class);
		// If the framework passes null, every id of this provider is refreshed. The ids are queued
		// before the service starts, so the queue already holds them when the service begins its
		// work.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds != null ? appWidgetIds : appWidgetManager.getAppWidgetIds(cn));
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}

	/**
	 * Builds the same title-and-click view as updateNoGps but returns it without pushing it to any
	 * widget.
	 */
	private static RemoteViews buildNoGpsViews(Context context) {
		PendingIntent clickPI = null;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_2x1_layout);
		String title = "*NO GPS*";
		views.setTextViewText(R.id.text_title, title);
		clickPI = DorreVanWidgetService.getMainMenuIntent(context);
		views.setOnClickPendingIntent(R.id.widget_container, clickPI);
		return views;
	}

	/**
	 * Builds the full sun and moon view like updateWidget but returns it instead of pushing it.
	 * The location and time arguments only feed the title and date labels.
	 */
	private static RemoteViews buildViews(Context context, Location location, Time time, Address address) {

		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		// A reusable scratch value in the device's current timezone. Each t.set overwrites it
		// before one event time is formatted, so every time shown is local.
		Time t = new Time(Time.getCurrentTimezone());
		Resources res = context.getResources();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_2x1_layout);

		// date label
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, time).toString());

		// app launch button
		PendingIntent clickPI = DorreVanWidgetService.getMainMenuIntent(context);
		views.setOnClickPendingIntent(R.id.widget_container, clickPI);

		// moon phase image
		if (moonPhaseBitmap == null) {
			// Decoded lazily on the first build that needs it, using the unscaled options, and
			// kept in the static field for later builds.
			moonPhaseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, bitmapOptions);
		}

		// location label
		String title = DorreVanWidgetService.describeLocation(location, address);
		views.setTextViewText(R.id.text_title, title);

		// definitions
		Rect moonSrc = new Rect();
		RiseSetEvent sunrise, sunset, moonrise, moonset;
		RiseSetTable sunTable, moonTable;

		// get moon events
		moonTable = calculator.getCurrentData().getMoonTable();
		moonrise = moonTable.getEvent(EventType.Moonrise);
		moonset = moonTable.getEvent(EventType.Moonset);
		// This is true only when both events exist and the set comes before the rise. With a set
		// at 04:10 and a rise at 16:30, it is true. If either event is absent, it is false and the
		// default slots are used.
		boolean msFirst = !moonrise.absent && !moonset.absent && (moonset.getTime() < moonrise.getTime()) ? true : false;

		// The "1" ids receive moonrise data and the "2" ids receive moonset data. When msFirst is
		// true, the moonset-named views hold the moonrise values and the moonrise-named views hold
		// the moonset values.
		int idxTime1 		= (msFirst ? R.id.text_moonset : R.id.text_moonrise);
		int idxIllum1 		= (msFirst ? R.id.text_moonset_illum : R.id.text_moonrise_illum);
		int idxTime2 		= (msFirst ? R.id.text_moonrise : R.id.text_moonset);
		int idxIllum2 		= (msFirst ? R.id.text_moonrise_illum : R.id.text_moonset_illum);
		int idxImage1		= (msFirst ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow);
		// Each arrow view gets exactly one drawable. The rise arrow goes to the arrow whose slot
		// holds the rise data. With msFirst true, img_moonset_arrow shows arrow_moonrise and
		// img_moonrise_arrow shows arrow_moonset.
		views.setImageViewResource((msFirst ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow), R.drawable.arrow_moonrise);
		views.setImageViewResource(idxImage1, R.drawable.arrow_moonset);

		// moonrise + moon phase image
		boolean hasMoonPhase = false;
		moonrise = moonTable.getEvent(EventType.Moonrise);
		if (!moonrise.absent) {
			String illumDescription;
			// getPhaseRect fills moonSrc in place with a frame's offsets from the illumination and
			// trend. The crop is always 100x100 from that corner, so the frame must lie inside the
			// sprite sheet or createBitmap throws.
			RiseSetEvent.getPhaseRect(moonrise.getIllumination(), moonrise.getTrend(), moonSrc);
			views.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhaseBitmap, moonSrc.left, moonSrc.top, 100, 100));
			// Waning trends get a "-" suffix and every other trend gets "+". A percent of 42 while
			// waning reads "42%-".
			illumDescription = FormatUtil.formatIllumination(moonrise.getIllumination()) + (moonrise.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");
			// Marks that the phase image now comes from the moonrise, so the moonset block will
			// not replace it.
			hasMoonPhase = true;
			t.set(moonrise.getTime());
			views.setTextViewText(idxTime1, FormatUtil.formatTime(context, t));
			views.setTextViewText(idxIllum1, illumDescription);
		} else {
			views.setTextViewText(idxIllum1, "");
			// Only three states write text. For any other state, such as StateNoSet, idxTime1
			// keeps whatever the layout defines.
			switch(moonTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// moonset + moon phase image
		moonset = moonTable.getEvent(EventType.Moonset);
		if (!moonset.absent) {
			String illumDescription;
			RiseSetEvent.getPhaseRect(moonset.getIllumination(), moonset.getTrend(), moonSrc);
			// The moonset phase is drawn only on a day with no moonrise. When both events exist,
			// the picture reflects the illumination at moonrise.
			if (!hasMoonPhase) {
				views.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhaseBitmap, moonSrc.left, moonSrc.top, 100, 100));
			}
			illumDescription = FormatUtil.formatIllumination(moonset.getIllumination()) + (moonset.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");
			t.set(moonset.getTime());
			views.setTextViewText(idxTime2, FormatUtil.formatTime(context, t).toString());
			views.setTextViewText(idxIllum2, illumDescription);
		} else {
			views.setTextViewText(idxIllum2, "");
			switch(moonTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// sunrise
		sunTable = calculator.getCurrentData().getSunTable();
		sunrise = sunTable.getEvent(EventType.Sunrise);
		if (!sunrise.absent) {
			t.set(sunrise.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, t));
		} else {
			// When there is no sunrise, the table state picks the label. StateNoSet falls through
			// every case here and sets no sunrise text.
			switch(sunTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// sunset
		sunset = sunTable.getEvent(EventType.Sunset);
		if (!sunset.absent) {
			t.set(sunset.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, t));
		} else {
			// This mirrors the sunrise switch, but here StateNoSet gives the "none" label and
			// StateNoRise leaves text_sunset unset.
			switch(sunTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		return views;
	}

	/*
	 * (widget, date, new location, location label)
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location, Time time, Address address) {
		// Builds the same view as buildViews and sends it to one widget id. The shown times are
		// whatever the calculator's current data holds, so that data must already match the
		// intended place and day.
		DorreVanWidgetService.noOp();

		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		Time t = new Time(Time.getCurrentTimezone());
		Resources res = context.getResources();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_2x1_layout);

		// date label
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, time).toString());

		// app launch button
		PendingIntent clickPI = DorreVanWidgetService.getMainMenuIntent(context);
		views.setOnClickPendingIntent(R.id.widget_container, clickPI);

		// moon phase image
		if (moonPhaseBitmap == null) {
			// Shares the lazily decoded sprite sheet with buildViews, so whichever method runs
			// first pays for the decode.
			moonPhaseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, bitmapOptions);
		} 

		// location label
		String title = DorreVanWidgetService.describeLocation(location, address);
		views.setTextViewText(R.id.text_title, title);

		Rect moonSrc = new Rect();
		RiseSetEvent sunrise, sunset, moonrise, moonset;
		RiseSetTable sunTable, moonTable;

		// get moon events
		moonTable = calculator.getCurrentData().getMoonTable();
		moonrise = moonTable.getEvent(EventType.Moonrise);
		moonset = moonTable.getEvent(EventType.Moonset);
		// With both events absent or only one present, this is false. A lone moonrise then goes to
		// text_moonrise, and a lone moonset goes to text_moonset.
		boolean msFirst = !moonrise.absent && !moonset.absent && (moonset.getTime() < moonrise.getTime()) ? true : false;
		int idxTime1 		= (msFirst ? R.id.text_moonset : R.id.text_moonrise);
		int idxIllum1 		= (msFirst ? R.id.text_moonset_illum : R.id.text_moonrise_illum);
		int idxTime2 		= (msFirst ? R.id.text_moonrise : R.id.text_moonset);
		int idxIllum2 		= (msFirst ? R.id.text_moonrise_illum : R.id.text_moonset_illum);
		int idxImage1		= (msFirst ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow);
		views.setImageViewResource((msFirst ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow), R.drawable.arrow_moonrise);
		// Both arrow views are set on every update, so the swap never leaves a previous arrow in
		// place.
		views.setImageViewResource(idxImage1, R.drawable.arrow_moonset);

		// moonrise + moon phase image
		boolean hasMoonPhase = false;
		moonrise = moonTable.getEvent(EventType.Moonrise);
		if (!moonrise.absent) {
			String illumDescription;
			RiseSetEvent.getPhaseRect(moonrise.getIllumination(), moonrise.getTrend(), moonSrc);
			// The moonrise frame wins the phase image. For example, moonrise illumination at 42%
			// while waning picks the waning frame and labels it "42%-".
			views.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhaseBitmap, moonSrc.left, moonSrc.top, 100, 100));
			illumDescription = FormatUtil.formatIllumination(moonrise.getIllumination()) + (moonrise.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");
			hasMoonPhase = true;
			t.set(moonrise.getTime());
			views.setTextViewText(idxTime1, FormatUtil.formatTime(context, t));
			views.setTextViewText(idxIllum1, illumDescription);
		} else {
			views.setTextViewText(idxIllum1, "");
			switch(moonTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				views.setTextViewText(idxTime1, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// moonset + moon phase image
		moonset = moonTable.getEvent(EventType.Moonset);
		if (!moonset.absent) {
			String illumDescription;
			RiseSetEvent.getPhaseRect(moonset.getIllumination(), moonset.getTrend(), moonSrc);
			if (!hasMoonPhase) {
				// This is reached only when there is no moonrise, so the widget still gets a phase
				// picture on days when the moon only sets.
				views.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhaseBitmap, moonSrc.left, moonSrc.top, 100, 100));
			}
			illumDescription = FormatUtil.formatIllumination(moonset.getIllumination()) + (moonset.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");
			t.set(moonset.getTime());
			views.setTextViewText(idxTime2, FormatUtil.formatTime(context, t).toString());
			views.setTextViewText(idxIllum2, illumDescription);
		} else {
			views.setTextViewText(idxIllum2, "");
			switch(moonTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				views.setTextViewText(idxTime2, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// sunrise
		sunTable = calculator.getCurrentData().getSunTable();
		sunrise = sunTable.getEvent(EventType.Sunrise);
		if (!sunrise.absent) {
			t.set(sunrise.getTime());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, t));
		} else {
			switch(sunTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// sunset
		sunset = sunTable.getEvent(EventType.Sunset);
		if (!sunset.absent) {
			t.set(sunset.getTime());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, t));
		} else {
			switch(sunTable.getState()) {
			case StateAlwaysAbove:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_none));
				break;
			}
		}

		// Replaces the widget's entire view tree for this id. Any view left unset above falls back
		// to the layout's own content, not to the values shown before.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Shows a fixed title and the launch click only. Because updateAppWidget replaces the whole
	 * view, the date and every event label fall back to the layout's defaults.
	 */
	public static void updateNoGps(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		DorreVanWidgetService.noOp();

		PendingIntent clickPI = null;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_2x1_layout);

		String title = "*NO GPS*";
		views.setTextViewText(R.id.text_title, title);

		clickPI = DorreVanWidgetService.getMainMenuIntent(context);
		views.setOnClickPendingIntent(R.id.widget_container, clickPI);

		// Pushes to a single id. Each widget without a fix needs its own call.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Sets the date label and launch click that every full build also writes inline.
	 */
	private static void setDateAndClick(Context context, Time time, RemoteViews views) {
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, time).toString());

		PendingIntent clickPI = DorreVanWidgetService.getMainMenuIntent(context);
		views.setOnClickPendingIntent(R.id.widget_container, clickPI);
	}
}

/*
 * An app widget for a 1x1 moon display. onUpdate builds no views; it queues the widget ids with
 * DorreVanWidgetService and starts that service. buildUpdate fills a RemoteViews from the moon
 * rise/set table held by the SunMoonCalculator singleton and pushes it for one widget id. It shows
 * the location's date, both event times in an order chosen by which event comes first, and a phase
 * tile cropped from one sprite bitmap that is decoded once and then shared. buildUpdateNoGPS
 * pushes a placeholder instead. onEnabled and onDisabled start and stop passive location updates.
 */
package com.pririlix.dorrevan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

public class Moon1x1Widget extends AppWidgetProvider {
	/**
	 * With inScaled off, decodeResource does not rescale the sprite to screen density, so the
	 * pixel offsets from getPhaseRect and the 100x100 tile size match the decoded bitmap.
	 */
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * This is static, so it is shared by every widget instance and call; it is decoded lazily on
	 * first use and kept for the life of the process.
	 */
	private static Bitmap moonPhasesBitmap = null;
	
	static {
		decodeOptions.inScaled = false;
	}
	
	/**
	 * Builds the same placeholder views as buildUpdateNoGPS but returns them instead of pushing
	 * them.
	 */
	private static RemoteViews buildNoGpsViews(Context context) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);
		rv.setTextViewText(R.id.text_info_date, "*NO GPS*");
		
		rv.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
		return rv;
	}

	/**
	 * Performs the same steps as buildUpdate but returns the views rather than sending them to a
	 * widget id.
	 */
	private static RemoteViews buildViews(Context context, Time locationTime) {
		SunMoonCalculator smc = SunMoonCalculator.getInstance();
		Time animTime = new Time(Time.getCurrentTimezone());
		Resources mResources = context.getResources();

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);
		rv.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, locationTime).toString());
		
		rv.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

		if (moonPhasesBitmap == null) {
			moonPhasesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, decodeOptions);
		}
		
		// Set to 1 once the moonrise event has supplied the phase image, so the moonset branch
		// does not replace it.
		int moonPhaseFlag = 0;
		Rect srcRect = new Rect();

		RiseSetTable mrst = smc.getCurrentData().getMoonTable();
		RiseSetEvent mRise = mrst.getEvent(EventType.Moonrise);
		RiseSetEvent mSet = mrst.getEvent(EventType.Moonset);

		boolean bmRise = mRise.absent;
		boolean bmSet = mSet.absent;
		// Moonset goes on top only when both events exist and the set comes before the rise
		boolean bMoonsetIsTopArrow = !bmRise && !bmSet && mSet.getTime() < mRise.getTime();

		// Worked example: if the rise is at 20:00 and the set at 08:00, the set is earlier, so the
		// moonset views become the top pair; if either event is absent, the rise stays on top.
		int firstArrowImgId = bMoonsetIsTopArrow ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
		int firstEventTextId = bMoonsetIsTopArrow ? R.id.text_moonset : R.id.text_moonrise;
		int secondArrowImgId = bMoonsetIsTopArrow ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;
		int secondEventTextId = bMoonsetIsTopArrow ? R.id.text_moonrise : R.id.text_moonset;

		rv.setImageViewResource(firstArrowImgId, R.drawable.arrow_moonrise);
		rv.setImageViewResource(secondArrowImgId, R.drawable.arrow_moonset_top);

		RiseSetEvent tempRSE = mrst.getEvent(EventType.Moonrise);

		if (!tempRSE.absent) {
			// getPhaseRect fills srcRect from the illumination and trend; only its left and top
			// are used, as the corner of a fixed 100x100 crop, which Bitmap.createBitmap rejects
			// with an IllegalArgumentException if it runs past the sprite's edge.
			RiseSetEvent.getPhaseRect(tempRSE.getIllumination(), tempRSE.getTrend(), srcRect);
			Bitmap b = Bitmap.createBitmap(moonPhasesBitmap, srcRect.left, srcRect.top, 100, 100);
			// The rise supplies the phase image only when it is the top event; otherwise the set
			// supplies it below.
			if (!bMoonsetIsTopArrow) {
				rv.setImageViewBitmap(R.id.img_moon_phase, b);
				moonPhaseFlag = 1;
			}

			animTime.set(tempRSE.getTime());
			// The moonrise text always goes into the view chosen as firstEventTextId, and the
			// moonset text into secondEventTextId.
			rv.setTextViewText(firstEventTextId, FormatUtil.formatTime(context, animTime));
		} else {
			// With no rise event, the table state picks the label; any state not listed here, such
			// as StateNoSet, leaves this text as the layout has it.
			switch (mrst.getState()) {
			case StateAlwaysAbove:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_none));
				break;
			}
		}

		tempRSE = mrst.getEvent(EventType.Moonset);

		if (!tempRSE.absent) {
			RiseSetEvent.getPhaseRect(tempRSE.getIllumination(), tempRSE.getTrend(), srcRect);

			// This is reached when the rise is absent or the set is the top event, so the phase
			// image then comes from the moonset.
			if (moonPhaseFlag == 0) {
				rv.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhasesBitmap, srcRect.left, srcRect.top, 100, 100));
			}

			animTime.set(tempRSE.getTime());

			rv.setTextViewText(secondEventTextId, FormatUtil.formatTime(context, animTime).toString());
		} else {
			// Same choice for the set slot, with StateNoSet in place of StateNoRise.
			switch (mrst.getState()) {
			case StateAlwaysAbove:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_none));
				break;
			}
		}
		
		return rv;
	}

	/**
	 * Tapping still opens the main menu intent; only the date line shows the placeholder.
	 */
	public static void buildUpdateNoGPS(Context context, AppWidgetManager ap, int id) {
		DorreVanWidgetService.noOp();
		
		RemoteViews rv;
		rv = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);
		rv.setTextViewText(R.id.text_info_date, "*NO GPS*");
		
		rv.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

		ap.updateAppWidget(id, rv);
	}
	
	/**
	 * locationTime only feeds the date label; rise and set times are formatted through animTime,
	 * which uses the device's current timezone.
	 */
	public static void buildUpdate(Context context, AppWidgetManager ap, int id, Time locationTime) {
		DorreVanWidgetService.noOp();

		SunMoonCalculator smc = SunMoonCalculator.getInstance();
		Time animTime = new Time(Time.getCurrentTimezone());
		Resources mResources = context.getResources();

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);
		rv.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, locationTime).toString());
		
		rv.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

		if (moonPhasesBitmap == null) {
			moonPhasesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, decodeOptions);
		}
		
		int moonPhaseFlag = 0;
		Rect srcRect = new Rect();

		// The table is whatever the shared calculator currently holds as its data when this call
		// runs.
		RiseSetTable mrst = smc.getCurrentData().getMoonTable();
		RiseSetEvent mRise = mrst.getEvent(EventType.Moonrise);
		RiseSetEvent mSet = mrst.getEvent(EventType.Moonset);

		boolean bmRise = mRise.absent;
		boolean bmSet = mSet.absent;
		// Moonset goes on top only when both events exist and the set comes before the rise
		boolean bMoonsetIsTopArrow = !bmRise && !bmSet && mSet.getTime() < mRise.getTime();

		// Same slot choice as in buildViews: when the set is earlier, moonset takes the top arrow
		// and text views.
		int firstArrowImgId = bMoonsetIsTopArrow ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
		int firstEventTextId = bMoonsetIsTopArrow ? R.id.text_moonset : R.id.text_moonrise;
		int secondArrowImgId = bMoonsetIsTopArrow ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;
		int secondEventTextId = bMoonsetIsTopArrow ? R.id.text_moonrise : R.id.text_moonset;

		rv.setImageViewResource(firstArrowImgId, R.drawable.arrow_moonrise);
		rv.setImageViewResource(secondArrowImgId, R.drawable.arrow_moonset_top);

		RiseSetEvent tempRSE = mrst.getEvent(EventType.Moonrise);

		if (!tempRSE.absent) {
			// The 100x100 crop at srcRect's corner has to fit inside the shared sprite bitmap.
			RiseSetEvent.getPhaseRect(tempRSE.getIllumination(), tempRSE.getTrend(), srcRect);
			Bitmap b = Bitmap.createBitmap(moonPhasesBitmap, srcRect.left, srcRect.top, 100, 100);
			if (!bMoonsetIsTopArrow) {
				rv.setImageViewBitmap(R.id.img_moon_phase, b);
				moonPhaseFlag = 1;
			}

			animTime.set(tempRSE.getTime());
			// The rise time is written into the first slot, whichever view that turned out to be.
			rv.setTextViewText(firstEventTextId, FormatUtil.formatTime(context, animTime));
		} else {
			switch (mrst.getState()) {
			case StateAlwaysAbove:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				rv.setTextViewText(firstEventTextId, mResources.getString(R.string.overlay_value_none));
				break;
			}
		}

		tempRSE = mrst.getEvent(EventType.Moonset);

		if (!tempRSE.absent) {
			RiseSetEvent.getPhaseRect(tempRSE.getIllumination(), tempRSE.getTrend(), srcRect);

			// This is used only when the rise did not already supply the phase image.
			if (moonPhaseFlag == 0) {
				rv.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(moonPhasesBitmap, srcRect.left, srcRect.top, 100, 100));
			}

			animTime.set(tempRSE.getTime());

			rv.setTextViewText(secondEventTextId, FormatUtil.formatTime(context, animTime).toString());
		} else {
			switch (mrst.getState()) {
			case StateAlwaysAbove:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				rv.setTextViewText(secondEventTextId, mResources.getString(R.string.overlay_value_none));
				break;
			}
		}
		
		// This replaces the widget's whole view set for this id with the views built above.
		ap.updateAppWidget(id, rv);
	}

	/**
	 * Writes the date label and the tap-to-open intent into views the caller already built.
	 */
	private static void setInfoDate(Context context, Time locationTime, RemoteViews rv) {
		rv.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, locationTime).toString());
		
		rv.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		DorreVanWidgetService.noOp();
	}

	@Override
	public void onDisabled(Context context) {
		// The platform calls onDisabled when the last instance of this widget is removed, so
		// passive location updates stop here.
		super.onDisabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.disablePassiveLocationUpdates(context);
	}

	@Override
	public void onEnabled(Context context) {
		// The platform calls onEnabled when the first instance is added, which is when passive
		// updates are scheduled.
		super.onEnabled(context);
		DorreVanWidgetService.noOp();
		DorreVanWidgetService.schedulePassiveUpdates(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// When no ids are passed, every placed instance of this provider is looked up instead.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Moon1x1Widget.class));
		}

		// The ids are queued before the service starts, so they are already in the queue when the
		// started service runs.
		DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds);
		context.startService(new Intent(context, DorreVanWidgetService.class));
	}

}

/*
 * Refreshes home-screen widgets from a started service: each start command queues the ids of every
 * installed widget into one of two static queues, and a single worker thread drains them.
 * onStartCommand first tears down pending location requests and alarms for the location actions,
 * then the inherited onStartCommand calls the overridden onStart, which queues the ids and starts
 * run() on a new thread when no worker is active. run() draws the no-location widgets, then either
 * geocodes a recent cached fix through handleLocation or requests a fresh fix and arms a timeout
 * alarm, and finally arms the next midnight alarm. The queues and workerRunning are shared under
 * the static lock. PendingIntents are rebuilt with the same action, class and request code 0, so
 * later calls can cancel or unregister them.
 */
package com.pririlix.dorrevan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import com.pririlix.dorrevan.MainMenu;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * DorreVanWidgetService updates widgets
 * 1) on intents such as UPDATE_ALL_WIDGETS_ACTION
 * 2) every day shortly after midnight
 *
 * The update process goes like this:
 *
 * find the youngest cached location update (Passive, or else GPS/Network) that's not older than MAX_LOCATION_AGE_MS:
 * a) if such a location exists (and the update is not forced or the location is young enough),
 *    call handleLocation() and use that location to update widgets
 * b) otherwise:
 * b1) if airplane mode is on, don't call handleLocation, and leave the last update contents in the widget
 * b2) otherwise request location updates
 *
 *     b2a) on the location callback call handleLocation() to update (upon: LOCATION_RESOLUTION_CALLBACK_ACTION intent)
 *     b2b) after ALARM_DELAY_MS update widgets without location (upon: LOCATION_RESOLUTION_CANCEL_ACTION intent)
 *
 * disablePassiveLocationUpdates() stops passive location updates once no widget is left.
 */
public class DorreVanWidgetService extends IntentService implements Runnable {
	/**
	 * Timeout after requesting a fresh fix: run() arms an RTC alarm this many milliseconds (15 s)
	 * ahead that delivers LOCATION_RESOLUTION_CANCEL_ACTION. That action redraws every widget in
	 * its no-location form, unless a fix arrives first and onStartCommand cancels the alarm.
	 */
	private static final int ALARM_DELAY_MS = 15 * 1000;
	/**
	 * A cached fix is used only when it is strictly younger than this; at exactly 3,600,000 ms it
	 * is rejected and a new fix is requested.
	 */
	private static final long MAX_LOCATION_AGE_MS = 60L * 60L * 1000L;// 1 hr
	/**
	 * Applies only while forceLocationUpdate is true: a cached fix must then also be at most
	 * 120,000 ms old.
	 */
	private static final long FRESH_LOCATION_MS = 2L * 60L * 1000L;		// 2 min

	/**
	 * Minimum time between passive fixes in the request made by schedulePassiveUpdates, 900,000
	 * ms.
	 */
	private static final long PASSIVE_UPDATE_INTERVAL_MS = 15L * 60L * 1000L; 
	/**
	 * Minimum movement in meters between passive fixes in that same request.
	 */
	private static final float PASSIVE_MIN_DISTANCE_M = 500; 
	
	
	private static final String LOG_TAG = "DorreVanWidgetService";

	/**
	 * At most three fraction digits, with trailing zeros dropped, so 10.0 prints "10". The pattern
	 * has no required integer digit, so 0.25 prints ".25". The symbols come from the default
	 * locale, so the decimal separator may be a comma.
	 */
	private static DecimalFormat COORDINATE_FORMAT = new DecimalFormat("###.###");

	public static final String NO_GPS_LABEL = "*NO GPS*";

	/**
	 * Actions this service recognises in onStart and onStartCommand; any other action, or none,
	 * takes onStart's default path like this one.
	 */
	public static final String UPDATE_ALL_WIDGETS_ACTION = "com.pririlix.dorrevan.UPDATE_ALL_WIDGETS";
	/**
	 * Delivered by the alarm that run() arms for five seconds past the next local midnight.
	 */
	public static final String UPDATE_ALL_WIDGETS_MIDNIGHT_ACTION = "com.pririlix.dorrevan.UPDATE_ALL_WIDGETS_MIDNIGHT";

	/**
	 * Delivered by the timeout alarm; onStart then queues every widget for its no-location form.
	 */
	public static final String LOCATION_RESOLUTION_CANCEL_ACTION = "com.pririlix.dorrevan.LOCATION_RESOLUTION_CANCEL";
	
	/**
	 * Has no branch of its own here, so onStart treats it like any unrecognised action and queues
	 * every widget for a location update.
	 */
	public static final String REFRESH_ALL_WIDGETS_ACTION = "com.pririlix.dorrevan.REFRESH_ALL_WIDGETS";
	/**
	 * Action of the PendingIntent given to the GPS and network providers; its intent carries the
	 * fix under LocationManager.KEY_LOCATION_CHANGED.
	 */
	public static final String LOCATION_RESOLUTION_CALLBACK_ACTION = "com.pririlix.dorrevan.LOCATION_RESOLUTION_CALLBACK";
	/**
	 * Action of the PendingIntent that schedulePassiveUpdates registers with the passive provider.
	 */
	public static final String LOCATION_RESOLUTION_PASSIVE_ACTION = "com.pririlix.dorrevan.LOCATION_RESOLUTION_PASSIVE";

	/**
	 * The name is passed to IntentService, which uses it to name its own worker thread; the
	 * updates here run on threads started by onStart instead.
	 */
	public DorreVanWidgetService() {
		super("DorreVanWidgetService");
	}

	public DorreVanWidgetService(String name) {
		super(name);
	}

	/**
	 * Used by describeLocation for both latitude and longitude.
	 */
	private static String formatCoordinate(double value) {
		return COORDINATE_FORMAT.format(value);
	}

	public static String describeLocation(Location location, Address address) {
		String addressLabel;
		// getMaxAddressLineIndex is -1 when there are no lines, so ">= 0" means the address has at
		// least one line.
		if (address != null && (address.getLocality() != null || address.getMaxAddressLineIndex() >= 0)) {
			if (address.getLocality() != null) {
				addressLabel = address.getLocality();
				Log.v(LOG_TAG, "address locality used: " + addressLabel);
			} else if (address.getMaxAddressLineIndex() > 0) {
				addressLabel = firstTwoWords(address.getAddressLine(address.getMaxAddressLineIndex() - 1));
				Log.v(LOG_TAG, "address second to last line used: " + addressLabel);
			} else {
				addressLabel = firstTwoWords(address.getAddressLine(address.getMaxAddressLineIndex()));
				Log.v(LOG_TAG, "address only has one line: " + addressLabel);
			}

		} else {
			// With no address, or one without locality and lines, the label is the coordinates.
			// Example: 37.77493, -122.41942 gives "37.775, -122.419".
			addressLabel = formatCoordinate(location.getLatitude()) + ", " + formatCoordinate(location.getLongitude());
		}
		return addressLabel;
	}

	/**
	 * Splits on whitespace and keeps at most two tokens. "12 Main Street" gives "12 Main", a
	 * single token "Paris" gives "Paris " with a trailing space, and null or blank text gives "".
	 */
	private static final String firstTwoWords(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder firstWords = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(text);
		for (int i = 0; tokenizer.hasMoreTokens() && i < 2; i++) {
			firstWords.append(tokenizer.nextToken());
			// The space follows the first token even when no second token comes after it.
			if (i == 0) {
				firstWords.append(' ');
			}
		}
		return firstWords.toString();
	}

	public static void noOp() {
	}

	/**
	 * Adds the ids of all nine widget provider classes to the queue chosen by updateMode. Ids
	 * already waiting are not removed, so an id queued by several starts is drawn once per copy.
	 */
	private void queueAllWidgets(AppWidgetManager appWidgetManager, UpdateMode updateMode) {
		int[] sunIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, SunWidget.class));
		enqueueWidgetIds(sunIds, updateMode);

		int[] moonIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, MoonWidget.class));
		enqueueWidgetIds(moonIds, updateMode);

		int[] sunMoon2x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, SunMoon2x1Widget.class));
		enqueueWidgetIds(sunMoon2x1Ids, updateMode);

		int[] sunMoon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, SunMoon1x1Widget.class));
		enqueueWidgetIds(sunMoon1x1Ids, updateMode);

		int[] sun1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, Sun1x1Widget.class));
		enqueueWidgetIds(sun1x1Ids, updateMode);

		int[] sun2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, Sun2x2Widget.class));
		enqueueWidgetIds(sun2x2Ids, updateMode);

		int[] moon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, Moon1x1Widget.class));
		enqueueWidgetIds(moon1x1Ids, updateMode);

		int[] moon2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, Moon2x2Widget.class));
		enqueueWidgetIds(moon2x2Ids, updateMode);

		int[] moonPhase2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, MoonPhase2x2Widget.class));
		enqueueWidgetIds(moonPhase2x2Ids, updateMode);
	}

	
	/**
	 * Registers for fixes that other apps already obtain, at most every 15 minutes and 500 m. Each
	 * fix arrives as LOCATION_RESOLUTION_PASSIVE_ACTION, and onStart then queues all widgets for a
	 * location update. Below API 8 there is no passive provider and nothing is registered. The
	 * intent built here must match the one in disablePassiveLocationUpdates, or removeUpdates
	 * there will not find this registration.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void schedulePassiveUpdates(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Intent passiveUpdateIntent = new Intent(context, DorreVanWidgetService.class);
			passiveUpdateIntent.setAction(DorreVanWidgetService.LOCATION_RESOLUTION_PASSIVE_ACTION);
			PendingIntent locationUpdatePendingIntent = PendingIntent.getService(context, 0, passiveUpdateIntent, 0);
		
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_UPDATE_INTERVAL_MS,
					PASSIVE_MIN_DISTANCE_M, locationUpdatePendingIntent);
		}
	}

	

	/**
	 * Loads the fix and time into the shared SunMoonCalculator instance, reads the true-north
	 * preference (default true), reverse-geocodes one address and passes everything to
	 * updateWidgets. It is synchronized because the callback thread from onStartCommand and the
	 * worker thread can both call it on the same service instance, and both overwrite the
	 * calculator's location and time.
	 */
	private synchronized void handleLocation(Context context, Location location, Time curTime) {
		SunMoonCalculator sunMoonCalculator = SunMoonCalculator.getInstance();
		// The zone is set before the location and time, so the calculation uses the device's
		// current time zone.
		sunMoonCalculator.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
		getApplicationContext();
		// toMillis(false) makes Time use its own daylight-saving field when converting.
		sunMoonCalculator.setLocationAndTime(location, curTime.toMillis(false));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useTrueNorth = pref.getBoolean("gen_use_true_north", true);

		// getFromLocation blocks the calling thread while it resolves, which is why this method
		// runs only on worker or callback threads.
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		try {
			// Asks for at most one result. Any exception, including an I/O failure, leads to
			// exactly one retry.
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (Exception e) {
			Log.w(LOG_TAG, "geocode exception: " + e.getMessage());
			// This could be a timeout error type exception.
			// We try another geocode to see if it works.
			
			try {
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (Exception e2) {
				Log.w(LOG_TAG, "geocode exception (take 2, giving up...): " + e2.getMessage());
				// After two failures, the widgets are drawn with a null address.
				addresses = null;
			}
		}
		// An empty result list is handled like a failure, with a null address.
		if (addresses != null && addresses.size() > 0) {
			updateWidgets(location, curTime, addresses.get(0), useTrueNorth);
		}
		else {
			updateWidgets(location, curTime, null, useTrueNorth);
		}
	}

	/**
	 * Drains the location queue. For each id it fetches the provider info and calls the matching
	 * widget class's update method. Ids whose info is null, such as deleted widgets, and ids of
	 * other providers are dropped without drawing. Arguments differ by class: the three 1x1
	 * classes get only the time, and the others get the fix and most also the address and the
	 * north setting.
	 */
	private void updateWidgets(Location location, Time curTime, Address address, boolean useTrueNorth) {
		while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int appWidgetId = pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
			if (appWidgetInfo != null) {
				String className = appWidgetInfo.provider.getClassName();
				if (className.equals(SunWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunWidget: " + appWidgetId);
					SunWidget.updateWidget(this, appWidgetManager, appWidgetId, location, curTime, address, useTrueNorth);
				} else if (className.equals(MoonWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonWidget: " + appWidgetId);
					MoonWidget.updateWidget(this, appWidgetManager, appWidgetId, location, curTime, address, useTrueNorth);
				} else if (className.equals(SunMoon2x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon2x1Widget: " + appWidgetId);
					SunMoon2x1Widget.updateWidget(this, appWidgetManager, appWidgetId, location, curTime, address);
				} else if (className.equals(SunMoon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon1x1Widget: " + appWidgetId);
					SunMoon1x1Widget.updateSunMoon(this, appWidgetManager, appWidgetId, curTime);
				} else if (className.equals(Sun1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun1x1Widget: " + appWidgetId);
					Sun1x1Widget.updateWidget(this, appWidgetManager, appWidgetId, curTime);
				} else if (className.equals(Sun2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun2x2Widget: " + appWidgetId);
					Sun2x2Widget.updateWidget(this, appWidgetManager, appWidgetId, location, curTime, address, useTrueNorth);
				} else if (className.equals(Moon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon1x1Widget: " + appWidgetId);
					Moon1x1Widget.buildUpdate(this, appWidgetManager, appWidgetId, curTime);
				} else if (className.equals(Moon2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon2x2Widget: " + appWidgetId);
					Moon2x2Widget.updateWidget(this, appWidgetManager, appWidgetId, location, curTime, address, useTrueNorth);
				} else if (className.equals(MoonPhase2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonPhase2x2Widget: " + appWidgetId);
					MoonPhase2x2Widget.updateWithLocation(this, appWidgetManager, appWidgetId, location, address);
				}
			}
		}
	}

	/**
	 * True while a worker thread is running or about to start; it is read and written only under
	 * lock, in onStart and at the end of run().
	 */
	private static boolean workerRunning = false;
	/**
	 * Reset to false by every onStart. While it is true, run() accepts a cached fix only if the
	 * fix is at most FRESH_LOCATION_MS old.
	 */
	private static boolean forceLocationUpdate = false;
	/**
	 * Guards both queues and workerRunning across the main thread, the worker thread and the
	 * location callback thread.
	 */
	private static Object lock = new Object();
	/**
	 * used to remember last alarm set values to not set the same alarm multiple times.
	 */
	private static long midnightAlarmMillis = 0;

	/**
	 * Both queues are static, so ids queued by one start are seen by any later worker in the same
	 * process. All access goes through the three helpers below, which hold lock.
	 */
	private static Queue<Integer> gpsWidgetQueue = new LinkedList<Integer>(); // requires GPS updates for calculations
	private static Queue<Integer> noGpsWidgetQueue = new LinkedList<Integer>(); // does not require GPS updates for calculations

	/**
	 * Lets other classes queue ids for a location update; they are drawn by the next worker run or
	 * location callback that drains the queue.
	 */
	public static void enqueueGpsWidgets(int ids[]) {
		enqueueWidgetIds(ids, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
	}

	/**
	 * ids must be non-null, because the for-each loop dereferences it.
	 */
	private static void enqueueWidgetIds(int[] ids, UpdateMode updateMode) {
		synchronized (lock) {
			switch (updateMode) {
			case GPS_WANTED_OR_HAVELOCATION:
				for (int id : ids) {
					gpsWidgetQueue.add(id);
				}
				break;
			case NO_GPS_OR_NO_LOCATION:
				for (int id : ids) {
					noGpsWidgetQueue.add(id);
				}
				break;
			}
		}
	}

	/**
	 * Reports whether the queue for updateMode is non-empty at the moment of the call; the answer
	 * can change as soon as the lock is released.
	 */
	private static boolean hasPendingWidgets(UpdateMode updateMode) {
		synchronized (lock) {
			switch (updateMode) {
			case GPS_WANTED_OR_HAVELOCATION:
				return !gpsWidgetQueue.isEmpty();
			case NO_GPS_OR_NO_LOCATION:
				return !noGpsWidgetQueue.isEmpty();
			}
		}
		return false;
	}

	/**
	 * Removes and returns the head id of the chosen queue, or 0 when the queue is empty. The peek
	 * check keeps a null head from being unboxed to int.
	 */
	private static int pollWidgetId(UpdateMode updateMode) {
		synchronized (lock) {
			switch (updateMode) {
			case GPS_WANTED_OR_HAVELOCATION:
				if (gpsWidgetQueue.peek() != null) {
					return gpsWidgetQueue.poll();
				}
				break;
			case NO_GPS_OR_NO_LOCATION:
				if (noGpsWidgetQueue.peek() != null) {
					return noGpsWidgetQueue.poll();
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * Drains the no-location queue the same way updateWidgets drains the location queue, but calls
	 * each class's no-location method, which takes no fix or time.
	 */
	private void updateNoGpsWidgets() {
		while (hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int appWidgetId = pollWidgetId(UpdateMode.NO_GPS_OR_NO_LOCATION);
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
			if (appWidgetInfo != null) {
				String className = appWidgetInfo.provider.getClassName();
				if (className.equals(SunWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunWidget: " + appWidgetId);
					SunWidget.updateNoGpsWidget(this, appWidgetManager, appWidgetId);
				} else if (className.equals(MoonWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonWidget: " + appWidgetId);
					MoonWidget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(SunMoon2x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon2x1Widget: " + appWidgetId);
					SunMoon2x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(SunMoon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon1x1Widget: " + appWidgetId);
					SunMoon1x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Sun1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun1x1Widget: " + appWidgetId);
					Sun1x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Sun2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun2x2Widget: " + appWidgetId);
					Sun2x2Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Moon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon1x1Widget: " + appWidgetId);
					Moon1x1Widget.buildUpdateNoGPS(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Moon2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon2x2Widget: " + appWidgetId);
					Moon2x2Widget.updateWidgetNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(MoonPhase2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonPhase2x2Widget: " + appWidgetId);
					MoonPhase2x2Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				}
			}
		}
	}

	
	/**
	 * Counts installed widgets of all nine classes, with null arrays counting as 0. Only when none
	 * remain, it unregisters the passive registration and any pending single-fix request by
	 * rebuilding their PendingIntents with the same action, class and request code, and then
	 * cancels those PendingIntents. With even one widget left, it only logs.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void disablePassiveLocationUpdates(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] sunIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunWidget.class));
			int[] moonIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonWidget.class));
			int[] sunMoon2x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunMoon2x1Widget.class));
			
			int[] sunMoon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunMoon1x1Widget.class));
			int[] sun1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Sun1x1Widget.class));
			int[] sun2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Sun2x2Widget.class));
			int[] moon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Moon1x1Widget.class));
			int[] moon2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Moon2x2Widget.class));
			int[] moonPhase2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonPhase2x2Widget.class));
	
			int activeWidgetCount = 0;
	
			activeWidgetCount = (sunIds != null ? sunIds.length : 0) 
					+ (moonIds != null ? moonIds.length : 0) 
					+ (sunMoon2x1Ids != null ? sunMoon2x1Ids.length : 0) 
					+ (sunMoon1x1Ids != null ? sunMoon1x1Ids.length : 0) 
					+ (sun1x1Ids != null ? sun1x1Ids.length : 0)
					+ (sun2x2Ids != null ? sun2x2Ids.length : 0) 
					+ (moon1x1Ids != null ? moon1x1Ids.length : 0) 
					+ (moon2x2Ids != null ? moon2x2Ids.length : 0)
					+ (moonPhase2x2Ids != null ? moonPhase2x2Ids.length : 0);
			
			if (activeWidgetCount == 0) {
				Intent passiveUpdateIntent = 	new Intent(context, DorreVanWidgetService.class);
				passiveUpdateIntent.setAction(DorreVanWidgetService.LOCATION_RESOLUTION_PASSIVE_ACTION);
				PendingIntent locationUpdatePendingIntent = 	PendingIntent.getService(context, 0, passiveUpdateIntent, 0);
				LocationManager locationManager = 	(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(locationUpdatePendingIntent);
				
				locationUpdatePendingIntent.cancel();
				
				// also remove the location callback updates
				Intent intent = new Intent(context, DorreVanWidgetService.class);
				intent.setAction(DorreVanWidgetService.LOCATION_RESOLUTION_CALLBACK_ACTION);
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
				locationManager.removeUpdates(pendingIntent);

				// The broadcast PendingIntent for the same intent is fetched and cancelled as
				// well, so neither the service form nor a broadcast form of the callback intent
				// stays active.
				PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				broadcast.cancel();
				pendingIntent.cancel();
			}
			else {
				Log.v(LOG_TAG, "disablePassiveLocationUpdates(): some widgets are left, not disabling updates: " + activeWidgetCount);
			}
	    }
	}

	/**
	 * Returns a PendingIntent that opens MainMenu. NEW_TASK is needed when an activity is started
	 * from outside an activity, and CLEAR_TOP drops activities above an existing MainMenu in its
	 * task. Request code 0 and flags 0 mean every caller gets the same PendingIntent.
	 */
	public static PendingIntent getMainMenuIntent(Context context) {
		Intent intent = new Intent(context, MainMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return  PendingIntent.getActivity(context, 0, intent, 0);
	}

	/**
	 * Same loop and per-class dispatch as updateNoGpsWidgets.
	 */
	private void processNoGpsQueue() {
		while (hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int appWidgetId = pollWidgetId(UpdateMode.NO_GPS_OR_NO_LOCATION);
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
			if (appWidgetInfo != null) {
				String className = appWidgetInfo.provider.getClassName();
				if (className.equals(SunWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunWidget: " + appWidgetId);
					SunWidget.updateNoGpsWidget(this, appWidgetManager, appWidgetId);
				} else if (className.equals(MoonWidget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonWidget: " + appWidgetId);
					MoonWidget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(SunMoon2x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon2x1Widget: " + appWidgetId);
					SunMoon2x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(SunMoon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating SunMoon1x1Widget: " + appWidgetId);
					SunMoon1x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Sun1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun1x1Widget: " + appWidgetId);
					Sun1x1Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Sun2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Sun2x2Widget: " + appWidgetId);
					Sun2x2Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Moon1x1Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon1x1Widget: " + appWidgetId);
					Moon1x1Widget.buildUpdateNoGPS(this, appWidgetManager, appWidgetId);
				} else if (className.equals(Moon2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating Moon2x2Widget: " + appWidgetId);
					Moon2x2Widget.updateWidgetNoGps(this, appWidgetManager, appWidgetId);
				} else if (className.equals(MoonPhase2x2Widget.class.getName())) {
					Log.v(LOG_TAG, "Updating MoonPhase2x2Widget: " + appWidgetId);
					MoonPhase2x2Widget.updateNoGps(this, appWidgetManager, appWidgetId);
				}
			}
		}
	}


	
	/**
	 * Reads the airplane-mode flag from Settings.System and treats a missing value as off; the
	 * suppression covers this setting's later move to Settings.Global.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isAirplaneModeOn(Context context) {
		boolean airplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		return airplaneModeOn;
	}

	/**
	 * Totals the installed widgets across the nine provider classes, with null arrays counting as
	 * 0; it is the same sum as in disablePassiveLocationUpdates.
	 */
	private static int countWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] sunIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunWidget.class));
		int[] moonIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonWidget.class));
		int[] sunMoon2x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunMoon2x1Widget.class));
		
		int[] sunMoon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunMoon1x1Widget.class));
		int[] sun1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Sun1x1Widget.class));
		int[] sun2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Sun2x2Widget.class));
		int[] moon1x1Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Moon1x1Widget.class));
		int[] moon2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Moon2x2Widget.class));
		int[] moonPhase2x2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonPhase2x2Widget.class));

		int widgetNumber = 	(sunIds != null ? sunIds.length : 0) + (moonIds != null ? moonIds.length : 0) +
				(sunMoon2x1Ids != null ? sunMoon2x1Ids.length : 0) + (sunMoon1x1Ids != null ? sunMoon1x1Ids.length : 0) +
				(sun1x1Ids != null ? sun1x1Ids.length : 0) + (sun2x2Ids != null ? sun2x2Ids.length : 0) +
				(moon1x1Ids != null ? moon1x1Ids.length : 0) + (moon2x2Ids != null ? moon2x2Ids.length : 0) +
				(moonPhase2x2Ids != null ? moonPhase2x2Ids.length : 0);
		return widgetNumber;
	}


	/**
	 * Binding is not supported; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * called when handling Intents (only for this service class)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(LOG_TAG, "onHandleIntent(): " + intent.getAction());
		// Never called, using run at the end of onStart(Intent intent, int startId)
	}
	
	/**
	 * Overrides IntentService.onStart without calling it, so no intent reaches onHandleIntent. The
	 * cancel action queues every widget for its no-location form; every other action, including
	 * the location callback and a null action, queues them for a location update. A new worker
	 * thread starts only when workerRunning is false, so overlapping starts share one worker.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(LOG_TAG, "onStart(): " + intent.getAction());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Every start clears the forced flag before the worker reads it.
		forceLocationUpdate = false;
		String action = intent.getAction();
		if (LOCATION_RESOLUTION_CANCEL_ACTION.equals(action)) {
			Log.v(LOG_TAG, "onStart(): requesting no GPS view update: " + action);
			queueAllWidgets(appWidgetManager, UpdateMode.NO_GPS_OR_NO_LOCATION);
		} else if (UPDATE_ALL_WIDGETS_ACTION.equals(action) || UPDATE_ALL_WIDGETS_MIDNIGHT_ACTION.equals(action) 
				|| LOCATION_RESOLUTION_PASSIVE_ACTION.equals(action)) {
			Log.v(LOG_TAG, "onStart(): updating all widgets for action: " + action);
			queueAllWidgets(appWidgetManager, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
		} else {
			queueAllWidgets(appWidgetManager, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
		}

		// The flag is set under the same lock that run() holds when it clears the flag, so no
		// queued id is left without a worker.
		synchronized (lock) {
		    if (!workerRunning)
		    {
		        workerRunning = true;
		        (new Thread(this)).start();
		    }
		}
	}

	
	/**
	 * Runs on the main thread for each start. For the three location actions, it unregisters the
	 * single-fix PendingIntent from the location manager and cancels it. For a passive fix or a
	 * callback, it also cancels the timeout alarm; that PendingIntent must be rebuilt with the
	 * same action, class and request code to match the one armed in run().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		Log.v(LOG_TAG, "onStartCommand(): " + action);
		if (LOCATION_RESOLUTION_CANCEL_ACTION.equals(action) || LOCATION_RESOLUTION_CALLBACK_ACTION.equals(action) 
				|| LOCATION_RESOLUTION_PASSIVE_ACTION.equals(action)) {
			
			boolean requestCancelIntent = LOCATION_RESOLUTION_CANCEL_ACTION.equals(action);

			if (LOCATION_RESOLUTION_PASSIVE_ACTION.equals(action)
					|| LOCATION_RESOLUTION_CALLBACK_ACTION.equals(action)) {
				// update happened, we can cancel the alarm that would otherwise lead to GPS not found
				Intent cancelAlarmIntent = new Intent(LOCATION_RESOLUTION_CANCEL_ACTION);
				cancelAlarmIntent.setClass(this,  DorreVanWidgetService.class);
				PendingIntent cancelAlarmPendingIntent =  PendingIntent.getService(this, 0, cancelAlarmIntent, 0);
				
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(cancelAlarmPendingIntent);
			}

			// GPS no longer needed
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			Intent cancelIntent = new Intent(this, DorreVanWidgetService.class);
			cancelIntent.setAction(LOCATION_RESOLUTION_CALLBACK_ACTION);
			PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, 0);
			
			locationManager.removeUpdates(cancelPendingIntent);
			// Fetching this with FLAG_UPDATE_CURRENT and cancelling it also clears any broadcast
			// form of the callback intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingIntent.cancel();			
			cancelPendingIntent.cancel();

		}

		if (LOCATION_RESOLUTION_CALLBACK_ACTION.equals(action)) {
			Location location = null;
			boolean providerEnabled = true;
			// A provider being switched on or off is reported with KEY_PROVIDER_ENABLED and no
			// fix, so no handleLocation thread starts for that intent.
			if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
				providerEnabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, providerEnabled);
			}
			if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
				location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
				final Location fix = location;
				// The time is taken when the callback arrives and is shared with the thread that
				// draws the widgets.
				final Time curTime = new Time(Time.getCurrentTimezone());
				curTime.setToNow();
				// This starts before super.onStartCommand queues widgets, so it only updates ids
				// still pending from an earlier start. onStart then queues every widget again for
				// the worker thread. Geocoding blocks, so it runs on a thread of its own.
				new Thread(new Runnable() {
					public void run() {
						handleLocation(DorreVanWidgetService.this, fix, curTime);
					}
				}).start();
			}
		}

		// IntentService.onStartCommand calls onStart(), so the cancel and callback handling above
		// always starts before widgets are queued and the worker thread is started.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Worker body, and the order of its steps matters. No-location widgets are drawn first. The
	 * location queue is then emptied, either by drawing it or by discarding its ids once a fix is
	 * requested. Next the midnight alarm is armed, and finally the lock decides whether to restart
	 * the worker or stop the service.
	 */
	@Override
	@SuppressLint("NewApi")
	public void run() {
		Log.v(LOG_TAG, "run(): started: GPS:" + hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION) + " NOGPS: " + hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION));
		// One timestamp serves the whole pass: widget drawing, the timeout alarm and the midnight
		// alarm. Time has whole-second resolution, so toMillis returns a multiple of 1000.
		Time curTime = new Time(Time.getCurrentTimezone());
		curTime.setToNow();

		if (hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION)) {
			updateNoGpsWidgets();
		}
		if (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {

			// check time of last location
			long curTimeMillis = System.currentTimeMillis();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNET = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location locationPassive = null;
			// Below API 8 there is no passive provider, so only GPS and network fixes are
			// considered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				locationPassive = locationManager.getLastKnownLocation (LocationManager.PASSIVE_PROVIDER);
			} else {
				locationPassive = null;
			}
			
			long locationAge = 0;
			// we want the youngest update available
			Location locationToUse = null;
			// GPS and network are checked only when the passive provider has no fix at all. A
			// passive fix older than MAX_LOCATION_AGE_MS therefore leads to a new request rather
			// than a fallback to them.
			if (locationPassive != null) {
				locationAge = curTimeMillis - locationPassive.getTime();
				Log.v(LOG_TAG, "run(): last Passive Update: " + locationAge);
				if (locationAge < MAX_LOCATION_AGE_MS) {
					locationToUse = locationPassive;
				}
			}
			else {
				if (locationGPS != null) {
					locationAge = curTimeMillis - locationGPS.getTime();
					Log.v(LOG_TAG, "run(): last GPS Update: " + locationAge);
					if (locationAge < MAX_LOCATION_AGE_MS) {
						locationToUse = locationGPS;
					}
				}
				if (locationNET != null) {
					locationAge = curTimeMillis - locationNET.getTime();
					Log.v(LOG_TAG, "run(): last Network Update: " + locationAge);
					// Network replaces GPS only when both are under an hour old and the network
					// fix is strictly newer. Example: GPS 30 minutes old and network 10 minutes
					// old picks network.
					if (locationAge < MAX_LOCATION_AGE_MS && (locationToUse == null || locationNET.getTime() > locationToUse.getTime())) {
						locationToUse = locationNET;
					}
				}
				
			}
			
			// With forceLocationUpdate false, any chosen fix is used directly; handleLocation then
			// drains the location queue.
			if (locationToUse != null && (!forceLocationUpdate || locationAge <= FRESH_LOCATION_MS)) {
				Log.v(LOG_TAG, "run(): last location time seconds ago: (passive/cached):" + locationAge / 1000.0f);
				handleLocation(this, locationToUse, curTime);
			} else {
				boolean airplaneModeOn = isAirplaneModeOn(this);
				if (airplaneModeOn) {
					// widgets keep their last contents, drop the pending requests
					while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
						pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
					}
				} else {
					// No usable fix, so every enabled provider is asked for one fix, delivered as
					// LOCATION_RESOLUTION_CALLBACK_ACTION.
					Log.v(LOG_TAG, "run(): need to get new location. forced? " + forceLocationUpdate);
					Intent cancelIntent = new Intent(this, DorreVanWidgetService.class);
					cancelIntent.setAction(LOCATION_RESOLUTION_CALLBACK_ACTION);
					// Same action, class and request code as in onStartCommand, so removeUpdates
					// there finds this request.
					PendingIntent pendingCancelIntent = PendingIntent.getService(this, 0, cancelIntent, 0);
					
					boolean updatesRequested = false;

					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						
						// requestSingleUpdate exists from API 9. Below that, continuous updates
						// are requested with no time or distance limit, and they stop when the
						// callback or the timeout reaches onStartCommand.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							locationManager.requestSingleUpdate (LocationManager.GPS_PROVIDER, pendingCancelIntent);
						}
						else {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, pendingCancelIntent);
						}

						updatesRequested = true;
					}
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							locationManager.requestSingleUpdate (LocationManager.NETWORK_PROVIDER, pendingCancelIntent);
						}
						else {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, pendingCancelIntent);
						}
						updatesRequested = true;
					}

					// With at least one request out, the ids are discarded rather than drawn,
					// because the callback or the timeout will queue every widget again through
					// onStart.
					if (updatesRequested) {
						Intent intent = new Intent(LOCATION_RESOLUTION_CANCEL_ACTION);
						intent.setClass(this, DorreVanWidgetService.class);
						pendingCancelIntent = PendingIntent.getService(this, 0, intent, 0);
						AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
						// RTC uses wall-clock time and does not wake a sleeping device; the
						// timeout then fires when the device next wakes.
						alarmManager.set(AlarmManager.RTC, curTime.toMillis(false) + ALARM_DELAY_MS, pendingCancelIntent);
						while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
							pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
						}
					}
					else {
						// GPS no longer needed: the pending widgets are drawn without a location
						while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
							// Ids move one at a time so that each poll and each add holds lock
							// separately.
							enqueueWidgetIds(new int[] { pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION) }, UpdateMode.NO_GPS_OR_NO_LOCATION);
						}
						updateNoGpsWidgets();
					}
				}
			}
		}

		// The next alarm is 00:00:05 of the following local day. Example: a run at 22:30:10 sets
		// today's 00:00:05 and adds a day, giving tomorrow 00:00:05. The run started by that alarm
		// at 00:00:05 gives the day after.
		Calendar midnightCalendar = Calendar.getInstance(TimeZone.getTimeZone(Time.getCurrentTimezone()));
		midnightCalendar.setTimeInMillis(curTime.toMillis(false));
		midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
		midnightCalendar.set(Calendar.MINUTE, 0);
		midnightCalendar.set(Calendar.SECOND, 5);
		midnightCalendar.add(Calendar.DAY_OF_YEAR, 1);
		long nextAlarmMillis = midnightCalendar.getTimeInMillis();

		// The milliseconds come from a whole-second Time and the hour, minute and second are
		// fixed, so every run on one day computes the same value and the alarm is set once per day
		// per process. An equal PendingIntent replaces any earlier alarm.
		if (midnightAlarmMillis != nextAlarmMillis) {
			midnightAlarmMillis = nextAlarmMillis;
			Log.v(LOG_TAG, "Midnight Alarm set for: " + midnightCalendar.getTime());
			Intent updateAllWidgetsIntent = new Intent(UPDATE_ALL_WIDGETS_MIDNIGHT_ACTION);
			updateAllWidgetsIntent.setClass(this, DorreVanWidgetService.class);
			PendingIntent updateAllWidgetsMidnightPendingIntent = PendingIntent.getService(this, 0, updateAllWidgetsIntent, 0);
			AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, nextAlarmMillis, updateAllWidgetsMidnightPendingIntent);
		}

		
		synchronized (lock) {
            // This is cleared under the lock, so a later onStart sees it and can start a new
            // worker. Widgets that a start queued after the checks above get a new worker here.
            workerRunning = hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION) || hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION);
            if (workerRunning) {
                (new Thread(this)).start();
                return;
            }
        }
		// stopSelf without a start id ends the service outright. The queues and flags are static,
		// so a start arriving afterwards recreates the service and finds them intact.
		this.stopSelf();
	}


}

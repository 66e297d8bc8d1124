/*
 * Keeps the app's sun and moon home-screen widgets current from intents delivered to this service:
 * update requests, a daily post-midnight alarm, passive location fixes, a one-shot location
 * callback and a location timeout. Each start puts the ids of every widget of the nine provider
 * classes into one of two static queues, both guarded by queueLock, and then starts the Runnable
 * on a new thread unless one is already running. run() first draws the queue that needs no
 * location, then either uses a recent cached fix or requests a fresh one and sets a timeout alarm.
 * Widgets that need a location are drawn by updateWidgetsWithLocation, which loads the shared
 * SunMoonCalculator and reverse-geocodes before dispatching each id to its provider class.
 */
package com.dorrevan.app.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.LocationUtil;
import com.dorrevan.app.MainActivity;
import com.pririlix.dorrevan.widget.Moon1x1Widget;
import com.pririlix.dorrevan.widget.Moon2x2Widget;
import com.pririlix.dorrevan.widget.MoonPhase2x2Widget;
import com.pririlix.dorrevan.widget.MoonWidget;
import com.pririlix.dorrevan.widget.Sun1x1Widget;
import com.pririlix.dorrevan.widget.Sun2x2Widget;
import com.pririlix.dorrevan.widget.SunMoon1x1Widget;
import com.pririlix.dorrevan.widget.SunMoon2x1Widget;
import com.pririlix.dorrevan.widget.SunWidget;
import com.pririlix.dorrevan.widget.UpdateMode;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Extends IntentService but does its work in onStart, onStartCommand and run(). All queue, flag
 * and alarm state is static, so every instance in the process shares it and it outlives a single
 * service start.
 */
public class DorreVanWidgetService extends IntentService implements Runnable {
    private static final int LOCATION_TIMEOUT_MS = 15 * 1000; // 15 seconds.
    private static final long MAX_LOCATION_AGE_MS = 60 * 60 * 1000; // 60 minutes.
    private static final long FORCED_LOCATION_AGE_MS = 120 * 1000; // 2 minutes.

    private static final String TAG = "DorreVanWidgetService";
    /**
     * The pattern keeps at most three fraction digits and drops trailing zeros. It uses the
     * default locale's symbols, so the decimal separator may be a comma.
     */
    private static DecimalFormat coordinateFormat = new DecimalFormat("###.###");
    public static final String NO_GPS_TEXT = "*NO GPS*";

    /**
     * Format coordinates to 3 digit precision.
     * @param c The double to format.
     * @return A formatted string.
     */
    public static String formatCoordinate(double c) {
        // Example: 48.858370 formats as 48.858 and 10.5 as 10.5, since # digits are optional;
        // rounding follows DecimalFormat's default half-even mode.
        return coordinateFormat.format(c);
    }
    
    /**
     * Create a string that represents the location in an understandable way.
     * @param location The Location object.
     * @param address The Address object of the location if available.
     * @return String representing the location considering all bits of information available.
     */
    public static String describeLocation(Location location, Address address) {
        if (address!=null) {
            if (address.getLocality()!=null) {
                log("address locality used: " + address.getLocality());
                return address.getLocality();
            }
            else if (address.getMaxAddressLineIndex()>0) {
                log("address second to last line used: " +
                        shortenAddressLine(address.getAddressLine(address.getMaxAddressLineIndex()-1)));
                return shortenAddressLine(address.getAddressLine(address.getMaxAddressLineIndex()-1));
            }

            log ("address only has one line: " +
                    shortenAddressLine(address.getAddressLine(address.getMaxAddressLineIndex())));
            // Reached when getMaxAddressLineIndex() is not above 0; with an index of 0 this is the
            // single stored line.
            return shortenAddressLine(address.getAddressLine(address.getMaxAddressLineIndex()));
        }
        
        // Example: latitude 37.77493 and longitude -122.41942 give "37.775, -122.419".
        return formatCoordinate(location.getLatitude()) + ", " + formatCoordinate(location.getLongitude());
    }

    // Logging is disabled.
    public static void log(String s) {
    }

    /**
     * Actions read by onStart and onStartCommand. The UPDATE_ALL and PASSIVE actions queue widgets
     * for a location-based drawing, CANCEL is sent by the timeout alarm, and CALLBACK carries
     * one-shot fixes.
     */
    public static final String ACTION_UPDATE_ALL_WIDGETS = "com.pririlix.dorrevan.UPDATE_ALL_WIDGETS";
    public static final String ACTION_UPDATE_ALL_WIDGETS_MIDNIGHT = "com.pririlix.dorrevan.UPDATE_ALL_WIDGETS_MIDNIGHT";
    public static final String ACTION_LOCATION_RESOLUTION_CANCEL = "com.pririlix.dorrevan.LOCATION_RESOLUTION_CANCEL";
    public static final String ACTION_REFRESH_ALL_WIDGETS = "com.pririlix.dorrevan.REFRESH_ALL_WIDGETS";
    public static final String ACTION_LOCATION_RESOLUTION_CALLBACK = "com.pririlix.dorrevan.LOCATION_RESOLUTION_CALLBACK";
    public static final String ACTION_LOCATION_RESOLUTION_PASSIVE = "com.pririlix.dorrevan.LOCATION_RESOLUTION_PASSIVE";

    /**
     * These are the minimum time and distance hints given to LocationManager for the passive
     * registration in enablePassiveLocationUpdates.
     */
    private static final long PASSIVE_UPDATE_INTERVAL_MS = 1000*60*15; // 15 minutes.
    private static final float PASSIVE_UPDATE_MIN_DISTANCE_M = 500;

    /**
     * Every onStart resets this to false. While it is false, run() accepts any fix that passed the
     * one-hour age test and skips the two-minute limit.
     */
    private static boolean forceLocationUpdate = false;
    /**
     * Holds the trigger time of the last midnight alarm set by run(), so later runs within the
     * same day skip setting it again. It starts at 0 in each process, so the first run there sets
     * the alarm.
     */
    private static long midnightAlarmTime = 0;
    
    /** Queued widget IDs, one queue per update type. */
    private static Queue<Integer> gpsWidgetIds = new LinkedList<Integer>();
    /**
     * Holds ids waiting for a drawing that needs no location; updateWidgetsWithoutGps drains it.
     */
    private static Queue<Integer> noGpsWidgetIds = new LinkedList<Integer>();

    /**
     * Guards both queues and updateThreadRunning, which onStart, the worker thread and static
     * callers reach from different threads.
     */
    private static Object queueLock = new Object();
    /**
     * Set by onStart when it starts a worker and cleared at the end of run(), so at most one
     * worker exists at a time. Ids queued while it runs are drawn by it only if they arrive before
     * the matching drain loop ends.
     */
    private static boolean updateThreadRunning = false;

    /**
     * Adds the ids of all nine widget provider classes to the queue chosen by queueType, in a
     * fixed class order, which becomes the drawing order. An id that is already queued is added
     * again and would be drawn twice.
     */
    private void queueAllWidgets(AppWidgetManager widgetManager,
            UpdateMode queueType) {
        // NOTE: the following code relies on widget Java names, thus changing these names
        //       will cause widget failures when loaded by the Android system.
        int[] appWidgetIdsSun = widgetManager.getAppWidgetIds(new ComponentName(this, SunWidget.class));
        enqueueWidgetIds(appWidgetIdsSun, queueType);
        
        int[] appWidgetIdsMoon = widgetManager.getAppWidgetIds(new ComponentName(this, MoonWidget.class));
        enqueueWidgetIds(appWidgetIdsMoon, queueType);
        
        int[] appWidgetIdsSunMoon2x1 = widgetManager.getAppWidgetIds(new ComponentName(this, SunMoon2x1Widget.class));
        enqueueWidgetIds(appWidgetIdsSunMoon2x1, queueType);

        int[] appWidgetIdsSunMoon1x1 = widgetManager.getAppWidgetIds(new ComponentName(this, SunMoon1x1Widget.class));
        enqueueWidgetIds(appWidgetIdsSunMoon1x1, queueType);

        int[] appWidgetIdsSun1x1 = widgetManager.getAppWidgetIds(new ComponentName(this, Sun1x1Widget.class));
        enqueueWidgetIds(appWidgetIdsSun1x1, queueType);

        int[] appWidgetIdsSun2x2 = widgetManager.getAppWidgetIds(new ComponentName(this, Sun2x2Widget.class));
        enqueueWidgetIds(appWidgetIdsSun2x2, queueType);

        int[] appWidgetIdsMoon1x1 = widgetManager.getAppWidgetIds(new ComponentName(this, Moon1x1Widget.class));
        enqueueWidgetIds(appWidgetIdsMoon1x1, queueType);

        int[] appWidgetIdsMoon2x2 = widgetManager.getAppWidgetIds(new ComponentName(this, Moon2x2Widget.class));
        enqueueWidgetIds(appWidgetIdsMoon2x2, queueType);

        int[] appWidgetIdsMoonPhase2x2 = widgetManager.getAppWidgetIds(new ComponentName(this, MoonPhase2x2Widget.class));
        enqueueWidgetIds(appWidgetIdsMoonPhase2x2, queueType);
    }

    /**
     * Registers a PendingIntent with the passive provider, so fixes obtained by other apps start
     * this service with ACTION_LOCATION_RESOLUTION_PASSIVE. Below API level 8 it returns without
     * registering, because that provider does not exist there. disablePassiveLocationUpdates
     * rebuilds an equal PendingIntent to remove the registration.
     */
    public static void enablePassiveLocationUpdates(Context context) {
        log("enablePassiveLocationUpdates()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return;
        } else {
            Intent msgIntent = new Intent(context, DorreVanWidgetService.class);
            msgIntent.setAction(ACTION_LOCATION_RESOLUTION_PASSIVE);
            // Request code 0 with flags 0 returns the existing PendingIntent for an equal intent
            // (same action and component), which lets later calls find this registration and
            // remove it.
            final PendingIntent passivePendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_UPDATE_INTERVAL_MS,
                PASSIVE_UPDATE_MIN_DISTANCE_M, passivePendingIntent);
        }
    }

    /**
     * Shortcut that queues ids for the location-based drawing.
     */
    public static void enqueueGpsWidgetIds(int[] appWidgetIds) {
        enqueueWidgetIds(appWidgetIds, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
    }

    /**
     * Appends ids under queueLock; an unknown mode queues nothing. The array must not be null,
     * because the for-each loop dereferences it.
     */
    public static void enqueueWidgetIds(int[] appWidgetIds, UpdateMode queueType) {
        synchronized (queueLock) {
            switch (queueType) {
                case GPS_WANTED_OR_HAVELOCATION:
                    for (int i: appWidgetIds) {
                        gpsWidgetIds.add(i);
                    }
                    break;
                case NO_GPS_OR_NO_LOCATION:
                    for (int i: appWidgetIds) {
                        noGpsWidgetIds.add(i);
                    }
                    break;
                default:
                    // Do nothing for unknown enum values.
                    break;
            }
        }
    }

    /**
     * Reads the queue size under the lock. The answer can be stale once the lock is released if
     * another thread polls or adds in between.
     */
    private static boolean hasPendingWidgets(UpdateMode queueType) {
        boolean returnValue = false;
        synchronized (queueLock) {
            switch (queueType) {
                case GPS_WANTED_OR_HAVELOCATION:
                    if (!gpsWidgetIds.isEmpty()) {
                        returnValue = true;
                    }
                    break;
                case NO_GPS_OR_NO_LOCATION:
                    if (!noGpsWidgetIds.isEmpty()) {
                        returnValue = true;
                    }
                    break;
                default:
                    // Does nothing for unknown enum values.
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Returns the head id, or 0 when the queue is empty or the mode is unknown. Peeking first
     * keeps poll() from returning a null Integer that would fail on unboxing to int.
     */
    private static int pollWidgetId(UpdateMode queueType) {
        synchronized (queueLock) {
            switch (queueType) {
                case GPS_WANTED_OR_HAVELOCATION:
                    if (gpsWidgetIds.peek() == null) {
                        return 0;
                    }
                    return gpsWidgetIds.poll();
                case NO_GPS_OR_NO_LOCATION:
                    if (noGpsWidgetIds.peek() == null) {
                        return 0;
                    }
                    return noGpsWidgetIds.poll();
                default:
                    // Does nothing for unknown enum values.
                    return 0;
            }
        }
    }

    /*
     * Keep only the first two whitespace-separated tokens of the line.
     */
    private static final String shortenAddressLine(String address) {
        // Null gives an empty string. Example: "Old Town District" gives "Old Town". A single word
        // such as "Harbour" gives "Harbour " with a trailing space, because the space is added
        // after the first token whether or not a second one follows.
        if(address == null) return "";
        StringBuilder sb = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(address);
        int count = 0;
        while (tokenizer.hasMoreTokens() && count<2) {
            sb.append(tokenizer.nextToken());
            if (count==0) {
                sb.append(' ');
            }
            count++;
        }
        return sb.toString();
    }

    /*
     * Will get and cancel the outstanding passive provider notification request to LocationManager.
     */
    public static void disablePassiveLocationUpdates(Context context) {
        // Tears down only when no widget of the nine classes remains, so removing one widget while
        // others exist keeps passive fixes coming. Each PendingIntent is rebuilt with the same
        // action, component and request code as the ones registered earlier, which makes it match
        // the registration to remove.
        log ("disablePassiveLocationUpdates()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Do not attempt passive updates when not on Froyo or higher.
            return;
        } else {
            int remainingWidgetCount = countWidgets(context);
            if (remainingWidgetCount == 0) {
                log("disablePassiveLocationUpdates(): removing passive updates.");
                Intent msgIntent = new Intent(context, DorreVanWidgetService.class);
                msgIntent.setAction(ACTION_LOCATION_RESOLUTION_PASSIVE);
                final PendingIntent passivePendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(passivePendingIntent);
                // Cancelling the PendingIntent itself also makes it unusable for any other holder.
                passivePendingIntent.cancel();
                
                // If there are no widgets left, one last cleanup of any location update remnants.
                log("disablePassiveLocationUpdates(): removing active updates.");
                // Has the same action and request code as the one-shot request in run(), so a
                // location request still pending when the last widget goes is removed as well.
                Intent callbackIntent = new Intent(context, DorreVanWidgetService.class);
                callbackIntent.setAction(ACTION_LOCATION_RESOLUTION_CALLBACK);
                final PendingIntent callbackPendingIntent = PendingIntent.getService(context, 0, callbackIntent, 0);
                
                // Remove all location listeners just in case one exists.
                locationManager.removeUpdates(callbackPendingIntent);
                
                // Get both a PendingIntent for a service and one for a broadcast and cancel both.
                PendingIntent.getBroadcast(context, 0, callbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT).cancel();
                callbackPendingIntent.cancel();
            } else {
                // Do not disable if other widgets remain.
                log("disablePassiveLocationUpdates(): some widgets are left, not disabling updates: " +
                        remainingWidgetCount);
                return;
            }
        } 
    }

    /**
     * Builds the tap target that opens MainActivity. CLEAR_TOP clears the activities above an
     * existing MainActivity and reuses it, and NEW_TASK allows the launch from outside an
     * activity, such as from a widget.
     */
    public static PendingIntent getMainActivityPendingIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, i, 0);
    }

    /**
     * Sums the installed ids across the nine provider classes, counting a null array as zero.
     * Example: two SunWidgets and one Moon2x2Widget give 3.
     */
    private static int countWidgets(Context context) {
        int widgetCount = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIdsSun = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, SunWidget.class));
        int[] appWidgetIdsMoon = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, MoonWidget.class));
        int[] appWidgetIdsSunMoon2x1 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, SunMoon2x1Widget.class));
        int[] appWidgetIdsSunMoon1x1 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, SunMoon1x1Widget.class));

        int[] appWidgetIdsSun1x1 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, Sun1x1Widget.class));
        int[] appWidgetIdsSun2x2 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, Sun2x2Widget.class));
        int[] appWidgetIdsMoon1x1 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, Moon1x1Widget.class));
        int[] appWidgetIdsMoon2x2 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, Moon2x2Widget.class));
        int[] appWidgetIdsMoonPhase2x2 = appWidgetManager.getAppWidgetIds
                (new ComponentName(context, MoonPhase2x2Widget.class));

        if (appWidgetIdsSun!=null) {
            widgetCount += appWidgetIdsSun.length;
        }
        if (appWidgetIdsMoon!=null) {
            widgetCount += appWidgetIdsMoon.length;
        }
        if (appWidgetIdsSunMoon2x1!=null) {
            widgetCount += appWidgetIdsSunMoon2x1.length;
        }
        if (appWidgetIdsSunMoon1x1!=null) {
            widgetCount += appWidgetIdsSunMoon1x1.length;
        }
        if (appWidgetIdsSun1x1!=null) {
            widgetCount += appWidgetIdsSun1x1.length;
        }
        if (appWidgetIdsSun2x2!=null) {
            widgetCount += appWidgetIdsSun2x2.length;
        }
        if (appWidgetIdsMoon1x1!=null) {
            widgetCount += appWidgetIdsMoon1x1.length;
        }
        if (appWidgetIdsMoon2x2!=null) {
            widgetCount += appWidgetIdsMoon2x2.length;
        }
        if (appWidgetIdsMoonPhase2x2!=null) {
            widgetCount += appWidgetIdsMoonPhase2x2.length;
        }

        return widgetCount;
    }

    /**
     * Drains the no-location queue one id at a time, looks up each id's provider class and calls
     * that class's no-location update. Ids with no provider info, such as a widget already
     * removed, and ids whose class matches none of the branches are consumed without drawing.
     */
    public void updateWidgetsWithoutGps() {
        while (hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION)) {
            // The loop checks the queue again on each pass, so ids that another thread adds during
            // the drain are drawn too.
            final AppWidgetManager manager = AppWidgetManager.getInstance(this);
            final int widgetId = pollWidgetId(UpdateMode.NO_GPS_OR_NO_LOCATION);
            final AppWidgetProviderInfo widgetInfo = manager.getAppWidgetInfo(widgetId);
            if (widgetInfo != null) {
                final String className = widgetInfo.provider.getClassName();
                if(className.equals(SunWidget.class.getName())) {
                    log("Updating SunWidget: " + widgetId);
                    SunWidget.updateNoGpsWidget(this, manager, widgetId);
                } else if (className.equals(MoonWidget.class.getName())) {
                    log("Updating MoonWidget: " + widgetId);
                    MoonWidget.updateNoGps(this, manager, widgetId);
                } else if (className.equals(SunMoon2x1Widget.class.getName())) {
                    log("Updating SunMoon2x1Widget: " + widgetId);
                    SunMoon2x1Widget.updateNoGps(this, manager, widgetId);
                } else if (className.equals(SunMoon1x1Widget.class.getName())) {
                    log("Updating SunMoon1x1Widget: " + widgetId);
                    SunMoon1x1Widget.updateNoGps(this, manager, widgetId);
                } else if (className.equals(Sun1x1Widget.class.getName())) {
                    log("Updating Sun1x1Widget: " + widgetId);
                    Sun1x1Widget.updateNoGps(this, manager, widgetId);
                } else if (className.equals(Sun2x2Widget.class.getName())) {
                    log("Updating Sun2x2Widget: " + widgetId);
                    Sun2x2Widget.updateNoGps(this, manager, widgetId);
                } else if (className.equals(Moon1x1Widget.class.getName())) {
                    log("Updating Moon1x1Widget: " + widgetId);
                    Moon1x1Widget.buildUpdateNoGPS(this, manager, widgetId);
                } else if (className.equals(Moon2x2Widget.class.getName())) {
                    log("Updating Moon2x2Widget: " + widgetId);
                    Moon2x2Widget.updateWidgetNoGps(this, manager, widgetId);
                } else if (className.equals(MoonPhase2x2Widget.class.getName())) {
                    log("Updating MoonPhase2x2Widget: " + widgetId);
                    MoonPhase2x2Widget.updateNoGps(this, manager, widgetId);
                }
            }
        }
    }
    
    /**
     * Loads the time zone, location and time into the SunMoonCalculator singleton and reads the
     * true-north preference, which defaults to true. It then reverse-geocodes with one retry and
     * passes the first address, or null, to updateGpsWidgets, which draws every id in the location
     * queue.
     */
    public void updateWidgetsWithLocation(Context context, Location location, Time t) {
        SunMoonCalculator calculator = SunMoonCalculator.getInstance();
        calculator.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        // Time zone and location go into the shared SunMoonCalculator before any widget is drawn. t is
        // converted to epoch milliseconds with ignoreDst false, so the Time's own DST field is
        // used.
        calculator.setLocationAndTime(location, t.toMillis(false));
        
        // Get the user's true north preference.
        boolean useTrueNorth = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gen_use_true_north", true);
        
        // Geocoding can throw a network IO exception, catch and ignore them.
        List<Address> addresses = null;
        // Geocoding is tried twice. If the second try also throws, addresses is left null, so the
        // widgets are still drawn, only without an address.
        try {
            Geocoder gc = new Geocoder(context, Locale.getDefault());
            addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch(Exception e) {
            log("geocode exception: " + e.getMessage());
            try {
                Geocoder gc = new Geocoder(context, Locale.getDefault());
                addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch(Exception e2) {
                // Give up on Geocoding, things seem to not be working.
                log("geocode exception (take 2, giving up...): " + e2.getMessage());
                addresses = null;
            }
        }
        // An empty result list from the geocoder is handled the same way as a failure.
        if (addresses != null && addresses.size()>0) {
            updateGpsWidgets(location, t, addresses.get(0), useTrueNorth);
        } else {
            updateGpsWidgets(location, t, null, useTrueNorth);
        }
    }
    
    /**
     * Ignores context and t and drains only the no-location queue, so ids waiting in the location
     * queue stay there.
     */
    public void updateWidgetsWithoutLocation(Context context, Time t) {
        updateWidgetsWithoutGps();
    }
    
    /**
     * Uses the same dispatch as updateWidgetsWithoutGps, but each class gets what its
     * location-based method takes. Some receive location, time, address and the true-north flag,
     * and SunMoon1x1Widget, Sun1x1Widget and Moon1x1Widget receive only the time.
     */
    public void updateGpsWidgets(Location location, Time t, Address address, boolean useTrueNorth) {
        while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
            final AppWidgetManager manager = AppWidgetManager.getInstance(this);
            final int widgetId = pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
            final AppWidgetProviderInfo widgetInfo = manager.getAppWidgetInfo(widgetId);
            if (widgetInfo != null) {
                final String className = widgetInfo.provider.getClassName();
                if(className.equals(SunWidget.class.getName())) {
                    log("Updating SunWidget: " + widgetId);
                    SunWidget.updateWidget(this, manager, widgetId, location, t, address, useTrueNorth);
                } else if (className.equals(MoonWidget.class.getName())) {
                    log("Updating MoonWidget: " + widgetId);
                    MoonWidget.updateWidget(this, manager, widgetId, location, t, address, useTrueNorth);
                } else if (className.equals(SunMoon2x1Widget.class.getName())) {
                    log("Updating SunMoon2x1Widget: " + widgetId);
                    SunMoon2x1Widget.updateWidget(this, manager, widgetId, location, t, address);
                } else if (className.equals(SunMoon1x1Widget.class.getName())) {
                    log("Updating SunMoon1x1Widget: " + widgetId);
                    SunMoon1x1Widget.updateSunMoon(this, manager, widgetId, t);
                } else if (className.equals(Sun1x1Widget.class.getName())) {
                    log("Updating Sun1x1Widget: " + widgetId);
                    Sun1x1Widget.updateWidget(this, manager, widgetId, t);
                } else if (className.equals(Sun2x2Widget.class.getName())) {
                    log("Updating Sun2x2Widget: " + widgetId);
                    Sun2x2Widget.updateWidget(this, manager, widgetId, location, t, address, useTrueNorth);
                } else if (className.equals(Moon1x1Widget.class.getName())) {
                    log("Updating Moon1x1Widget: " + widgetId);
                    Moon1x1Widget.buildUpdate(this, manager, widgetId, t);
                } else if (className.equals(Moon2x2Widget.class.getName())) {
                    log("Updating Moon2x2Widget: " + widgetId);
                    Moon2x2Widget.updateWidget(this, manager, widgetId, location, t, address, useTrueNorth);
                } else if (className.equals(MoonPhase2x2Widget.class.getName())) {
                    log("Updating MoonPhase2x2Widget: " + widgetId);
                    MoonPhase2x2Widget.updateWithLocation(this, manager, widgetId, location, address);
                }
            }
        }
    }

    /**
     * Does nothing; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only logs the intent; the work is done in onStart() and onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        log ("onHandleIntent(): " + intent.getAction());
    }

    /**
     * The system creates the service through this no-argument constructor; IntentService uses the
     * name for its worker thread.
     */
    public DorreVanWidgetService() {
        super("DorreVanWidgetService");
    }
    
    public DorreVanWidgetService (String name) {
        super(name);
    }

    /**
     * Handles every start request and queues all widgets for every action. Only the queue differs:
     * the timeout action selects the no-location queue and any other action selects the location
     * queue. Afterwards a worker is started unless one is already running.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        log("onStart(): " + intent.getAction());
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Don't force here, allow last location to be used.
        forceLocationUpdate = false;
        
        final String action = intent.getAction();
        if(ACTION_LOCATION_RESOLUTION_CANCEL.equals(action)) {
            // Just update the view text to say no location determined.
            // This happens when the location request times out.
            log("onStart(): requesting no GPS view update: " + action);
            queueAllWidgets(manager, UpdateMode.NO_GPS_OR_NO_LOCATION);
        } else if(ACTION_UPDATE_ALL_WIDGETS.equals(action)
                || ACTION_UPDATE_ALL_WIDGETS_MIDNIGHT.equals(action)
                || ACTION_LOCATION_RESOLUTION_PASSIVE.equals(action)) {
            // Update all widget's views, possibly also using passive location data.
            log("onStart(): updating all widgets for action: " + action);
            queueAllWidgets(manager, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
        } else {
            // Any other action updates all widgets as well.
            log("onStart(): possible first run, updating all widgets.");
            queueAllWidgets(manager, UpdateMode.GPS_WANTED_OR_HAVELOCATION);
        }

        // Start a new thread to handle location finding and widget updating.
        synchronized (queueLock) {
            // Testing and setting the flag inside the lock stops two quick starts from both
            // creating a worker; a second start while the worker runs only adds ids.
            if(!updateThreadRunning) {
                updateThreadRunning = true;
                new Thread(this).start();
            }
        }
    }

    /**
     * Runs before onStart for each start. For the timeout, callback and passive actions it removes
     * outstanding one-shot location registrations, and for callback and passive it also cancels
     * the pending timeout alarm, so a late alarm does not redraw widgets as having no location. A
     * callback that carries a fix draws the location queue at once. The super call then passes the
     * intent on to onStart, as IntentService's onStartCommand does, so every intent still queues
     * widgets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        log("onStartCommand(): " + action);
        if(ACTION_LOCATION_RESOLUTION_CANCEL.equals(action) ||
           ACTION_LOCATION_RESOLUTION_CALLBACK.equals(action) ||
           ACTION_LOCATION_RESOLUTION_PASSIVE.equals(action)) {
            if(ACTION_LOCATION_RESOLUTION_CANCEL.equals(action)) {
                log("onStartCommand(): got resolution cancel, timing out without getting location...");
            }

            if ( ACTION_LOCATION_RESOLUTION_PASSIVE.equals(action) ||
                 ACTION_LOCATION_RESOLUTION_CALLBACK.equals(action)) {
                // Upon receiving either passive or callback location resolutions,
                // cancel any "cancel" resolution that might have been created.
                log("onStartCommand(): got resolution, canceling any \"cancel\" alarms...");
                // Has the same action, component and request code as the alarm set in run(), so
                // cancel() matches that alarm.
                Intent msgIntent = new Intent(ACTION_LOCATION_RESOLUTION_CANCEL);
                msgIntent.setClass(this, DorreVanWidgetService.class);
                final PendingIntent p = PendingIntent.getService(this, 0, msgIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(p);
                log("onStartCommand(): got passive resolution, canceling any active resolutions...");
            }
            log("onStartCommand(): removing requested location updates.");
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            
            Intent callbackIntent = new Intent(this, DorreVanWidgetService.class);
            callbackIntent.setAction(ACTION_LOCATION_RESOLUTION_CALLBACK);
            // Matches the PendingIntent that run() registers with both the GPS and network
            // providers, so one removeUpdates call drops both registrations.
            PendingIntent callbackPendingIntent = PendingIntent.getService(this, 0, callbackIntent, 0);

            // Remove all location listeners just in case one exists.
            locationManager.removeUpdates(callbackPendingIntent);
            
            // Get both a PendingIntent for a service and one for a broadcast and cancel both.
            PendingIntent.getBroadcast(this, 0, callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT).cancel();
            callbackPendingIntent.cancel();
        }

        if(ACTION_LOCATION_RESOLUTION_CALLBACK.equals(action)) {
            log("onStartCommand(): got location resolution callback, performing some work...");
            
            // A provider switched on or off delivers this flag. It is only logged here, and no
            // drawing follows from it.
            if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true);
                if (!enabled) {
                    log("onStartCommand(): location updates are disabled...");
                }
            }

            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                log("onStartCommand(): has new Location.");
                // The fix is drawn with the current time rather than its own timestamp. It reaches
                // only the ids that are in the location queue at this moment.
                Location newLocation = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                updateWidgetsWithLocation(this, newLocation, t);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Worker body. It draws no-location widgets first, then picks or requests a fix for the
     * location queue, and at the end sets the midnight alarm, clears the running flag and stops
     * the service. t is read once at the start and used for drawing, the timeout alarm and the
     * midnight calculation.
     */
    @SuppressLint("NewApi")
    @Override
    public void run() {
        log("run(): started: GPS:" + hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION) + " NOGPS: " + hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION));
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        
        if (hasPendingWidgets(UpdateMode.NO_GPS_OR_NO_LOCATION)) {
            updateWidgetsWithoutLocation(this, t);
        }
        
        if (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
            // Each fix's age is currentTime minus its timestamp, and every age is compared with
            // MAX_LOCATION_AGE_MS.
            long currentTime = System.currentTimeMillis();
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // First try to find a recent passive provider value.
            Location returnLocation = null;
            // The passive provider exists from API level 8. Below that returnLocation stays null
            // here, and the GPS and network fixes are checked instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                returnLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            // Age of the last location that was checked.
            long checkAge = 0;
            // When a passive fix exists, the GPS and network fixes are not checked at all, even if
            // the passive fix is dropped for age. Example: a 10-minute-old passive fix is used as
            // it is, while a 90-minute-old one leaves returnLocation null and leads to a fresh
            // request.
            if (returnLocation != null) {
                checkAge = currentTime - returnLocation.getTime();
                log("run(): last Passive Update: " + checkAge);
                if (checkAge >= MAX_LOCATION_AGE_MS) {
                    // Only use the passive values if they are recent-enough.
                    returnLocation = null;
                }
            } else {
                // Otherwise, use the last known GPS or network location and
                // find the more recent of the two if they both exist.
                if (gpsLocation != null) {
                    checkAge = currentTime - gpsLocation.getTime();
                    log("run(): last GPS Update: " + checkAge);
                    if(checkAge < MAX_LOCATION_AGE_MS) {
                        returnLocation = gpsLocation;
                    }
                }
                // Example: a GPS fix 30 minutes old and a network fix 5 minutes old both pass the
                // one-hour test, and the network fix wins for having the later timestamp; equal
                // timestamps keep the GPS fix.
                if (networkLocation != null) {
                    checkAge = currentTime - networkLocation.getTime();
                    log("run(): last Network Update: " + checkAge);
                    if(checkAge < MAX_LOCATION_AGE_MS) {
                        if (returnLocation != null) {
                            if(networkLocation.getTime() > returnLocation.getTime()) {
                                returnLocation = networkLocation;
                            }
                        } else {
                            returnLocation = networkLocation;
                        }
                    }
                }
            }

            // A forced update only accepts a location checked within the last 2 minutes.
            boolean returnLocationOutdated = true;
            
            // While forceLocationUpdate is false any remaining fix is accepted. checkAge holds the
            // age of the last fix examined, which in the GPS/network branch is the network fix
            // whenever one exists.
            if (returnLocation != null) {
                if (!forceLocationUpdate || checkAge <= FORCED_LOCATION_AGE_MS) {
                    returnLocationOutdated = false;
                }
            }
     
            if (returnLocationOutdated) {
                // Location is missing or too old, so get a new one.
                if (!LocationUtil.isLocationEnabled(this)) {
                    log("run(): location updates are disabled...");
                    // Drop the queued widgets without updating them.
                    while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
                        pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
                    }
                } else {
                    // Commit resources to obtaining a new location.
                    log("run(): need to get new location. forced? " + forceLocationUpdate);
    
                    // Create a one-shot location request and deliver the result to this service.
                    Intent locationChangedIntent = new Intent(this, DorreVanWidgetService.class);
                    locationChangedIntent.setAction(ACTION_LOCATION_RESOLUTION_CALLBACK);
                    // One PendingIntent is registered with both providers, so the first fix to
                    // arrive reaches onStartCommand as ACTION_LOCATION_RESOLUTION_CALLBACK, and
                    // there removeUpdates drops both registrations.
                    PendingIntent locationChangedPendingIntent = PendingIntent.getService(this, 0, locationChangedIntent, 0);
                    boolean oneUpdateRequested = false;
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Is GPS enabled?
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            // This method is available on Gingerbread and newer.
                            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationChangedPendingIntent);
                        } else {
                            // Update zero seconds after 0 distance changed using GPS
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationChangedPendingIntent);
                        }
                        oneUpdateRequested = true;
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // Is network location enabled?
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            // This method is available on Gingerbread and newer.
                            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationChangedPendingIntent);
                        } else {
                            // Update zero seconds after 0 distance changed using network.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationChangedPendingIntent);
                        }
                        oneUpdateRequested = true;
                    }

                    // When neither provider is enabled, no request or timeout is set and the else
                    // branch calls updateWidgetsWithoutLocation. That method drains only the
                    // no-location queue, so the location-queue ids stay queued for the next
                    // worker.
                    if (oneUpdateRequested) {
                        // Set an alarm that times out the location request.
                        Intent alarmCancelIntent = new Intent(ACTION_LOCATION_RESOLUTION_CANCEL);
                        alarmCancelIntent.setClass(this, DorreVanWidgetService.class);
                        final PendingIntent p = PendingIntent.getService(this, 0, alarmCancelIntent, 0);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // Sets an RTC alarm 15 seconds after t; if no fix arrives first, the
                        // timeout intent reaches onStart, which queues every widget for the
                        // no-location view. Example: t at 12:00:00 fires at 12:00:15. RTC does not
                        // wake a sleeping device, so the alarm is delivered at the next wake-up.
                        alarmManager.set(AlarmManager.RTC, t.toMillis(false) + LOCATION_TIMEOUT_MS, p);
                        
                        // The ids are discarded here instead of drawn, because the callback or
                        // timeout start queues every widget again through onStart.
                        while (hasPendingWidgets(UpdateMode.GPS_WANTED_OR_HAVELOCATION)) {
                            pollWidgetId(UpdateMode.GPS_WANTED_OR_HAVELOCATION);
                        }
                        // The location callback or the timeout alarm triggers the next widget update.
                    } else {
                        // This is executed if GPS and Network Location are disabled.
                        updateWidgetsWithoutLocation(this, t);
                    }
                }
            } else {
                // Use the recent passive or cached location.
                log("run(): last location time seconds ago: (passive/cached):" + checkAge / 1000.0F);
                // Every widget in this pass is drawn with the same fix and the same time t.
                updateWidgetsWithLocation(this, returnLocation, t);
            }
        }

        // Schedule an update just after the next midnight.
        Calendar nextMidnightCal = Calendar.getInstance(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        // Works out 00:00:05 on the day after t in the current zone. Example: t at 22:30 gives
        // 00:00:05 the next day, and t at 00:00:02 also gives 00:00:05 of the following day, not
        // three seconds later, because the day is advanced in every case. MILLISECOND is left as
        // it is, but a Time value holds whole seconds, so it is 0.
        nextMidnightCal.setTimeInMillis(t.toMillis(false));
        nextMidnightCal.set(Calendar.HOUR_OF_DAY, 0);
        nextMidnightCal.set(Calendar.MINUTE, 0);
        nextMidnightCal.set(Calendar.SECOND, 5);
        nextMidnightCal.add(Calendar.DAY_OF_YEAR, 1);
        
        final long nextMidnight = nextMidnightCal.getTimeInMillis();
        // Because midnightAlarmTime is static, later runs on the same day skip setting the alarm
        // again. When it is set, AlarmManager replaces any earlier alarm that uses an equal
        // PendingIntent.
        if (midnightAlarmTime != nextMidnight) {
            midnightAlarmTime = nextMidnight;
            
            log ("Midnight Alarm set for: " + nextMidnightCal.getTime());
            Intent updateMidnightIntent =
                            new Intent(ACTION_UPDATE_ALL_WIDGETS_MIDNIGHT);
            updateMidnightIntent.setClass(this, DorreVanWidgetService.class);
            final PendingIntent p = PendingIntent.getService(this, 0, updateMidnightIntent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, nextMidnight, p);
        }

        
        // Set thread to not running state.
        synchronized (queueLock) {
            // The flag is cleared before stopSelf, so a start that arrives after this line
            // launches a new worker.
            updateThreadRunning = false;
        }

        this.stopSelf();
    }
}

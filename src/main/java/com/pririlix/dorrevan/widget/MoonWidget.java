/*
 * Renders a home-screen or lock-screen moon widget showing moonrise and moonset times, bearings,
 * illumination and phase, and ties the widget lifecycle to DorreVanWidgetService. updateWidget and
 * buildMoonViews read the moon RiseSetTable from the SunMoonCalculator singleton and fill a
 * RemoteViews from it; updateWidget pushes the result to the AppWidgetManager, while
 * buildMoonViews returns it. updateNoGps and buildNoGpsViews produce a reduced view carrying only
 * a no-GPS title and the tap action. Both drawing paths crop each event's phase image from one
 * lazily decoded sprite sheet held in a static field. The provider callbacks draw nothing
 * themselves: onUpdate queues widget ids and starts the service, and onEnabled and onDisabled
 * switch passive location updates on and off.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.LunarPhaseTrend;
import com.pririlix.sunsurveyorcore.model.MoonPhase;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetState;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

/**
 * All drawing lives in static methods that keep no instance state, so they run without a provider
 * instance; the instance methods only react to broadcasts from the widget host.
 */
public class MoonWidget extends AppWidgetProvider {

    /**
     * Shared by every decode of the phase sheet; the static initializer configures it before any
     * method can use it.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Null until the first build decodes the phase sheet, then reused by every later build so the
     * resource is decoded only once.
     */
    private static Bitmap moonBitmap = null;

    static {
        // Decode the phase sheet at its stored pixel size, with no density scaling. The offsets
        // from getPhaseRect and the fixed 100x100 crop then land on the same cells on every
        // screen density.
        decodeOptions.inScaled = false;
    }


    /**
     * Builds, but does not push, the fallback view for when no position is available: the home
     * layout with a fixed title, the tap action to the main menu, and no date or moon data.
     * Nothing appears until a caller passes the result to updateAppWidget.
     */
    private static RemoteViews buildNoGpsViews(Context context) {

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_moon_2x3_layout);
        updateViews.setTextViewText(R.id.text_title, "*NO GPS*");


        // The tap action is set even without a fix, so tapping a no-GPS widget still opens the
        // main menu.
        updateViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

        return updateViews;
    }


    /**
     * Produces the same views that updateWidget sends, but returns them to the caller instead.
     * NewApi is suppressed because getAppWidgetOptions is reached only behind the API 17 check
     * below. The location and address feed only the title, and time feeds only the date text; the
     * event times, bearings and phases all come from SunMoonCalculator's current data, so that
     * data must already describe the wanted place and date before this is called.
     */
    @SuppressLint("NewApi")
    private static RemoteViews buildMoonViews(Context context, Location location, Time time, Address locationName, boolean isLocalTime, AppWidgetManager appWidgetManager, int appWidgetId) {
        SunMoonCalculator calc = SunMoonCalculator.getInstance();
        // Event times are epoch milliseconds; this Time, in the device's default zone, turns each
        // one into wall-clock fields for formatting. It is reused for both events.
        Time out = new Time(Time.getCurrentTimezone());

        Resources res = context.getResources();

        int layoutId;
        // getAppWidgetOptions exists only from API 17, so older hosts always get the home-screen
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // -1 is returned when the host supplies no category. It differs from the keyguard
            // constant, so such hosts get the home layout.
            int appWidgetCategory = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            if (appWidgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                layoutId = R.layout.widget_moon_2x3_layout_keyguard;
            } else {
                layoutId = R.layout.widget_moon_2x3_layout;
            }
        } else {
            layoutId = R.layout.widget_moon_2x3_layout;
        }

        // A fresh RemoteViews starts from the inflated layout, so any view this method leaves
        // unset shows whatever the layout declares.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutId);


        updateViews.setTextViewText(R.id.text_info_date,
                FormatUtil.formatDate(context, time).toString());

        updateViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
        updateViews.setTextViewText(R.id.text_title, DorreVanWidgetService.describeLocation(location, locationName));


        // Both events, and the fallback state used when one is absent, come from this single
        // table.
        RiseSetTable table = calc.getCurrentData().getMoonTable();

        if (moonBitmap == null) {
            moonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, decodeOptions);
        }
        // Only left and top of this rect are read when cropping, because the crop size is fixed at
        // 100 by 100.
        Rect moonPhaseBitmapBounds = new Rect();

        int moonriseTitleRes;
        int moonsetTitleRes;

        // should we invert view rendering?
        RiseSetEvent moonriseEvent = table.getEvent(EventType.Moonrise);
        RiseSetEvent moonsetEvent = table.getEvent(EventType.Moonset);
        // The slots are swapped only when both events exist and moonset comes first. For example,
        // moonrise at 14:00 and moonset at 02:00 give 02:00 < 14:00, so the flag is true and
        // moonset's title and data go into the views with rise ids, which puts the earlier event
        // there. If either event is absent, nothing is swapped.
        boolean invertMoonriseMoonset = !moonriseEvent.absent && !moonsetEvent.absent && moonsetEvent.getTime() < moonriseEvent.getTime();

        // Titles move with their data, so each heading still names the event that its views show
        // after a swap.
        moonriseTitleRes = invertMoonriseMoonset ? R.id.text_moon_set_title : R.id.text_moon_rise_title;
        moonsetTitleRes = invertMoonriseMoonset ? R.id.text_moon_rise_title : R.id.text_moon_set_title;

        // Each event's time, phase, info, image and angle ids are all picked by the same flag, so
        // an event's views stay together. Changing one mapping without its partner would split an
        // event across both slots.
        int moonriseTimeRes = invertMoonriseMoonset ? R.id.text_moonset : R.id.text_moonrise;
        int moonrisePhaseRes = invertMoonriseMoonset ? R.id.text_moonset_phase : R.id.text_moonrise_phase;
        int moonriseInfoRes = invertMoonriseMoonset ? R.id.text_moonset_info : R.id.text_moonrise_info;
        int moonriseImageRes = invertMoonriseMoonset ? R.id.img_moonset_phase : R.id.img_moonrise_phase;
        int moonriseAngleRes = invertMoonriseMoonset ? R.id.text_moonset_angle : R.id.text_moonrise_angle;

        int moonsetTimeRes = invertMoonriseMoonset ? R.id.text_moonrise : R.id.text_moonset;
        int moonsetPhaseRes = invertMoonriseMoonset ? R.id.text_moonrise_phase : R.id.text_moonset_phase;
        int moonsetInfoRes = invertMoonriseMoonset ? R.id.text_moonrise_info : R.id.text_moonset_info;
        int moonsetImageRes = invertMoonriseMoonset ? R.id.img_moonrise_phase : R.id.img_moonset_phase;
        int moonsetAngleRes = invertMoonriseMoonset ? R.id.text_moonrise_angle : R.id.text_moonset_angle;

        updateViews.setTextViewText(moonriseTitleRes, res.getString(R.string.overlay_title_moonrise));
        updateViews.setTextViewText(moonsetTitleRes, res.getString(R.string.overlay_title_moonset));

        // Colours follow the event rather than the slot, so moonrise keeps its colour when it is
        // moved into the set heading.
        updateViews.setTextColor(moonriseTitleRes, res.getColor(R.color.moon_rise));
        updateViews.setTextColor(moonsetTitleRes, res.getColor(R.color.moon_set));

        // Records that the main image already holds the moonrise crop, so the moonset block does
        // not overwrite it.
        boolean phaseBitmapSet = false;

        if (!moonriseEvent.absent) {
            // Short label: the formatted illumination, then '-' when the trend is Waning and '+'
            // for any other trend.
            String moonPhaseDescAbbrev = FormatUtil.formatIllumination(moonriseEvent.getIllumination())
                    + (moonriseEvent.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            out.set(moonriseEvent.getTime());

            updateViews.setTextViewText(moonriseTimeRes,
                    FormatUtil.formatTime(context, out));

            updateViews.setTextViewText(moonriseAngleRes,
                    isLocalTime ?
                            FormatUtil.formatAngle(moonriseEvent.getTrueAzimuth()) :
                            FormatUtil.formatAngle(moonriseEvent.getMagneticAzimuth()));


            updateViews.setTextViewText(moonriseInfoRes, moonPhaseDescAbbrev);

            RiseSetEvent.getPhaseRect(moonriseEvent.getIllumination(), moonriseEvent.getTrend(), moonPhaseBitmapBounds);
            // Bitmap.createBitmap throws IllegalArgumentException if the 100 by 100 window at left
            // and top runs past the sheet's edges, so getPhaseRect's offsets must leave that much
            // room.
            Bitmap bitmap = Bitmap.createBitmap(moonBitmap, moonPhaseBitmapBounds.left, moonPhaseBitmapBounds.top, 100, 100);

            updateViews.setImageViewBitmap(moonriseImageRes,
                    bitmap);

            // The main image shows the earlier event's crop, which is moonrise's only when no swap
            // happened. After a swap this block is skipped, and the moonset block fills the main
            // image instead.
            if (!invertMoonriseMoonset) {
                phaseBitmapSet = true;
                updateViews.setImageViewBitmap(R.id.img_moon_phase, bitmap);
            }

            MoonPhase phase = moonriseEvent.getPhase();

            // Switching on a null phase throws NullPointerException. A phase outside these eight
            // cases leaves the phase text as the layout declares it.
            switch (phase) {
                case PhaseFirstQuarter:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseFull:
                    updateViews.setTextViewText(moonrisePhaseRes,res.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseLastQuarter:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_last_quarter));
                    break;
                case PhaseNew:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseWaningCrescent:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaningGibbous:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseWaxingCrescent:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaxingGibbous:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;
            }

        } else {
            // With no moonrise, that event's angle, label and phase text are blanked. Resource id
            // 0 names no drawable, so the image view is left empty.
            updateViews.setTextViewText(moonriseAngleRes, "");
            updateViews.setImageViewResource(moonriseImageRes, 0);
            updateViews.setTextViewText(moonriseInfoRes, "");
            updateViews.setTextViewText(moonrisePhaseRes, "");

            // The table-wide state explains the missing time. StateNoRise writes 'none', and the
            // always-above and always-below states write their values. StateNoSet and StateNormal
            // write nothing, so the time view keeps the layout's text.
            RiseSetState riseSetState = table.getState();

            switch (riseSetState) {
                case StateNoRise:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_none));
                    break;
                case StateNoSet:
                    break;
                case StateAlwaysAbove:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_above));
                    break;
                case StateAlwaysBelow:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_below));
                    break;
                case StateNormal:
                    break;
            }
        }

        moonsetEvent = table.getEvent(EventType.Moonset);

        // Mirrors the moonrise block, writing into the set-side ids, or into the rise-side ids
        // when a swap was chosen.
        if (!moonsetEvent.absent) {
            String moonPhaseDescAbbrev = FormatUtil.formatIllumination(moonsetEvent.getIllumination())
                    + (moonsetEvent.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            out.set(moonsetEvent.getTime());
            updateViews.setTextViewText(moonsetTimeRes,
                    FormatUtil.formatTime(context, out));

            updateViews.setTextViewText(moonsetAngleRes,
                    isLocalTime ?
                            FormatUtil.formatAngle(moonsetEvent.getTrueAzimuth()) :
                            FormatUtil.formatAngle(moonsetEvent.getMagneticAzimuth()));

            updateViews.setTextViewText(moonsetInfoRes, moonPhaseDescAbbrev);

            RiseSetEvent.getPhaseRect(moonsetEvent.getIllumination(), moonsetEvent.getTrend(), moonPhaseBitmapBounds);

            Bitmap bitmap = Bitmap.createBitmap(moonBitmap, moonPhaseBitmapBounds.left, moonPhaseBitmapBounds.top, 100, 100);
            updateViews.setImageViewBitmap(moonsetImageRes,
                    bitmap);

            // Fills the main image when moonrise did not, either because moonrise is absent or
            // because a swap made moonset the earlier event. When both events are absent, the main
            // image keeps the layout's content.
            if (!phaseBitmapSet) {
                updateViews.setImageViewBitmap(R.id.img_moon_phase, bitmap);
            }

            MoonPhase phase = moonsetEvent.getPhase();

            switch (phase) {
                case PhaseFirstQuarter:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseFull:
                    updateViews.setTextViewText(moonsetPhaseRes,res.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseLastQuarter:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_last_quarter));
                    break;
                case PhaseNew:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseWaningCrescent:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaningGibbous:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseWaxingCrescent:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaxingGibbous:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;
            }
        } else {
            updateViews.setTextViewText(moonsetAngleRes, "");
            updateViews.setImageViewResource(moonsetImageRes, 0);
            updateViews.setTextViewText(moonsetInfoRes, "");
            updateViews.setTextViewText(moonsetPhaseRes, "");


            // Mirror of the moonrise fallback with the roles exchanged: StateNoSet writes 'none'
            // here and StateNoRise writes nothing, since a missing rise is reported in the other
            // slot.
            RiseSetState riseSetState = table.getState();

            switch (riseSetState) {
                case StateNoRise:
                    break;
                case StateNoSet:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_none));
                    break;
                case StateAlwaysAbove:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_above));
                    break;
                case StateAlwaysBelow:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_below));
                    break;
                case StateNormal:
                    break;
            }
        }


        return updateViews;
    }

    /**
     * Pushes the no-GPS view straight to one widget instance. It always uses the home layout, even
     * on a keyguard host, and carries no date or moon data.
     */
    public static void updateNoGps(Context c, AppWidgetManager appWidgetManager, int appWidgetId) {
        DorreVanWidgetService.noOp();

        RemoteViews updateViews = new RemoteViews(c.getPackageName(), R.layout.widget_moon_2x3_layout);
        updateViews.setTextViewText(R.id.text_title, "*NO GPS*");

        updateViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(c));

        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Builds the full moon view for one widget id and sends it to the host in one call. It follows
     * buildMoonViews step for step and has the same precondition: the calculator's current data
     * must already be for the wanted place and date, because location and locationName only set
     * the title.
     */
    @SuppressLint("NewApi")
    public static void updateWidget(final Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location, Time time, Address locationName, boolean isLocalTime) {

        DorreVanWidgetService.noOp();
        SunMoonCalculator calc = SunMoonCalculator.getInstance();
        Time out = new Time(Time.getCurrentTimezone());
        Resources res = context.getResources();

        int layoutId;
        // Below API 17 there are no per-widget options to read, so the keyguard layout is never
        // chosen there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int appWidgetCategory = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            if (appWidgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                layoutId = R.layout.widget_moon_2x3_layout_keyguard;
            } else {
                layoutId = R.layout.widget_moon_2x3_layout;
            }
        } else {
            layoutId = R.layout.widget_moon_2x3_layout;
        }

        // Started from the chosen layout, so views that stay unset below show the layout's own
        // content once the widget is updated.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutId);
        updateViews.setTextViewText(R.id.text_info_date,
                FormatUtil.formatDate(context, time).toString());
        updateViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));
        updateViews.setTextViewText(R.id.text_title, DorreVanWidgetService.describeLocation(location, locationName));


        // Read once; every value written below comes from this table or from its state.
        RiseSetTable table = calc.getCurrentData().getMoonTable();

        if (moonBitmap == null) {
            moonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, decodeOptions);
        }
        Rect moonPhaseBitmapBounds = new Rect();

        int moonriseTitleRes;
        int moonsetTitleRes;

        // should we invert view rendering?
        RiseSetEvent moonriseEvent = table.getEvent(EventType.Moonrise);
        RiseSetEvent moonsetEvent = table.getEvent(EventType.Moonset);
        // Example without a swap: moonrise 06:00 and moonset 18:00 give 18:00 < 06:00 false, so
        // each event stays in the views its ids name.
        boolean invertMoonriseMoonset = !moonriseEvent.absent && !moonsetEvent.absent && moonsetEvent.getTime() < moonriseEvent.getTime();

        moonriseTitleRes = invertMoonriseMoonset ? R.id.text_moon_set_title : R.id.text_moon_rise_title;
        moonsetTitleRes = invertMoonriseMoonset ? R.id.text_moon_rise_title : R.id.text_moon_set_title;

        int moonriseTimeRes = invertMoonriseMoonset ? R.id.text_moonset : R.id.text_moonrise;
        int moonrisePhaseRes = invertMoonriseMoonset ? R.id.text_moonset_phase : R.id.text_moonrise_phase;
        int moonriseInfoRes = invertMoonriseMoonset ? R.id.text_moonset_info : R.id.text_moonrise_info;
        int moonriseImageRes = invertMoonriseMoonset ? R.id.img_moonset_phase : R.id.img_moonrise_phase;
        int moonriseAngleRes = invertMoonriseMoonset ? R.id.text_moonset_angle : R.id.text_moonrise_angle;

        int moonsetTimeRes = invertMoonriseMoonset ? R.id.text_moonrise : R.id.text_moonset;
        int moonsetPhaseRes = invertMoonriseMoonset ? R.id.text_moonrise_phase : R.id.text_moonset_phase;
        int moonsetInfoRes = invertMoonriseMoonset ? R.id.text_moonrise_info : R.id.text_moonset_info;
        int moonsetImageRes = invertMoonriseMoonset ? R.id.img_moonrise_phase : R.id.img_moonset_phase;
        int moonsetAngleRes = invertMoonriseMoonset ? R.id.text_moonrise_angle : R.id.text_moonset_angle;

        updateViews.setTextViewText(moonriseTitleRes,res.getString(R.string.overlay_title_moonrise));
        updateViews.setTextViewText(moonsetTitleRes,res.getString(R.string.overlay_title_moonset));

        updateViews.setTextColor(moonriseTitleRes, res.getColor(R.color.moon_rise));
        updateViews.setTextColor(moonsetTitleRes, res.getColor(R.color.moon_set));

        // Tells the moonset block whether the main image is already taken. It becomes true only
        // when moonrise exists and no swap happened.
        boolean phaseBitmapSet = false;

        if (!moonriseEvent.absent) {
            String moonPhaseDescAbbrev = FormatUtil.formatIllumination(moonriseEvent.getIllumination())
                    + (moonriseEvent.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            // getTime is converted into the device zone here, so the displayed time follows the
            // device clock's zone rather than the location's.
            out.set(moonriseEvent.getTime());

            updateViews.setTextViewText(moonriseTimeRes,
                    FormatUtil.formatTime(context, out));

            // isLocalTime picks getTrueAzimuth over getMagneticAzimuth, and both go through the same
            // formatter.
            updateViews.setTextViewText(moonriseAngleRes,
                            isLocalTime ?
                            FormatUtil.formatAngle(moonriseEvent.getTrueAzimuth()) :
                            FormatUtil.formatAngle(moonriseEvent.getMagneticAzimuth()));


            updateViews.setTextViewText(moonriseInfoRes, moonPhaseDescAbbrev);

            // One Rect serves both events; getPhaseRect overwrites it before each crop.
            RiseSetEvent.getPhaseRect(moonriseEvent.getIllumination(), moonriseEvent.getTrend(), moonPhaseBitmapBounds);
            // The window is always 100 by 100 pixels of the undensity-scaled sheet, so each crop
            // is the same size on every screen.
            Bitmap bitmap = Bitmap.createBitmap(moonBitmap, moonPhaseBitmapBounds.left, moonPhaseBitmapBounds.top, 100, 100);

            updateViews.setImageViewBitmap(moonriseImageRes,
                            bitmap);

            // Without a swap moonrise is the earlier event, so its crop becomes the main image and
            // the flag blocks the moonset block from replacing it.
            if (!invertMoonriseMoonset) {
                phaseBitmapSet = true;
                updateViews.setImageViewBitmap(R.id.img_moon_phase, bitmap);
            }

            MoonPhase phase = moonriseEvent.getPhase();

            // Each listed phase maps to one string; an unlisted value leaves the phase text unset.
            switch (phase) {
                case PhaseFirstQuarter:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseFull:
                    updateViews.setTextViewText(moonrisePhaseRes,res.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseLastQuarter:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_last_quarter));
                    break;
                case PhaseNew:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseWaningCrescent:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaningGibbous:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseWaxingCrescent:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaxingGibbous:
                    updateViews.setTextViewText(moonrisePhaseRes, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;
            }

        } else {
            // Blanks every view for the missing moonrise except the time, which the state switch
            // below may fill. Because a swap needs both events, these ids are always the rise-side
            // ones.
            updateViews.setTextViewText(moonriseAngleRes, "");
            updateViews.setImageViewResource(moonriseImageRes, 0);
            updateViews.setTextViewText(moonriseInfoRes, "");
            updateViews.setTextViewText(moonrisePhaseRes, "");

            RiseSetState riseSetState = table.getState();

            // StateNoSet writes nothing here because the missing set is reported in the moonset
            // slot. StateNormal with no moonrise also leaves the time view as the layout declares
            // it.
            switch (riseSetState) {
                case StateNoRise:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_none));
                    break;
                case StateNoSet:
                    break;
                case StateAlwaysAbove:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_above));
                    break;
                case StateAlwaysBelow:
                    updateViews.setTextViewText(moonriseTimeRes,res.getString(R.string.overlay_value_below));
                    break;
                case StateNormal:
                    break;
            }
        }

        // Fetched again from the same table; the swap flag chosen earlier still decides which
        // views receive it.
        moonsetEvent = table.getEvent(EventType.Moonset);

        if (!moonsetEvent.absent) {
            String moonPhaseDescAbbrev = FormatUtil.formatIllumination(moonsetEvent.getIllumination())
                    + (moonsetEvent.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            out.set(moonsetEvent.getTime());
            updateViews.setTextViewText(moonsetTimeRes,
                    FormatUtil.formatTime(context, out));

            updateViews.setTextViewText(moonsetAngleRes,
                            isLocalTime ?
                            FormatUtil.formatAngle(moonsetEvent.getTrueAzimuth()) :
                            FormatUtil.formatAngle(moonsetEvent.getMagneticAzimuth()));

            updateViews.setTextViewText(moonsetInfoRes, moonPhaseDescAbbrev);

            // The shared rect is overwritten here with moonset's offsets before the second crop.
            RiseSetEvent.getPhaseRect(moonsetEvent.getIllumination(), moonsetEvent.getTrend(), moonPhaseBitmapBounds);

            Bitmap bitmap = Bitmap.createBitmap(moonBitmap, moonPhaseBitmapBounds.left, moonPhaseBitmapBounds.top, 100, 100);
            updateViews.setImageViewBitmap(moonsetImageRes,
                            bitmap);

            // Under a swap, or with no moonrise, this is the only place the main image is set.
            if (!phaseBitmapSet) {
                updateViews.setImageViewBitmap(R.id.img_moon_phase, bitmap);
            }

            MoonPhase phase = moonsetEvent.getPhase();

            switch (phase) {
                case PhaseFirstQuarter:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseFull:
                    updateViews.setTextViewText(moonsetPhaseRes,res.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseLastQuarter:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_last_quarter));
                    break;
                case PhaseNew:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseWaningCrescent:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaningGibbous:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseWaxingCrescent:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaxingGibbous:
                    updateViews.setTextViewText(moonsetPhaseRes, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;
            }
        } else {
            // Blanks the moonset slot's angle, label, phase and image when the table has no
            // moonset.
            updateViews.setTextViewText(moonsetAngleRes, "");
            updateViews.setImageViewResource(moonsetImageRes, 0);
            updateViews.setTextViewText(moonsetInfoRes, "");
            updateViews.setTextViewText(moonsetPhaseRes, "");


            RiseSetState riseSetState = table.getState();

            // Only StateNoSet and the two always states fill the moonset time. StateNoRise is left
            // to the moonrise slot.
            switch (riseSetState) {
                case StateNoRise:
                    break;
                case StateNoSet:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_none));
                    break;
                case StateAlwaysAbove:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_above));
                    break;
                case StateAlwaysBelow:
                    updateViews.setTextViewText(moonsetTimeRes,res.getString(R.string.overlay_value_below));
                    break;
                case StateNormal:
                    break;
            }
        }

        // Replaces the whole view for this widget id; any view not set above shows what the layout
        // declares.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Writes only the date text and the tap action onto views built elsewhere, and pushes nothing
     * to the host.
     */
    private static void updateDateInfo(Context context, Time time, RemoteViews updateViews) {
        updateViews.setTextViewText(R.id.text_info_date,
                FormatUtil.formatDate(context, time).toString());

        updateViews.setOnClickPendingIntent(R.id.widget_container, DorreVanWidgetService.getMainMenuIntent(context));

    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // No per-id cleanup happens on removal. Passive updates stay scheduled until the last
        // instance is removed and onDisabled runs.
        super.onDeleted(context, appWidgetIds);

        DorreVanWidgetService.noOp();
    }

    /**
     * The framework calls this when the last instance of this provider is removed, so passive
     * location updates stop only once no widget remains.
     */
    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);

        DorreVanWidgetService.noOp();
        DorreVanWidgetService.disablePassiveLocationUpdates(context);
    }

    /**
     * The framework calls this when the first instance is added, so passive updates are scheduled
     * once however many widgets are added afterwards.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        DorreVanWidgetService.noOp();
        DorreVanWidgetService.schedulePassiveUpdates(context);
    }

    /**
     * Draws nothing itself. It gathers the ids that need refreshing and hands them to
     * DorreVanWidgetService.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A null id array falls back to every instance bound to this provider, so the service is
        // always given a concrete list of ids.
        int[] widgetIds = appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonWidget.class)) : appWidgetIds;
        DorreVanWidgetService.enqueueGpsWidgets(widgetIds);
        // The ids are queued before the start request is sent; startService only delivers this
        // intent, and this callback returns without updating any view.
        Intent intent = new Intent(context, DorreVanWidgetService.class);
        context.startService(intent);
    }
}

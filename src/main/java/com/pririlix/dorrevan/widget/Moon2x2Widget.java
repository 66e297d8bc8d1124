/*
 * Builds and pushes the 2x2 moon widget, which shows one location's moonrise and moonset time,
 * azimuth, illumination and phase, plus a cropped phase picture. The lifecycle callbacks only hand
 * widget IDs and scheduling to DorreVanWidgetService, which later calls back into updateWidget or
 * updateWidgetNoGps for each widget. Rendering reads the moon RiseSetTable from the shared
 * SunMoonCalculator singleton, so that calculator must already hold data for the wanted location
 * and time before updateWidget runs. The event that happens first in the table goes in the
 * layout's upper slot and also supplies the phase picture. A process-wide bitmap of all phases is
 * decoded once and cropped per call.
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
 * App widget provider whose instance callbacks delegate to the service, while the static methods
 * do the actual rendering and can be called without a provider instance.
 */
public class Moon2x2Widget extends AppWidgetProvider {
    /**
     * Sprite sheet of moon phase images, decoded lazily by the first render and kept for the life
     * of the process, so every later update only crops from it.
     */
    private static Bitmap moonPhasesBitmap = null;
    /**
     * Shared decode options for the sprite sheet; the static block below configures them once at
     * class load, before any decode uses them.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        // Turning off density scaling keeps the decoded sheet at its resource pixel size, so the
        // offsets from RiseSetEvent.getPhaseRect and the fixed 100x100 crop address the same
        // pixels on every screen density.
        decodeOptions.inScaled = false;
    }

    /**
     * Called in response to the onUpdate broadcast event from the system.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base call comes first; the work specific to this widget follows it.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // When the system passes null IDs, every instance of this provider is looked up from the
        // manager, so no widget misses the refresh; otherwise only the given IDs are queued.
        DorreVanWidgetService.enqueueGpsWidgets(appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(
                context, Moon2x2Widget.class)) : appWidgetIds);
        // Starting the service after queuing the IDs lets it find them when it runs and render
        // each one.
        context.startService(new Intent(context, DorreVanWidgetService.class));
    }

    /**
     * Runs when the first instance of this widget is placed, so passive updates are scheduled once
     * for the whole provider and not once per widget.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DorreVanWidgetService.noOp();
        DorreVanWidgetService.schedulePassiveUpdates(context);
    }

    /**
     * Runs when the last instance is removed; it undoes what onEnabled scheduled by stopping the
     * passive location updates.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DorreVanWidgetService.noOp();
        DorreVanWidgetService.disablePassiveLocationUpdates(context);
    }

    /**
     * Per-widget removal needs no cleanup here; the shared passive updates stay on until
     * onDisabled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        DorreVanWidgetService.noOp();
    }

    /**
     * Builds the views shown when no location is available
     * 
     * @param context
     */
    private static RemoteViews buildNoGpsViews(Context context) {
        // A fresh RemoteViews starts from the layout defaults, so every field not set below shows
        // whatever the layout XML holds.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_moon_2x2_layout);
        // Only the title and the click target are set; the moon fields keep their layout defaults
        // when there is no location.
        views.setTextViewText(R.id.text_title, "*NO GPS*");
        // The whole container opens the main menu, so the widget is still tappable without a fix.
        views.setOnClickPendingIntent(R.id.widget_container,
                DorreVanWidgetService.getMainMenuIntent(context));
        return views;
    }

    /**
     * Builds the views for the given location and time
     * 
     * @param context
     * @param workingLocation
     * @param workingTime
     * @param address
     * @param isAngleFromHorizon
     */
    private static RemoteViews buildViews(Context context, Location workingLocation,
            Time workingTime, Address address, boolean isAngleFromHorizon) {
        // Reads results the calculator already holds; this method does not pass the location or
        // time to it, so the caller must have run the calculation first.
        final SunMoonCalculator calculator = SunMoonCalculator.getInstance();
        // Shared scratch Time in the device's current zone; the moonrise and moonset times are
        // each loaded into it in turn just before they are formatted.
        final Time textTime = new Time(Time.getCurrentTimezone());
        final Resources resources = context.getResources();
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_moon_2x2_layout);

        // Bind date, time, and click
        bindDateAndClick(context, workingTime, views);

        // Bind location
        views.setTextViewText(R.id.text_title,
                DorreVanWidgetService.describeLocation(workingLocation, address));

        // One table holds both events and the overall state that the absent-event branches fall
        // back on.
        RiseSetTable moonRiseSetTable = calculator.getCurrentData().getMoonTable();

        // Lazy one-time decode; later calls reuse the cached sheet. The check is not synchronized,
        // so two concurrent first calls could each decode it.
        if (moonPhasesBitmap == null) {
            moonPhasesBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.moon_phases, decodeOptions);
        }

        final Rect rect = new Rect();

        // Decides slot order. If either event is absent, moonrise takes the upper slot. With both
        // present, moonset goes on top only when its time is strictly earlier; for example, a rise
        // at 20:00 and a set at 08:00 give false. Equal times keep moonrise first.
        final boolean isMoonRiseFirst;
        {
            RiseSetEvent moonrise = moonRiseSetTable.getEvent(EventType.Moonrise);
            RiseSetEvent moonset = moonRiseSetTable.getEvent(EventType.Moonset);
            // An absent event has no usable time to compare, so the default order is used.
            if (moonrise.absent || moonset.absent) {
                isMoonRiseFirst = true;
            } else if (moonset.getTime() < moonrise.getTime()) {
                isMoonRiseFirst = false;
            } else {
                isMoonRiseFirst = true;
            }
        }

        // Resource IDs for the upper ("above arrow") slot. Moonrise data is always written through
        // these, and moonset data through the lower-slot IDs below; only which layout views they
        // point at changes.
        final int idFieldTimeAboveArrow;
        final int idFieldPhaseAboveArrow;
        final int idFieldIllumAboveArrow;
        final int idFieldAngleAboveArrow;

        final int idFieldTimeBelowArrow;
        final int idFieldPhaseBelowArrow;
        final int idFieldIllumBelowArrow;
        final int idFieldAngleBelowArrow;

        // Arrow view that receives the moonset drawable: the moonset-named view when moonrise is
        // first, otherwise the moonrise-named view.
        final int idFieldArrowToReplaceImg;

        // Initialize idFields based on moonrise/moonset order
        if (isMoonRiseFirst) {
            // preference to moonrise
            idFieldTimeAboveArrow = R.id.text_moonrise;
            idFieldPhaseAboveArrow = R.id.text_moonrise_phase;
            idFieldIllumAboveArrow = R.id.text_moonrise_illum;
            idFieldAngleAboveArrow = R.id.text_moonrise_angle;

            idFieldTimeBelowArrow = R.id.text_moonset;
            idFieldPhaseBelowArrow = R.id.text_moonset_phase;
            idFieldIllumBelowArrow = R.id.text_moonset_illum;
            idFieldAngleBelowArrow = R.id.text_moonset_angle;

            // When moonrise is first, the layout views keep their named roles, and the moonset
            // arrow view gets the moonset drawable.
            idFieldArrowToReplaceImg = R.id.img_moonset_arrow;
        } else {
            // preference to moonset
            idFieldTimeAboveArrow = R.id.text_moonset;
            idFieldPhaseAboveArrow = R.id.text_moonset_phase;
            idFieldIllumAboveArrow = R.id.text_moonset_illum;
            idFieldAngleAboveArrow = R.id.text_moonset_angle;

            idFieldTimeBelowArrow = R.id.text_moonrise;
            idFieldPhaseBelowArrow = R.id.text_moonrise_phase;
            idFieldIllumBelowArrow = R.id.text_moonrise_illum;
            idFieldAngleBelowArrow = R.id.text_moonrise_angle;

            idFieldArrowToReplaceImg = R.id.img_moonrise_arrow;
        }

        // Records whether the moonrise branch already set the phase picture, so the moonset branch
        // only fills it in as a fallback.
        boolean didSetMoonPhaseImage = false;

        // Replace the arrow image depending on whether moonrise or moonset is first
        views.setImageViewResource(isMoonRiseFirst ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow,
                R.drawable.arrow_moonrise);
        // Together with the call above, this swaps the arrow drawables along with the text slots;
        // when moonset is first, the moonset-named view shows the moonrise arrow and the
        // moonrise-named view shows the moonset arrow.
        views.setImageViewResource(idFieldArrowToReplaceImg, R.drawable.arrow_moonset);

        {
            final RiseSetEvent moonrise = moonRiseSetTable.getEvent(EventType.Moonrise);
            // A present moonrise fills the upper slot with its time, illumination, azimuth and
            // phase; otherwise the else branch shows the table state.
            if (!moonrise.absent) {
                // Compute ImageView coordinates
                RiseSetEvent.getPhaseRect(moonrise.getIllumination(), moonrise.getTrend(), rect);
                // Bitmap.createBitmap throws IllegalArgumentException if the 100x100 square at
                // rect.left and rect.top runs past the sheet, so getPhaseRect must return offsets
                // within the decoded size. The crop is made even when moonrise is second, but it
                // is only displayed when moonrise is first.
                Bitmap bitmap = Bitmap.createBitmap(moonPhasesBitmap, rect.left, rect.top, 100, 100);
                // The phase picture follows whichever event is first, so it matches the upper
                // slot.
                if (isMoonRiseFirst) {
                    views.setImageViewBitmap(R.id.img_moon_phase, bitmap);
                    didSetMoonPhaseImage = true;
                }

                // Build illumination text with trend
                final String illumWithTrend;
                // The illumination text gets a trend suffix: "-" for Waning and "+" for any other
                // trend. For example, a waxing moon's formatted illumination ends in "+".
                illumWithTrend = new StringBuilder()
                        .append(FormatUtil.formatIllumination(moonrise.getIllumination()))
                        .append((moonrise.getTrend() == LunarPhaseTrend.Waning ? "-" : "+")).toString();

                // Bind rise time text
                textTime.set(moonrise.getTime());
                // The epoch value is loaded into textTime just before formatting it, because the
                // same Time object is reused for the moonset time further down.
                views.setTextViewText(idFieldTimeAboveArrow, FormatUtil.formatTime(context, textTime));

                // Bind illumination
                views.setTextViewText(idFieldIllumAboveArrow, illumWithTrend);

                // Bind angle from horizon or zenith
                {
                    final String angleText;
                    // A true flag shows the true azimuth and a false flag shows the magnetic
                    // azimuth; the same flag and rule apply to moonset.
                    if (isAngleFromHorizon) {
                        angleText = FormatUtil.formatAngle(moonrise.getTrueAzimuth());
                    } else {
                        angleText = FormatUtil.formatAngle(moonrise.getMagneticAzimuth());
                    }
                    views.setTextViewText(idFieldAngleAboveArrow, angleText);
                }

                // Bind phase text
                switch (moonrise.getPhase()) {
                    // Each phase value maps to one localized string. A phase not listed leaves the
                    // layout's default phase text.
                    case PhaseFull:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_full_moon));
                        break;
                    case PhaseFirstQuarter:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_first_quarter));
                        break;
                    case PhaseLastQuarter:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_last_quarter));
                        break;
                    case PhaseNew:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_new_moon));
                        break;
                    case PhaseWaxingCrescent:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waxing_crescent));
                        break;
                    case PhaseWaningCrescent:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waning_crescent));
                        break;
                    case PhaseWaxingGibbous:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waxing_gibbous));
                        break;
                    case PhaseWaningGibbous:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waning_gibbous));
                        break;
                }
            } else {
                // Moonrise for above-/below-horizon, none, etc

                // Blank out the values that aren't relevant
                views.setTextViewText(idFieldPhaseAboveArrow, "");
                views.setTextViewText(idFieldAngleAboveArrow, "");
                views.setTextViewText(idFieldIllumAboveArrow, "");

                // Bind rise state text
                switch (moonRiseSetTable.getState()) {
                    // The upper slot's time field shows the table state in words. StateNoRise
                    // shows "none". Any state not matched here, such as StateNoSet, leaves the
                    // layout default in that field.
                    case StateNoRise:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_none));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_below));
                    // StateAlwaysBelow falls into default, which only breaks, so it still shows
                    // the "below" text.
                    default:
                        break;
                }
            }
        }

        {
            final RiseSetEvent moonset = moonRiseSetTable.getEvent(EventType.Moonset);
            // Mirrors the moonrise block, but writes to the lower slot and fills the phase picture
            // only as a fallback.
            if (!moonset.absent) {

                // Compute ImageView coordinates
                RiseSetEvent.getPhaseRect(moonset.getIllumination(), moonset.getTrend(), rect);
                // Reached with the flag still false when moonrise is absent or comes second, so
                // the moonset phase then supplies the picture. If both events are absent, the
                // picture keeps its layout default.
                if (!didSetMoonPhaseImage) {
                    views.setImageViewBitmap(R.id.img_moon_phase, Bitmap
                            .createBitmap(moonPhasesBitmap, rect.left, rect.top, 100, 100));
                }

                // Build illumination text with trend
                final String illumWithTrend;
                illumWithTrend = new StringBuilder()
                        .append(FormatUtil.formatIllumination(moonset.getIllumination()))
                        .append((moonset.getTrend() == LunarPhaseTrend.Waning ? "-" : "+")).toString();

                // Bind set time
                textTime.set(moonset.getTime());
                // Overwrites the scratch Time that the moonrise branch loaded; that earlier value
                // was already formatted into its own view.
                views.setTextViewText(idFieldTimeBelowArrow, FormatUtil.formatTime(context, textTime)
                        .toString());

                // Bind illumination
                views.setTextViewText(idFieldIllumBelowArrow, illumWithTrend);

                // Bind angle from horizon or zenith
                {
                    final String angleText;
                    if (isAngleFromHorizon) {
                        angleText = FormatUtil.formatAngle(moonset.getTrueAzimuth());
                    } else {
                        angleText = FormatUtil.formatAngle(moonset.getMagneticAzimuth());
                    }
                    views.setTextViewText(idFieldAngleBelowArrow, angleText);
                }

                // Bind phase text
                switch (moonset.getPhase()) {
                    case PhaseFull:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_full_moon));
                        break;
                    case PhaseFirstQuarter:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_first_quarter));
                        break;
                    case PhaseLastQuarter:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_last_quarter));
                        break;
                    case PhaseNew:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_new_moon));
                        break;
                    case PhaseWaxingCrescent:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waxing_crescent));
                        break;
                    case PhaseWaningCrescent:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waning_crescent));
                        break;
                    case PhaseWaxingGibbous:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waxing_gibbous));
                        break;
                    case PhaseWaningGibbous:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waning_gibbous));
                        break;
                }
            } else {
                // set-time for above-/below-horizon, none, etc

                // Blank out values that aren't relevant
                views.setTextViewText(idFieldAngleBelowArrow, "");
                views.setTextViewText(idFieldPhaseBelowArrow, "");
                views.setTextViewText(idFieldIllumBelowArrow, "");

                // Bind set state text
                switch (moonRiseSetTable.getState()) {
                    // The lower time field uses StateNoSet for "none". A StateNoRise table leaves
                    // that field at its layout default.
                    case StateNoSet:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_none));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_below));
                    default:
                        break;
                }
            }
        }
        // The views are only returned; pushing them to a widget is left to the caller.
        return views;
    }

    /**
     * Update widget without GPS
     * 
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    public static void updateWidgetNoGps(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // Same views as buildNoGpsViews, but here they are applied directly to the given widget
        // ID.
        DorreVanWidgetService.noOp();

        // Starts from the bare layout, so the moon fields show their XML defaults in the
        // no-location state.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_moon_2x2_layout);
        views.setTextViewText(R.id.text_title, "*NO GPS*");
        views.setOnClickPendingIntent(R.id.widget_container,
                DorreVanWidgetService.getMainMenuIntent(context));
        // Replaces the widget's whole view state with these views; nothing from an earlier
        // location-based render survives.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Update with GPS
     * 
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     * @param workingLocation
     * @param workingTime
     * @param address
     * @param isAngleFromHorizon
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Location workingLocation, Time workingTime, Address address,
            boolean isAngleFromHorizon) {
        DorreVanWidgetService.noOp();

        // From here the method builds the same views as buildViews, with the same slot and
        // fallback rules, and then applies them to one widget. A change to the layout binding
        // therefore has to be made in both places.
        final SunMoonCalculator calculator = SunMoonCalculator.getInstance();
        final Time textTime = new Time(Time.getCurrentTimezone());
        final Resources resources = context.getResources();
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_moon_2x2_layout);

        // Bind date, time, and click
        bindDateAndClick(context, workingTime, views);

        // Bind location
        views.setTextViewText(R.id.text_title,
                DorreVanWidgetService.describeLocation(workingLocation, address));

        // Reads the calculator's current results; the caller must have computed them for
        // workingLocation and workingTime, since neither is passed on to the calculator here.
        RiseSetTable moonRiseSetTable = calculator.getCurrentData().getMoonTable();

        // Shares the same lazily decoded sheet with buildViews; whichever method runs first pays
        // the decode cost.
        if (moonPhasesBitmap == null) {
            moonPhasesBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.moon_phases, decodeOptions);
        }

        // Same ordering rule as buildViews: moonset goes on top only when both events exist and
        // the set time is strictly earlier than the rise time.
        final boolean isMoonRiseFirst;
        {
            RiseSetEvent moonrise = moonRiseSetTable.getEvent(EventType.Moonrise);
            RiseSetEvent moonset = moonRiseSetTable.getEvent(EventType.Moonset);
            if (moonrise.absent || moonset.absent) {
                isMoonRiseFirst = true;
            } else if (moonset.getTime() < moonrise.getTime()) {
                isMoonRiseFirst = false;
            } else {
                isMoonRiseFirst = true;
            }
        }

        final int idFieldTimeAboveArrow;
        final int idFieldPhaseAboveArrow;
        final int idFieldIllumAboveArrow;
        final int idFieldAngleAboveArrow;

        final int idFieldTimeBelowArrow;
        final int idFieldPhaseBelowArrow;
        final int idFieldIllumBelowArrow;
        final int idFieldAngleBelowArrow;

        // Arrow view that gets the moonset drawable, chosen together with the text slots above so
        // the arrows and the text stay paired.
        final int idFieldArrowToReplaceImg;

        // Initialize idFields based on moonrise/moonset order
        if (isMoonRiseFirst) {
            // preference to moonrise
            idFieldTimeAboveArrow = R.id.text_moonrise;
            idFieldPhaseAboveArrow = R.id.text_moonrise_phase;
            idFieldIllumAboveArrow = R.id.text_moonrise_illum;
            idFieldAngleAboveArrow = R.id.text_moonrise_angle;

            idFieldTimeBelowArrow = R.id.text_moonset;
            idFieldPhaseBelowArrow = R.id.text_moonset_phase;
            idFieldIllumBelowArrow = R.id.text_moonset_illum;
            idFieldAngleBelowArrow = R.id.text_moonset_angle;

            idFieldArrowToReplaceImg = R.id.img_moonset_arrow;
        } else {
            // preference to moonset
            idFieldTimeAboveArrow = R.id.text_moonset;
            idFieldPhaseAboveArrow = R.id.text_moonset_phase;
            idFieldIllumAboveArrow = R.id.text_moonset_illum;
            idFieldAngleAboveArrow = R.id.text_moonset_angle;

            idFieldTimeBelowArrow = R.id.text_moonrise;
            idFieldPhaseBelowArrow = R.id.text_moonrise_phase;
            idFieldIllumBelowArrow = R.id.text_moonrise_illum;
            idFieldAngleBelowArrow = R.id.text_moonrise_angle;

            idFieldArrowToReplaceImg = R.id.img_moonrise_arrow;
        }

        // One Rect is reused for both crops. getPhaseRect overwrites it before each createBitmap
        // call, so the moonset crop never sees moonrise offsets.
        final Rect rect = new Rect();
        boolean didSetMoonPhaseImage = false;

        // Replace the arrow image depending on whether moonrise or moonset is first
        views.setImageViewResource(isMoonRiseFirst ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow,
                R.drawable.arrow_moonrise);
        // The first event's arrow view gets the moonrise drawable in the call above and the other
        // view gets the moonset drawable here, so each slot's arrow follows the swap.
        views.setImageViewResource(idFieldArrowToReplaceImg, R.drawable.arrow_moonset);

        {
            final RiseSetEvent moonrise = moonRiseSetTable.getEvent(EventType.Moonrise);
            // A present moonrise fills the upper slot; an absent one blanks the phase, angle and
            // illumination there and shows the table state instead.
            if (!moonrise.absent) {
                // Compute ImageView coordinates
                RiseSetEvent.getPhaseRect(moonrise.getIllumination(), moonrise.getTrend(), rect);
                // Throws IllegalArgumentException if the 100x100 crop does not fit inside the
                // decoded sheet at the offsets getPhaseRect returned.
                Bitmap bitmap = Bitmap.createBitmap(moonPhasesBitmap, rect.left, rect.top, 100, 100);
                if (isMoonRiseFirst) {
                    views.setImageViewBitmap(R.id.img_moon_phase, bitmap);
                    didSetMoonPhaseImage = true;
                }

                // Build illumination text with trend
                final String illumWithTrend;
                // The suffix is "-" only for Waning; every other trend value gets "+".
                illumWithTrend = new StringBuilder()
                        .append(FormatUtil.formatIllumination(moonrise.getIllumination()))
                        .append((moonrise.getTrend() == LunarPhaseTrend.Waning ? "-" : "+")).toString();

                // Bind rise time text
                textTime.set(moonrise.getTime());
                views.setTextViewText(idFieldTimeAboveArrow, FormatUtil.formatTime(context, textTime));

                // Bind illumination
                views.setTextViewText(idFieldIllumAboveArrow, illumWithTrend);

                // Bind angle from horizon or zenith
                {
                    final String angleText;
                    // The flag picks true azimuth when set and magnetic azimuth otherwise, for
                    // both slots.
                    if (isAngleFromHorizon) {
                        angleText = FormatUtil.formatAngle(moonrise.getTrueAzimuth());
                    } else {
                        angleText = FormatUtil.formatAngle(moonrise.getMagneticAzimuth());
                    }
                    views.setTextViewText(idFieldAngleAboveArrow, angleText);
                }

                // Bind phase text
                switch (moonrise.getPhase()) {
                    case PhaseFull:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_full_moon));
                        break;
                    case PhaseFirstQuarter:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_first_quarter));
                        break;
                    case PhaseLastQuarter:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_last_quarter));
                        break;
                    case PhaseNew:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_new_moon));
                        break;
                    case PhaseWaxingCrescent:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waxing_crescent));
                        break;
                    case PhaseWaningCrescent:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waning_crescent));
                        break;
                    case PhaseWaxingGibbous:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waxing_gibbous));
                        break;
                    case PhaseWaningGibbous:
                        views.setTextViewText(idFieldPhaseAboveArrow,
                                resources.getString(R.string.moon_phase_waning_gibbous));
                        break;
                }
            } else {
                // Moonrise for above-/below-horizon, none, etc

                // Blank out the values that aren't relevant
                views.setTextViewText(idFieldPhaseAboveArrow, "");
                // Blanking these upper-slot fields keeps the layout's placeholder values from
                // showing when there is no rise event.
                views.setTextViewText(idFieldAngleAboveArrow, "");
                views.setTextViewText(idFieldIllumAboveArrow, "");

                // Bind rise state text
                switch (moonRiseSetTable.getState()) {
                    // Only StateNoRise, StateAlwaysAbove and StateAlwaysBelow change the upper
                    // time text; any other state keeps the layout default.
                    case StateNoRise:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_none));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(idFieldTimeAboveArrow,
                                resources.getString(R.string.overlay_value_below));
                    default:
                        break;
                }
            }
        }

        {
            // Lower slot. Its phase picture is used only if the moonrise branch did not already
            // set one.
            final RiseSetEvent moonset = moonRiseSetTable.getEvent(EventType.Moonset);
            if (!moonset.absent) {

                // Compute ImageView coordinates
                RiseSetEvent.getPhaseRect(moonset.getIllumination(), moonset.getTrend(), rect);
                // Falls back to the moonset phase when moonrise is absent or comes after moonset.
                if (!didSetMoonPhaseImage) {
                    views.setImageViewBitmap(R.id.img_moon_phase, Bitmap
                            .createBitmap(moonPhasesBitmap, rect.left, rect.top, 100, 100));
                }

                // Build illumination text with trend
                final String illumWithTrend;
                // Same trend suffix rule as moonrise: "-" for Waning, otherwise "+".
                illumWithTrend = new StringBuilder()
                        .append(FormatUtil.formatIllumination(moonset.getIllumination()))
                        .append((moonset.getTrend() == LunarPhaseTrend.Waning ? "-" : "+")).toString();

                // Bind set time
                textTime.set(moonset.getTime());
                // Reuses textTime after the moonrise value has already been rendered, so
                // overwriting it here is harmless.
                views.setTextViewText(idFieldTimeBelowArrow, FormatUtil.formatTime(context, textTime)
                        .toString());

                // Bind illumination
                views.setTextViewText(idFieldIllumBelowArrow, illumWithTrend);

                // Bind angle from horizon or zenith
                {
                    final String angleText;
                    if (isAngleFromHorizon) {
                        angleText = FormatUtil.formatAngle(moonset.getTrueAzimuth());
                    } else {
                        angleText = FormatUtil.formatAngle(moonset.getMagneticAzimuth());
                    }
                    views.setTextViewText(idFieldAngleBelowArrow, angleText);
                }

                // Bind phase text
                switch (moonset.getPhase()) {
                    case PhaseFull:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_full_moon));
                        break;
                    case PhaseFirstQuarter:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_first_quarter));
                        break;
                    case PhaseLastQuarter:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_last_quarter));
                        break;
                    case PhaseNew:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_new_moon));
                        break;
                    case PhaseWaxingCrescent:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waxing_crescent));
                        break;
                    case PhaseWaningCrescent:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waning_crescent));
                        break;
                    case PhaseWaxingGibbous:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waxing_gibbous));
                        break;
                    case PhaseWaningGibbous:
                        views.setTextViewText(idFieldPhaseBelowArrow,
                                resources.getString(R.string.moon_phase_waning_gibbous));
                        break;
                }
            } else {
                // set-time for above-/below-horizon, none, etc

                // Blank out values that aren't relevant
                views.setTextViewText(idFieldAngleBelowArrow, "");
                views.setTextViewText(idFieldPhaseBelowArrow, "");
                views.setTextViewText(idFieldIllumBelowArrow, "");

                // Bind set state text
                switch (moonRiseSetTable.getState()) {
                    // Lower slot state text: StateNoSet shows "none", the two always states show
                    // above or below, and others leave the default.
                    case StateNoSet:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_none));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(idFieldTimeBelowArrow,
                                resources.getString(R.string.overlay_value_below));
                    default:
                        break;
                }
            }
        }
        // Finally, update appWidget with new views
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Binds the date and builds click intent
     * 
     * @param context
     * @param date
     * @param views
     */
    private static void bindDateAndClick(Context context, Time date, RemoteViews views) {
        // Formats the given working date, not the current clock, so the shown date matches the
        // data the caller computed.
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, date).toString());
        // The same main-menu intent goes on the container in every build path, so a tap behaves
        // the same with or without a location.
        views.setOnClickPendingIntent(R.id.widget_container,
                DorreVanWidgetService.getMainMenuIntent(context));
    }

}

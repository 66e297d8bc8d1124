/*
 * Shows a three-tab details screen (summary, sun table and moon table) filled from the shared
 * SunMoonCalculator model. Data events arrive through onEvent, which stores location and time,
 * redraws the summary directly and asks for the sun and moon tables to be rebuilt. Each table
 * rebuild goes through an idle/pending handshake: a request made while a rebuild is in flight only
 * sets a pending flag, and the finishing AsyncTask replays it. A per-table dirty flag and the last
 * seen location key decide whether a rebuild is needed at all. All three views format times
 * through one shared Time object that is switched to the model's time zone.
 */
package com.pririlix.dorrevan;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.util.CoordinateFormatter;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.LunarPhaseTrend;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import settings.AppSettings;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;
import com.pririlix.sunsurveyorcore.view.CompassListener;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class Details extends BaseTabActivity implements CompassListener
{
    /**
     * Sun events below this altitude in degrees are left out of the sun table. The test is strict,
     * so an event at exactly -18.0 still gets a row.
     */
    private final static float TWILIGHT_ALTITUDE = -18.0f;
    /**
     * Cutoff for the moon table: events with altitude below 0 degrees are skipped, while one at
     * exactly 0.0 is kept.
     */
    private final static float HORIZON_ALTITUDE = 0.0f;

    /**
     * Tab tags given to the TabHost in onCreate. The request methods compare them with
     * getCurrentTabTag to decide whether the loading views should replace a table.
     */
    private final static String TAB_SUMMARY = "tab1";
    private final static String TAB_SUN = "tab2";
    private final static String TAB_MOON = "tab3";

    /**
     * Shared model taken in onCreate. Every drawing method reads its sun and moon tables, time
     * zone, time zone mode and location key from here.
     */
    SunMoonCalculator sunMoonModel;
    Resources resources = null;

    /**
     * Chooses true or magnetic azimuth for every azimuth shown on all three tabs. loadUseTrueNorth
     * refreshes it from preferences.
     */
    boolean useTrueNorth = true;

    /**
     * Content views of the three tabs, looked up in onCreate. The IfVisible request methods and
     * updateSummaryView check them for null before drawing.
     */
    private View summaryView = null;
    View sunView = null;
    View moonView = null;
    /**
     * Both are set by data events in onEvent. updateSummaryView and the IfVisible requests do
     * nothing until both a time and a location are known.
     */
    private Time currentTime;
    private Location location;

    /**
     * Supplies the unit system that updateSummaryView uses to format the location's altitude.
     */
    private AppSettings unitPreferences = AppSettings.getInstance();
    /**
     * Created in onCreate and passed to the base class through setController. Its initial event
     * type and auto-update setting are fixed there.
     */
    private DetailsController controller;
    Handler handler = new Handler();
    private TabHost tabHost;

    //caches view ids looked up by tag in the time tables
    final int findIdByTag(String tag, View parent)
    {
        // Each tag is searched in the view tree once and its id is remembered. A tag with no
        // matching view is not stored, so it is searched again on the next call.
        if (!viewIdCache.containsKey(tag))
        {
            View target = parent.findViewWithTag(tag);
            if (target != null) viewIdCache.put(tag, target.getId());
        }

        return viewIdCache.get(tag);
    }

    /**
     * Tag-to-id map shared by the sun and moon tables. Their tag prefixes differ ("sun_item_" and
     * "moon_item_"), so their keys never collide.
     */
    private HashMap<String, Integer> viewIdCache = new HashMap<String, Integer>();

    /**
     * Rebuild handshake flags for the sun table. Idle is false while a SunDataTask is in flight,
     * and pending records that another request arrived meanwhile. Reads and writes go through the
     * synchronized accessors below.
     */
    private boolean sunIdle = true;
    private boolean sunPending = false;

    private boolean moonIdle = true;
    private boolean moonPending = false;

    /**
     * Model location key at the last refresh in onEvent. When the model's key differs from this
     * one, the next request rebuilds the tables even if they are not dirty.
     */
    private String lastLocationKey = "";

    /**
     * These force a table rebuild even when the location key is unchanged. They start true so the
     * first request fills both tables, are cleared at the end of updateSunViews and
     * updateMoonViews, and are set again by loadUseTrueNorth and by a replayed pending request.
     */
    boolean sunDirty = true;
    boolean moonDirty = true;

    /**
     * The accessors hold the activity's monitor, so each flag read or write is a single locked
     * step.
     */
    private synchronized void setSunPending(boolean pending)
    {
        sunPending = pending;
    }

    final synchronized void setSunIdle(boolean idle)
    {
        sunIdle = idle;
    }

    final synchronized void setMoonPending(boolean pending)
    {
        moonPending = pending;
    }

    final synchronized void setMoonIdle(boolean idle)
    {
        moonIdle = idle;
    }

    final synchronized boolean isSunPending()
    {
        return sunPending;
    }

    private synchronized boolean isSunIdle()
    {
        return sunIdle;
    }

    final synchronized boolean isMoonPending()
    {
        return moonPending;
    }

    private synchronized boolean isMoonIdle()
    {
        return moonIdle;
    }

    /**
     * Follows the same handshake as requestSunUpdateIfVisible but skips its checks on sunView,
     * time and location. sunView, tabHost and sunMoonModel must already be set before calling it.
     */
    private void requestSunUpdate()
    {
        if (isSunIdle())
        {
            // A rebuild starts only for a ready model, and only when the location key has moved
            // since the last refresh or the table is marked dirty.
            if (sunMoonModel.isReady() && (!lastLocationKey.equals(sunMoonModel.getLocationKey()) || sunDirty))
            {
                if (TAB_SUN.equals(tabHost.getCurrentTabTag()))
                {
                    // The loader replaces the table only when the sun tab is on screen. On other
                    // tabs the rows are refilled with no visible loading state.
                    sunView.findViewById(R.id.sun_time_table).setVisibility(View.GONE);
                    sunView.findViewById(R.id.sun_loader_view).setVisibility(View.VISIBLE);
                    sunView.findViewById(R.id.sun_loader_text).setVisibility(View.VISIBLE);
                }

                // Idle is cleared before the task starts, so any request that comes before
                // onPostExecute becomes pending instead of starting a second task.
                setSunIdle(false);
                new SunDataTask().execute(null, null, null);
            }
        }
        else
        {
            // A rebuild is already running. The request is only remembered, and
            // SunDataTask.onPostExecute replays it once the current rows are written.
            setSunPending(true);
        }
    }

    /**
     * Moon version of requestSunUpdate. It skips the checks on moonView, time and location, so
     * moonView, tabHost and sunMoonModel must already be set.
     */
    private void requestMoonUpdate()
    {
        if (isMoonIdle())
        {
            if (sunMoonModel.isReady() && (!lastLocationKey.equals(sunMoonModel.getLocationKey()) || moonDirty))
            {
                if (TAB_MOON.equals(tabHost.getCurrentTabTag()))
                {
                    moonView.findViewById(R.id.moon_time_table).setVisibility(View.GONE);
                    moonView.findViewById(R.id.moon_loader_view).setVisibility(View.VISIBLE);
                    moonView.findViewById(R.id.moon_loader_text).setVisibility(View.VISIBLE);
                }

                setMoonIdle(false);
                new MoonDataTask().execute(null, null, null);
            }
        }
        else
        {
            setMoonPending(true);
        }
    }

    /**
     * One Time object is reused by all three drawing methods. Each method first switches it to the
     * model's time zone, then sets it to an event's milliseconds before formatting, so every shown
     * time is in that zone.
     */
    Time formatTime = new Time();

    /**
     * Fills the sun table rows in event order. Each event that passes the filters takes the next
     * row index ii, and every row from the first unused index up to 111 is hidden. It ends by
     * putting the table back over the loader, clearing sunDirty and marking the sun side idle.
     * SunDataTask.onPostExecute runs it on the UI thread.
     */
    private void updateSunViews()
    {
        formatTime.switchTimezone(sunMoonModel.getTimeZone().getID());
        int ii = 0;

        // getCurrentData is read when the rows are filled, so the table shows what the model holds
        // when the task finishes, not what it held when the request was made.
        for (RiseSetEvent item : sunMoonModel.getCurrentData().getSunTable().getEvents())
        {
            //skip events with the sun below astronomical twilight
            if (item.getAltitude() < TWILIGHT_ALTITUDE) continue;

            //skip the current sun position and events that don't occur
            if (item.getType() == EventType.CurrentSun) continue;
            // Absent events take no row, so the visible rows stay packed from index 0 with no
            // gaps.
            if (item.absent) continue;

            // Time.set(millis) fills the fields in the zone chosen above, which
            // FormatUtil.formatTime then renders.
            formatTime.set(item.getTime());

            //make the row visible
            sunView.findViewById(findIdByTag("sun_item_row_" + ii, sunView)).setVisibility(View.VISIBLE);

            //color the text
            TextView tableText = (TextView) sunView.findViewById(findIdByTag("sun_item_" + ii, sunView));

            // Each named event gets a colour and a label above its time. The morning and evening
            // blue-hour rows share the same begin and end labels and differ only in their position
            // in the list. Unlisted types fall to grey, time-only text.
            switch (item.getType())
            {
                case Sunrise:
                    tableText.setTextColor(resources.getColor(R.color.sun_rise));
                    tableText.setText(resources.getString(R.string.act_details_sun_rise) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case Sunset:
                    tableText.setTextColor(resources.getColor(R.color.sun_set));
                    tableText.setText(resources.getString(R.string.act_details_sun_set) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case SolarNoon:
                    tableText.setTextColor(resources.getColor(R.color.sun_noon));
                    tableText.setText(resources.getString(R.string.act_details_sun_noon) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DawnCivil:
                    tableText.setTextColor(resources.getColor(R.color.twi_dawn));
                    tableText.setText(resources.getString(R.string.act_details_twi_dawn_c_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DawnNautical:
                    tableText.setTextColor(resources.getColor(R.color.twi_dawn));
                    tableText.setText(resources.getString(R.string.act_details_twi_dawn_n_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DawnAstronomical:
                    tableText.setTextColor(resources.getColor(R.color.twi_dawn));
                    tableText.setText(resources.getString(R.string.act_details_twi_dawn_a_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DuskCivil:
                    tableText.setTextColor(resources.getColor(R.color.twi_dusk));
                    tableText.setText(resources.getString(R.string.act_details_twi_dusk_c_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DuskNautical:
                    tableText.setTextColor(resources.getColor(R.color.twi_dusk));
                    tableText.setText(resources.getString(R.string.act_details_twi_dusk_n_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case DuskAstronomical:
                    tableText.setTextColor(resources.getColor(R.color.twi_dusk));
                    tableText.setText(resources.getString(R.string.act_details_twi_dusk_a_abbrev) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case GoldenHourMorningEnd:
                    tableText.setTextColor(resources.getColor(R.color.golden_hour));
                    tableText.setText(resources.getString(R.string.act_details_golden_hour_end) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case GoldenHourEveningBegin:
                    tableText.setTextColor(resources.getColor(R.color.golden_hour));
                    tableText.setText(resources.getString(R.string.act_details_golden_hour_begin) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case BlueHourMorningBegin:
                    tableText.setTextColor(resources.getColor(R.color.blue_hour));
                    tableText.setText(resources.getString(R.string.act_details_blue_hour_begin) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case BlueHourMorningEnd:
                    tableText.setTextColor(resources.getColor(R.color.blue_hour));
                    tableText.setText(resources.getString(R.string.act_details_blue_hour_end) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case BlueHourEveningBegin:
                    tableText.setTextColor(resources.getColor(R.color.blue_hour));
                    tableText.setText(resources.getString(R.string.act_details_blue_hour_begin) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                case BlueHourEveningEnd:
                    tableText.setTextColor(resources.getColor(R.color.blue_hour));
                    tableText.setText(resources.getString(R.string.act_details_blue_hour_end) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                // Hour marks show only the time, in white, with no label line.
                case Hour:
                    tableText.setTextColor(Color.WHITE);
                    tableText.setText(FormatUtil.formatTime(this, formatTime));
                    break;
                default:
                    tableText.setTextColor(Color.GRAY);
                    tableText.setText(FormatUtil.formatTime(this, formatTime));
                    break;
            }

            TextView tableTextAzi = (TextView) sunView.findViewById(findIdByTag("sun_item_azi_" + ii, sunView));
            // The azimuth column follows useTrueNorth, so a preference change needs sunDirty set
            // for the rows to be rewritten.
            tableTextAzi.setText(useTrueNorth ? FormatUtil.formatAngle(item.getTrueAzimuth()) : FormatUtil.formatAngle(item.getMagneticAzimuth()));

            TextView tableTextAlt = (TextView) sunView.findViewById(findIdByTag("sun_item_alt_" + ii, sunView));
            tableTextAlt.setText(FormatUtil.formatAngle(item.getAltitude()));

            TextView tableTextShadow = (TextView) sunView.findViewById(findIdByTag("sun_item_shadow_" + ii, sunView));
            tableTextShadow.setText(FormatUtil.formatShadowRatio(item.getShadowRatio()));

            // ii counts the rows used so far, so it is also the tag suffix for the next event. For
            // example, after three shown events the fourth goes to "sun_item_row_3".
            ii++;
        }

        //hide extra items
        for (; ii < 112; ii++)
        {
            // This hides rows left over from an earlier, longer table. The layout must hold tagged
            // rows up to sun_item_row_111, because each index here is looked up by tag.
            View row = sunView.findViewById(findIdByTag("sun_item_row_" + ii, sunView));

            row.setVisibility(View.GONE);
        }

        // The loader is turned off and the table on in every case, whether or not requestSun* had
        // shown the loader for this rebuild.
        sunView.findViewById(R.id.sun_loader_text).setVisibility(View.GONE);
        sunView.findViewById(R.id.sun_loader_view).setVisibility(View.GONE);
        sunView.findViewById(R.id.sun_time_table).setVisibility(View.VISIBLE);

        // The table is marked current and idle only after every row is written, so a pending
        // request replayed by onPostExecute starts a fresh task instead of being dropped.
        sunDirty = false;
        setSunIdle(true);
    }

    /**
     * Works like updateSunViews, but only Moonrise, Moonset, Hour, QuarterHour and HalfHour events
     * take rows. Any other type that passes the filters, such as a phase event, leaves ii
     * unchanged. Rows from the first unused index up to 97 are hidden.
     */
    private void updateMoonViews()
    {
        formatTime.switchTimezone(sunMoonModel.getTimeZone().getID());
        int ii = 0;

        for (RiseSetEvent item : sunMoonModel.getCurrentData().getMoonTable().getEvents())
        {
            //don't show events below the horizon
            if (item.getAltitude() < HORIZON_ALTITUDE) continue;

            //skip the current moon position and events that don't occur
            if (item.getType() == EventType.CurrentMoon) continue;
            if (item.absent) continue;

            // rowShown controls the shared azimuth, altitude and illumination columns and the ii
            // increment. An event type missing from the switch therefore neither uses a row nor
            // writes into one.
            boolean rowShown = false;

            formatTime.set(item.getTime());

            switch (item.getType())
            {
                case Moonrise:
                {
                    rowShown = true;

                    View row = moonView.findViewById(findIdByTag("moon_item_row_" + ii, moonView));
                    row.setVisibility(View.VISIBLE);

                    TextView tableText = (TextView) moonView.findViewById(findIdByTag("moon_item_" + ii, moonView));
                    tableText.setTextColor(resources.getColor(R.color.moon_rise));
                    tableText.setText(resources.getString(R.string.act_details_moon_rise) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                }
                case Moonset:
                {
                    rowShown = true;

                    View row = moonView.findViewById(findIdByTag("moon_item_row_" + ii, moonView));
                    row.setVisibility(View.VISIBLE);

                    TextView tableText = (TextView) moonView.findViewById(findIdByTag("moon_item_" + ii, moonView));
                    tableText.setTextColor(resources.getColor(R.color.moon_set));
                    tableText.setText(resources.getString(R.string.act_details_moon_set) + "\n" + FormatUtil.formatTime(this, formatTime));
                    break;
                }
                case Hour:
                {
                    rowShown = true;

                    View row = moonView.findViewById(findIdByTag("moon_item_row_" + ii, moonView));
                    row.setVisibility(View.VISIBLE);

                    TextView tableText = (TextView) moonView.findViewById(findIdByTag("moon_item_" + ii, moonView));
                    tableText.setTextColor(Color.WHITE);
                    tableText.setText(FormatUtil.formatTime(this, formatTime));
                    break;
                }
                // Quarter-hour and half-hour marks share the same grey, time-only text.
                case QuarterHour:
                case HalfHour:
                {
                    rowShown = true;

                    View row = moonView.findViewById(findIdByTag("moon_item_row_" + ii, moonView));
                    row.setVisibility(View.VISIBLE);

                    TextView tableText = (TextView) moonView.findViewById(findIdByTag("moon_item_" + ii, moonView));
                    tableText.setTextColor(Color.GRAY);
                    tableText.setText(FormatUtil.formatTime(this, formatTime));
                    break;
                }
            }

            // The three value columns are written only for a row the switch made visible, at the
            // same index ii.
            if (rowShown)
            {
                TextView tableTextAzi = (TextView) moonView.findViewById(findIdByTag("moon_item_azi_" + ii, moonView));
                tableTextAzi.setText(useTrueNorth ? FormatUtil.formatAngle(item.getTrueAzimuth()) : FormatUtil.formatAngle(item.getMagneticAzimuth()));

                TextView tableTextAlt = (TextView) moonView.findViewById(findIdByTag("moon_item_alt_" + ii, moonView));
                tableTextAlt.setText(FormatUtil.formatAngle(item.getAltitude()));

                TextView tableTextIllum = (TextView) moonView.findViewById(findIdByTag("moon_item_illum_" + ii, moonView));
                tableTextIllum.setText(FormatUtil.formatIllumination(item.getIllumination()));

                ii++;
            }
        }

        //hide extra items
        for (; ii < 98; ii++)
        {
            // The layout must hold tagged rows up to moon_item_row_97, because each leftover index
            // is looked up by tag before it is hidden.
            View row = moonView.findViewById(findIdByTag("moon_item_row_" + ii, moonView));

            row.setVisibility(View.GONE);
        }

        moonView.findViewById(R.id.moon_loader_text).setVisibility(View.GONE);
        moonView.findViewById(R.id.moon_loader_view).setVisibility(View.GONE);
        // The loader is hidden and the table shown whether or not requestMoon* had swapped them.
        moonView.findViewById(R.id.moon_time_table).setVisibility(View.VISIBLE);

        // The moon table is marked current and idle only after every row is written, so a request
        // replayed afterwards starts a new MoonDataTask.
        moonDirty = false;
        setMoonIdle(true);
    }

    /**
     * onEvent and SunDataTask call this for sun table rebuilds. Despite the name, it checks that
     * the view, time, location and model are ready, not which tab is showing; the current tab only
     * decides whether the loader is displayed. Once those are in place, it follows the same
     * idle/pending handshake as requestSunUpdate.
     */
    private void requestSunUpdateIfVisible()
    {
        if (sunView != null && currentTime != null && location != null && sunMoonModel.isReady())
        {
            if (isSunIdle())
            {
                if (sunMoonModel.isReady() && (!lastLocationKey.equals(sunMoonModel.getLocationKey()) || sunDirty))
                {
                    if (TAB_SUN.equals(tabHost.getCurrentTabTag()))
                    {
                        sunView.findViewById(R.id.sun_time_table).setVisibility(View.GONE);
                        sunView.findViewById(R.id.sun_loader_view).setVisibility(View.VISIBLE);
                        sunView.findViewById(R.id.sun_loader_text).setVisibility(View.VISIBLE);
                    }

                    setSunIdle(false);
                    new SunDataTask().execute(null, null, null);
                }
            }
            else
            {
                setSunPending(true);
            }
        }
    }

    /**
     * Moon version of requestSunUpdateIfVisible, with the same checks. Like the sun version, the
     * current tab only decides whether the loader is shown.
     */
    private void requestMoonUpdateIfVisible()
    {
        if (moonView != null && currentTime != null && location != null && sunMoonModel.isReady())
        {
            if (isMoonIdle())
            {
                if (sunMoonModel.isReady() && (!lastLocationKey.equals(sunMoonModel.getLocationKey()) || moonDirty))
                {
                    if (TAB_MOON.equals(tabHost.getCurrentTabTag()))
                    {
                        moonView.findViewById(R.id.moon_time_table).setVisibility(View.GONE);
                        moonView.findViewById(R.id.moon_loader_view).setVisibility(View.VISIBLE);
                        moonView.findViewById(R.id.moon_loader_text).setVisibility(View.VISIBLE);
                    }

                    setMoonIdle(false);
                    new MoonDataTask().execute(null, null, null);
                }
            }
            else
            {
                setMoonPending(true);
            }
        }
    }

    /**
     * Sprite sheet of moon phases. It is decoded on the first summary draw and kept for the life
     * of the activity.
     */
    private Bitmap moonPhaseBitmap = null;
    /**
     * These decode options are set to unscaled just before the single decode below.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * RiseSetEvent.getPhaseRect fills this rect. Only its left and top are read, because the crop
     * is always 100 by 100 pixels.
     */
    Rect moonPhaseSourceRect = new Rect(0, 0, 0, 0);
    /**
     * Phase region last drawn. Starting at -1, and being reset to -1 by event type 5, makes the
     * next comparison differ, so the image is drawn again.
     */
    Rect lastMoonPhaseRect = new Rect(-1, -1, -1, -1);

    /**
     * Writes every summary field from the model's current sun and moon tables: location, time
     * zone, current positions, rise and set times, day length, golden and blue hours, twilight,
     * the phase image and the next moon phases. onEvent calls it for types 3, 5 and 14.
     */
    private void updateSummaryView()
    {
        formatTime.switchTimezone(sunMoonModel.getTimeZone().getID());

        // The return comes after the time zone switch, so formatTime still follows the model's
        // zone even when nothing is drawn.
        if (summaryView == null || currentTime == null || location == null || !sunMoonModel.isReady()) return;

        //Location and time zone
        TextView locLat = (TextView) summaryView.findViewById(R.id.location_lat_val);
        // Each coordinate shows the numeric value followed by the CoordinateFormatter form in
        // parentheses. The boolean argument is true for latitude and false for longitude.
        locLat.setText(FormatUtil.formatCoordinate(location.getLatitude()) + " (" + CoordinateFormatter.format(location.getLatitude(), true, resources) + ")");

        TextView locLon = (TextView) summaryView.findViewById(R.id.location_lon_val);
        locLon.setText(FormatUtil.formatCoordinate(location.getLongitude()) + " (" + CoordinateFormatter.format(location.getLongitude(), false, resources) + ")");

        TextView locAlt = (TextView) summaryView.findViewById(R.id.location_alt_val);
        // Shows "--" when the location fix carries no altitude. Otherwise the distance is
        // formatted in the user's unit system.
        locAlt.setText(location.hasAltitude() ? FormatUtil.formatDistance(location.getAltitude(), unitPreferences.getUnitSystem()) : "--");

        TextView locMag = (TextView) summaryView.findViewById(R.id.location_mag_val);
        locMag.setText(FormatUtil.formatAngle(sunMoonModel.getCurrentData().getMagneticDeclination()));

        //Set the text to show the appropriate text for the time zone mode
        switch (sunMoonModel.getTimeZoneMode())
        {
            // The header names how the time zone was chosen. A mode not listed here leaves the
            // header text as it was.
            case Autodetect:
                ((TextView) summaryView.findViewById(R.id.location_tz_head)).setText(R.string.act_details_location_tz_detected);
                break;
            case Local:
                ((TextView) summaryView.findViewById(R.id.location_tz_head)).setText(R.string.act_details_location_tz);
                break;
            case Manual:
                ((TextView) summaryView.findViewById(R.id.location_tz_head)).setText(R.string.act_details_location_tz_manual);
                break;
        }

        TimeZone timeZone = sunMoonModel.getTimeZone();

        //Time zone is GMT offset (long name)
        boolean isInDst = timeZone.inDaylightTime(new Date(currentTime.toMillis(false)));

        // The offset in hours is the zone's offset at currentTime in milliseconds divided by
        // 3600000. For example, 19800000 ms gives 5.5. Being in daylight time at that moment adds
        // " DST" inside the parentheses and selects the daylight long name.
        TextView locTz = (TextView) summaryView.findViewById(R.id.location_tz_val);
        locTz.setText(
                "(" + FormatUtil.formatUtcOffset(timeZone.getOffset(currentTime.toMillis(false)) / 3600000.0f)
                        + (isInDst ? " DST) " : ") ")
                        + timeZone.getDisplayName(isInDst, TimeZone.LONG, Locale.getDefault())
        );

        //Azimuth labels
        TextView azimuthLabel = (TextView) summaryView.findViewById(R.id.details_azimuth_disclaimer);
        // The disclaimer names the same azimuth reference that every azimuth on this screen uses.
        azimuthLabel.setText(useTrueNorth ? R.string.azimuth_disclaimer_true : R.string.azimuth_disclaimer_magnetic);

        //Sun
        final RiseSetTable sunParams = sunMoonModel.getCurrentData().getSunTable();

        // CurrentSun holds the sun's position for the model's time and feeds the live azimuth,
        // altitude and shadow ratio.
        RiseSetEvent currentSun = sunParams.getEvent(EventType.CurrentSun);

        TextView sunAzi = (TextView) summaryView.findViewById(R.id.sun_azimuth_val);
        sunAzi.setText(useTrueNorth ? FormatUtil.formatAngle(currentSun.getTrueAzimuth()) : FormatUtil.formatAngle(currentSun.getMagneticAzimuth()));

        TextView sunAlt = (TextView) summaryView.findViewById(R.id.sun_altitude_val);
        sunAlt.setText(FormatUtil.formatAngle(currentSun.getAltitude()));

        TextView sunShadowRatio = (TextView) summaryView.findViewById(R.id.sun_shadow_ratio_val);
        sunShadowRatio.setText(FormatUtil.formatShadowRatio(currentSun.getShadowRatio()));

        //handle sunrise and sunset and various states

        RiseSetEvent sunrise = sunParams.getEvent(EventType.Sunrise);
        // When no sunrise occurs, the table state explains why. tv is declared in the first case
        // and reused by the later ones, which the switch's shared scope allows. A state not
        // handled here leaves the field's previous text.
        if (sunrise.absent)
        {
            switch (sunParams.getState())
            {
                case StateNoRise:
                    TextView tv = (TextView) summaryView.findViewById(R.id.sun_rise_time_val);
                    tv.setText(R.string.sun_state_no_rise);
                    break;
                case StateAlwaysBelow:
                    tv = (TextView) summaryView.findViewById(R.id.sun_rise_time_val);
                    tv.setText(R.string.sun_state_always_below);
                    break;
                case StateAlwaysAbove:
                {
                    tv = (TextView) summaryView.findViewById(R.id.sun_rise_time_val);
                    tv.setText(R.string.sun_state_always_above);
                    break;
                }
            }
        }
        else
        {
            TextView sunRiseTime = (TextView) summaryView.findViewById(R.id.sun_rise_time_val);

            formatTime.set(sunrise.getTime());

            // The text reads "time (@ azimuth)", with the azimuth taken from the reference
            // useTrueNorth selects.
            sunRiseTime.setText(FormatUtil.formatTime(this, formatTime) + (useTrueNorth ?
                    " (@ " + FormatUtil.formatAngle(sunrise.getTrueAzimuth()) + ")" :
                    " (@ " + FormatUtil.formatAngle(sunrise.getMagneticAzimuth()) + ")"));
        }

        RiseSetEvent sunset = sunParams.getEvent(EventType.Sunset);
        // The missing-sunset case mirrors the sunrise one but handles StateNoSet in place of
        // StateNoRise. Other states again leave the previous text.
        if (sunset.absent)
        {
            switch (sunParams.getState())
            {
                case StateNoSet:
                    TextView tv = (TextView) summaryView.findViewById(R.id.sun_set_time_val);
                    tv.setText(R.string.sun_state_no_set);
                    break;
                case StateAlwaysBelow:
                    tv = (TextView) summaryView.findViewById(R.id.sun_set_time_val);
                    tv.setText(R.string.sun_state_always_below);
                    break;
                case StateAlwaysAbove:
                    tv = (TextView) summaryView.findViewById(R.id.sun_set_time_val);
                    tv.setText(R.string.sun_state_always_above);
                    break;
            }
        }
        else
        {
            TextView sunSetTime = (TextView) summaryView.findViewById(R.id.sun_set_time_val);

            formatTime.set(sunset.getTime());

            sunSetTime.setText(FormatUtil.formatTime(this, formatTime) + (useTrueNorth ?
                    " (@ " + FormatUtil.formatAngle(sunset.getTrueAzimuth()) + ")" :
                    " (@ " + FormatUtil.formatAngle(sunset.getMagneticAzimuth()) + ")"));
        }

        // With both times known, the day length is computed straight from sunrise to sunset, along
        // with the table state.
        if (!sunrise.absent && !sunset.absent)
        {
            TextView sunDayLength = (TextView) summaryView.findViewById(R.id.sun_day_length_val);
            sunDayLength.setText(FormatUtil.formatDayLength(sunrise.getTime(), sunset.getTime(), sunParams.getState()));
        }

        //if one or the other is missing, measure against midnight
        else
        {
            switch (sunParams.getState())
            {
                case StateNoRise:
                    //the day is as long as it is until sunset
                    formatTime.set(sunset.getTime());
                    // Setting the clock fields to zero moves the time to 00:00:00 of the sunset's
                    // day in the model's zone, and toMillis(true) ignores the DST flag. For
                    // example, a sunset at 14:30 gives a span from 00:00 to 14:30 of that day.
                    formatTime.set(0, 0, 0, formatTime.monthDay, formatTime.month, formatTime.year);
                    TextView sunDayLength = (TextView) summaryView.findViewById(R.id.sun_day_length_val);
                    sunDayLength.setText(FormatUtil.formatDayLength(formatTime.toMillis(true), sunset.getTime(), sunParams.getState()));
                    break;
                case StateNoSet:
                    //the day lasts from sunrise until the next midnight
                    formatTime.set(sunrise.getTime() + 24L * 3600L * 1000L);
                    // Adding 24 hours and then truncating lands on the midnight that ends the
                    // sunrise's day. For example, a sunrise at 09:15 on the 3rd becomes 09:15 on
                    // the 4th, which truncates to 00:00 on the 4th.
                    formatTime.set(0, 0, 0, formatTime.monthDay, formatTime.month, formatTime.year);
                    sunDayLength = (TextView) summaryView.findViewById(R.id.sun_day_length_val);
                    sunDayLength.setText(FormatUtil.formatDayLength(sunrise.getTime(), formatTime.toMillis(true), sunParams.getState()));
                    break;
                default:
                    // Any other state, including always above or always below, passes 0 for both
                    // times, so the output depends on how formatDayLength treats that state.
                    TextView tv = (TextView) summaryView.findViewById(R.id.sun_day_length_val);
                    tv.setText(FormatUtil.formatDayLength(0L, 0L, sunParams.getState()));
                    break;
            }
        }

        RiseSetEvent noon = sunParams.getEvent(EventType.SolarNoon);
        // Solar noon reads "time (@ azimuth, altitude)". When it is absent, the details_none text
        // is shown.
        if (!noon.absent)
        {
            TextView sunNoonTime = (TextView) summaryView.findViewById(R.id.sun_noon_val);

            formatTime.set(noon.getTime());

            sunNoonTime.setText(FormatUtil.formatTime(this, formatTime) +
                    (useTrueNorth ? " (@ " + FormatUtil.formatAngle(noon.getTrueAzimuth()) : " (@ " + FormatUtil.formatAngle(noon.getMagneticAzimuth()))
                    + ", " + FormatUtil.formatAngle(noon.getAltitude()) + ")");
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_noon_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent gh1 = sunParams.getEvent(EventType.GoldenHourMorningEnd);
        // Only the end of the morning golden hour is shown here, and only the beginning of the
        // evening one below. Each falls back to details_none.
        if (!gh1.absent)
        {
            formatTime.set(gh1.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.sun_golden_hour_end_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_golden_hour_end_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent gh2 = sunParams.getEvent(EventType.GoldenHourEveningBegin);
        if (!gh2.absent)
        {
            formatTime.set(gh2.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.sun_golden_hour_begin_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_golden_hour_begin_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent bh1b = sunParams.getEvent(EventType.BlueHourMorningBegin);
        RiseSetEvent bh1e = sunParams.getEvent(EventType.BlueHourMorningEnd);
        // A blue-hour range needs both ends. If either is absent, the field shows details_none
        // rather than half a range.
        if (!bh1b.absent && !bh1e.absent)
        {
            formatTime.set(bh1b.getTime());
            CharSequence bh1bText = FormatUtil.formatTime(this, formatTime);

            formatTime.set(bh1e.getTime());
            CharSequence bh1eText = FormatUtil.formatTime(this, formatTime);

            TextView tv = (TextView) summaryView.findViewById(R.id.sun_blue_hour_low_first_val);
            tv.setText(bh1bText + " - " + bh1eText);
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_blue_hour_low_first_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent bh2b = sunParams.getEvent(EventType.BlueHourEveningBegin);
        RiseSetEvent bh2e = sunParams.getEvent(EventType.BlueHourEveningEnd);
        if (!bh2b.absent && !bh2e.absent)
        {
            formatTime.set(bh2b.getTime());
            CharSequence bh2bText = FormatUtil.formatTime(this, formatTime);

            formatTime.set(bh2e.getTime());
            CharSequence bh2eText = FormatUtil.formatTime(this, formatTime);
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_blue_hour_high_second_val);
            tv.setText(bh2bText + " - " + bh2eText);
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.sun_blue_hour_high_second_val);
            tv.setText(R.string.details_none);
        }

        //Twilight quick values
        RiseSetEvent dawnCivil = sunParams.getEvent(EventType.DawnCivil);
        // Each twilight time is shown on its own, with details_none wherever its event is absent.
        // The dawn and dusk values do not depend on each other.
        if (!dawnCivil.absent)
        {
            formatTime.set(dawnCivil.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_civil_dawn_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_civil_dawn_time_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent dawnNautical = sunParams.getEvent(EventType.DawnNautical);
        if (!dawnNautical.absent)
        {
            formatTime.set(dawnNautical.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_nautical_dawn_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_nautical_dawn_time_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent dawnAstro = sunParams.getEvent(EventType.DawnAstronomical);
        if (!dawnAstro.absent)
        {
            formatTime.set(dawnAstro.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_astronomical_dawn_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_astronomical_dawn_time_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent duskCivil = sunParams.getEvent(EventType.DuskCivil);
        if (!duskCivil.absent)
        {
            formatTime.set(duskCivil.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_civil_dusk_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_civil_dusk_time_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent duskNautical = sunParams.getEvent(EventType.DuskNautical);
        if (!duskNautical.absent)
        {
            formatTime.set(duskNautical.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_nautical_dusk_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_nautical_dusk_time_val);
            tv.setText(R.string.details_none);
        }

        RiseSetEvent duskAstro = sunParams.getEvent(EventType.DuskAstronomical);
        if (!duskAstro.absent)
        {
            formatTime.set(duskAstro.getTime());

            TextView tv = (TextView) summaryView.findViewById(R.id.twi_astronomical_dusk_time_val);
            tv.setText(FormatUtil.formatTime(this, formatTime));
        }
        else
        {
            TextView tv = (TextView) summaryView.findViewById(R.id.twi_astronomical_dusk_time_val);
            tv.setText(R.string.details_none);
        }

        //Moon
        final RiseSetTable moonParams = sunMoonModel.getCurrentData().getMoonTable();

        // CurrentMoon gives the live azimuth, altitude, illumination and phase. Its illumination
        // and trend also choose the phase image.
        RiseSetEvent currentMoon = moonParams.getEvent(EventType.CurrentMoon);

        TextView moonAzi = (TextView) summaryView.findViewById(R.id.moon_azimuth_val);
        moonAzi.setText(useTrueNorth ? FormatUtil.formatAngle(currentMoon.getTrueAzimuth()) : FormatUtil.formatAngle(currentMoon.getMagneticAzimuth()));

        TextView moonAlt = (TextView) summaryView.findViewById(R.id.moon_altitude_val);
        moonAlt.setText(FormatUtil.formatAngle(currentMoon.getAltitude()));

        TextView moonIllum = (TextView) summaryView.findViewById(R.id.moon_illumination_val);
        moonIllum.setText(FormatUtil.formatIllumination(currentMoon.getIllumination()));

        // The phase name follows the current phase. A phase not listed here leaves the previous
        // text.
        switch (currentMoon.getPhase())
        {
            case PhaseWaxingCrescent:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_waxing_crescent);
                break;
            }
            case PhaseWaningCrescent:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_waning_crescent);
                break;
            }
            case PhaseWaxingGibbous:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_waxing_gibbous);
                break;
            }
            case PhaseWaningGibbous:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_waning_gibbous);
                break;
            }
            case PhaseNew:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_new_moon);
                break;
            }
            case PhaseFull:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_full_moon);
                break;
            }
            case PhaseFirstQuarter:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_first_quarter);
                break;
            }
            case PhaseLastQuarter:
            {
                TextView moonPhase = (TextView) summaryView.findViewById(R.id.moon_phase_val);
                moonPhase.setText(R.string.moon_phase_last_quarter);
                break;
            }
        }

        if (moonPhaseBitmap == null)
        {
            // With inScaled false, the sheet keeps its stored pixel size, so the offsets from
            // getPhaseRect index it directly without density scaling.
            decodeOptions.inScaled = false;
            moonPhaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon_phases, decodeOptions);
        }

        //only redraw the phase image when its source region changes
        RiseSetEvent.getPhaseRect(currentMoon.getIllumination(), currentMoon.getTrend(), moonPhaseSourceRect);

        // Only left and top are compared, because the crop size never changes. An unchanged
        // position skips creating and setting a new bitmap.
        if (lastMoonPhaseRect.top != moonPhaseSourceRect.top || lastMoonPhaseRect.left != moonPhaseSourceRect.left)
        {
            // The source rect must leave at least 100 pixels to the right of left and below top
            // inside the sheet for this crop.
            Bitmap moonPhaseSubBitmap = Bitmap.createBitmap(moonPhaseBitmap, moonPhaseSourceRect.left, moonPhaseSourceRect.top, 100, 100);

            ImageView iv = (ImageView) summaryView.findViewById(R.id.moon_phase_current);
            iv.setImageBitmap(moonPhaseSubBitmap);

            // The drawn position is remembered so the next call can skip an identical crop.
            lastMoonPhaseRect.set(moonPhaseSourceRect);
        }

        RiseSetEvent moonrise = moonParams.getEvent(EventType.Moonrise);
        // Missing moonrise is handled like the sun: its state picks the text, and states not
        // listed leave the previous text.
        if (moonrise.absent)
        {
            switch (moonParams.getState())
            {
                case StateNoRise:
                    TextView tv = (TextView) summaryView.findViewById(R.id.moon_rise_time_val);
                    tv.setText(R.string.moon_state_no_rise);
                    break;
                case StateAlwaysBelow:
                    tv = (TextView) summaryView.findViewById(R.id.moon_rise_time_val);
                    tv.setText(R.string.moon_state_always_below);
                    break;
                case StateAlwaysAbove:
                {
                    tv = (TextView) summaryView.findViewById(R.id.moon_rise_time_val);
                    tv.setText(R.string.moon_state_always_above);
                    break;
                }
            }
        }
        else
        {
            // The tag is the formatted illumination followed by "-" for a waning moon and "+" for
            // any other trend. It is appended after the azimuth inside the parentheses.
            String phaseTrendTag = FormatUtil.formatIllumination(moonrise.getIllumination()) + (moonrise.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            TextView moonRiseTime = (TextView) summaryView.findViewById(R.id.moon_rise_time_val);

            formatTime.set(moonrise.getTime());

            moonRiseTime.setText(FormatUtil.formatTime(this, formatTime) + (useTrueNorth ?
                    " (@ " + FormatUtil.formatAngle(moonrise.getTrueAzimuth()) + ", " + phaseTrendTag + ")" :
                    " (@ " + FormatUtil.formatAngle(moonrise.getMagneticAzimuth()) + ", " + phaseTrendTag + ")"));
        }

        RiseSetEvent moonset = moonParams.getEvent(EventType.Moonset);
        // Missing moonset mirrors moonrise, with StateNoSet in place of StateNoRise.
        if (moonset.absent)
        {
            switch (moonParams.getState())
            {
                case StateNoSet:
                    TextView tv = (TextView) summaryView.findViewById(R.id.moon_set_time_val);
                    tv.setText(R.string.moon_state_no_set);
                    break;
                case StateAlwaysBelow:
                    tv = (TextView) summaryView.findViewById(R.id.moon_set_time_val);
                    tv.setText(R.string.moon_state_always_below);
                    break;
                case StateAlwaysAbove:
                {
                    tv = (TextView) summaryView.findViewById(R.id.moon_set_time_val);
                    tv.setText(R.string.moon_state_always_above);
                    break;
                }
            }
        }
        else
        {
            String phaseTrendTag = FormatUtil.formatIllumination(moonset.getIllumination()) + (moonset.getTrend() == LunarPhaseTrend.Waning ? "-" : "+");

            TextView moonSetTime = (TextView) summaryView.findViewById(R.id.moon_set_time_val);

            formatTime.set(moonset.getTime());

            moonSetTime.setText(FormatUtil.formatTime(this, formatTime) + (useTrueNorth ?
                    " (@ " + FormatUtil.formatAngle(moonset.getTrueAzimuth()) + ", " + phaseTrendTag + ")" :
                    " (@ " + FormatUtil.formatAngle(moonset.getMagneticAzimuth()) + ", " + phaseTrendTag + ")"));
        }

        formatTime.switchTimezone(sunMoonModel.getTimeZone().getID());

        //next significant moon phases
        int count = 0;

        // Fills up to eight "next phase" slots from the moon table's events in iteration order.
        // New and full moons always qualify, while quarters qualify only while fewer than four
        // slots are filled. For example, FirstQuarter, FullMoon, LastQuarter and NewMoon fill
        // slots 1 to 4; after that, later quarters are skipped and only new and full moons fill
        // slots 5 to 8.
        for (RiseSetEvent item : sunMoonModel.getCurrentData().getMoonTable().getEvents())
        {
            boolean reallyInteresting = false;

            ImageView phaseImage = null;
            TextView phaseText = null;
            // This drawable is only a default; every type that can qualify sets its own.
            int drawableId = R.drawable.moon_phase_full;

            switch (item.getType())
            {
                case NewMoon:
                    reallyInteresting = true;
                    drawableId = R.drawable.moon_phase_new;
                    break;
                case FullMoon:
                    reallyInteresting = true;
                    drawableId = R.drawable.moon_phase_full;
                    break;
                case FirstQuarter:
                    drawableId = R.drawable.moon_phase_first_quarter;
                    if (count < 4) reallyInteresting = true;
                    break;
                case LastQuarter:
                    drawableId = R.drawable.moon_phase_last_quarter;
                    if (count < 4) reallyInteresting = true;
                    break;
            }

            if (reallyInteresting && reallyInteresting && count < 8)
            {
                // count picks which of the eight fixed image and text pairs gets this event. The
                // count below 8 test keeps it within these cases.
                switch (count)
                {
                    case 0:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_1_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_1_val);
                        break;
                    case 1:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_2_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_2_val);
                        break;
                    case 2:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_3_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_3_val);
                        break;
                    case 3:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_4_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_4_val);
                        break;
                    case 4:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_5_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_5_val);
                        break;
                    case 5:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_6_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_6_val);
                        break;
                    case 6:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_7_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_7_val);
                        break;
                    case 7:
                        phaseImage = (ImageView) summaryView.findViewById(R.id.moon_next_8_img);
                        phaseText = (TextView) summaryView.findViewById(R.id.moon_next_8_val);
                        break;
                }

                // Each phase shows only its date, formatted in the model's time zone.
                formatTime.set(item.getTime());

                phaseImage.setImageResource(drawableId);
                phaseText.setText(FormatUtil.formatDate(this, formatTime));


                // count rises only for events placed in a slot, so it also decides whether later
                // quarters still qualify.
                count++;
            }
        }
    }

    private void loadUseTrueNorth()
    {
        // Reads the true-north preference, with true as the default. It redraws nothing itself;
        // the next type 3 or 5 event brings the new reference to the summary and the dirty tables.
        boolean trueNorth = MapTypeNames.getBoolean(this, "gen_use_true_north", true);
        // The tables show azimuths from this reference, so a change fills them again.
        if (trueNorth != useTrueNorth)
        {
            sunDirty = true;
            moonDirty = true;
        }
        useTrueNorth = trueNorth;
    }

    /**
     * Fills the sun rows once the event that asked for them is handled (the model computed the
     * table with its data). A request that came in meanwhile is made again; the table is marked
     * dirty first because lastLocationKey is already current.
     */
    private class SunDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // No work is done here. The task only defers the table rebuild to onPostExecute, which
            // runs on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            updateSunViews();
            if (isSunPending())
            {
                setSunPending(false);
                sunDirty = true;
                requestSunUpdateIfVisible();
            }
        }
    }

    /**
     * Moon counterpart of SunDataTask. onPostExecute rebuilds the moon rows on the UI thread, then
     * replays any pending request with moonDirty set, so it gets past the check against the
     * already updated lastLocationKey.
     */
    private class MoonDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // No work is done here. The rebuild happens in onPostExecute on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            updateMoonViews();
            if (isMoonPending())
            {
                setMoonPending(false);
                moonDirty = true;
                requestMoonUpdateIfVisible();
            }
        }
    }

    /**
     * Builds the three tabs, keeps their content views, and connects the DetailsController and
     * this compass listener before the base class's start and resume steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The model must be set before any event arrives, because every drawing and request method
        // reads it.
        sunMoonModel = SunMoonCalculator.getInstance();

        resources = getResources();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            //hide the status bar in landscape on older devices
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        setContentView(R.layout.act_details);

        tabHost = getTabHost();

        // Each tab's content is a view already inside act_details. The tab tags are the ones the
        // request methods compare against.
        tabHost.addTab(tabHost.newTabSpec(TAB_SUMMARY)
                .setIndicator(resources.getString(R.string.act_details_summary))
                .setContent(R.id.details_tab_detail));

        tabHost.addTab(tabHost.newTabSpec(TAB_SUN)
                .setIndicator(resources.getString(R.string.act_details_sun))
                .setContent(R.id.details_tab_sun));

        tabHost.addTab(tabHost.newTabSpec(TAB_MOON)
                .setIndicator(resources.getString(R.string.act_details_moon))
                .setContent(R.id.details_tab_moon));

        // The tables are filled in place inside these views, so the references stay valid for the
        // whole activity.
        summaryView = findViewById(R.id.details_tab_detail);
        sunView = findViewById(R.id.details_tab_sun);
        moonView = findViewById(R.id.details_tab_moon);

        controller = new DetailsController(this);

        setController(controller);

        // The initial type 5 is handled in onEvent as a full reload of preference, location
        // and time. Auto-update is turned off, so redraws come only from data events.
        controller.setInitialEventType(5);
        controller.setAutoUpdate(false);
        // The listener is registered before the controller's onStart and onResume so no event
        // fired during startup is missed.
        getView().addListener(this);
    }

    /**
     * Compass callbacks that this screen leaves empty.
     */
    @Override
    public final void onDetach()
    {
    }

    @Override
    public final void markLocationSnapshot()
    {
    }

    @Override
    public final void setListener(InfoPanel infoPanel)
    {
    }

    /**
     * Inflates the shared data menu; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_with_data, menu);
        return true;
    }

    /**
     * Dispatches data events by numeric type. Types 0, 2 and 7 only store the location or time
     * without redrawing, type 6 reloads the azimuth preference, and type 14 redraws only the
     * summary. Type 5 reloads the preference, location and time, resets the phase image, and then
     * falls into type 3, which redraws the summary and requests both tables.
     */
    @Override
    public final void onEvent(DataEvent event)
    {
        switch (event.type)
        {
            case 0:
            {
                location = event.location;

                break;
            }
            case 2:
            {
                currentTime = event.time;

                break;
            }
            // There is no break after this case, so execution continues into case 3 for the full
            // refresh.
            case 5:
            {
                loadUseTrueNorth();
                location = event.location;
                currentTime = event.time;

                //force redraw
                lastMoonPhaseRect.set(-1, -1, -1, -1);
            }
            case 3:
            {
                updateSummaryView();

                // Each table is rebuilt only if the model's location key differs from
                // lastLocationKey or the table is dirty; otherwise these calls do nothing.
                requestSunUpdateIfVisible();
                requestMoonUpdateIfVisible();

                // The key is stored only after both requests, because they compare the model's key
                // against the previous one to see whether the location changed.
                lastLocationKey = sunMoonModel.getLocationKey();

                break;
            }
            case 6:
            {
                // Only the azimuth reference is refreshed, marking the tables dirty if it changed;
                // the drawing waits for a later type 3 or 5 event.
                loadUseTrueNorth();

                break;
            }
            case 7:
            {
                //only update time
                currentTime = event.time;

                break;
            }
            case 14:
            {
                // Only the summary is redrawn. The tables keep their rows until a type 3 or 5
                // event requests a rebuild.
                updateSummaryView();

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Starts an analytics session with a key from the string resources and logs this screen.
        // onStop ends the session, so the two calls stay paired.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        FlurryAgent.logEvent("Activity_Details");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Closes the session opened in onStart.
        FlurryAgent.onEndSession(this);
    }
}

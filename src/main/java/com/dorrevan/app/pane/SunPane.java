/*
 * Builds the sun pane: three toggle panels for the current sun, sunrise and sunset, plus text
 * fields for the sun's azimuth, altitude and shadow ratio and for the rise and set azimuths and
 * times. Clicks branch on two AppSettings flags, animate indicators to or from the dull color, and
 * commit display_sun_v2 and display_sunrise_v2 to the default shared preferences. The sunrise and
 * sunset panels share the single rise/set flag. updateSunIndicators sets the final colors without
 * animation and is called from onResume and from the overridden preference-change callback. On
 * each update, the sky listener fills the fields from the current-sun snapshot and dims the sun
 * icon while it is below the horizon.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.model.SkySnapshot;
import com.pririlix.sunsurveyorcore.utility.AnimationUtil;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import settings.AppSettings;

/**
 * Sun pane
 */
public class SunPane extends BasePane {

    /**
     * Consulted on every click and every indicator refresh. The sky listener instead calls
     * AppSettings.getInstance() inline for the north setting.
     */
    private final AppSettings settings = AppSettings.getInstance();

    /**
     * Inflates the layout without attaching it, attaches three click handlers, and registers one
     * sky listener. All of them capture the local views and colors resolved here.
     */
    @Override
    protected View createPaneView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Text colors
        final int textColorSun = ContextCompat.getColor(getContext(), R.color.sun_current);
        // These sun colors are used both as text colors and as the lit indicator backgrounds. The
        // click handlers capture these values, while updateSunIndicators resolves them again.
        final int textColorSunrise = ContextCompat.getColor(getContext(), R.color.sun_rise);
        final int textColorSunset = ContextCompat.getColor(getContext(), R.color.sun_set);

        //Indicator gray
        final int backgroundDull = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        // View
        final View panelView = inflater.inflate(R.layout.pane_sun,container, false);

        // Distinct panels
        final View sunPanelView = panelView.findViewById(R.id.pane_sun_sun_panel);
        // Each panel has its own indicator view, but the sunrise and sunset indicators are always
        // switched as a pair.
        final View sunIndicator = panelView.findViewById(R.id.pane_sun_sun_indicator);
        final View sunrisePanelView = panelView.findViewById(R.id.pane_sun_sunrise_panel);
        final View sunriseIndicator = panelView.findViewById(R.id.pane_sun_sunrise_indicator);
        final View sunsetPanelView = panelView.findViewById(R.id.pane_sun_sunset_panel);
        final View sunsetIndicator = panelView.findViewById(R.id.pane_sun_sunset_indicator);

        // Listeners
        sunPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags off means nothing is shown, so one click turns everything on.
                // Otherwise the sun panel toggles only the sun flag. Example: with sun on and
                // rise/set on, a click disables only the sun; the next click lands in the second
                // branch and re-enables it.
                if ((! settings.isSunEnabled()) && (! settings.isSunRiseSetEnabled())){
                    // Enable Sun + Sunrise + Sunset
                    AnimationUtil.animateBackgroundColor(sunIndicator, backgroundDull, textColorSun, ANIMATION_DURATION_MS);
                    // Sunset is animated together with sunrise because both indicators follow
                    // display_sunrise_v2.
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, backgroundDull, textColorSunset, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, backgroundDull, textColorSunrise, ANIMATION_DURATION_MS);
                    // Both keys are written in one commit, so the two flags change together. No
                    // separate sunset key is written.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true)
                            .commit();
                }
                else if ( ! settings.isSunEnabled() ){
                    // Enable Sun only
                    AnimationUtil.animateBackgroundColor(sunIndicator, backgroundDull, textColorSun, ANIMATION_DURATION_MS);
                    // Leaves display_sunrise_v2 untouched, so the rise/set indicators are not
                    // animated in this branch.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sun_v2", true)
                            .commit();
                }
                else
                {
                    // Disable Sun
                    AnimationUtil.animateBackgroundColor(sunIndicator, textColorSun, backgroundDull, ANIMATION_DURATION_MS);
                    // Only the sun flag is cleared. If rise/set is also off afterwards, the next
                    // click on any panel takes the first branch and turns everything on.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sun_v2", false)
                            .commit();
                }
            }
        });
        sunrisePanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the first branch with the sun panel; otherwise it toggles only the
                // rise/set flag. Example: with sun off and rise/set on, a click takes the else
                // branch, which leaves both flags off, so the following click enables both.
                if( (! settings.isSunEnabled() ) && (! settings.isSunRiseSetEnabled())){
                    // Enable Sun + Sunrise + Sunset
                    AnimationUtil.animateBackgroundColor(sunIndicator, backgroundDull, textColorSun, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, backgroundDull, textColorSunset, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, backgroundDull, textColorSunrise, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true)
                            .commit();
                }
                else if( ! settings.isSunRiseSetEnabled() )
                {
                    // Enable Sunrise/set
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, backgroundDull, textColorSunset, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, backgroundDull, textColorSunrise, ANIMATION_DURATION_MS);
                    // Only display_sunrise_v2 is written here, and display_sun_v2 keeps its value.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sunrise_v2", true)
                            .commit();
                }
                else{
                    // Disable Sunrise/set
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, textColorSunset, backgroundDull, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, textColorSunrise, backgroundDull, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sunrise_v2", false)
                            .commit();
                }
            }
        });
        // Identical logic to the sunrise handler, so a click on either rise/set panel produces the
        // same flag change and the same pair of animations.
        sunsetPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((! settings.isSunEnabled()) && (! settings.isSunRiseSetEnabled())){
                    // Enable Sun + Sunrise + Sunset
                    AnimationUtil.animateBackgroundColor(sunIndicator, backgroundDull, textColorSun, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, backgroundDull, textColorSunset, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, backgroundDull, textColorSunrise, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true)
                            .commit();
                }
                else if( ! settings.isSunRiseSetEnabled() )
                {
                    // Enable Sunrise/set
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, backgroundDull, textColorSunset, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, backgroundDull, textColorSunrise, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sunrise_v2", true)
                            .commit();
                }
                else
                {
                    // Disable Sunrise/set
                    AnimationUtil.animateBackgroundColor(sunsetIndicator, textColorSunset, backgroundDull, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(sunriseIndicator, textColorSunrise, backgroundDull, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_sunrise_v2", false)
                            .commit();
                }
            }
        });

        // Views
        final TextView sunAzimuthView = (TextView) panelView.findViewById(R.id.sun_pane_sun_azimuth);
        final TextView sunAltitudeView = (TextView) panelView.findViewById(R.id.sun_pane_sun_altitude);
        final TextView sunShadowView = (TextView) panelView.findViewById(R.id.sun_pane_sun_shadow);
        final TextView sunRiseAzimuthView = (TextView) panelView.findViewById(R.id.sun_pane_rise_azimuth);
        final TextView sunRiseTimeView = (TextView) panelView.findViewById(R.id.sun_pane_rise_time);
        final TextView sunSetAzimuthView = (TextView) panelView.findViewById(R.id.sun_pane_set_azimuth);
        final TextView sunSetTimeView = (TextView) panelView.findViewById(R.id.sun_pane_set_time);
        // Only this image's color filter changes on each update; nothing else about the image is
        // touched.
        final ImageView sunImageView = (ImageView) panelView.findViewById(R.id.sun_pane_sun_img);

        // Configure listener
        setSkyListener(new SkyModel.ModelListener() {
            // Everything shown comes from the current-sun snapshot: the CurrentSun body for
            // position, and the Sunrise and Sunset bodies for the rise and set fields.
            @Override
            public void onSkyUpdate(SkyModel skyModel) {

                // Current sun info
                final SkySnapshot currentSunSnapshot = skyModel.getSnapshots().getCurrentSun();
                // Azimuths are shown as true or magnetic depending on isTrueNorth, which is
                // checked on each update, so a change of that setting shows on the next update.
                final BodyInfo currentSunBodyInfo = currentSunSnapshot.getBody(BodyInfo.BodyType.CurrentSun);

                // Configure views
                sunAzimuthView.setText(FormatUtil.formatAzimuth( AppSettings.getInstance().isTrueNorth()? currentSunBodyInfo.getTrueAzimuth() : currentSunBodyInfo.getMagneticAzimuth()));
                sunAltitudeView.setText(FormatUtil.formatAngle(currentSunBodyInfo.getAltitude()));
                sunShadowView.setText(FormatUtil.formatShadowRatio(currentSunBodyInfo.getShadowRatio()));

                // Horizon altitude: sunrise altitude if there is a rise, else the standard value
                double horizonAltitude = -.8333333333f;
                // Reads the Sunrise body from the same current-sun snapshot. When noRise is set,
                // that body's altitude is ignored and the default assigned above is kept.
                SkySnapshot currentBodySet = skyModel.getSnapshots().getCurrentSun();
                BodyInfo sunriseBody = currentBodySet.getBody(BodyInfo.BodyType.Sunrise);

                if(!sunriseBody.noRise) {
                    horizonAltitude = sunriseBody.getAltitude();
                }

                // Dim icon while the sun is below the horizon
                if (currentSunBodyInfo.getAltitude() < horizonAltitude){
                    // Example: if the sunrise body's altitude is -0.6 and the sun is at -2.0, the
                    // icon gets SHADE_MID. At 0.5 the filter is set back to null, so the icon is
                    // drawn undimmed again.
                    sunImageView.setColorFilter(SHADE_MID);
                }
                else{
                    sunImageView.setColorFilter(null);
                }

                // Rise and set values
                final String riseAzimuth;
                // All four values are declared final and left unassigned, so the compiler checks
                // that every case, including default, assigns each of them exactly once. Any new
                // case must set all four.
                final CharSequence riseTime;
                final String setAzimuth;
                final CharSequence setTime;
                // The snapshot state decides which events exist. A missing event shows the none
                // string for its time and an empty azimuth.
                switch (skyModel.getSnapshots().getCurrentSun().getState()){
                    case StateNoSet:
                    {
                        setAzimuth = "";
                        setTime = getString(R.string.overlay_value_none);

                        BodyInfo sunrise = skyModel.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.Sunrise);
                        // time is set and formatted immediately, before any other assignment to
                        // it, because the same object is reused for every formatted time.
                        time.set(sunrise.getTime());
                        riseAzimuth = FormatUtil.formatAzimuth( AppSettings.getInstance().isTrueNorth()? sunrise.getTrueAzimuth() : sunrise.getMagneticAzimuth());
                        riseTime = FormatUtil.formatTime(getActivity(), time);
                    }
                    break;

                    case StateNoRise:{
                        riseAzimuth = "";
                        riseTime = getString(R.string.overlay_value_none);

                        BodyInfo sunset = skyModel.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.Sunset);
                        time.set(sunset.getTime());
                        setTime = FormatUtil.formatTime(getActivity(), time);
                        setAzimuth = FormatUtil.formatAzimuth( AppSettings.getInstance().isTrueNorth()? sunset.getTrueAzimuth() : sunset.getMagneticAzimuth());
                    }
                    break;

                    case StateNormal: {
                        BodyInfo sunrise = skyModel.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.Sunrise);
                        // The rise time is formatted before time is set to the sunset, because
                        // both values pass through the same time object.
                        time.set(sunrise.getTime());
                        riseTime = FormatUtil.formatTime(getActivity(), time);
                        riseAzimuth = FormatUtil.formatAzimuth( AppSettings.getInstance().isTrueNorth()? sunrise.getTrueAzimuth() : sunrise.getMagneticAzimuth());

                        BodyInfo sunset = skyModel.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.Sunset);
                        time.set(sunset.getTime());
                        setTime = FormatUtil.formatTime(getActivity(), time);
                        setAzimuth = FormatUtil.formatAzimuth( AppSettings.getInstance().isTrueNorth()? sunset.getTrueAzimuth() : sunset.getMagneticAzimuth());
                    }
                    break;

                    // Neither event happens, so both time fields show the same "above" text and
                    // both azimuths are blank. The always-below case mirrors this with the "below"
                    // text.
                    case StateAlwaysAbove:{
                        riseAzimuth = "";
                        setAzimuth = "";

                        riseTime = getString(R.string.overlay_value_above);
                        setTime = riseTime;
                    }
                    break;

                    case StateAlwaysBelow:{
                        riseAzimuth = "";
                        setAzimuth = "";

                        riseTime = getString(R.string.overlay_value_below);
                        setTime = riseTime;
                    }
                    break;

                    // Reached for any state not listed above. Both times are null and both
                    // azimuths are empty.
                    default:{
                        riseAzimuth = "";
                        setAzimuth = "";

                        riseTime = null;
                        setTime = riseTime;
                    }
                    break;
                }

                // The views are updated once, after the switch, so each branch must have produced
                // all four values by this point.
                sunRiseAzimuthView.setText(riseAzimuth);
                sunRiseTimeView.setText(riseTime);
                sunSetAzimuthView.setText(setAzimuth);
                sunSetTimeView.setText(setTime);
            }
        });

        return panelView;
    }

    @Override
    public void onResume() {
        // Runs after super.onResume so the indicators match the stored flags when the pane
        // returns.
        super.onResume();
        updateSunIndicators(this.getView());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores both sharedPreferences and key, so a change to any key refreshes all three
        // indicators from AppSettings using this.getView().
        updateSunIndicators(this.getView());
    }

    /**
     * Sets the final colors without animation. The sunset indicator follows isSunRiseSetEnabled because
     * there is no separate sunset flag.
     */
    private void updateSunIndicators(View panelView){

        // Text colors
        final int textColorSun = ContextCompat.getColor(getContext(), R.color.sun_current);
        final int textColorSunrise = ContextCompat.getColor(getContext(), R.color.sun_rise);
        final int textColorSunset = ContextCompat.getColor(getContext(), R.color.sun_set);

        //Indicator gray
        final int backgroundDull = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        // Distinct panels
        final View sunIndicator = panelView.findViewById(R.id.pane_sun_sun_indicator);
        final View sunriseIndicator = panelView.findViewById(R.id.pane_sun_sunrise_indicator);
        final View sunsetIndicator = panelView.findViewById(R.id.pane_sun_sunset_indicator);

        // Each indicator takes either its lit color or the dull gray, depending on one flag.
        // Unlike the click handlers, no animation is started here.
        sunIndicator.setBackgroundColor(
                settings.isSunEnabled()?
                        textColorSun : backgroundDull);

        sunriseIndicator.setBackgroundColor(
                settings.isSunRiseSetEnabled()?
                        textColorSunrise : backgroundDull);

        sunsetIndicator.setBackgroundColor(
                settings.isSunRiseSetEnabled()?
                        textColorSunset : backgroundDull);
    }
}

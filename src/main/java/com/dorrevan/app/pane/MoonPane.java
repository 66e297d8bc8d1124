/*
 * Shows the current moon's azimuth, altitude, illumination and phase image, plus the time, azimuth
 * and illumination at moonrise and at moonset. Three panels toggle moon display preferences.
 * createPaneView inflates the layout and gives each panel a click listener that animates indicator
 * colors and commits display_moon_v2 and display_moonrise_v2. It also installs a sky listener that
 * fills the texts according to the snapshot's rise/set state, and BasePane forwards updates to it
 * only while the pane is resumed. Indicator colors are re-read from AppSettings in onResume and on
 * any preference change, and the moonrise and moonset panels share one setting.
 */
package com.dorrevan.app.pane;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.model.SkySnapshot;
import com.pririlix.sunsurveyorcore.utility.AnimationUtil;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;
import settings.AppSettings;

public class MoonPane extends BasePane {
    private final AppSettings settings = AppSettings.getInstance();

    /**
     * Sets all three indicator colors from AppSettings. The moon indicator follows isMoonEnabled,
     * while the moonrise and moonset indicators both follow isMoonRiseSetEnabled, so those two
     * always show the same state. rootView must be the pane's created view.
     */
    private void updateIndicators(View rootView) {
        int nullShadeColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        int moonColor = ContextCompat.getColor(getContext(), R.color.moon_current);
        int moonriseColor = ContextCompat.getColor(getContext(), R.color.moon_rise);
        int moonsetColor = ContextCompat.getColor(getContext(), R.color.moon_set);

        //indicators
        View moonIndicatorView = rootView.findViewById(R.id.pane_moon_moon_indicator);
        View moonriseIndicatorView = rootView.findViewById(R.id.pane_moon_moonrise_indicator);
        View moonsetIndicatorView = rootView.findViewById(R.id.pane_moon_moonset_indicator);

        moonIndicatorView.setBackgroundColor(settings.isMoonEnabled() ? moonColor : nullShadeColor);
        moonriseIndicatorView.setBackgroundColor(settings.isMoonRiseSetEnabled() ? moonriseColor : nullShadeColor);
        moonsetIndicatorView.setBackgroundColor(settings.isMoonRiseSetEnabled() ? moonsetColor : nullShadeColor);
    }

    @Override
    protected View createPaneView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The colors are looked up once per view creation and captured by the click listeners
        // below, which animate between them and nullShadeColor.
        int nullShadeColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        final int moonColor = ContextCompat.getColor(getContext(), R.color.moon_current);
        final int moonriseColor = ContextCompat.getColor(getContext(), R.color.moon_rise);
        final int moonsetColor = ContextCompat.getColor(getContext(), R.color.moon_set);

        // Inflated without attaching, since the fragment returns the view and the framework adds
        // it to container.
        View superView = inflater.inflate(R.layout.pane_moon, container, false);

        final View moonIndicatorView;
        final View moonriseIndicatorView;
        final View moonsetIndicatorView;

        //click listeners
        final View moonPanelView = superView.findViewById(R.id.pane_moon_moon_panel);
        moonIndicatorView = superView.findViewById(R.id.pane_moon_moon_indicator);

        final View moonrisePanelView = superView.findViewById(R.id.pane_moon_moonrise_panel);
        moonriseIndicatorView = superView.findViewById(R.id.pane_moon_moonrise_indicator);

        final View moonsetPanelView = superView.findViewById(R.id.pane_moon_moonset_panel);
        moonsetIndicatorView = superView.findViewById(R.id.pane_moon_moonset_indicator);

        // A tap on the moon panel checks three cases on the settings as they were before the tap.
        // If moon and rise-set are both off, both are turned on and all three indicators animate.
        // If only the moon is off, just the moon is turned on. Otherwise the moon is on and is
        // turned off, leaving rise-set as it was. Example: moon on and rise-set off reaches the
        // last branch and turns only the moon off.
        moonPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MoonPane.this.settings.isMoonEnabled() && !MoonPane.this.settings.isMoonRiseSetEnabled()){
                    AnimationUtil.animateBackgroundColor(moonIndicatorView, nullShadeColor, moonColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, nullShadeColor, moonriseColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, nullShadeColor, moonsetColor, ANIMATION_DURATION_MS);
                    // Every branch also sets pref_any_non_sun_pane_toggle to true. All keys in one
                    // editor are committed together and synchronously.
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                } else if(!MoonPane.this.settings.isMoonEnabled()) {
                    AnimationUtil.animateBackgroundColor(moonIndicatorView, nullShadeColor, moonColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                } else {
                    AnimationUtil.animateBackgroundColor(moonIndicatorView, moonColor, nullShadeColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moon_v2", false)
                            .commit();
                }
            }
        });

        // Moonrise taps mirror the moon panel but act on the rise-set setting. If both are off,
        // both are turned on. If rise-set is off (so the moon is on), rise-set is turned on and
        // both the rise and set indicators animate. Otherwise rise-set is turned off and the moon
        // setting is left alone. Example: moon off and rise-set on reaches the last branch, and
        // the moon stays off.
        moonrisePanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MoonPane.this.settings.isMoonEnabled() && !MoonPane.this.settings.isMoonRiseSetEnabled()){
                    AnimationUtil.animateBackgroundColor(moonIndicatorView, nullShadeColor, moonColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, nullShadeColor, moonriseColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, nullShadeColor, moonsetColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                } else if(!MoonPane.this.settings.isMoonRiseSetEnabled()) {
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, nullShadeColor, moonriseColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, nullShadeColor, moonsetColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .commit();
                } else {
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, moonriseColor, nullShadeColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, moonsetColor, nullShadeColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", false)
                            .commit();
                }
            }
        });

        // Moonset taps run the same three cases as moonrise taps and write the same
        // display_moonrise_v2 key, so either panel toggles both the rise and set rows.
        moonsetPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MoonPane.this.settings.isMoonEnabled() && !MoonPane.this.settings.isMoonRiseSetEnabled()){
                    AnimationUtil.animateBackgroundColor(moonIndicatorView, nullShadeColor, moonColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, nullShadeColor, moonriseColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, nullShadeColor, moonsetColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                } else if(!MoonPane.this.settings.isMoonRiseSetEnabled()) {
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, nullShadeColor, moonriseColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, nullShadeColor, moonsetColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .commit();
                } else {
                    AnimationUtil.animateBackgroundColor(moonriseIndicatorView, moonriseColor, nullShadeColor, ANIMATION_DURATION_MS);
                    AnimationUtil.animateBackgroundColor(moonsetIndicatorView, moonsetColor, nullShadeColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MoonPane.this.getActivity()).edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", false)
                            .commit();
                }
            }
        });

        //view references - moon
        TextView moonAzimuthTextView = (TextView) superView.findViewById(R.id.moon_pane_moon_azimuth);
        TextView moonAltitudeTextView = (TextView) superView.findViewById(R.id.moon_pane_moon_altitude);
        TextView moonIlluminationTextView = (TextView) superView.findViewById(R.id.moon_pane_moon_illumination);

        //view references - rise
        TextView risingAzimuthTextView = (TextView) superView.findViewById(R.id.moon_pane_rise_azimuth);
        TextView risingTimeTextView = (TextView) superView.findViewById(R.id.moon_pane_rise_time);
        TextView risingIlluminationTextView = (TextView) superView.findViewById(R.id.moon_pane_rise_illumination);

        //view references - set
        TextView settingAzimuthTextView = (TextView) superView.findViewById(R.id.moon_pane_set_azimuth);
        TextView settingTimeTextView = (TextView) superView.findViewById(R.id.moon_pane_set_time);
        TextView settingIlluminationTextView = (TextView) superView.findViewById(R.id.moon_pane_set_illumination);

        final MoonPhaseView moonPhaseView = (MoonPhaseView) superView.findViewById(R.id.pane_moon_moon_img);

        // Installed through setSkyListener, so it runs only from BasePane.onSkyUpdate, after the
        // shared time has been moved into the model's timezone.
        setSkyListener(new SkyModel.ModelListener() {
            @SuppressLint("NewApi")
            @Override
            public void onSkyUpdate(SkyModel model) {
                // The time texts start null and the other four start empty. Each case fills only
                // what applies, and a state that no case matches leaves them that way.
                String riseTimeText = null;
                String setTimeText = null;
                String riseAzText = "";
                String setAzText = "";
                String riseIllumText = "";
                String setIllumText = "";

                SkySnapshot snapshot = model.getState().getSnapshot();

                switch (snapshot.getState()) {
                    // The braces keep moonriseBody, moonsetBody and the StringBuilders declared
                    // here apart from the same names declared without braces in the StateNoRise
                    // and StateNoSet cases. Without the braces they would clash, because all the
                    // cases share the switch's scope.
                    case StateNormal: {
                        BodyInfo moonriseBody = model.getState().getSnapshot().getBody(BodyInfo.BodyType.Moonrise);
                        // The shared time field holds the rise time only until it is formatted,
                        // then is overwritten with the set time below. Each format must therefore
                        // run right after its set.
                        MoonPane.this.time.set(moonriseBody.getTime());
                        riseTimeText = FormatUtil.formatTime(MoonPane.this.getActivity(), MoonPane.this.time).toString();
                        riseAzText = FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? moonriseBody.getTrueAzimuth() : moonriseBody.getMagneticAzimuth());
                        StringBuilder riseIllumSb = new StringBuilder(FormatUtil.formatIllumination(moonriseBody.getIllumination()));
                        // The illumination text gets "-" when the moon is waning and "+" for any
                        // other wax/wane state.
                        riseIllumSb.append(moonriseBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
                        riseIllumText = riseIllumSb.toString();

                        BodyInfo moonsetBody = model.getState().getSnapshot().getBody(BodyInfo.BodyType.Moonset);

                        // Same set-then-format step as the rise above, now for the moonset body.
                        MoonPane.this.time.set(moonsetBody.getTime());
                        setTimeText = FormatUtil.formatTime(MoonPane.this.getActivity(), MoonPane.this.time).toString();
                        setAzText = FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? moonsetBody.getTrueAzimuth() : moonsetBody.getMagneticAzimuth());

                        StringBuilder setIllumSb = new StringBuilder(FormatUtil.formatIllumination(moonsetBody.getIllumination()));
                        setIllumSb.append(moonsetBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
                        setIllumText = setIllumSb.toString();

                        break;
                    }
                    // For always above or always below, both time texts show the same string,
                    // while azimuth and illumination stay empty.
                    case StateAlwaysAbove:
                        riseTimeText = setTimeText = MoonPane.this.getString(R.string.overlay_value_above);
                        break;
                    case StateAlwaysBelow:
                        riseTimeText = setTimeText = MoonPane.this.getString(R.string.overlay_value_below);
                        break;
                    case StateNoRise:
                        // With no rise, the rise row shows the none string with empty azimuth and
                        // illumination, and the set row is filled the same way as in StateNormal.
                        riseTimeText = MoonPane.this.getString(R.string.overlay_value_none);
                        BodyInfo moonsetBody = model.getState().getSnapshot().getBody(BodyInfo.BodyType.Moonset);

                        MoonPane.this.time.set(moonsetBody.getTime());
                        setTimeText = FormatUtil.formatTime(MoonPane.this.getActivity(), MoonPane.this.time).toString();
                        setAzText = FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? moonsetBody.getTrueAzimuth() : moonsetBody.getMagneticAzimuth());

                        StringBuilder setIllumSb = new StringBuilder(FormatUtil.formatIllumination(moonsetBody.getIllumination()));
                        setIllumSb.append(moonsetBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
                        setIllumText = setIllumSb.toString();
                        break;
                    case StateNoSet:
                        // With no set, this is the reverse of StateNoRise: the set row shows the
                        // none string and the rise row is filled.
                        setTimeText = MoonPane.this.getString(R.string.overlay_value_none);
                        BodyInfo moonriseBody = model.getState().getSnapshot().getBody(BodyInfo.BodyType.Moonrise);
                        MoonPane.this.time.set(moonriseBody.getTime());
                        riseTimeText = FormatUtil.formatTime(MoonPane.this.getActivity(), MoonPane.this.time).toString();
                        riseAzText = FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? moonriseBody.getTrueAzimuth() : moonriseBody.getMagneticAzimuth());
                        StringBuilder riseIllumSb = new StringBuilder(FormatUtil.formatIllumination(moonriseBody.getIllumination()));
                        riseIllumSb.append(moonriseBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
                        riseIllumText = riseIllumSb.toString();
                        break;
                }

                // All six views are written on every update, so values from an earlier state are
                // replaced, with empty strings where a case filled nothing.
                risingAzimuthTextView.setText(riseAzText);
                risingTimeTextView.setText(riseTimeText);
                risingIlluminationTextView.setText(riseIllumText);

                settingAzimuthTextView.setText(setAzText);
                settingTimeTextView.setText(setTimeText);
                settingIlluminationTextView.setText(setIllumText);

                // The current-moon row and the phase image are filled from the CurrentMoon body
                // whatever the rise/set state.
                BodyInfo currentMoonBody = model.getState().getSnapshot().getBody(BodyInfo.BodyType.CurrentMoon);
                moonAzimuthTextView.setText(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? currentMoonBody.getTrueAzimuth() : currentMoonBody.getMagneticAzimuth()));
                moonAltitudeTextView.setText(FormatUtil.formatAngle(currentMoonBody.getAltitude()));
                // Uses the same suffix rule as the rise and set rows, so a waning moon's
                // illumination text ends in "-".
                moonIlluminationTextView.setText(
                        new StringBuilder(FormatUtil.formatIllumination(currentMoonBody.getIllumination()))
                                .append(
                                        currentMoonBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+")
                                .toString());

                // Passes the illumination, the draw rotation, whether the moon is waxing, and a
                // flag that is true when altitude is below 0.125, the same call the Milky Way pane
                // makes.
                moonPhaseView.setPhase(
                        currentMoonBody.getIllumination(),
                        currentMoonBody.getDrawRotation(),
                        currentMoonBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing,
                        (currentMoonBody.getAltitude() < 0.125f));
            }

        });

        return superView;
    }

    @Override
    public void onResume() {
        // super.onResume registers the listeners first. The indicators are then redrawn because
        // changes made while paused were not delivered.
        super.onResume();

        View rootView = getView();

        updateIndicators(rootView);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every preference change redraws all three indicators, whatever the key.
        View rootView = getView();

        updateIndicators(rootView);
    }
}

/*
 * Builds a pane with two toggle panels and eight text fields that show the date and day length for
 * the June, December, March and September snapshots of the sky model. Clicking a panel reads the
 * current flag from AppSettings, animates that panel's indicator between the dull color and the
 * panel color, and commits the opposite value to the default shared preferences. A
 * preference-change listener is registered in onResume and removed in onPause. It redraws both
 * indicators without animation through updateSolsticeIndicators, which onResume also calls
 * directly. The sky listener fills the eight text fields on each model update.
 */
package com.dorrevan.app.pane;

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
import settings.AppSettings;

/**
 * Displays solstice / equinox panes
 */
public class SolsticeEquinoxPane extends BasePane {

    /**
     * Created in createPaneView and kept in a field so that onPause unregisters the same instance
     * that onResume registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Read on each click and each indicator refresh, so every toggle branches on the value
     * AppSettings reports at that moment.
     */
    private final AppSettings settings = AppSettings.getInstance();

    /**
     * Inflates the layout without attaching it to the container and wires the click and sky
     * listeners. It also creates the preference listener, which captures panelView so that later
     * refreshes find the indicators in this inflated tree.
     */
    @Override
    protected View createPaneView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Colors
        final int backgroundDull = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        // These colors are resolved once here and captured by the click handlers below.
        // updateSolsticeIndicators resolves the same three colors again on each call.
        final int backgroundJune = ContextCompat.getColor(getContext(), R.color.june_solstice);
        final int backgroundSeptember = ContextCompat.getColor(getContext(), R.color.september_equinox);

        // View
        final View panelView = inflater.inflate(R.layout.pane_solstice_equinox,
                container, false);

        // Panel
        final View juneSolsticePanelView = panelView.findViewById(R.id.pane_se_solstice_panel);
        // The indicators are separate child views from the clickable panels. Only an indicator's
        // background is animated; the panel itself is not restyled.
        final View juneIndicator = panelView.findViewById(R.id.pane_se_solstice_indicator);
        final View septemberEquinoxPanelView = panelView.findViewById(R.id.pane_se_equinox_panel);
        final View septemberIndicator = panelView.findViewById(R.id.pane_se_equinox_indicator);

        // Listener
        juneSolsticePanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the stored flag rather than on the indicator's current color, so the
                // animation's start color assumes the indicator already matches the flag. The else
                // branch runs when the solstice is enabled and turns it off.
                if( ! settings.isSolsticeEnabled() ) {
                    AnimationUtil.animateBackgroundColor(juneIndicator, backgroundDull, backgroundJune, ANIMATION_DURATION_MS);
                    // Both branches set pref_any_non_sun_pane_toggle to true, so switching on or
                    // off records the same marker. commit() writes synchronously and notifies
                    // registered change listeners, so while the pane is resumed the preference
                    // listener also redraws the indicators.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_solstice_june_v2", true)
                            .commit();
                }
                else{
                    // Reverse animation from the June color back to dull, paired with writing
                    // false.
                    AnimationUtil.animateBackgroundColor(juneIndicator, backgroundJune, backgroundDull, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_solstice_june_v2", false)
                            .commit();
                }
            }
        });

        // This panel uses the September views and color but reads isEquinoxEnabled and writes
        // display_equinox_march_v2. updateSolsticeIndicators reads the same flag, so the check,
        // the key and the indicator lookup must change together.
        septemberEquinoxPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as the June panel: off becomes on with a dull-to-September
                // animation, and on becomes off with the reverse animation.
                if( ! settings.isEquinoxEnabled() ) {
                    AnimationUtil.animateBackgroundColor(septemberIndicator, backgroundDull, backgroundSeptember, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_equinox_march_v2", true)
                            .commit();
                }
                else{
                    AnimationUtil.animateBackgroundColor(septemberIndicator, backgroundSeptember, backgroundDull, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_equinox_march_v2", false)
                            .commit();
                }
            }
        });

        // Views
        final TextView juneDate = (TextView) panelView.findViewById(R.id.pane_solstice_june_date);
        final TextView juneLength = (TextView) panelView.findViewById(R.id.pane_solstice_june_length);
        final TextView decemberDate = (TextView) panelView.findViewById(R.id.pane_solstice_december_date);
        final TextView decemberLength = (TextView) panelView.findViewById(R.id.pane_solstice_december_length);
        final TextView marchDate = (TextView) panelView.findViewById(R.id.pane_solstice_march_date);
        final TextView marchLength = (TextView) panelView.findViewById(R.id.pane_solstice_march_length);
        final TextView septemberDate = (TextView) panelView.findViewById(R.id.pane_solstice_september_date);
        final TextView septemberLength = (TextView) panelView.findViewById(R.id.pane_solstice_september_length);

        // Configure listener
        setSkyListener(new SkyModel.ModelListener() {
            // Called with the model on each update. Each season block reads its snapshot's sunrise
            // and sunset bodies, and formatDayLength receives both times together with the
            // snapshot state.
            @Override
            public void onSkyUpdate(SkyModel skyModel) {

                // June
                final SkySnapshot juneSnapshot = skyModel.getSnapshots().getJune();
                final BodyInfo juneSunrise = juneSnapshot.getBody(BodyInfo.BodyType.Sunrise);
                final BodyInfo juneSunset = juneSnapshot.getBody(BodyInfo.BodyType.Sunset);
                // The shared time field is reused for all four dates. Each block sets it and
                // formats it before the next block sets it again, so every set must stay directly
                // followed by its formatDate call.
                time.set(skyModel.getJuneTime());
                juneDate.setText(FormatUtil.formatDate(getActivity(), time));
                juneLength.setText(FormatUtil.formatDayLength(juneSunrise.getTime(),
                        juneSunset.getTime(), juneSnapshot.getState()));

                // December
                final SkySnapshot winterSnapshot = skyModel.getSnapshots().getDecember();
                final BodyInfo winterSunrise = winterSnapshot.getBody(BodyInfo.BodyType.Sunrise);
                final BodyInfo winterSunset = winterSnapshot.getBody(BodyInfo.BodyType.Sunset);
                time.set(skyModel.getDecemberTime());
                decemberDate.setText(FormatUtil.formatDate(getActivity(), time));
                decemberLength.setText(FormatUtil.formatDayLength(winterSunrise.getTime(),
                        winterSunset.getTime(), winterSnapshot.getState()));

                // March
                final SkySnapshot marchSnapshot = skyModel.getSnapshots().getMarch();
                final BodyInfo marchSunrise = marchSnapshot.getBody(BodyInfo.BodyType.Sunrise);
                final BodyInfo marchSunset = marchSnapshot.getBody(BodyInfo.BodyType.Sunset);
                // March and September follow the June and December pattern exactly, each using its
                // own snapshot and its own model time.
                time.set(skyModel.getMarchTime());
                marchDate.setText(FormatUtil.formatDate(getActivity(), time));
                marchLength.setText(FormatUtil.formatDayLength(marchSunrise.getTime(),
                        marchSunset.getTime(), marchSnapshot.getState()));

                // September
                final SkySnapshot septemberSnapshot = skyModel.getSnapshots().getSeptember();
                final BodyInfo septemberSunrise = septemberSnapshot.getBody(BodyInfo.BodyType.Sunrise);
                final BodyInfo septemberSunset = septemberSnapshot.getBody(BodyInfo.BodyType.Sunset);
                time.set(skyModel.getSeptemberTime());
                septemberDate.setText(FormatUtil.formatDate(getActivity(), time));
                septemberLength.setText(FormatUtil.formatDayLength(septemberSunrise.getTime(),
                        septemberSunset.getTime(), septemberSnapshot.getState()));
            }
        });

        // Preferences listener
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Ignores both sharedPreferences and key, so a change to any key in the default
                // preferences redraws both indicators.
                updateSolsticeIndicators(panelView);
            }
        };

        // The click listeners and the sky listener are already attached, so the returned view is
        // fully wired.
        return panelView;

    }

    /**
     * Sets both indicator colors directly from AppSettings, with no animation. It looks the
     * indicators up again inside the given view, so it needs the inflated pane view rather than
     * the container.
     */
    private void updateSolsticeIndicators(View panelView){

        final int backgroundDull = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        final int backgroundJune = ContextCompat.getColor(getContext(), R.color.june_solstice);
        final int backgroundSeptember = ContextCompat.getColor(getContext(), R.color.september_equinox);

        // Indicators
        final View juneIndicator = panelView.findViewById(R.id.pane_se_solstice_indicator);
        final View septemberIndicator = panelView.findViewById(R.id.pane_se_equinox_indicator);

        // Set indicators
        juneIndicator.setBackgroundColor(settings.isSolsticeEnabled() ?
                backgroundJune : backgroundDull);
        // The September indicator follows isEquinoxEnabled, which is the same flag its click
        // handler checks.
        septemberIndicator.setBackgroundColor(settings.isEquinoxEnabled()  ?
                backgroundSeptember : backgroundDull);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring onResume. Changes made while the pane is
        // paused therefore do not reach the listener and are picked up on resume.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers the instance built in createPaneView, so createPaneView must have run before
        // the pane resumes.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        super.onResume();
        // Runs after registration and after super.onResume, so the indicators reflect any change
        // made while paused, when the listener was unregistered.
        updateSolsticeIndicators(this.getView());
    }
}

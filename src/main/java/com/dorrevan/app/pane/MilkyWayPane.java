/*
 * Shows the Milky Way center's azimuth, altitude and visibility window, the highest body's
 * altitude and azimuth, and the moon phase, and lets a tap toggle the display_milky_way
 * preference. createPaneView inflates the layout, wires the toggle, and installs a sky listener
 * that BasePane calls only while the pane is resumed. Each update fills the texts at once, dims
 * the image when viewing conditions fail, and reschedules a delayed task that also writes the
 * max-altitude text. The indicator color is re-read from AppSettings in onResume and on every
 * preference change.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.ModelUpdates;
import com.pririlix.sunsurveyorcore.model.RiseSetState;
import com.pririlix.sunsurveyorcore.model.SkySnapshot;
import com.pririlix.sunsurveyorcore.model.SunDetails;
import com.pririlix.sunsurveyorcore.utility.AnimationUtil;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;
import settings.AppSettings;

import java.util.List;

public class MilkyWayPane extends BasePane {
    private final AppSettings settings = AppSettings.getInstance();

    //used to delay updates to the max altitude text
    private Handler handler = new Handler();
    /**
     * Kept as a field so that the sky listener and the delayed update callback both write the same
     * view; each of them sets the max-altitude text.
     */
    private TextView maxAltitudeView = null;

    /**
     * Only StateNormal produces a "rise - set" range. StateAlwaysBelow gets its own text,
     * and every other state shows the "none" string. The shared time field is reused, so the rise
     * text must be formatted before the field is overwritten with the set time.
     */
    private String formatRiseSetRange(SunDetails sunDetails) {
        String rs;

        switch (sunDetails.getRiseSetState()) {
            case StateNormal:
                time.set(sunDetails.getRiseTime());
                rs = FormatUtil.formatTime(getActivity(), time).toString();
                time.set(sunDetails.getSetTime());
                rs = rs + " - " + FormatUtil.formatTime(getActivity(), time).toString();
                break;
            case StateAlwaysBelow:
                rs = getString(R.string.sun_state_always_below);
                break;
            default:
                rs = getString(R.string.details_none);
                break;
        }

        return rs;
    }

    /**
     * Colors the indicator from the current isMilkyWayEnabled setting. rootView comes from
     * getView, so this needs the view that createPaneView returned to exist.
     */
    private void updateIndicator(View rootView) {
        int shadeColor = ContextCompat.getColor(getContext(), R.color.milky_way_center);
        int nullShadeColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        //indicator
        View indicatorView = rootView.findViewById(R.id.pane_milky_way_indicator);
        indicatorView.setBackgroundColor(settings.isMilkyWayEnabled() ? shadeColor : nullShadeColor);
    }

    @Override
    protected View createPaneView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        int shadeColor = ContextCompat.getColor(getContext(), R.color.milky_way_center);
        int nullShadeColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        View superView = inflater.inflate(R.layout.pane_milky_way, container, false);

        //click listener
        final View panelView = superView.findViewById(R.id.pane_milky_way_img_panel);
        final View indicatorView = superView.findViewById(R.id.pane_milky_way_indicator);

        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the setting as it was before the tap. When it is off, the
                // indicator animates toward the Milky Way color and true is stored; when it is on,
                // the indicator animates back and false is stored. Both branches also set
                // pref_any_non_sun_pane_toggle to true, and commit writes the edit synchronously.
                if (!MilkyWayPane.this.settings.isMilkyWayEnabled()) {
                    AnimationUtil.animateBackgroundColor(indicatorView, nullShadeColor, shadeColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MilkyWayPane.this.getActivity()).edit()
                            .putBoolean("display_milky_way", true)
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .commit();
                } else {
                    AnimationUtil.animateBackgroundColor(indicatorView, shadeColor, nullShadeColor, ANIMATION_DURATION_MS);
                    PreferenceManager.getDefaultSharedPreferences(MilkyWayPane.this.getActivity()).edit()
                            .putBoolean("display_milky_way", false)
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .commit();
                }
            }
        });

        //view references
        TextView bodyAzimuthView = (TextView) superView.findViewById(R.id.milky_way_center_azimuth);
        TextView bodyAltitudeView = (TextView) superView.findViewById(R.id.milky_way_center_altitude);
        ImageView milkyWayImageView = (ImageView) superView.findViewById(R.id.milky_way_img);
        MoonPhaseView moonPhaseView = (MoonPhaseView) superView.findViewById(R.id.milky_way_moon_img);

        TextView riseSetRangeView = (TextView) superView.findViewById(R.id.milky_way_center_visibility_time);
        maxAltitudeView = (TextView) superView.findViewById(R.id.milky_way_max_altitude);

        // Runs on the handler after the post at the end of the sky listener. It picks the true or
        // magnetic azimuth from the north setting as it stands when the callback runs.
        final ModelUpdates.DelayedUpdate delayedUpdateTask = new ModelUpdates.DelayedUpdate(new ModelUpdates.DelayedUpdate.DelayedUpdateCallback() {
            @Override
            public void update(float altitude, float magneticAzimuth, float trueAzimuth) {
                String milkyWayMaxText = FormatUtil.formatAngle(altitude) + " @ " +
                        FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? trueAzimuth : magneticAzimuth);
                maxAltitudeView.setText(milkyWayMaxText);
            }
        });

        setSkyListener(model -> {
            SunDetails details = model.getState().getSkyData().getSun();
            List<BodyInfo> bodies = model.getState().getSkyData().getBodies();
            // Starts below any float, so the first body always replaces it. The strict less-than
            // keeps the earlier body on ties: altitudes 10, 30, 30 select the second body. The
            // azimuth is taken with the north setting read at that moment.
            float maxAltitude = -Float.MAX_VALUE;
            float maxAltitudeAzimuth = 0f;

            for(BodyInfo body : bodies) {
                if(maxAltitude < body.getAltitude()) {
                    maxAltitude = body.getAltitude();
                    maxAltitudeAzimuth = AppSettings.getInstance().isTrueNorth()
                            ? body.getTrueAzimuth()
                            : body.getMagneticAzimuth();
                }
            }

            // The first body in the list is treated as the Milky Way center. The loop above also
            // covers it, so the max may come from it or from any other body.
            BodyInfo milkyWay = bodies.get(0);
            milkyWayImageView.setRotation(details.getRotation());
            bodyAzimuthView.setText(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? milkyWay.getTrueAzimuth() : milkyWay.getMagneticAzimuth()));
            bodyAltitudeView.setText(FormatUtil.formatAngle(milkyWay.getAltitude()));
            // formatRiseSetRange overwrites the shared time field with the rise and then the set
            // time.
            riseSetRangeView.setText(formatRiseSetRange(details));

            SkySnapshot snapshot = model.getState().getSnapshot();

            BodyInfo currentMoonBody = snapshot.getBody(BodyInfo.BodyType.CurrentMoon);

            maxAltitudeView.setText(FormatUtil.formatAngle(maxAltitude) + " @ " +
                    FormatUtil.formatAzimuth(maxAltitudeAzimuth));

            // The last argument is true when the moon's altitude is below 0.125.
            moonPhaseView.setPhase(
                    currentMoonBody.getIllumination(),
                    currentMoonBody.getDrawRotation(),
                    currentMoonBody.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing,
                    (currentMoonBody.getAltitude() < 0.125f));

            // Nice display of milky way is dependent on when it's available and when it's not
            // dark enough to be diminished by the light of the moon.
            if(!(details.getRiseSetState() == RiseSetState.StateNormal &&
                    model.getTimeMillis() >= details.getRiseTime() && model.getTimeMillis() <= details.getSetTime()) ||
                    milkyWay.getAltitude() < -0.56666666F ||
                    (currentMoonBody.getAltitude() > 0 && currentMoonBody.getIllumination() > 0.035)) {
                // Dimmed unless all three of these hold. First, the SunDetails rise-set state is
                // StateNormal and the model time lies from rise to set inclusive. Second, the
                // Milky Way altitude is at least -0.56666666. Third, the moon is not both above 0
                // altitude and over 0.035 illumination. For example, a moon at altitude 10 with
                // illumination 0.5 dims the image even inside the window.
                milkyWayImageView.setColorFilter(BasePane.SHADE_STRONG);
            } else {
                // A null filter shows the image undimmed.
                milkyWayImageView.setColorFilter(null);
            }

            // Removing first leaves at most one pending delayed update. Updates that arrive less
            // than 32 ms apart keep pushing the callback back until they pause.
            handler.removeCallbacks(delayedUpdateTask);
            handler.postDelayed(delayedUpdateTask, 32);
        });

        return superView;
    }

    @Override
    public void onResume() {
        super.onResume();

        View rootView = getView();

        // super.onResume registers the listeners first. The indicator is then redrawn because
        // preference changes made while paused arrived with no listener registered.
        updateIndicator(rootView);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change redraws the indicator; the key is not checked.
        View rootView = getView();

        updateIndicator(rootView);
    }
}

/*
 * Shows the length of the sun's shadow for an object of editable height, together with the shadow
 * ratio taken from the sky model. Heights are held and stored in meters and converted to feet only
 * for display when the unit system is imperial. The sky listener recomputes the length on each
 * update. The edit button opens a height dialog whose result arrives through the event bus while
 * the pane is resumed. The height is saved to shared preferences on each edit and on pause, and
 * read back on resume.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.app.dialog.ActivityDialogs;
import com.dorrevan.app.services.EventBus;
import settings.AppSettings;
import settings.SettingsValues;

public class ShadowFragment extends BasePane implements EventBus.AppEventListener {
    private static final float METERS_TO_FEET = 3.28084F;

    /**
     * Object height in meters; it is 10 until onResume loads the stored value.
     */
    private float objectHeight = 10.0f;
    /**
     * The sun's shadow ratio: shadow length is this times objectHeight. It is
     * 0 until the first model change.
     */
    private float shadowRatio = 0;

    /**
     * Takes meters; for example a length of 5.0 is formatted as meters for metric, or converted to
     * 16.4042 and formatted as feet otherwise.
     */
    private static String formatShadowLength(double length) {
        if (AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.METRIC) {
            return FormatUtil.formatMeters(length);
        } else {
            return FormatUtil.formatFeet(length * METERS_TO_FEET);
        }
    }

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.pane_shadow, container, false);
        final ImageButton editBtn = v.findViewById(R.id.pane_shadow_edit_button);
        final TextView shadowLength = v.findViewById(R.id.pane_shadow_shadow_length);

        editBtn.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityDialogs.showObjectHeightDialog(getActivity(), objectHeight);
            }
        });

        setSkyListener(new SkyModel.ModelListener() {
            @Override
            public void onSkyUpdate(SkyModel skyModel) {
                BodyInfo sun = skyModel.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.CurrentSun);
                // Shadow length is the ratio times the height; with a ratio of 1.5 and a height of
                // 10 m it shows 15 m followed by the ratio.
                shadowRatio = (float) sun.getShadowRatio();
                shadowLength.setText(formatShadowLength(shadowRatio * objectHeight) + " (" + FormatUtil.formatShadowRatio(shadowRatio) + ")");
            }
        });

        return v;
    }

    @Override
    public void onEventReceived(EventBus.AppEvent event, Object data) {
        // Needs the view to exist, which holds while subscribed between onResume and onPause; only
        // height edits are handled.
        TextView objHeight = (TextView) getView().findViewById(R.id.pane_shadow_object_height);
        TextView shadowLength = (TextView) getView().findViewById(R.id.pane_shadow_shadow_length);

        switch (event) {
            case OBJECT_HEIGHT_EDIT:
                ActivityDialogs.ObjectHeightResult result = (ActivityDialogs.ObjectHeightResult) data;
                objectHeight = result.getHeight();
                objHeight.setText(AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.IMPERIAL ?
                        FormatUtil.formatFeet(objectHeight * METERS_TO_FEET) :
                        FormatUtil.formatMeters(objectHeight));
                shadowLength.setText(formatShadowLength(shadowRatio * objectHeight) + " (" + FormatUtil.formatShadowRatio(shadowRatio) + ")");
                // Persisted at once, in meters, under the same key that onResume reads.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("shadow_object_height_meters_key", objectHeight).commit();

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes first, so no height event reaches the pane after it pauses, then saves the
        // current height.
        EventBus.getInstance().unsubscribe(this);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putFloat("shadow_object_height_meters_key", objectHeight)
                .commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().subscribe(this);

        TextView objHeight = (TextView) getView().findViewById(R.id.pane_shadow_object_height);
        TextView shadowLength = (TextView) getView().findViewById(R.id.pane_shadow_shadow_length);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The first run seeds the key with 10 m for metric or 3.048 m otherwise, which displays as
        // 10 ft (3.048 × 3.28084 ≈ 10.0).
        if (!prefs.contains("shadow_object_height_meters_key")) {
            prefs.edit()
                    .putFloat("shadow_object_height_meters_key", AppSettings.getInstance().getUnitSystem()
                            == SettingsValues.UnitSystem.METRIC ? 10 : 3.048f)
                    .commit();
        }

        objectHeight = prefs.getFloat("shadow_object_height_meters_key", 10.0f);

        objHeight.setText(AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.IMPERIAL ?
                FormatUtil.formatFeet(objectHeight * METERS_TO_FEET) :
                FormatUtil.formatMeters(objectHeight));

        // Recomputed with the loaded height; before the first sky update the ratio is 0, so the
        // length shows as 0.
        shadowLength.setText(formatShadowLength(shadowRatio * objectHeight) + " (" + FormatUtil.formatShadowRatio(shadowRatio) + ")");
    }
}

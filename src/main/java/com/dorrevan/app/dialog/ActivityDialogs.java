/*
 * Static builders for the main screen's dialogs. Answers go out on the EventBus singleton as an
 * event plus a result object, or through the TimeBroker for the picked time, so the screen that
 * opened a dialog gets nothing back directly. Heights and altitudes are shown and typed in the
 * user's unit system, but they are always posted in meters: each builder reads the imperial or
 * metric choice from AppSettings at the moment it opens, and divides the typed value by the
 * matching factor.
 */
package com.dorrevan.app.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.dorrevan.app.module.map.MapViewFragment;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.TimeBroker;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.widget.DateTimePicker;

import settings.AppSettings;
import settings.SettingsValues;

import java.util.Calendar;

/**
 * Dialogs opened from the main screen; their answers go out on the EventBus (the picked time
 * through the TimeBroker).
 */
public class ActivityDialogs {
    /**
     * Feet per meter: multiplying meters by this shows feet, and dividing typed feet by it gives
     * meters back.
     */
    private static final float METERS_TO_FEET = 3.28084F;

    public static class ObjectHeightResult {
        private final float height;

        ObjectHeightResult(float heightMeters) {
            this.height = heightMeters;
        }

        /** Meters. */
        public float getHeight() {
            return height;
        }
    }

    /**
     * Edits an object height shown in the user's units; OK posts OBJECT_HEIGHT_EDIT with the
     * height in meters.
     */
    public static void showObjectHeightDialog(Activity activity, float currentHeightMeters) {
        // The factor is 1 in metric, so the same multiply and divide steps pass meters through
        // unchanged.
        final float factor = AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.IMPERIAL ? METERS_TO_FEET : 1f;
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Rounds the shown value to two decimals. For example, 10 m in imperial is 10 × 3.28084 =
        // 32.8084, then × 100 = 3280.84, which rounds to 3281, and / 100 gives 32.81.
        input.setText(String.valueOf(Math.round(currentHeightMeters * factor * 100) / 100f));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pane_label_object_height)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A blank or unreadable entry throws NumberFormatException, which is
                    // swallowed, so OK then posts nothing. A typed 32.81 posts 32.81 / 3.28084 ≈
                    // 10.0003 m.
                    try {
                        EventBus.getInstance().post(EventBus.AppEvent.OBJECT_HEIGHT_EDIT,
                                new ObjectHeightResult(Float.parseFloat(input.getText().toString()) / factor));
                    } catch (NumberFormatException ignored) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Location is off or not allowed, so the location is no longer tracked. */
    public static void showLocationDeniedDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_location_denied)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showSearchUnavailableDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_search_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Date and time picker set to the time, in the time's zone, opening on the date page or on the
     * time page; OK sends the chosen time through the TimeBroker.
     */
    public static void showTimePicker(Activity activity, final Time time, boolean showDate) {
        final DateTimePicker picker = new DateTimePicker(activity);
        picker.setDate(time.year, time.month, time.monthDay);
        picker.setHourMinute(time.hour, time.minute);
        picker.set24HourView(DateFormat.is24HourFormat(activity));
        // Simulates a tap on the picker's switch button so that it opens on the time page rather
        // than the date page.
        if (!showDate) {
            picker.findViewById(R.id.SwitchToTime).performClick();
        }
        new AlertDialog.Builder(activity)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Commits what the picker's fields hold before they are read back through
                    // getCalendarField.
                    picker.applyPickerValues();
                    // The new Time uses the zone of the time given, so the picked fields are read
                    // as wall time in that zone and not in the device's zone.
                    Time chosen = new Time(time.timezone);
                    // Time.set takes second, minute, hour, day, month, year in that order; the
                    // seconds are set to 0.
                    chosen.set(0, picker.getCalendarField(Calendar.MINUTE), picker.getCalendarField(Calendar.HOUR_OF_DAY),
                            picker.getCalendarField(Calendar.DAY_OF_MONTH), picker.getCalendarField(Calendar.MONTH),
                            picker.getCalendarField(Calendar.YEAR));
                    // Passing false makes toMillis go by the Time's daylight-saving field rather
                    // than ignoring daylight saving.
                    TimeBroker.getInstance().setTimeMillis(chosen.toMillis(false));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The observer and target altitudes as edited in the map's altitude dialog, in meters. A value
     * left blank, or a cancelled dialog, carries none.
     */
    public static class AltitudeDialogResult {
        /**
         * False for a cancelled dialog, which makes both has... methods return false whatever the
         * stored altitudes are.
         */
        private final boolean confirmed;
        private final double observerAltitude;
        private final double targetAltitude;

        AltitudeDialogResult(boolean confirmed, double observerMeters, double targetMeters) {
            this.confirmed = confirmed;
            observerAltitude = observerMeters;
            targetAltitude = targetMeters;
        }

        public boolean hasObserverAltitude() {
            // An altitude counts only if the dialog was confirmed and the field parsed. NaN marks
            // a blank or unreadable field, so a confirmed dialog can carry one altitude and not
            // the other.
            return confirmed && !Double.isNaN(observerAltitude);
        }

        public boolean hasTargetAltitude() {
            return confirmed && !Double.isNaN(targetAltitude);
        }

        public double getObserverAltitude() {
            return observerAltitude;
        }

        public double getTargetAltitude() {
            return targetAltitude;
        }
    }

    /**
     * Edits the observer and target altitudes, given and typed in the user's units; OK and Cancel
     * both post ELEVATION_EDIT with an AltitudeDialogResult.
     */
    public static void showAltitudeDialog(Activity activity, String observerAltitude, String targetAltitude) {
        // Same unit choice as the object-height dialog. The given strings are put into the fields
        // as they are, so callers pass them already in the user's units.
        final float factor = AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.IMPERIAL ? METERS_TO_FEET : 1f;
        final EditText observer = altitudeField(activity, R.string.map_altitude_observer, observerAltitude);
        final EditText target = altitudeField(activity, R.string.map_altitude_target, targetAltitude);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(observer);
        fields.addView(target);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.map_altitude_title)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> EventBus.getInstance().post(EventBus.AppEvent.ELEVATION_EDIT,
                        new AltitudeDialogResult(true, meters(observer, factor), meters(target, factor))))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> EventBus.getInstance().post(EventBus.AppEvent.ELEVATION_EDIT,
                        new AltitudeDialogResult(false, Double.NaN, Double.NaN)))
                .show();
    }

    private static EditText altitudeField(Activity activity, int hint, String value) {
        EditText field = new EditText(activity);
        // Unlike the object-height field, this one also allows a sign, because altitudes may be
        // negative.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setHint(hint);
        field.setText(value);
        return field;
    }

    /** NaN for a blank or unreadable field. */
    private static double meters(EditText field, float factor) {
        try {
            // Converts typed feet to meters in imperial, e.g. 100 / 3.28084 ≈ 30.48 m; in metric
            // the value is unchanged.
            return Double.parseDouble(field.getText().toString()) / factor;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Chooses the map type; the map follows the map_type setting as it changes. */
    public static void showMapInfoDialog(final Activity activity) {
        // Parallel to the entries array: the index the user taps picks the value that is stored.
        final String[] values = activity.getResources().getStringArray(R.array.preference_map_type_values);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.preference_title_map_type)
                .setSingleChoiceItems(R.array.preference_map_type_entries, MapViewFragment.mapTypeIndex(AppSettings.getInstance().getMapType()), (dialog, which) -> {
                    // Only writes the preference and closes the dialog; changing the map is left
                    // to whoever follows the map_type setting.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("map_type", values[which]).apply();
                    dialog.dismiss();
                })
                .show();
    }
}

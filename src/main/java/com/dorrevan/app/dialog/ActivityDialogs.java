package com.dorrevan.app.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.TimeBroker;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.widget.DateTimePicker;

import settings.AppSettings;
import settings.SettingsValues;

import java.util.Calendar;

/**
 * Dialogs opened from the main screen; their answers go out on the EventBus.
 */
public class ActivityDialogs {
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
        final float factor = AppSettings.getInstance().getUnitSystem() == SettingsValues.UnitSystem.IMPERIAL ? METERS_TO_FEET : 1f;
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(String.valueOf(Math.round(currentHeightMeters * factor * 100) / 100f));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pane_label_object_height)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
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
        if (!showDate) {
            picker.findViewById(R.id.SwitchToTime).performClick();
        }
        new AlertDialog.Builder(activity)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    picker.applyPickerValues();
                    Time chosen = new Time(time.timezone);
                    chosen.set(0, picker.getCalendarField(Calendar.MINUTE), picker.getCalendarField(Calendar.HOUR_OF_DAY),
                            picker.getCalendarField(Calendar.DAY_OF_MONTH), picker.getCalendarField(Calendar.MONTH),
                            picker.getCalendarField(Calendar.YEAR));
                    TimeBroker.getInstance().setTimeMillis(chosen.toMillis(false));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

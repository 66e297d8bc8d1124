package com.dorrevan.app.dialog;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorrevan.app.services.EventBus;
import com.pririlix.dorrevan.R;

import settings.AppSettings;
import settings.SettingsValues;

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
}

package com.dorrevan.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dorrevan.app.widget.WidgetScheduler;

// Opens the location source settings from the no-location dialog.
class LocationCapabilityRequester$1 implements DialogInterface.OnClickListener {
    final LocationCapabilityRequester activity;

    LocationCapabilityRequester$1(LocationCapabilityRequester locationCapabilityRequester) {
        this.activity = locationCapabilityRequester;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Display the Location Settings screen immediately
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen is started before finishing so the user lands there. Updates are
        // scheduled with 30 here, versus 1 when location is already available.
        activity.startActivity(viewIntent);
        WidgetScheduler.scheduleUpdates(activity, 30);

        // We can now finish this thing.
        activity.finish();
    }
}

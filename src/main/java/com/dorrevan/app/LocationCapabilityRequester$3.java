package com.dorrevan.app;

import android.content.Context;
import android.content.DialogInterface;

import com.pririlix.sunsurveyorcore.util.SettingsUtil;

class LocationCapabilityRequester$3 implements DialogInterface.OnClickListener {
    final LocationCapabilityRequester activity;

    LocationCapabilityRequester$3(LocationCapabilityRequester locationCapabilityRequester) {
        this.activity = locationCapabilityRequester;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Display the App Permissions screen immediately
        SettingsUtil.openAppSettings((Context) activity);

        // We can now finish this thing.
        activity.finish();
    }
}

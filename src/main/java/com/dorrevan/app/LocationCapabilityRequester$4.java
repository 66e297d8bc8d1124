package com.dorrevan.app;

import android.content.DialogInterface;

class LocationCapabilityRequester$4 implements DialogInterface.OnClickListener {
    final LocationCapabilityRequester activity;

    LocationCapabilityRequester$4(LocationCapabilityRequester locationCapabilityRequester) {
        this.activity = locationCapabilityRequester;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closing ends the flow. The denied flag is already cleared, so the next launch requests
        // permission again.
        dialog.cancel();
        activity.finish();
    }
}

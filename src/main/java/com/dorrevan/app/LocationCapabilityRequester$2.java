package com.dorrevan.app;

import android.content.DialogInterface;

class LocationCapabilityRequester$2 implements DialogInterface.OnClickListener {
    final LocationCapabilityRequester activity;

    LocationCapabilityRequester$2(LocationCapabilityRequester locationCapabilityRequester) {
        this.activity = locationCapabilityRequester;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK only dismisses and closes; no widget update is scheduled on this path.
        dialog.cancel();
        activity.finish();
    }
}

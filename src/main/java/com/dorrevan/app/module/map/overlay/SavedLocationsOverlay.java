package com.dorrevan.app.module.map.overlay;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.storage.StorageException;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.storage.SurveyStorage;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import logging.AppLog;

/**
 * Markers for the saved locations and for the device's own location. Each marker carries its
 * altitude (meters) as its tag.
 */
public class SavedLocationsOverlay {
    private static final String SAVED_LOCATIONS_DIR = "/Android/data/com.pririlix.dorrevan/files";

    private final String myLocationTitle;
    private final List<Marker> savedMarkers = new ArrayList<Marker>();
    private Marker myLocationMarker;
    private LatLng myLocation;
    private String myLocationSnippet;
    private double myLocationAltitude = Double.NaN;
    private boolean myLocationShown = true;

    public SavedLocationsOverlay(Context context) {
        myLocationTitle = context.getString(R.string.map_my_location);
    }

    /** Replaces the saved-location markers (none unless show) and puts back the own-location marker. */
    public void loadSavedLocations(Context context, GoogleMap map, boolean show) {
        for (Marker marker : savedMarkers) {
            marker.remove();
        }
        savedMarkers.clear();
        if (show) {
            try {
                for (SurveyItem item : SurveyStorage.getSurveyItems(SAVED_LOCATIONS_DIR)) {
                    Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(item.latitude, item.longitude)).title(item.name).snippet(item.notes));
                    marker.setTag(item.altitude);
                    savedMarkers.add(marker);
                }
            } catch (StorageException e) {
                AppLog.log("SavedLocationsOverlay.loadSavedLocations(): " + e);
            }
        }
        showMyLocation(map, myLocationShown);
    }

    /** Where the device was last found, or null. */
    public LatLng getMyLocationPosition() {
        return myLocation;
    }

    public void setMyLocationAltitude(GoogleMap map, Double altitude, boolean show) {
        myLocationAltitude = altitude;
        showMyLocation(map, show);
    }

    /** A new fix; the map may still be missing, then the marker follows with the next load. */
    public void updateMyLocation(GoogleMap map, LatLng location, float accuracy, double altitude, boolean show) {
        myLocation = location;
        myLocationSnippet = "\u00b1" + FormatUtil.formatMetricDistance(accuracy);
        myLocationAltitude = altitude;
        showMyLocation(map, show);
    }

    /** Puts the own-location marker on the map afresh. */
    private void showMyLocation(GoogleMap map, boolean show) {
        myLocationShown = show;
        if (map == null || myLocation == null) {
            return;
        }
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        myLocationMarker = map.addMarker(new MarkerOptions().position(myLocation).title(myLocationTitle).snippet(myLocationSnippet));
        myLocationMarker.setTag(myLocationAltitude);
        myLocationMarker.setVisible(show);
    }

    /** NaN when the marker carries none. */
    public double getMarkerAltitude(Marker marker) {
        return marker.getTag() instanceof Double ? (Double) marker.getTag() : Double.NaN;
    }

    public void setMyLocationVisible(boolean visible) {
        myLocationShown = visible;
        if (myLocationMarker != null) {
            myLocationMarker.setVisible(visible);
        }
    }
}

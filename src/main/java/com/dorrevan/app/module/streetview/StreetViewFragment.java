/*
 * Keeps a Street View panorama and the app's shared location in step both ways. The layout hosts a
 * child panorama fragment whose async callback stores the panorama. A location published through
 * LocationBroker moves the panorama through show, and a walk inside the panorama is published back
 * to the broker. The position field is shared by both directions so the panorama's own reaction to
 * setPosition is not sent back as a move. The fragment listens to the broker only between onResume
 * and onPause.
 */
package com.dorrevan.app.module.streetview;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorrevan.app.services.LocationBroker;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.pririlix.dorrevan.R;

import geo.GeoUtils;

/**
 * Street View mode: the panorama at the app's location. Where the user walks in the panorama
 * becomes the app's location, published as STREET_VIEW_MOVE.
 */
public class StreetViewFragment extends Fragment implements LocationBroker.Listener, OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    private StreetViewPanorama panorama;
    /** The place last shown or published; a panorama change to it is no move. */
    private LatLng position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streetview, container, false);
        SupportStreetViewPanoramaFragment panoramaFragment = SupportStreetViewPanoramaFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.streetview_panorama, panoramaFragment).commit();
        // The panorama may arrive before or after onResume, so both paths call show with the
        // broker's last location.
        panoramaFragment.getStreetViewPanoramaAsync(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationBroker.getInstance().addListener(this);
        show(LocationBroker.getInstance().getLastLocation());
    }

    @Override
    public void onPause() {
        LocationBroker.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        panorama = streetViewPanorama;
        panorama.setOnStreetViewPanoramaChangeListener(this);
        show(LocationBroker.getInstance().getLastLocation());
    }

    private void show(Location location) {
        if (panorama != null && location != null) {
            // position is set before setPosition so that the change callback this triggers
            // compares as the same place and is not published.
            position = new LatLng(location.getLatitude(), location.getLongitude());
            panorama.setPosition(position);
        }
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
        // A null location carries no position to publish.
        if (location == null || GeoUtils.isSamePosition(location.position, position)) {
            return;
        }
        position = location.position;
        Location moved = new Location("StreetView");
        moved.setLatitude(position.latitude);
        moved.setLongitude(position.longitude);
        // Published as MANUAL, so the broker leaves the device fix time alone; the broker calls
        // this fragment back at once with STREET_VIEW_MOVE.
        LocationBroker.getInstance().publishLocation(moved, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.STREET_VIEW_MOVE);
    }

    @Override
    public void onLocationReceived(Location location, LocationBroker.LocationSource source, LocationBroker.LocationStatus status, String userLabel) {
        // Skipping its own STREET_VIEW_MOVE keeps the panorama from being set again to where the
        // user just walked.
        if (status != LocationBroker.LocationStatus.STREET_VIEW_MOVE) {
            show(location);
        }
    }

    @Override
    public void onLocationFailed(LocationBroker.LocationSource source, LocationBroker.LocationStatus status) {
    }
}

package com.pririlix.dorrevan.mapv2;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pririlix.dorrevan.BaseFragmentActivity;
import com.pririlix.dorrevan.DetailsController;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.mapv2.model.EventData;
import com.pririlix.dorrevan.mapv2.overlay.MapEventTextOverlay;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.view.CompassListener;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

import geo.GeoUtils;

/**
 * The map on the Maps v2 API under the event overlay: the directions, hours and images of the sun
 * and moon around the place the controller shows. Panning the map makes its centre the place.
 */
public class MapV2Activity extends BaseFragmentActivity implements CompassListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	private static final float DEFAULT_ZOOM = 13;
	/** The overlay's horizon circle spans this share of the map's shorter side. */
	private static final double RADIUS_SHARE = 0.4;

	private final EventData eventData = new EventData();
	private MapEventTextOverlay overlay;
	private GoogleMap map;
	private Location place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DetailsController controller = new DetailsController(this);
		setController(controller);
		controller.setDisplayMode(2);
		setContentView(R.layout.act_map_v2);
		overlay = (MapEventTextOverlay) findViewById(R.id.map_event_overlay);
		overlay.setEventData(eventData);
		getView().addListener(this);
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnCameraIdleListener(this);
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(place != null ? latLng(place) : map.getCameraPosition().target, DEFAULT_ZOOM, 0, 0)));
	}

	/** A centre moved away from the place becomes the place; otherwise the overlay fits the new view. */
	@Override
	public void onCameraIdle() {
		LatLng center = map.getCameraPosition().target;
		if (place != null && !GeoUtils.isSamePosition(center, latLng(place))) {
			Location moved = new Location("MapV2Activity");
			moved.setLatitude(center.latitude);
			moved.setLongitude(center.longitude);
			getView().dispatchEvent(DataEvent.create(moved, 1));
		} else {
			refresh();
		}
	}

	/** New data (3) redraw the overlay; a place from elsewhere (0, 5) moves the map to it. */
	@Override
	public void onEvent(DataEvent event) {
		if (event.location == null || event.type != 0 && event.type != 3 && event.type != 5) {
			return;
		}
		place = event.location;
		if (map == null) {
			return;
		}
		if (event.type == 3) {
			refresh();
		} else if (event.origin != 1) {
			map.moveCamera(CameraUpdateFactory.newLatLng(latLng(place)));
		}
	}

	private void refresh() {
		int width = overlay.getWidth(), height = overlay.getHeight();
		if (place == null || height == 0 || !SunMoonCalculator.getInstance().isReady()) {
			return;
		}
		Projection projection = map.getProjection();
		eventData.update(SunMoonCalculator.getInstance(), latLng(place),
				GeoUtils.getVerticalSpanMeters(projection, width, height) * RADIUS_SHARE * Math.min(width, height) / height);
		overlay.updateAllProjections(projection, true);
	}

	private static LatLng latLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void setListener(InfoPanel infoPanel) {
	}

	@Override
	public void markLocationSnapshot() {
	}

	@Override
	public void onDetach() {
	}
}

/*
 * A map view that keeps a target overlay, a current-position overlay and saved survey points in
 * step with the map center and with incoming data events. Events arrive through onEvent: type 5
 * loads preferences, records the location and builds the overlays through setupOverlays, and type
 * 0 moves the target and recenters. Panning is tracked in onTouchEvent and computeScroll, which
 * call syncMapCenter. That method pushes a new center to the target overlay and, unless the
 * location is locked, to the listener as an origin-1 event, which handleTargetEvent and
 * handleOverlayEvent then ignore. The lock flags and zoom are static, so every instance shares
 * them, and bindButtons must run before setTargetLocked or setLocationLocked, which read the
 * stored activity.
 */
package com.pririlix.dorrevan.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import geo.GeoUtils;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;
import com.pririlix.sunsurveyorcore.storage.StorageException;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.storage.SurveyStorage;
import com.pririlix.sunsurveyorcore.view.CompassListener;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

public class CustomMapView extends MapView implements CompassListener {
	public static final String TAG = "CustomMapView";

	public static final int MIN_ZOOM = 1;
	private static final int DEFAULT_ZOOM = 13;

	/**
	 * A value of -1 means no zoom has been saved yet, so setupOverlays falls back to DEFAULT_ZOOM.
	 */
	static int zoomLevel = -1;
	static boolean locationLocked = false;
	static boolean targetLocked = false;
	
	/**
	 * Snapshot written by markLocationSnapshot; setupOverlays skips recentering when both locks
	 * are on, the snapshot is at most 2000 ms old and its coordinates match myLocation.
	 */
	private static long lastLocationTime = -1;  
	private static Location lastLocation = null;

	private Activity activity;
	
	MapController mapController;
	
	private CurrentPositionOverlay myLocationOverlay;
	private SurveyPointsOverlay savedLocationsOverlay;
	private TargetOverlay targetOverlay;
	private CompassView compassView;
	
	private Toast toast = null;
	private Handler handler = new Handler();
	private InfoPanel listener = null;
	private boolean overlaysInitialized = false;

	private boolean showMyLocation = true;
	private boolean showSavedLocations = true;
	
	private GeoPoint targetPoint = null;
	private GeoPoint mapCenterPoint = null;
	private Location centerLocation = null;

	GestureDetector gestureDetector = null;

	/**
	 * Posted 200 ms after a scroll settles, so the center is synced a second time once the map has
	 * come to rest.
	 */
	private final Runnable centerRunnable = new Runnable() {
		public final void run() {
			syncMapCenter();
		}
	};

	/* event handling */
	private boolean touchUp = false;
	/**
	 * Starts true so that the first settled scroll after a lift can trigger a sync.
	 */
	private boolean touchMoved = true;
	private GeoPoint lastScrollCenter = new GeoPoint(0, 0);

	// my location
	private Location myLocation;


	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public CustomMapView(Context context, String apiKey) {
		super(context, apiKey);
		initialize(context);
	}

	/**
	 * Shared by all three constructors; it wires the double-tap zoom, the compass-driven target
	 * overlay and the overlay's label size.
	 */
	private void initialize(Context c) {
		this.setKeepScreenOn(true);
		mapController = getController();
		this.setBuiltInZoomControls(false);
		/**
		 * event listener
		 */
		gestureDetector = new GestureDetector(c,
				new GestureDetector.SimpleOnGestureListener() {
				});

		final Point point = new Point();
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public final boolean onDoubleTap(MotionEvent e) {
				getProjection().toPixels(getMapCenter(), point);

				// Below the maximum zoom a double tap zooms in and keeps the tapped pixel fixed;
				// at the maximum it pans to the tapped point instead.
				if (getZoomLevel() != getMaxZoomLevel())
					mapController.zoomInFixing((int) e.getX(), (int) e.getY());
				else
					mapController.animateTo(getProjection().fromPixels((int) e.getX(),
							(int) e.getY()));
				return true;
			}

			public final boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}

			public final boolean onSingleTapConfirmed(MotionEvent event) {
				return false;
			}
		});

		// set compass
		this.compassView = new CompassView(c);
		this.compassView.disableTouch();
		CompassDelegate delegate = new CompassDelegate(compassView);
		delegate.calibrate();
		compassView.setRenderer(delegate);
		compassView.start();
		compassView.setVisibility(View.VISIBLE);

		// set target overlay
		targetOverlay = new TargetOverlay(compassView);

		// set target overlay label size
		Configuration config = c.getResources().getConfiguration();

		float currentDP = getResources().getDisplayMetrics().scaledDensity;

		// Worked example: with scaledDensity 2.0 an xlarge screen gets 16*2-2 = 30, and any other
		// size gets 14*2-4 = 24.
		switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			targetOverlay.setLabelSize(16 * currentDP - 2);
			break;
		default:
			targetOverlay.setLabelSize(14 * currentDP - 4);
			break;
		}

		// The static lock states are copied into the new overlay, so a recreated view keeps the
		// locks set earlier.
		targetOverlay.setLocationLocked(locationLocked);
		targetOverlay.setTargetLocked(targetLocked);

	}

	/**
	 * utility methods
	 */
	private void centerOnLocation(Location mylocation) {
		// Recording the center lets syncMapCenter compare against it and skip dispatch while the
		// map has not moved since.
		mapCenterPoint = GeoUtils.toGeoPoint(mylocation);
		mapController.setCenter(mapCenterPoint);
		postInvalidate();
	}

	/**
	 * centerLocation is copied the first time and then overwritten in place with set;
	 * onMapCenterChanged compares new centers against it.
	 */
	private void updateLocation(Location loc, GeoPoint gp) {
		myLocation = loc;
		targetPoint = gp;
		targetOverlay.setLocationPoint(targetPoint);
		if (centerLocation == null) {
			centerLocation = new Location(myLocation);
		} else {
			centerLocation.set(myLocation);
		}
	}
	
	/**
	 * Converts the location and hands both forms to updateLocation, which also sets targetPoint
	 * and the overlay's location point.
	 */
	private void updateTarget(Location loc) {
		GeoPoint geoPoint = GeoUtils.toGeoPoint(loc);
		targetPoint = geoPoint;
		updateLocation(loc, geoPoint);
	}

	/**
	 * handle map event
	 * 
	 * @param event
	 */
	private void handleTargetEvent(DataEvent event) {
		// events that originated from the map itself are ignored
		if (event.origin != 1) {
			// Origin 1 marks events that onMapCenterChanged dispatched, so the view does not react
			// to its own moves.
			Location loc = event.location;
			GeoPoint geoPoint = GeoUtils.toGeoPoint(loc);
			targetPoint = geoPoint;

			updateLocation(loc, geoPoint);
			// myLocation is the location just stored by updateLocation, so the map centers on the
			// event's location.
			centerOnLocation(myLocation);
		}
	}

	/**
	 * handle overlay event
	 * 
	 * @param event
	 */
	private void handleOverlayEvent(DataEvent event) {
		if (event.origin != 1) {
			myLocationOverlay.setLocation(event.location);
		}
	}

	/**
	 * button handling
	 */
	public void setTargetLocked(boolean lock) {
		// Locking pins the target at the current center. Unlocking either snaps the map back to
		// the location point (when the location is locked) or lets the target follow the center.
		targetLocked = lock;
		if (targetLocked) {
			targetOverlay.setTargetPoint(getMapCenter());
			targetOverlay.setTargetLocked(true);
			if (toast == null) {
				toast = Toast.makeText(getContext(), R.string.map_target_locked, Toast.LENGTH_SHORT);
			} else {
				toast.setText(R.string.map_target_locked);
			}
			// The one toast is reused, so repeated taps only change its text instead of stacking
			// toasts. A toast made without a view of its own (as text toasts may be) is shown again.
			if (toast.getView() == null || !toast.getView().isShown()) {
				toast.show();
			}
			
		} else {
			if (toast == null) {
				toast = Toast.makeText(getContext(), R.string.map_target_unlocked, Toast.LENGTH_SHORT);
			} else {
				toast.setText(R.string.map_target_unlocked);
			}
			if (toast.getView() == null || !toast.getView().isShown()) {
				toast.show();
			}
			targetOverlay.setTargetLocked(false);		
			if (CustomMapView.locationLocked) {
				mapController.setCenter(targetOverlay.getLocationPoint());
			} else {
				targetOverlay.setTargetPoint(getMapCenter());
			}
		}
		
		// activity is set only by bindButtons.
		ImageButton pinButton = (ImageButton) activity.findViewById(R.id.map_pin_button);
		if (targetLocked) {
			pinButton.setImageResource(R.drawable.new_map_pin_locked);
		} else {
			pinButton.setImageResource(R.drawable.new_map_pin_unlocked);
		}
		invalidate();
	}

	/**
	 * Locking takes the target from the center unless the target is pinned, and takes the location
	 * point from myLocation. Unlocking recenters on targetPoint, which stays null until a location
	 * update arrives.
	 */
	public void setLocationLocked(boolean lock) {
		locationLocked = lock;
		if (CustomMapView.locationLocked) {
			if (!targetLocked) {
				targetOverlay.setTargetPoint(getMapCenter());
			}
			targetOverlay.setLocationPoint(GeoUtils.toGeoPoint(myLocation));
			targetOverlay.setLocationLocked(true);
			if (toast == null) {
				toast = Toast.makeText(getContext(), R.string.map_location_locked, Toast.LENGTH_SHORT);
			} else {
				toast.setText(R.string.map_location_locked);
			}
			if (toast.getView() == null || !toast.getView().isShown()) {
				toast.show();
			}
		} else {
			if (toast == null) {
				toast = Toast.makeText(getContext(), R.string.map_location_unlocked, Toast.LENGTH_SHORT);
			} else {
				toast.setText(R.string.map_location_unlocked);
			}
			if (toast.getView() == null || !toast.getView().isShown()) {
				toast.show();
			}
			if (targetPoint != null) {
				mapController.setCenter(targetPoint);
			}
			targetOverlay.setLocationLocked(false);
		}
		
		ImageButton lockButton = (ImageButton) activity.findViewById(R.id.map_lock_button);
		if (CustomMapView.locationLocked) {
			lockButton.setImageResource(R.drawable.new_map_locked);
		} else {
			lockButton.setImageResource(R.drawable.new_map_unlocked);
		}
		invalidate();
		
	}

	private Location getMyLocation() {
		return myLocation;
	}


	@Override
	public void computeScroll() {
		{
			// Fling end detection: once the finger is up after a move, two calls in a row that see
			// the same center mean the map has stopped. The view syncs now and again after 200 ms.
			// removeCallbacks keeps only one run pending, and clearing touchMoved limits this to
			// once per gesture.
			super.computeScroll();
			GeoPoint gp = getMapCenter();
			if (touchUp && lastScrollCenter.getLatitudeE6() == gp.getLatitudeE6()
					&& lastScrollCenter.getLongitudeE6() == gp.getLongitudeE6() && touchMoved) {
				syncMapCenter();
				handler.removeCallbacks(centerRunnable);
				handler.postDelayed(centerRunnable, 200);
				touchMoved = false;
			} else {
				lastScrollCenter = gp;
			}
		}
	}

	@Override
	public final void markLocationSnapshot() {
		if (myLocation != null) {
			lastLocationTime = System.currentTimeMillis();
			lastLocation = new Location(myLocation);
		}
	}

	private void setupOverlays() {
		// The overlays and zoom button listeners are created only once, but the overlay list is
		// rebuilt and the points reloaded on every call.
		if (!overlaysInitialized) {
			myLocationOverlay = new CurrentPositionOverlay(getResources().getDrawable(R.drawable.ic_maps_indicator_current_position), this);

			// The view's context must be an Activity that holds both zoom buttons.
			ImageButton zoomInButton = (ImageButton) ((Activity) getContext())
					.findViewById(R.id.zoom_in_button);
			ImageButton zoomOutButton = (ImageButton) ((Activity) getContext())
					.findViewById(R.id.zoom_out_button);
			zoomInButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Zooming is kept between MIN_ZOOM and the map's maximum, and the level is
					// stored in the static zoomLevel for the next setup.
					if (getZoomLevel() < getMaxZoomLevel()) {
						mapController.zoomIn();
					}
					saveZoomLevel();
				}
			});
			zoomOutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getZoomLevel() > MIN_ZOOM) {
						mapController.zoomOut();
					}
					saveZoomLevel();
				}
			});

			Drawable savedLocationMarker = getResources().getDrawable(R.drawable.oi_beautiful);
			savedLocationsOverlay = new SurveyPointsOverlay(savedLocationMarker, this);

			overlaysInitialized = true;
		}
		
		try {
			getOverlays().clear();
			// Overlays are drawn in list order, so saved points end up drawn over the target and
			// the current position. They are added before the points load, which may fail.
			getOverlays().add(targetOverlay);
			getOverlays().add(myLocationOverlay);
			getOverlays().add(savedLocationsOverlay);
			// Clearing before reloading keeps a repeated setup from adding each saved point twice.
			savedLocationsOverlay.clear();
			for (SurveyItem item : SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files")) {
				savedLocationsOverlay.addItem(item);
			}
			invalidate();
		} catch (StorageException e) {
			// If loading fails after the clear, the overlays stay in the list but no saved points
			// are shown and the invalidate is skipped.
			e.printStackTrace();
		}
		
		if (showMyLocation) {
			myLocationOverlay.show();
		} else {
			myLocationOverlay.hide();
		}
		
		if (showSavedLocations) {
			savedLocationsOverlay.show();
		} else {
			savedLocationsOverlay.hide();
		}

		this.mapController.setZoom(zoomLevel != -1 ? zoomLevel : CustomMapView.DEFAULT_ZOOM);
		
		if (myLocation != null) {
			long now = System.currentTimeMillis();  
			// sameLocation is false when no snapshot exists.
			boolean sameLocation = lastLocation != null && lastLocation.getLatitude() == myLocation.getLatitude()
					&& lastLocation.getLongitude() == myLocation.getLongitude();
			// Recentering is skipped only when both locks are on, the snapshot is at most 2000 ms
			// old and the coordinates match. For example, a snapshot taken 1500 ms ago at the same
			// point leaves the map alone, while one taken 2500 ms ago recenters it.
			if (!targetLocked || (!locationLocked || now - lastLocationTime > 2000 || !sameLocation)) {
				// With only the location locked and the position unchanged, the map returns to the
				// overlay's stored location point. Otherwise it centers on myLocation, and seeds
				// the target first if the overlay has no location point yet.
				if (!targetLocked && locationLocked && targetOverlay != null
						&& targetOverlay.getLocationPoint() != null 
						&& sameLocation) {
					mapController.setCenter(targetOverlay.getLocationPoint());
				} else {
					if (targetOverlay.getLocationPoint() == null) {
						targetOverlay.setTargetPoint(GeoUtils.toGeoPoint(myLocation));
					}
					centerOnLocation(myLocation);
				}
			}
		}

	}

	/**
	 * Copies the map's current zoom into the shared static value.
	 */
	private void saveZoomLevel() {
		if (getZoomLevel() != zoomLevel) {
			zoomLevel = getZoomLevel();
		}
	}
	
	/**
	 * Repeats the overlay-list and point-loading part of setupOverlays without creating overlays,
	 * so it needs setupOverlays to have run first.
	 */
	private void refreshOverlays() {
		try {
			getOverlays().clear();
			getOverlays().add(targetOverlay);
			getOverlays().add(myLocationOverlay);
			getOverlays().add(savedLocationsOverlay);

			savedLocationsOverlay.clear();

			for (SurveyItem item : SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files")) {
				savedLocationsOverlay.addItem(item);
			}
			invalidate();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads only the saved points from storage. It is used for event type 13, and the overlay
	 * order is left as it was.
	 */
	private void refreshSurveyPoints() {
		try {
			savedLocationsOverlay.clear();

			for (SurveyItem item : SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files")) {
				savedLocationsOverlay.addItem(item);
			}
			invalidate();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Acts only when the map center differs from the last recorded one. A locked location blocks
	 * the dispatch to the listener, and a locked target keeps the target overlay where it is.
	 */
	final void syncMapCenter() {
		GeoPoint gp = getMapCenter();
		if (mapCenterPoint == null || mapCenterPoint.getLatitudeE6() != gp.getLatitudeE6()
				|| mapCenterPoint.getLongitudeE6() != gp.getLongitudeE6()) {
			if (!locationLocked) {
				onMapCenterChanged(gp);
			}
			if (!targetLocked) {
				targetOverlay.setTargetPoint(gp);
			}
			this.mapCenterPoint = gp;
		}
	}

	/**
	 * The current values serve as the defaults, so a missing preference leaves the setting
	 * unchanged.
	 */
	private void loadPreferences() {
		showMyLocation = MapTypeNames.getBoolean(getContext(), "map_show_my_location", showMyLocation);
		showSavedLocations = MapTypeNames.getBoolean(getContext(), "map_show_saved_locations", showSavedLocations);
	}

	/**
	 * Converts E6 integers to degrees, so 47123456 becomes 47.123456. The event is sent through
	 * the InfoPanel from setListener only when the center differs from centerLocation, and it
	 * carries origin 1 so the view's own handlers skip it.
	 */
	public void onMapCenterChanged(GeoPoint gp) {
		Location loc = new Location(CustomMapView.TAG);
		loc.setLatitude(gp.getLatitudeE6() / 1E6);
		loc.setLongitude(gp.getLongitudeE6() / 1E6);
		if (centerLocation == null || loc.getLongitude() != centerLocation.getLongitude()
				|| loc.getLatitude() != centerLocation.getLatitude()
				) {
			updateLocation(loc, gp);
			listener.dispatchEvent(DataEvent.create(myLocation, 1));
		}

	}

	/**
	 * Runs on event type 6. It stores the zoom and reapplies the visibility preferences, but
	 * leaves the overlays and points as they are.
	 */
	private void refreshOnResume() {
		saveZoomLevel();
		loadPreferences();
		if (showSavedLocations) {
			savedLocationsOverlay.show();
		} else {
			savedLocationsOverlay.hide();
		}
		if (showMyLocation) {
			myLocationOverlay.show();
		} else {
			myLocationOverlay.hide();
		}
		postInvalidate();
	}


	/**
	 * Each click sets the icon and then calls the setter, which sets it again from the new state.
	 * The last lines bring the icons in line with the static locks for this activity.
	 */
	public void bindButtons(Activity activity) {
		this.activity = activity;
		final ImageButton lockButton = (ImageButton) activity.findViewById(R.id.map_lock_button);
		lockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (locationLocked) {
					lockButton.setImageResource(R.drawable.new_map_unlocked);
					setLocationLocked(false);
				} else {
					lockButton.setImageResource(R.drawable.new_map_locked);
					setLocationLocked(true);
				}	
			}
		});

		final ImageButton pinButton = (ImageButton) activity.findViewById(R.id.map_pin_button);
		pinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (targetLocked) {
					pinButton.setImageResource(R.drawable.new_map_pin_unlocked);
					setTargetLocked(false);
				} else {
					pinButton.setImageResource(R.drawable.new_map_pin_locked);
					setTargetLocked(true);
				}
			}
		});
		
		if (locationLocked) {
			lockButton.setImageResource(R.drawable.new_map_locked);
		} else {
			lockButton.setImageResource(R.drawable.new_map_unlocked);
		}
		if (targetLocked) {
			pinButton.setImageResource(R.drawable.new_map_pin_locked);
		} else {
			pinButton.setImageResource(R.drawable.new_map_pin_unlocked);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector takes double taps; other events track the touch state. A lift with
		// no move syncs at once, while a lift after a drag leaves the sync to computeScroll.
		if (!gestureDetector.onTouchEvent(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touchUp = true;
				if (!touchMoved) {
					syncMapCenter();
				}
				saveZoomLevel();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchUp = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				touchMoved = true;
			}
			return super.onTouchEvent(event);
		}
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The target overlay gets the new view size too, so it can lay out its drawing.
		targetOverlay.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setListener(InfoPanel infoPanel) {
		this.listener = infoPanel;
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onEvent(DataEvent event) {
		// The target overlay sees every event before the type switch.
		targetOverlay.handleEvent(event);
		// Event types handled here: 0 moves the target, 3 redraws, 5 sets up, 6 resumes, 11 moves
		// the position marker and 13 reloads saved points.
		switch (event.type) {
		case 0:
			this.handleTargetEvent(event);
			break;
		case 3:
			invalidate();
			break;
		case 5:
			this.loadPreferences();
			
			if (event.location != null) {
				GeoPoint gp = GeoUtils.toGeoPoint(event.location);
				updateLocation(event.location, gp);
			}
			
			// This runs after updateLocation, so the recentering in setupOverlays uses the event's
			// location.
			setupOverlays();
			
			if (event.secondaryLocation != null) {
				// The position marker is set after setupOverlays because that call creates
				// myLocationOverlay on the first event.
				myLocationOverlay.setLocation(event.secondaryLocation);
			}

			break;
		case 6:
			refreshOnResume();
			break;
		case 11:
			this.handleOverlayEvent(event);
			break;
		case 13:
			this.refreshSurveyPoints();
			break;
		default:
			break;
		}
		
	}
}

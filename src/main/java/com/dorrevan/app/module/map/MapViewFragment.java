/*
 * Map screen that hosts a Google Map in a child SupportMapFragment and draws shadow, path and
 * event-text overlays around the observer kept in the static MapTargetState. Broker locations move
 * the camera through animateToLocation. User pans are tracked by onMapMoved and
 * cameraIdleRunnable; once settled, the center is published back to the broker as MAP_MOVE, or
 * becomes the target when the location is locked. The inAnimation flag, shared with the animation
 * and compass callbacks, blocks overlay redraws and observer changes while code moves the camera.
 * onCreateView must run before onActivityCreated requests the map, and onStart must run before any
 * Street View check.
 */
package com.dorrevan.app.module.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.listeners.OrientationListener;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.services.AltitudeService;
import com.pririlix.sunsurveyorcore.services.LocationFormatException;
import com.pririlix.sunsurveyorcore.services.LocationPayload;
import com.dorrevan.astronomy.AstronomyUtil;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.SensorRegistry;
import com.pririlix.sunsurveyorcore.view.TouchWrapperRelativeLayout;
import com.dorrevan.app.dialog.ActivityDialogs;
import com.dorrevan.app.module.InfoPaneFragment;
import com.dorrevan.app.module.mapv2.overlay.MapEventTextOverlay;
import com.dorrevan.app.module.map.overlay.MapPathOverlay;
import com.dorrevan.app.module.map.overlay.SavedLocationsOverlay;
import com.dorrevan.app.module.map.overlay.ShadowOverlay;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.services.SavedLocationNotifier;
import com.dorrevan.app.util.ApiKeys;
import com.dorrevan.app.util.WindowInsets;

import geo.GeoUtils;
import logging.AppLog;
import settings.AppSettings;
import settings.SettingsValues;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements LocationBroker.Listener, AltitudeService.AltitudeCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, TouchWrapperRelativeLayout.TouchObserver, SavedLocationNotifier.SavedLocationListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final float DEFAULT_TILT = 0f;
    private static final float DEFAULT_BEARING = 0f;
    /**
     * Base camera animation time; animateToLocation multiplies it by 4 (800 ms) while
     * longAnimation is set, and marker clicks use the plain 200 ms.
     */
    private static final int ANIMATION_DURATION_MS = 200;
    private static final int DEFAULT_ZOOM = 16;
    /**
     * Upper limit for the viewport-derived overlay radius in updateOverlays. For example, a 300 km
     * wide portrait view gives 135 km, which is clamped to 100 km.
     */
    private static final int MAX_VIEW_RADIUS_METERS = 100000;
    /**
     * With a lock on, updateOverlays widens the radius to the observer-target distance up to this
     * limit, and fetchAltitudeForTarget skips the lookup when the known distance exceeds it.
     */
    private static final float MAX_LOCKED_RADIUS_METERS = 200000f;

    /**
     * Indexed by mapTypeIndex, so the order must match its return values 0 to 3.
     */
    public static final int[] MAP_TYPE_IDS = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN };

    /**
     * Static camera state shared with AnimationCancelRunnable and animateToLocation.
     * updateOverlays copies it from the live camera; onPause saves the zoom to preferences and
     * onResume reads it back, so it carries over to later fragment instances.
     */
    public static float currentZoom = DEFAULT_ZOOM;
    public static float currentTilt = DEFAULT_TILT;
    public static float currentBearing = DEFAULT_BEARING;
    /**
     * Starts true, so the first animateToLocation call runs 800 ms. LocationAnimationCallback
     * resets it on finish or cancel, and the stored search and saved-location actions set it
     * again.
     */
    static boolean longAnimation = true;

    /**
     * Together with lastTilt, lets onMapMoved ignore calls where neither the target nor the tilt
     * changed.
     */
    private LatLng lastCameraTarget;
    private SupportMapFragment mMapFragment = null;
    GoogleMap mMap = null;
    /**
     * Static, so a location already confirmed to have Street View is remembered across instances
     * and checkStreetView can show the button without another request.
     */
    private static Location cachedPanoramaLocation = null;
    private MapPathOverlay mPathOverlay = new MapPathOverlay();
    MapEventTextOverlay mEventTextOverlay = null;
    private ShadowOverlay mShadowOverlay = null;
    private SavedLocationsOverlay savedLocationsOverlay = null;
    /**
     * Reused output buffer for Location.distanceBetween: index 0 receives the distance in meters
     * and index 1 the initial bearing, which updateDistanceToTarget copies into the map state.
     */
    private float[] results = { 0f, 0f, 0f };
    /**
     * Created without a Looper argument, so it runs on the thread that built the fragment. Camera
     * and view work from other threads is posted here, and onPause removes every pending callback.
     */
    Handler handler = new Handler();
    private SkyModel mModel = SkyModel.getInstance();
    /**
     * Forces the first updateOverlays pass to measure the viewport even if nothing else changed.
     */
    boolean initialLoad = true;
    /**
     * -200 lies outside valid coordinates, so the first updateOverlays call always sees the
     * observer as moved.
     */
    private double lastLatitude = -200;
    private double lastLongitude = -200;
    /**
     * True from the first onMapMoved of a gesture until cameraIdleRunnable sees the camera settle;
     * while set, onCameraIdle and updateOverlays return without doing any work.
     */
    private boolean userMovingCamera = false;
    private float lastTilt = 0;
    /**
     * Set by onMapTouchReleased. onMapMoved starts the text overlay's touch mode while it is set,
     * and its lock branch clears stored altitudes only on the first move after a release, then
     * resets it.
     */
    private boolean touchReleased = true;
    /**
     * Set on release so that the first unsettled cameraIdleRunnable pass hides all event text
     * once; that pass then clears it.
     */
    private boolean textHidden = false;
    private Toast toast = null;
    /**
     * The previous and current signs start different, so while the current longitude sign still
     * holds its initial "+" the first updateOverlays reports a longitude crossing.
     * modelChangeListener later copies the current signs from the sky model.
     */
    private String previousLatitudeSign = "-";
    private String latitudeSign = "+";
    private String previousLongitudeSign = "-";
    private String longitudeSign = "+";
    /**
     * Radius from the last viewport measurement, reused by updateOverlays when nothing requires a
     * new one.
     */
    private double previousRadius = 0;
    /**
     * Last measured viewport span; updateOverlays hides all event text when it exceeds 600000
     * meters.
     */
    private double viewportMeters = 1000;
    private volatile boolean ignoreCameraIdle = false;
    /**
     * Camera target from the previous settle check; cameraIdleRunnable compares the current target
     * with it.
     */
    private LatLng settleTarget;

    /**
     * The fragment's own AltitudeCallback ignores failures and leaves the map state unchanged;
     * target lookups report through altitudeCallback instead.
     */
    @Override
    public void onAltitudeFailed(AltitudeService.AltitudeError error) {

    }

    /**
     * Package-private so the animation and compass callback classes can clear it. It is set
     * whenever code moves the camera and makes updateOverlays and handleNewObserverLocation return
     * early; onCameraIdle resets it.
     */
    boolean inAnimation = false;
    private AltitudeService altitudeService;
    /**
     * Callback for target altitude lookups made through fetchAltitude. A failure stores NaN so the
     * display shows the altitude as unknown, and a success stores the value narrowed to float;
     * both refresh the info row.
     */
    private AltitudeService.AltitudeCallback altitudeCallback = new AltitudeService.AltitudeCallback() {
        @Override
        public void onAltitudeFailed(AltitudeService.AltitudeError error) {
            getMapState().setTargetAltitude(Double.NaN);
            updateLocationInfo();
        }

        @Override
        public void onAltitudeUpdated(Double altitude) {
            getMapState().setTargetAltitude((float) altitude.doubleValue());
            updateLocationInfo();
        }
    };

    /**
     * Created in onStart() by startBackgroundThread(); checkStreetView() needs it before posting.
     */
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mMapFragment, which onCreateView creates before this lifecycle call.
        mMapFragment.getMapAsync(mapReadyCallback);
    }

    static void logMessage(String message) {
        AppLog.log("MapV2: " + message);
    }

    /**
     * Receives ready-to-show strings plus View visibility constants for the distance and altitude
     * rows.
     */
    public interface MapInfoListener {
        void onDistanceInfoChanged(int azimuthVisibility, String distanceStr, String azimuthStr);
        void onLocationInfoChanged(int locationVisibility, String altitudeStr, int deltaVisibility, String deltaStr, String elevationAngleStr);
    }

    private MapInfoListener infoListener = null;

    /**
     * Volatile because checkStreetView writes it on the main thread and panoramaCheckRunnable
     * reads it on the background thread.
     */
    private volatile Location pendingPanoramaLocation = null;

    /**
     * Runs on the background thread after checkStreetView's 600 ms delay. The blocking metadata
     * request happens here, and only the button reveal is posted back to the main handler. Any
     * exception is only logged and leaves the button hidden.
     */
    private Runnable panoramaCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                logMessage("mStreetViewPanoramaCheck.run(): executing");
                JSONObject panoInfo = fetchPanoramaInfo(pendingPanoramaLocation);

                // A missing status counts as no panorama. This includes the empty object
                // fetchPanoramaInfo returns after a network or parse failure.
                if (panoInfo.has("status") && panoInfo.get("status").toString().equals("OK")) {
                    logMessage("mStreetViewPanoramaCheck.run(): got non-null panorama location");
                    cachedPanoramaLocation = pendingPanoramaLocation;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have lost its view between the post and this run.
                            if (getView() != null) {
                                final View viewer = getView().findViewById(R.id.streetview_button);

                                viewer.setVisibility(View.VISIBLE);

                                final Animation animationSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in);
                                viewer.startAnimation(animationSlideIn);
                            }
                        }
                    });
                } else {
                    logMessage("mStreetViewPanoramaCheck.run(): no panorama location");
                }
            } catch (Exception e) {
                logMessage("mStreetViewPanoramaCheck.run(): exception: " + e);
            }
        }
    };

    /**
     * Set in onResume from the display metrics; updateOverlays measures the vertical span in
     * landscape and the horizontal span otherwise.
     */
    private boolean isLandscape = false;
    /**
     * Runs once when getMapAsync delivers the map, and again from every onResume once mMap exists.
     * Each run reapplies the preference-driven map settings and returns the camera to the broker's
     * last location.
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onMapReady(GoogleMap googleMap) {
            logMessage("OnMapReadyCallBack().onMapReady: ");
            Location loadLocation = LocationBroker.getInstance().getLastLocation();

            mMap = googleMap;
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setTiltGesturesEnabled(true);
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            // The device position is shown through savedLocationsOverlay.updateMyLocation in
            // onLocationReceived rather than through the map's own location layer.
            mMap.setMyLocationEnabled(false);
            mMap.setMapType(MapViewFragment.MAP_TYPE_IDS[mapTypeIndex(appSettings.getMapType())]);
            mMap.setIndoorEnabled(false);
            mMap.setBuildingsEnabled(true);
            mMap.setTrafficEnabled(appSettings.isShowTraffic());
            mMap.getUiSettings().setMapToolbarEnabled(appSettings.isMapToolbarEnabled());

            // 10 dp converted to pixels; for example, density 3 gives 30 px of top padding.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            mMap.setPadding(0, pixels, 0, 0);

            // initViews normally creates the overlay; this only covers a map that becomes ready
            // without one.
            if (savedLocationsOverlay == null) {
                savedLocationsOverlay = new SavedLocationsOverlay(getActivity());
            }

            savedLocationsOverlay.loadSavedLocations(getContext(), mMap, appSettings.isShowSavedLocations());

            logMessage("OnMapReadyCallBack().onMapReady: onCameraIdleListener(), onMarkerClickListener() listeners set.");

            // With the toolbar enabled, a null listener leaves marker clicks to the map's default
            // handling; otherwise onMarkerClick centers the camera on the marker itself.
            mMap.setOnMarkerClickListener(appSettings.isMapToolbarEnabled() ? null : MapViewFragment.this);
            mMap.setOnCameraIdleListener(MapViewFragment.this);

            // A null last location leaves the camera where it is, since animateToLocation returns
            // at once.
            animateToLocation(loadLocation);
        }
    };

    private AppSettings appSettings = AppSettings.getInstance();
    private List<SensorEventListener> sensorListeners;
    private boolean compassActive = false;
    /**
     * Single thread on which fused orientation updates reach CompassOrientationListener; that
     * listener posts its camera work to handler.
     */
    private Executor orientationExecutor = Executors.newSingleThreadExecutor();
    private DeviceOrientationRequest orientationRequest = new DeviceOrientationRequest.Builder(5000).build();
    private DeviceOrientationListener orientationListener = new CompassOrientationListener(this);

    /**
     * Created in onCreateView, added to SkyModel when a location animation ends or is cancelled,
     * and removed in onPause.
     */
    SkyModel.ModelListener modelChangeListener;

    /**
     * Sensor-based compass path. It rotates the camera only when more than 100 ms have passed, the
     * heading moved more than 2 degrees and no camera animation runs. For example, headings of 10
     * and then 11.5 are ignored while the baseline stays at 10, and a later 13 rotates the map. A
     * wrap from 359 to 1 counts as 358 and also rotates.
     */
    private OrientationListener rotationListener = new OrientationListener() {
        long lastRotationNanos = System.nanoTime();
        float lastRotationHeading = 0f;

        @Override
        public void onOrientationChanged(float[] orientation) {
            long rotationNanos = System.nanoTime();
            long rotationDiffMs = (rotationNanos - lastRotationNanos) / 1000000L;

            if (rotationDiffMs > 100 && Math.abs(orientation[0] - lastRotationHeading) > 2 && !inAnimation) {
                if (mMap != null) {
                    // Keeps the current zoom, tilt and target, and adds the magnetic declination
                    // to the heading so the bearing refers to true north.
                    CameraUpdate rotateCameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.builder().zoom(mMap.getCameraPosition().zoom).tilt(mMap.getCameraPosition().tilt).target(mMap.getCameraPosition().target).bearing(orientation[0] + SkyModel.getInstance().getGeomagneticInfo().getDeclination()).build());
                    inAnimation = true;

                    mMap.animateCamera(rotateCameraUpdate, 50, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mEventTextOverlay.projectAllPoints(mMap.getProjection(), true);

                            // inAnimation stays set 25 ms past the end, so sensor events in that
                            // window start no new rotation.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    inAnimation = false;
                                }
                            }, 25);
                        }

                        @Override
                        public void onCancel() {
                            inAnimation = false;
                        }
                    });
                }

                // The baseline moves even when mMap is null, so the next rotation is measured from
                // this heading.
                lastRotationNanos = rotationNanos;
                lastRotationHeading = orientation[0];
            }
        }
    };

    /**
     * Marker the camera is moving to after onMarkerClick. handleNewObserverLocation takes its
     * stored altitude when the observer lands on its position, then clears it.
     */
    private Marker selectedMarker = null;

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtils.supportsHardwareAcceleration()) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // On the first run the static tilt is reset to 0 and the flag is stored; commit() writes
        // synchronously.
        if (!settings.getBoolean("map_seen_tilt", false)) {
            currentTilt = 0;
            settings.edit().putBoolean("map_seen_tilt", true).commit();
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());

        // Only errors the user cannot resolve produce a message here; resolvable ones are not
        // handled in this method.
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result)) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.map_v2_not_available, Snackbar.LENGTH_LONG)
                        .setAnchorView(R.id.time_machine_slider)
                        .show();
            }
        }
    }

    /**
     * Builds the overlays before the map exists. The shadow overlay gets its object height from
     * preferences, 10 m by default, and the event-text overlay draws the shadow overlay's map
     * points. The touch wrapper reports gestures to this fragment's TouchObserver methods.
     */
    private void initViews(View fullView, ViewGroup container) {
        savedLocationsOverlay = new SavedLocationsOverlay(getActivity());
        altitudeService = new AltitudeService(ApiKeys.getServiceKey());
        altitudeService.setCallback(altitudeCallback);
        mShadowOverlay = new ShadowOverlay(getActivity());
        SharedPreferences readPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float height = readPrefs.getFloat("shadow_object_height_meters_key", 10.0f);
        mShadowOverlay.setObjectHeight(height);
        mEventTextOverlay = (MapEventTextOverlay) fullView.findViewById(R.id.overlay_view);
        mEventTextOverlay.setMapPoints(mShadowOverlay.getMapPoints());

        TouchWrapperRelativeLayout touchWrapper = (TouchWrapperRelativeLayout) fullView.findViewById(R.id.map_wrapper);
        touchWrapper.setObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fullView = inflater.inflate(R.layout.fragment_map, container, false);

        initViews(fullView, container);

        // The map is padded clear of the side and bottom system bars.
        ViewCompat.setOnApplyWindowInsetsListener(fullView, (v, insets) -> { WindowInsets.applyInsets(fullView, insets); return insets; });

        // Child map fragment; keeping it in mMapFragment lets onActivityCreated request the map
        // and updateOverlays read the map view's size.
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map, fragment);
        transaction.commit();

        mMapFragment = fragment;

        // Copies the hemisphere signs for updateOverlays' crossing check and redraws the overlays,
        // without the animate flag, on each sky update.
        modelChangeListener = new SkyModel.ModelListener() {
            @Override
            public void onSkyUpdate(SkyModel model) {
                latitudeSign = mModel.getLatitudeSign();
                longitudeSign = mModel.getLongitudeSign();

                if (!ignoreCameraIdle) {
                    updateOverlays(false);
                }
            }
        };

        final ImageButton streetViewButton = (ImageButton) fullView.findViewById(R.id.streetview_button);
        streetViewButton.setColorFilter(getResources().getColor(R.color.map_streetview_streetview_color));

        // Clicks go to the host activity registered in onAttach.
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streetViewListener.onStreetViewRequested();
            }
        });

        return fullView;
    }

    /**
     * Toggles the static compassEnabled, which onResume also reads to reactivate the compass one
     * second after resuming.
     */
    public void onCompassClicked(View button) {
        compassEnabled = !compassEnabled;

        if (compassEnabled) {
            activateCompass();
        } else {
            deactivateCompass();
        }

        updateCompassButtonColor((ImageButton) button);
    }

    /**
     * If either end is null, the stored distance and bearing stay as they were, but the display is
     * still refreshed.
     */
    private void updateDistanceToTarget(LatLng currentLocation, LatLng targetLocation) {
        if (currentLocation != null && targetLocation !=  null) {
            Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, targetLocation.latitude, targetLocation.longitude, results);

            getMapState().setDistance(results[0]);
            getMapState().setBearing(results[1]);
        }

        updateDistanceDisplay();
    }

    /**
     * Chooses the heading source. The SensorRegistry path with rotationListener is used when the
     * setting is magnetometer or none, the device has no rotation vector sensor, or fused
     * orientation is disabled. Otherwise the fused orientation provider is used, falling back to
     * the sensor path if its registration fails. Rotate gestures are turned off while the compass
     * steers the bearing.
     */
    private void activateCompass() {
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);

        boolean useRotationVector = (AppSettings.getInstance().getCompassSensorType() == AppSettings.CompassSensorType.MAGNETOMETER
                || AppSettings.getInstance().getCompassSensorType() == AppSettings.CompassSensorType.NONE
                || sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null);

        if (useRotationVector || !AppSettings.getInstance().isFusedOrientationEnabled()) {
            sensorListeners = SensorRegistry.register(getActivity(), rotationListener, null, 30000);
        } else {
            FusedOrientationProviderClient fusedOrientationProviderClient = LocationServices.getFusedOrientationProviderClient(getActivity());

            if (orientationListener != null) {
                // Any earlier registration of the same listener is removed before updates are
                // requested again, as activation can repeat from onResume.
                fusedOrientationProviderClient.removeOrientationUpdates(orientationListener);
            }

            Task<Void> listenerTask = fusedOrientationProviderClient.requestOrientationUpdates(orientationRequest, orientationExecutor, orientationListener);

            listenerTask.addOnSuccessListener(param -> AppLog.log("MapViewFragment.activateCompass(): successfully added FusedOrientationProvider listener."))
                    .addOnFailureListener(e -> {
                        AppLog.log("MapViewFragment.activateCompass(): error adding FusedOrientationProvider listener, using rotation vector.");
                        // The fallback runs from the task's failure listener, after
                        // activateCompass has returned.
                        sensorListeners = SensorRegistry.register(getActivity(), rotationListener, null, 30000);
                    });
        }

        if (mMap != null) {
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }

        compassActive = true;
    }

    /**
     * Releases both possible heading sources regardless of which one activateCompass chose, then
     * re-enables rotate gestures.
     */
    private void deactivateCompass() {
        if (orientationListener != null) {
            FusedOrientationProviderClient fusedOrientationProviderClient = LocationServices.getFusedOrientationProviderClient(getActivity());
            fusedOrientationProviderClient.removeOrientationUpdates(orientationListener);
        }

        if (sensorListeners != null) {
            SensorRegistry.unregister(getActivity(), sensorListeners);
            sensorListeners.clear();
        }

        if (mMap != null) {
            mMap.getUiSettings().setRotateGesturesEnabled(true);
        }

        compassActive = false;
    }

    /**
     * The azimuth row is visible only with a known distance and at least one lock on. The bearing
     * is shown as true when the setting asks for it, otherwise as magnetic by subtracting the
     * declination. For example, bearing 10 with declination 15 gives -5 before normalizeDegrees.
     * The distance goes through formatAltitude for the unit system.
     */
    private void updateDistanceDisplay() {
        if (infoListener != null) {
            int azimuthVisibility = View.GONE;

            if (getMapState().hasDistance() && (getMapState().isLocationLocked() || getMapState().isTargetLocked())) {
                azimuthVisibility = View.VISIBLE;
            }

            String distanceStr = formatAltitude(getMapState().getDistance());

            String azimuthStr;

            if (appSettings.isTrueNorth()) {
                azimuthStr = FormatUtil.formatAngle(AstronomyUtil.normalizeDegrees(getMapState().getBearing()));
            } else {
                azimuthStr = FormatUtil.formatAngle(AstronomyUtil.normalizeDegrees(getMapState().getBearing() - mModel.getGeomagneticInfo().getDeclination()));
            }

            infoListener.onDistanceInfoChanged(azimuthVisibility, distanceStr, azimuthStr);
        }
    }

    /**
     * Altitudes marked as estimated get a trailing "*", and unknown ones show "--". The delta row
     * appears when the target altitude is known or the location is locked; with neither, the whole
     * row is hidden regardless of the altitude setting.
     */
    private void updateLocationInfo() {
        if (infoListener != null) {
            int infoVisibility = appSettings.isAltitudeEnabled() ? View.VISIBLE : View.GONE;
            String altitudeStr = "--";
            altitudeStr = getMapState().hasObserverAltitude() ? FormatUtil.formatElevation(getMapState().getObserverAltitude(), appSettings.getUnitSystem()) + (getMapState().isObserverAltitudeEstimated() ? "*" : "") : "--";

            int deltaVisibility = View.GONE;
            String deltaAltitude = null;
            String elevationAngle = null;

            if (getMapState().hasTargetAltitude() || getMapState().isLocationLocked()) {
                deltaVisibility = View.VISIBLE;

                if (getMapState().hasTargetAltitude()) {
                    deltaAltitude = FormatUtil.formatElevation(getMapState().getTargetAltitude(), appSettings.getUnitSystem()) + (getMapState().isTargetAltitudeEstimated() ? "*" : "");
                } else {
                    deltaAltitude = "--";
                }

                if (getMapState().hasElevationAngle()) {
                    elevationAngle = "\u0394 " + FormatUtil.formatAngle(getMapState().getElevationAngle());
                } else {
                    elevationAngle = "\u0394 --";
                }
            } else {
                infoVisibility = View.GONE;
            }

            infoListener.onLocationInfoChanged(infoVisibility, altitudeStr, deltaVisibility, deltaAltitude, elevationAngle);
        }
    }

    /**
     * Static, so observer, target, locks, distances and altitudes persist across fragment
     * instances and are reachable through getMapState.
     */
    private static MapTargetState mapState = new MapTargetState();

    public static MapTargetState getMapState() {
        return mapState;
    }

    /**
     * Records the new observer and its altitude (NaN when the fix has none), refreshes the info
     * rows and animates the camera there with the static zoom, tilt and bearing. inAnimation is
     * set first, so overlay redraws wait until LocationAnimationCallback's runnables clear it.
     */
    private void animateToLocation(Location location) {
        logMessage("animateToNewLocation(): bearing: " + currentBearing + " tilt: " + currentTilt + " zoom: " + currentZoom);

        if (location == null) {
            return;
        }
        inAnimation = true;

        if (mEventTextOverlay != null) {
            mEventTextOverlay.markNeedsUpdate();
        }

        if (location.hasAltitude()) {
            getMapState().setObserverAltitude(location.getAltitude());
        } else {
            getMapState().setObserverAltitude(Double.NaN);
        }

        final LatLng loadLatLong = new LatLng(location.getLatitude(), location.getLongitude());
        getMapState().setObserverLocation(loadLatLong);

        updateDistanceDisplay();
        updateLocationInfo();

        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(loadLatLong).tilt(currentTilt).bearing(currentBearing).zoom(currentZoom).build()), ANIMATION_DURATION_MS * (longAnimation ? 4 : 1), new LocationAnimationCallback(this, location, loadLatLong));
        }
    }

    /**
     * Shows the Street View button at once for the cached panorama location. For any other
     * location it hides the button and schedules panoramaCheckRunnable on backgroundHandler, which
     * must exist from onStart. Removing the pending run first debounces: calls at 0 ms and 300 ms
     * lead to a single request at 900 ms for the second location.
     */
    final void checkStreetView(Location locationUsed) {
        if (getView() == null) {
            logMessage("checkStreetView(): no view, returning.");
            return;
        } else if (GeoUtils.isSameLocation(cachedPanoramaLocation, locationUsed)) {
            logMessage("checkStreetView(): cached panorama availability");
            final View viewer = getView().findViewById(R.id.streetview_button);
            viewer.setVisibility(View.VISIBLE);
        } else {
            logMessage("checkStreetView(): panorama availability check");
            // Clearing the cache here means a location becomes cached again only once its own
            // request succeeds.
            cachedPanoramaLocation = null;

            final View viewer = getView().findViewById(R.id.streetview_button);
            viewer.setVisibility(View.GONE);

            pendingPanoramaLocation = locationUsed;
            backgroundHandler.removeCallbacks(panoramaCheckRunnable);
            backgroundHandler.postDelayed(panoramaCheckRunnable, 600);
        }
    }

    private StreetViewListener streetViewListener = null;

    /**
     * With a lock on, the distance to the target is recomputed; otherwise the distance row is
     * hidden and distance and bearing are zeroed. The altitude request goes out only when the
     * network is available, and its result arrives through the service's callback.
     */
    private void fetchAltitude(LatLng location, AltitudeService service) {
        if (getMapState().isLocationLocked() || getMapState().isTargetLocked()) {
            updateDistanceToTarget(getMapState().getObserverLocation(), getMapState().getTargetLocation());
        } else {
            infoListener.onDistanceInfoChanged(View.GONE, "", "");
            getMapState().setDistance(0);
            getMapState().setBearing(0);
        }

        if (DeviceUtils.isNetworkAvailable(getActivity())) {
            service.requestAltitude(location.latitude, location.longitude);
        }
    }

    /**
     * Clears the target altitude first so a skipped or failed lookup leaves it unknown. For
     * example, a known distance of 250 km exceeds the 200 km limit, and no request is made.
     */
    private void fetchAltitudeForTarget() {
        LatLng target = getMapState().getTargetLocation();

        getMapState().setTargetAltitude(Double.NaN);

        if (getMapState().hasDistance() && getMapState().getDistance() > MAX_LOCKED_RADIUS_METERS) {
            return;
        }

        fetchAltitude(target, altitudeService);
    }

    /**
     * A locked target keeps its position, but distance, overlays and display are refreshed either
     * way.
     */
    private void setTargetLocation(LatLng location) {
        if (!getMapState().isTargetLocked()) {
            getMapState().setTargetLocation(location);

            if (appSettings.isAltitudeEnabled()) {
                fetchAltitudeForTarget();
            }
        }

        updateDistanceToTarget(getMapState().getObserverLocation(), getMapState().getTargetLocation());
        updateOverlays(getMapState().isLocationLocked());
        updateDistanceDisplay();
    }

    /**
     * Used for distances as well as altitudes. Imperial values are converted from meters to feet;
     * for example, 100 m gives about 328 ft.
     */
    private String formatAltitude(double value) {
        if (appSettings.getUnitSystem() == SettingsValues.UnitSystem.METRIC) {
            return FormatUtil.formatMetricDistance(value);
        }

        return FormatUtil.formatImperialDistance(value * 3.2808399200439453);
    }

    /**
     * Opens the altitude dialog only with altitudes enabled and both locks on; unknown altitudes
     * are passed as empty strings.
     */
    public void onInfoClicked(View button) {
        if (AppSettings.getInstance().isAltitudeEnabled() && getMapState().isLocationLocked() && getMapState().isTargetLocked()) {
            String obs = "";
            String tar = "";

            if (getMapState().hasObserverAltitude()) {
                obs = FormatUtil.formatAltitudeValue(getMapState().getObserverAltitude(), appSettings.getUnitSystem());
            }

            if (getMapState().hasTargetAltitude()) {
                tar = FormatUtil.formatAltitudeValue(getMapState().getTargetAltitude(), appSettings.getUnitSystem());
            }

            ActivityDialogs.showAltitudeDialog(getActivity(), obs, tar);
        }
    }

    public void showInfoDialog() {
        ActivityDialogs.showMapInfoDialog(getActivity());
    }

    /**
     * Locking without a target lock makes the camera center the target at distance 0, with the
     * observer's altitude as the target altitude. Unlocking moves the camera back to the observer
     * and, without a target lock, marks distance and target altitude as unknown.
     */
    public void onLocationLockClicked(View button) {
        getMapState().setLocationLocked(!getMapState().isLocationLocked());

        boolean isLocked = getMapState().isLocationLocked();
        int text = isLocked ? R.string.map_location_locked : R.string.map_location_unlocked;

        Snackbar.make(getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                .setAnchorView(R.id.time_machine_slider)
                .show();

        if (isLocked) {
            ((ImageView) button).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));

            if (!getMapState().isTargetLocked()) {
                getMapState().setTargetLocation(mMap.getCameraPosition().target);
                getMapState().setDistance(0);
                getMapState().setTargetAltitude(getMapState().getObserverAltitude());
                updateLocationInfo();
            }
        } else {
            ((ImageView) button).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));

            if (getMapState().hasObserverLocation()) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(getMapState().getObserverLocation()));

                if (!getMapState().isTargetLocked()) {
                    getMapState().setDistance(Double.NaN);
                    getMapState().setTargetAltitude(Double.NaN);
                    updateDistanceDisplay();
                    updateLocationInfo();
                }
            }
        }

        updateOverlays(true);
    }

    /**
     * Locking fixes the target at the camera center. If the location is unlocked and the observer
     * altitude is known, it also resets the distance to 0 and copies that altitude to the target.
     * Unlocking with the location still locked redraws the path and moves the camera to the
     * target; with both unlocked, distance and target altitude become unknown.
     */
    public void onTargetLockClicked(View button) {
        getMapState().setTargetLocked(!getMapState().isTargetLocked());

        boolean isLocked = getMapState().isTargetLocked();
        int title = isLocked ? R.string.map_target_locked : R.string.map_target_unlocked;

        Snackbar.make(getActivity().findViewById(android.R.id.content), title, Snackbar.LENGTH_SHORT)
                .setAnchorView(R.id.time_machine_slider)
                .show();

        if (isLocked) {
            ((ImageView) button).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
            getMapState().setTargetLocation(mMap.getCameraPosition().target);

            if (!getMapState().isLocationLocked() && getMapState().hasObserverAltitude()) {
                getMapState().setDistance(0);
                getMapState().setTargetAltitude(getMapState().getObserverAltitude());
                updateLocationInfo();
            }
        } else {
            if (getMapState().isLocationLocked()) {
                ((ImageView) button).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
                mPathOverlay.update(mMap, getMapState(), true);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(getMapState().getTargetLocation()));
            } else {
                ((ImageView) button).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
                getMapState().setDistance(Double.NaN);
                getMapState().setTargetAltitude(Double.NaN);
                updateDistanceDisplay();
                updateLocationInfo();
                mPathOverlay.update(mMap, getMapState(), true);
            }
        }

        updateOverlays(true);
    }

    /**
     * Hides all event text and reprojects it without recomputing before zooming; the text returns
     * when updateOverlays runs again after the camera stops. The guard stops at the map's maximum
     * zoom.
     */
    public void zoomInMap() {
        if (mMap.getCameraPosition().zoom < mMap.getMaxZoomLevel()) {
            mEventTextOverlay.setHidePathText(true);
            mEventTextOverlay.setHideAllText(true);
            mEventTextOverlay.projectAllPoints(mMap.getProjection(), false);
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * Same sequence as zoomInMap, bounded by the map's minimum zoom.
     */
    public void zoomOutMap() {
        if (mMap.getCameraPosition().zoom > mMap.getMinZoomLevel()) {
            mEventTextOverlay.setHidePathText(true);
            mEventTextOverlay.setHideAllText(true);
            mEventTextOverlay.projectAllPoints(mMap.getProjection(), false);
            mMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    public void setInfoListener(MapInfoListener listener) {
        infoListener = listener;
    }

    public void updateCompassButtonColor(ImageButton compassButton) {
        if (compassEnabled) {
            compassButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            compassButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }
    }

    /**
     * Also refreshes the info row, since the lock state decides its visibility.
     */
    public void updateLockButtonColors(ImageButton locationImageView, ImageButton targetImageView) {
        if (getMapState().isLocationLocked()) {
            locationImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            locationImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }

        if (getMapState().isTargetLocked()) {
            targetImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            targetImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }

        updateLocationInfo();
    }

    /**
     * Creates a new thread on every onStart(), quit in onStop(); panorama checks run on it.
     */
    public void startBackgroundThread() {
        // A new thread and backgroundHandler replace the previous ones on every start, after
        // onStop has quit the old thread.
        backgroundThread = new HandlerThread("BackgroundHandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Observer altitude from the fragment's own altitude lookup; the my-location marker gets the
     * same altitude only when the observer sits at its position.
     */
    @Override
    public void onAltitudeUpdated(Double altitude) {
        getMapState().setObserverAltitude(altitude);

        if (savedLocationsOverlay != null && GeoUtils.isSamePosition(getMapState().getObserverLocation(), savedLocationsOverlay.getMyLocationPosition())) {
            savedLocationsOverlay.setMyLocationAltitude(mMap, altitude, appSettings.isShowMyLocation());
        }

        updateLocationInfo();
    }

    /**
     * Starts settle polling only if the gesture actually moved the camera. The current target
     * becomes the reference, and cameraIdleRunnable checks it 100 ms later, replacing any earlier
     * pending check.
     */
    @Override
    public void onMapTouchReleased() {
        if (userMovingCamera) {
            handler.removeCallbacks(cameraIdleRunnable);

            CameraPosition position = mMap.getCameraPosition();

            settleTarget = position.target;

            textHidden = true;
            handler.postDelayed(cameraIdleRunnable, 100);
        }

        touchReleased = true;
    }

    /**
     * Debounced refresh: each scroll cancels the pending refreshOverlaysRunnable and reposts it,
     * so overlays redraw 100 ms after the last scroll. For example, scrolls at 0, 50 and 120 ms
     * redraw at 220 ms.
     */
    @Override
    public void onMapScrolled(int dx, int dy, int width, int height) {
        if (mMap != null) {
            handler.removeCallbacks(refreshOverlaysRunnable);
            mEventTextOverlay.startTouch();
            handler.postDelayed(refreshOverlaysRunnable, 100);
        }
    }

    /**
     * GPS fixes animate the camera and update the my-location marker, ENTERED only animates, and
     * SEARCH_RESULT animates and checks Street View. LOADED, Places results, map moves, Street
     * View moves and INITIAL only check Street View. MAP_MOVE is what handleNewObserverLocation
     * publishes from the camera position.
     */
    @Override
    public void onLocationReceived(Location loadLocation, LocationBroker.LocationSource responseSource, LocationBroker.LocationStatus responseStatus, String userLabel) {
        logMessage("handleNewLocation(): map: " + responseSource + " " + responseStatus);

        switch (responseStatus) {
            case GPS_AUTO:
            case GPS_REFRESH:
                animateToLocation(loadLocation);

                savedLocationsOverlay.updateMyLocation(mMap, new LatLng(loadLocation.getLatitude(), loadLocation.getLongitude()), loadLocation.getAccuracy(), loadLocation.hasAltitude() ? loadLocation.getAltitude() : Double.NaN, appSettings.isShowMyLocation());

                break;
            case ENTERED:
                animateToLocation(loadLocation);
                break;
            case LOADED:
            case SEARCH_RESULT:
            case SEARCH_RESULT_PLACES_API:
                if (responseStatus == LocationBroker.LocationStatus.SEARCH_RESULT) {
                    animateToLocation(loadLocation);
                }
                checkStreetView(loadLocation);
                break;
            case MAP_MOVE:
            case STREET_VIEW_MOVE:
            case INITIAL:
                checkStreetView(loadLocation);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGestureStarted() {
        // A new gesture cancels the settle check, so the camera is not taken as settled
        // mid-gesture.
        handler.removeCallbacks(cameraIdleRunnable);
    }

    @Override
    public void onLocationFailed(LocationBroker.LocationSource loadSource, LocationBroker.LocationStatus failureStatus) {
        // NOOP
    }

    @Override
    public void onSavedLocationsChanged() {
        // Markers can only be reloaded once the map exists.
        if (mMap != null) {
            savedLocationsOverlay.loadSavedLocations(getContext(), mMap, appSettings.isShowSavedLocations());
        }
    }

    /**
     * Altitudes typed into the dialog are stored as user values; when neither is present, nothing
     * changes.
     */
    public void onAltitudeDialogResult(ActivityDialogs.AltitudeDialogResult result) {
        if (!result.hasObserverAltitude() && !result.hasTargetAltitude()) {
            return;
        }

        if (result.hasObserverAltitude()) {
            getMapState().setUserObserverAltitude(result.getObserverAltitude());
        }

        if (result.hasTargetAltitude()) {
            getMapState().setUserTargetAltitude(result.getTargetAltitude());
        }

        updateLocationInfo();
    }

    /**
     * Results are only stored in pendingResultAction and run from onResume, which Android calls
     * after this method, once the fragment listens to the broker again. Only the latest result is
     * kept. A saved location that fails to parse shows its error at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == InfoPaneFragment.REQUEST_PLACE_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                final Place place = Autocomplete.getPlaceFromIntent(data);

                logMessage("MapViewFragment.onActivityResult():[cascaded from info..] Place: " + place.getName() + " " + place.getLatLng().latitude + " " + place.getLatLng().longitude);

                // Search results carry only coordinates, so this location has no altitude.
                final Location searchLocation = new Location("Search");
                searchLocation.setLatitude(place.getLatLng().latitude);
                searchLocation.setLongitude(place.getLatLng().longitude);

                final String placeName = place.getName() + " (" + place.getAddress() + ")";

                pendingResultAction = new Runnable() {
                    public void run() {
                        longAnimation = true;

                        if (!"".equals(placeName)) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), placeName, Snackbar.LENGTH_LONG)
                                    .setAnchorView(R.id.time_machine_slider)
                                    .show();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.dialog_location_search_using_new, Snackbar.LENGTH_LONG)
                                    .setAnchorView(R.id.time_machine_slider)
                                    .show();
                        }

                        LocationBroker.getInstance().publishLocation(searchLocation, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT_PLACES_API);
                    }
                };
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                final Status status = Autocomplete.getStatusFromIntent(data);

                logMessage("MapViewFragment.onActivityResult(): Place Error: " + status.getStatusMessage());

                pendingResultAction = new Runnable() {
                    public void run() {
                        String message = getString(R.string.dialog_location_search_error) + " [" + status.getStatusMessage() + "]";
                        LocationBroker.getInstance().setLocationStatus(LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT_PLACES_API);
                        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                                .setAnchorView(R.id.time_machine_slider)
                                .show();
                    }
                };
            }
        } else if (requestCode == InfoPaneFragment.REQUEST_LOCATION_LIST && resultCode == Activity.RESULT_OK) {
            try {
                // A malformed payload goes to the catch below and shows the error snackbar
                // immediately instead of being deferred.
                final LocationPayload payload = LocationPayload.parse(data.getExtras().getString("LocationTime"));
                final String payloadLabel = payload.name;
                final Location payloadLocation = new Location("");
                payloadLocation.setLatitude(payload.latitude);
                payloadLocation.setLongitude(payload.longitude);
                payloadLocation.setAltitude(payload.altitude);

                pendingResultAction = new Runnable() {
                    public void run() {
                        longAnimation = true;
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getText(R.string.confirmation_location_open) + " " + payloadLabel, Snackbar.LENGTH_SHORT)
                            .show();

                        LocationBroker.getInstance().publishLocation(payloadLocation, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.LOADED);
                    }
                };
            } catch (LocationFormatException e) {
                e.printStackTrace();
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.error_location_open, Snackbar.LENGTH_LONG)
                        .setAnchorView(R.id.time_machine_slider)
                        .show();
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        logMessage("MapViewFragment.onAttach(): called");

        // Only a host that implements StreetViewListener receives Street View button clicks.
        if (activity instanceof StreetViewListener) {
            logMessage("MapViewFragment.onAttach(): setting MapFragmentListener");
            this.streetViewListener = (StreetViewListener) activity;
        }
    }

    /**
     * Clears inAnimation, then acts only when the sky model has a location and the user is not
     * dragging. A locked location turns the camera center into the target. Otherwise a center
     * outside the tolerance from the model location becomes the new observer, and a center within
     * it just redraws. With the compass on the tolerance is 0.0009, so an offset of 0.0005 as
     * judged by GeoUtils.isWithin only redraws; with it off, such an offset moves the observer.
     */
    @Override
    public void onCameraIdle() {
        inAnimation = false;

        if (mModel.hasLocation() && !userMovingCamera && !ignoreCameraIdle) {
            LatLng mapCameraPosition = mMap.getCameraPosition().target;

            if (getMapState().isLocationLocked()) {
                logMessage("onCameraIdle(): new target location");
                setTargetLocation(mapCameraPosition);
                updateOverlays(true);
            } else if (!GeoUtils.isWithin(mapCameraPosition.latitude, mapCameraPosition.longitude, mModel.getLocation().getLatitude(), mModel.getLocation().getLongitude(), compassActive ? .0009 : .00001)) {
                logMessage("onCameraChange(): calling handleNewObserverLocation");
                handleNewObserverLocation(mapCameraPosition);
            } else {
                logMessage("onCameraChange(): calling invalidateMapOvelays");
                updateOverlays(true);
            }
        }
    }

    /**
     * Skipped while code moves the camera. Otherwise it sets the observer and takes its altitude
     * from selectedMarker when the observer lands on that marker and the altitude is known; if
     * not, the altitude is marked unknown. The new location is published to the broker as
     * MAP_MOVE, then distance and overlays are refreshed.
     */
    private void handleNewObserverLocation(LatLng observer) {
        if (inAnimation) {
            logMessage("handleNewObserverLocation(): ignoring because is in animation. ");
            return;
        }

        getMapState().setObserverLocation(observer);

        Location newLocation = new Location("MapV2Activity");

        boolean altitudeUnknown = true;

        if (selectedMarker != null && GeoUtils.isSamePosition(observer, selectedMarker.getPosition())) {
            double altitude = savedLocationsOverlay.getMarkerAltitude(selectedMarker);

            if (!Double.isNaN(altitude)) {
                newLocation.setAltitude(altitude);
                altitudeUnknown = false;
                getMapState().setObserverAltitude(altitude);
            }

            selectedMarker = null;
        }

        // altitudeUnknown is still true only if no marker altitude was taken; then the observer
        // altitude becomes unknown.
        if (altitudeUnknown) {
            getMapState().setObserverAltitude(Double.NaN);
        }

        if (appSettings.isAltitudeEnabled()) {
            updateLocationInfo();
        }

        newLocation.setLatitude(observer.latitude);
        newLocation.setLongitude(observer.longitude);

        logMessage("handleNewObserverLocation(): calling broker handleNewLocation: MAP_MOVE");
        LocationBroker.getInstance().publishLocation(newLocation, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.MAP_MOVE);

        updateDistanceToTarget(getMapState().getObserverLocation(), getMapState().getTargetLocation());
        updateOverlays(getMapState().isLocationLocked());
    }

    /**
     * Polls until the camera stops. It counts as settled when latitude and longitude magnitudes
     * each moved less than 0.00005 since the last check, for example 10.00000 then 10.00003.
     * Otherwise it stores the new target and checks again after 50 ms.
     */
    private Runnable cameraIdleRunnable = new Runnable() {
        private final double settleEpsilon = 0.00005;

        @Override
        public void run() {
            LatLng position = mMap.getCameraPosition().target;
            double endLat = Math.abs(position.latitude);
            double settleLat = Math.abs(settleTarget.latitude);
            double endLong = Math.abs(position.longitude);
            double settleLong = Math.abs(settleTarget.longitude);

            if (Math.abs(endLat - settleLat) < settleEpsilon && Math.abs(endLong - settleLong) < settleEpsilon) {
                userMovingCamera = false;
                mEventTextOverlay.endTouch();

                // Once the camera settles: with both locks, only the overlays redraw; with just
                // the location locked, the center becomes the target. Unlocked, the center becomes
                // the observer when the model has no location or the center is not nearby.
                if (mapState.isLocationLocked()) {
                    if (mapState.isTargetLocked()) {
                        updateOverlays(mapState.isLocationLocked());
                    } else {
                        setTargetLocation(position);
                    }
                } else if (!mModel.hasLocation() || !GeoUtils.isNearby(position.latitude, position.longitude, mModel.getLocation().getLatitude(), mModel.getLocation().getLongitude())) {
                    handleNewObserverLocation(position);
                }
            } else {
                // The first unsettled pass after a release hides all event text once.
                if (textHidden) {
                    mEventTextOverlay.setHideAllText(true);
                    mEventTextOverlay.postInvalidate();
                    textHidden = false;
                }

                settleTarget = position;

                handler.postDelayed(cameraIdleRunnable, 50);
            }
        }
    };

    /**
     * Called by the touch wrapper while the map moves; repeated positions are ignored and the
     * camera is marked as moved by the user.
     */
    @Override
    public void onMapMoved() {
        if (mMap == null) {
            return;
        }

        CameraPosition position = mMap.getCameraPosition();
        LatLng target = position.target;
        float tilt = position.tilt;

        if (target.equals(lastCameraTarget) && tilt == lastTilt) {
            return;
        }

        lastTilt = tilt;
        lastCameraTarget = target;
        userMovingCamera = true;

        if (touchReleased) {
            mEventTextOverlay.startTouch();
        }

        // True when exactly one lock is on, either the location or the target; with both or
        // neither, the code falls through to the live text update below. The unlocked end follows
        // the camera center, and the distance is recomputed live.
        if ((!mapState.isLocationLocked() || !mapState.isTargetLocked()) && (mapState.isLocationLocked() || mapState.isTargetLocked())) {
            LatLng startPosition = getMapState().getObserverLocation();
            LatLng endPosition;

            if (getMapState().isLocationLocked()) {
                getMapState().setTargetLocation(target);
                endPosition = target;
                // target is reassigned to the fixed observer, so the distance below runs from the
                // observer to the dragged target.
                target = startPosition;
            } else {
                endPosition = getMapState().getTargetLocation();
                getMapState().setObserverLocation(target);
            }

            updateDistanceToTarget(target, endPosition);

            // On the first move after a release, the altitude and elevation angle at the moving
            // end become unknown, since its position changed.
            if (touchReleased && appSettings.isAltitudeEnabled()) {
                if (getMapState().isLocationLocked()) {
                    getMapState().setTargetAltitude(Double.NaN);
                    getMapState().setElevationAngle(Double.NaN);
                } else {
                    getMapState().setObserverAltitude(Double.NaN);
                    getMapState().setElevationAngle(Double.NaN);
                }

                updateLocationInfo();
            }

            mEventTextOverlay.setHidePathText(true);

            if (appSettings.isLiveTextUpdateEnabled()) {
                Projection projection = mMap.getProjection();

                if (projection != null) {
                    mEventTextOverlay.projectSunPoints(projection);
                }
            }

            touchReleased = false;
            // The path is redrawn on every move without the animate flag. The return skips the
            // text update below, which this branch already did.
            mPathOverlay.update(mMap, getMapState(), false);

            return;
        }

        if (appSettings.isLiveTextUpdateEnabled()) {
            Projection projection = mMap.getProjection();

            if (projection != null) {
                mEventTextOverlay.projectSunPoints(projection);
            }
        }
    }

    /**
     * Static, so the compass choice survives fragment recreation, and onPause and onResume act on
     * it.
     */
    private static boolean compassEnabled = false;

    public interface StreetViewListener {
        void onStreetViewRequested();
    }

    /**
     * Holds a deferred onActivityResult action until onResume runs it once and clears it.
     */
    private Runnable pendingResultAction = null;

    private Runnable refreshOverlaysRunnable = new Runnable() {
        public void run() {
            // Ends the text overlay's touch mode begun in onMapScrolled, then redraws with
            // animation.
            mEventTextOverlay.endTouch();
            updateOverlays(true);
        }
    };

    /**
     * A marker away from the center animates the camera there and remembers the marker for its
     * altitude in handleNewObserverLocation. Its info window opens when the move ends or is
     * cancelled. A marker already at the center just toggles its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (!GeoUtils.isSamePosition(marker.getPosition(), mMap.getCameraPosition().target)) {
            mEventTextOverlay.markNeedsUpdate();
            selectedMarker = marker;
            inAnimation = true;

            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), ANIMATION_DURATION_MS, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    marker.showInfoWindow();
                    inAnimation = false;
                }

                @Override
                public void onCancel() {
                    marker.showInfoWindow();
                    inAnimation = false;
                }
            });
        } else {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
        }

        // To indicate that we are handling the clicks ourselves.
        return true;
    }

    @Override
    public void onPause() {
        logMessage("onPause(): map");

        // Only the compass's orientation updates and sensor listeners are released here.
        if (compassEnabled) {
            // Errors here are logged and do not stop the rest of onPause.
            try {
                LocationServices.getFusedOrientationProviderClient(getActivity()).removeOrientationUpdates(orientationListener);
                SensorRegistry.unregister(getActivity(), sensorListeners);
                sensorListeners.clear();
            } catch (Exception e) {
                logMessage("onPause(): Exception unregistering sensors: " + e);
            }
        }

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            settings.unregisterOnSharedPreferenceChangeListener(this);
            // Saved so onResume restores the zoom; commit() writes synchronously.
            settings.edit().putFloat("map_zoom", currentZoom).commit();
        } catch (Exception e) {
            logMessage("onPause(): Exception saving zoom preference: " + e);
        }

        try {
            LocationBroker.getInstance().removeListener(MapViewFragment.this);
        } catch (Exception e) {
            logMessage("onPause(): Exception removing location broker client: " + e);
        }

        try {
            SavedLocationNotifier.getInstance().removeListener(MapViewFragment.this);
        } catch (Exception e) {
            logMessage("onPause(): Exception removing SavedLocationChangeNotifier client: " + e);
        }

        try {
            SkyModel.getInstance().removeListener(modelChangeListener);
        } catch (Exception e) {
            logMessage("onPause(): Exception removing observer: " + e);
        }

        try {
            // Drops every pending post on the main handler, including settle checks, debounced
            // refreshes and the delayed compass activation.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            logMessage("onPause(): Exception removing handler callbacks: " + e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With auto-rotate enabled, or on large and extra-large screens, the user's rotation is
        // allowed. Otherwise the orientation is fixed at the current one: ROTATION_0 disables the
        // sensor, and the other rotations lock landscape when the display is wider than tall, else
        // portrait.
        Configuration configuration = getResources().getConfiguration();
        int layout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean lockSettings = AppSettings.getInstance().isAutoRotateEnabled();

        if (lockSettings) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE || layout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                switch (display.getRotation()) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (display.getWidth() > display.getHeight()) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                    case Surface.ROTATION_0:
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                        break;
                    case Surface.ROTATION_180:
                        if (display.getWidth() > display.getHeight()) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                }
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Zoom saved by onPause, defaulting to 16.
        currentZoom = settings.getFloat("map_zoom", DEFAULT_ZOOM);
        logMessage("pulled last zoom from prefs: " + currentZoom);
        settings.registerOnSharedPreferenceChangeListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Wider than tall counts as landscape for updateOverlays' span choice.
        if (metrics.widthPixels > metrics.heightPixels) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        LocationBroker.getInstance().addListener(MapViewFragment.this);
        SavedLocationNotifier.getInstance().addListener(MapViewFragment.this);

        // Runs after the broker listener is added, so the location published by a stored result
        // reaches this fragment.
        if (pendingResultAction != null) {
            pendingResultAction.run();
            pendingResultAction = null;
        }

        if (mMap == null) {
            logMessage("onResume(): mMap is null, waiting for map.");
        } else {
            logMessage("onResume(): now calling onMapReady");
            // Reapplies the map settings and animates to the broker's last location on every
            // resume once the map exists.
            mapReadyCallback.onMapReady(mMap);
        }

        if (compassEnabled) {
            // The compass is restarted one second after resuming.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activateCompass();
                }
            }, 1000);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // AppSettings is updated first so the getters below return the new values.
        AppSettings.getInstance().onSharedPreferenceChanged(sharedPreferences, key);

        if ("map_show_my_location".equals(key)) {
            savedLocationsOverlay.setMyLocationVisible(AppSettings.getInstance().isShowMyLocation());
        } else if ("map_show_saved_locations".equals(key)) {
            savedLocationsOverlay.loadSavedLocations(getContext(), mMap, AppSettings.getInstance().isShowSavedLocations());
        } else if ("map_show_traffic".equals(key)) {
            mMap.setTrafficEnabled(AppSettings.getInstance().isShowTraffic());
        }
        else if ("map_show_compass".equals(key)) {
            updateOverlays(true);
        } else if ("map_type".equals(key)) {
            SettingsValues.MapTypeOption type = AppSettings.getInstance().getMapType();
            int mapTypeId = MAP_TYPE_IDS[mapTypeIndex(type)];

            if (mMap.getMapType() != mapTypeId) {
                mMap.setMapType(mapTypeId);
                updateOverlays(true);

                // Terrain gets a second redraw 200 ms later as well as the immediate one.
                if (mapTypeId == GoogleMap.MAP_TYPE_TERRAIN) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateOverlays(true);
                        }
                    }, 200);
                }
            }
        } else if ("shadow_object_height_meters_key".equals(key)) {
            float height = sharedPreferences.getFloat("shadow_object_height_meters_key", 10.0f);
            logMessage("shadow height key updated: " + height);
            mShadowOverlay.setObjectHeight(height);
            updateOverlays(false);
        } else {
            // Any other key refreshes all overlays.
            refreshAllOverlays();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startBackgroundThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Quitting discards messages not yet processed, so a scheduled panorama check is dropped.
        backgroundThread.quit();
    }

    private void refreshAllOverlays() {
        if (savedLocationsOverlay != null) {
            savedLocationsOverlay.setMyLocationVisible(appSettings.isShowMyLocation());
        }

        updateDistanceDisplay();

        if (mMap != null) {
            updateOverlays(true);
        }
    }

    /**
     * Redraws shadow, path and event text around the observer. Nothing happens without the map and
     * its view, during code-driven camera moves or user drags, or without an observer. The radius
     * is recomputed only on the first call, with animate, or when zoom, tilt or the observer
     * changed; otherwise the previous radius is reused.
     */
    final void updateOverlays(boolean animate) {
        if (mMap == null || mMapFragment == null || mMapFragment.getView() == null || inAnimation) {
            return;
        }

        LatLng target = getMapState().getObserverLocation();
        CameraPosition position = mMap.getCameraPosition();

        if (userMovingCamera || mMapFragment == null || mMap == null || !getMapState().hasObserverLocation()) {
            return;
        } else {
            if (target == null || position == null) {
                return;
            }
        }

        double overlayRadiusMeters = previousRadius;
        boolean updateRequired = false;

        if (initialLoad || animate || currentZoom != position.zoom ||
                ((target.latitude != lastLatitude) || (target.longitude != lastLongitude)) ||
                currentTilt != position.tilt) {
            updateRequired = true;

            Projection projection = mMap.getProjection();
            final int viewWidth = mMapFragment.getView().getWidth();
            final int viewHeight = mMapFragment.getView().getHeight();

            final double viewportMetersLocal;

            if (isLandscape) {
                viewportMetersLocal = GeoUtils.getVerticalSpanMeters(projection, viewWidth, viewHeight);
            } else {
                viewportMetersLocal = GeoUtils.getHorizontalSpanMeters(projection, viewWidth, viewHeight);
            }

            viewportMeters = viewportMetersLocal;
            currentZoom = position.zoom;
            currentTilt = position.tilt;

            // Half the viewport span, scaled by 0.9 in portrait and 0.85 in landscape, then capped
            // at 100 km; for example, a 2000 m portrait span gives 900 m.
            overlayRadiusMeters = Math.min(((viewportMetersLocal / 2.0) * (isLandscape ? 0.85 : 0.9)), MAX_VIEW_RADIUS_METERS);
            mPathOverlay.setRadius(overlayRadiusMeters);
            initialLoad = false;
        }

        // previousRadius keeps the viewport radius from before the lock adjustment below.
        previousRadius = overlayRadiusMeters;
        // Above 600 km of viewport, the event text is hidden entirely.
        boolean disableTextUpdate = viewportMeters > 600000;

        // check for change in hemisphere
        boolean latitudeCrossed = false;
        boolean longitudeCrossed = false;

        // Longitude is tested first, so when both hemispheres change in one update only
        // longitudeCrossed is reported.
        if (!longitudeSign.equals(previousLongitudeSign)) {
            longitudeCrossed = true;
        } else if (!latitudeSign.equals(previousLatitudeSign)) {
            latitudeCrossed = true;
        }

        previousLatitudeSign = latitudeSign;
        previousLongitudeSign = longitudeSign;

        if (getMapState().isLocationLocked() || getMapState().isTargetLocked()) {
            if (getMapState().hasDistance()) {
                // With a lock on, the radius covers the observer-target distance, capped at 200
                // km. For example, radius 900 m and distance 5000 m give 5000 m, while a distance
                // of 300 km gives 200 km.
                overlayRadiusMeters = Math.min(MAX_LOCKED_RADIUS_METERS, Math.max(overlayRadiusMeters, getMapState().getDistance()));
            }
        }

        mShadowOverlay.update(getActivity(), mModel, mMap, target, overlayRadiusMeters, animate || updateRequired, latitudeCrossed, longitudeCrossed);

        boolean mapLocationChanged = false;

        // A moved observer or a changed bearing also counts as a change for the text projection
        // below.
        if ((target.latitude != lastLatitude) || (target.longitude != lastLongitude) || position.bearing != currentBearing) {
            mapLocationChanged = true;
        }

        lastLatitude = target.latitude;
        lastLongitude = target.longitude;

        // The bearing is stored after the comparison above, so the next call compares against this
        // camera bearing.
        currentBearing = position.bearing;

        mPathOverlay.update(mMap, getMapState(), true);

        if (disableTextUpdate) {
            mEventTextOverlay.setHidePathText(true);
            mEventTextOverlay.setHideAllText(true);
            mEventTextOverlay.projectAllPoints(mMap.getProjection(), false);
        } else {
            mEventTextOverlay.setHideAllText(false);
            mEventTextOverlay.setHidePathText(false);

            if (animate||updateRequired || mapLocationChanged ||latitudeCrossed || longitudeCrossed) {
                mEventTextOverlay.projectAllPoints(mMap.getProjection(), true);

            } else {
                mEventTextOverlay.projectAllPoints(mMap.getProjection(), false);
            }

        }

    }

    /**
     * Blocking HTTP request through OkHttp for Street View metadata at the configured service base
     * URL, so it must run off the main thread, as panoramaCheckRunnable does. A network failure
     * leaves the body empty and the JSON parse fails. An empty object is then returned, which
     * panoramaCheckRunnable treats as no panorama.
     */
    public static JSONObject fetchPanoramaInfo(Location location) {
        JSONObject jObj = new JSONObject();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(AppSettings.getInstance().getServiceBaseUrl() + "/maps/api/streetview/metadata?location="  + location.getLatitude() + "," + location.getLongitude() + "&key=" + ApiKeys.getMapsApiKey()).build();

        StringBuilder result = new StringBuilder();

        try {
            result.append(client.newCall(request).execute().body().string());
        } catch (IOException e) {
            logMessage("MapViewFragment.getPanoramaInfoFromMapsAPI: IOException: " + e);
        }

        try {
            jObj = new JSONObject(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj;
    }

    /**
     * Index into MAP_TYPE_IDS; any option other than satellite, hybrid and terrain maps to 0, the
     * normal map.
     */
    public static int mapTypeIndex(SettingsValues.MapTypeOption type) {
        switch(type) {
            case SATELLITE:
                return 1;
            case HYBRID:
                return 2;
            case TERRAIN:
                return 3;
            default:
                return 0;
        }
    }
}

/*
 * Hosts one pane of the main screen: it inflates the layout for a compass, live, map, ephemeris or
 * street-view child fragment, a swipeable pager of info panels and the time-machine slider, and
 * ties them to the shared location, time and sky-model singletons. Locations arrive through
 * LocationBroker from device readings, searches, the saved-locations list or restored state. Each
 * one updates SkyModel at once and starts address, timezone and elevation lookups, whose callbacks
 * fill in the action-bar text. Callbacks are built in onActivityCreated, attached in onResume and
 * detached in onPause or onDestroyView. One main-thread Handler runs every delayed task.
 */
package com.dorrevan.app.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.dorrevan.LegacyLocationList;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.listeners.LocationCallback;
import com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;
import com.pririlix.sunsurveyorcore.services.AddressService;
import com.pririlix.sunsurveyorcore.services.AltitudeService;
import com.pririlix.sunsurveyorcore.services.LocationFormatException;
import com.pririlix.sunsurveyorcore.services.LocationPayload;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.utility.AnimationUtil;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.LocationUtil;
import com.pririlix.sunsurveyorcore.utility.SystemUi;
import com.pririlix.sunsurveyorcore.view.AutoResizeTextView;
import com.pririlix.sunsurveyorcore.view.DraggableView;
import com.dorrevan.app.AppState;
import com.dorrevan.app.dialog.ActivityDialogs;
import com.dorrevan.app.module.ephemeris.EphemerisFragment;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.map.MapViewFragment;
import com.dorrevan.app.module.preferences.InfoPanel;
import com.dorrevan.app.module.preferences.InfoPanelSetupHelper;
import com.dorrevan.app.module.scene.SceneFragment;
import com.dorrevan.app.module.streetview.StreetViewFragment;
import com.dorrevan.app.pane.PaneAdapter;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.FusedLocationListener;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.services.TimeBroker;
import com.dorrevan.app.timemachine.TimeMachine;
import com.dorrevan.app.util.ApiKeys;
import com.dorrevan.scene.util.SceneUtil;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import logging.AppLog;
import com.dorrevan.app.module.SceneSettings;
import settings.AppSettings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements three listener interfaces so the event bus, the sky model and the info pager all call
 * back into this one instance. The event bus subscription is made in onResume and dropped in
 * onPause. The sky model listener is added in onActivityCreated and removed in onDestroyView. The
 * pager listener is set in onResume and never removed here.
 */
public class InfoPaneFragment extends Fragment implements EventBus.AppEventListener, SkyModel.ModelListener, ViewPager.OnPageChangeListener {
	/**
	 * Banner timings: the location banner hides 5 s after it is shown, both banners slide away
	 * over 350 ms, and a timezone failure stays up for 15 s.
	 */
	private static final int WARNING_SHOW_DELAY_MS = 5000;
	private static final int WARNING_HIDE_DURATION_MS = 350;
	private static final int TIMEZONE_WARNING_DELAY_MS = 15000;
	private static final String SUBFRAGMENT_TYPE_KEY = "subfragment_type";
	/**
	 * Static, so the compass check outlives instances; onCreateView re-queries it only while it is
	 * still true, and onStart refreshes it every time.
	 */
	private static boolean hasCompassSensor = true;
	/**
	 * Request codes given to startActivityForResult. onActivityResult branches on them, and on a
	 * map pane it forwards both to the child fragments instead.
	 */
	public static final int REQUEST_LOCATION_LIST = 0;
    public static final int REQUEST_PLACE_SEARCH = 1337;

	private static final int SLIDE_DURATION_MS = 750;
    private static final int FADE_DURATION_MS = 750;
	/**
	 * Bundle key under which onSaveInstanceState stores the pane type name that onCreateView reads
	 * back with PaneType.valueOf.
	 */
	private static final String LAST_SUBFRAGMENT_KEY = "last_subfragment key";
	/**
	 * 180000 ms. The tracking scheduler and each delivered device reading both use it as the gap
	 * before the next location request.
	 */
	private static final int LOCATION_REFRESH_MS = 3 * 60000; // every 3 minutes

	/**
	 * Chooses the layout and child fragment in onCreateView; its name is kept in the arguments and
	 * in saved state.
	 */
	public enum PaneType {
		MAP, COMPASS, LIVE, EPHEMERIS, STREETVIEW
	}

	/**
	 * Static, so a collapsed info pager stays collapsed in the next instance. The drag and fling
	 * handlers write it, and onCreateView collapses a new pager when it is false.
	 */
	private static boolean infoPaneExpanded = true;
	protected ViewPager pager;
	protected PaneAdapter paneAdapter;
	protected PageIndicator indicator;
	private Fragment currentSubFragment = null;
	private SceneFragment sceneFragment = null;
	/**
	 * Public and set directly by newInstance. A saved bundle overrides it in onCreateView, and
	 * setSceneMode rewrites it.
	 */
	public PaneType paneType = PaneType.COMPASS;
	private TimeBroker.Listener timeListener;
	private LocationBroker.Listener locationBrokerListener;
	/**
	 * Touched only by the timezone callback, which switches it to each newly resolved zone id.
	 */
	private Time localTime = new Time();
	private MapViewFragment mapFragment;
	/**
	 * Pieces of the action-bar location text. The address, timezone and elevation callbacks write
	 * them, updateLocationSecondaryText joins them, and onPause persists them as the last-location
	 * strings.
	 */
	private String addressSecondary = "";
	private String addressPrimary = "";
	private String timezoneText = "";
	private String elevationText = "";
	/**
	 * Static and empty until the first onAttach in the process fills it by screen size; later
	 * instances skip the whole pane-selection block.
	 */
	private static String DEFAULT_PANE = "";
	/**
	 * Preference key of the info panel shown in the pager. It keeps its current value when
	 * onAttach finds a non-empty panel list with nothing enabled.
	 */
	private String selectedPaneKey = "pane_sun";
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
	/**
	 * Raised by each broker time change and by the Now button, and cleared by updateTimeTexts,
	 * which flashes both time texts once per raise.
	 */
	private boolean timeChangePending = false;
	/**
	 * Heights read from dimensions in onCreateView. Each banner is set back to its height before
	 * it is shown, so it opens at a known size whatever height it was left at.
	 */
	private int warningHeight = 0;
	private int timezoneWarningHeight = 0;
	private TimezoneService timezoneService;
	private TimezoneService.Listener timezoneListener;
	/**
	 * Posted with a delay and removed again whenever the banner is shown anew. It checks getView
	 * because it may fire after the view is gone.
	 */
	private Runnable hideAppWarningTask = new Runnable() {
		@Override
		public void run() {
			if (getView() == null) {
				return;
			}

			final View appWarningContainer = getView().findViewById(R.id.app_warning_container);

			if (appWarningContainer != null) {
				AnimationUtil.hide(appWarningContainer, WARNING_HIDE_DURATION_MS);
			}
		}
	};
	/**
	 * Counterpart for the timezone warning; applyTimeZone also runs it directly, so a visible
	 * warning goes away as soon as a zone is known.
	 */
	private Runnable hideTimezoneWarningTask = new Runnable() {
		@Override
		public void run() {

			if (getView() == null) {
				return;
			}

			final View timezoneContainer = getView().findViewById(R.id.timezone_warning_container);

			if (timezoneContainer != null) {
				AnimationUtil.hide(timezoneContainer, WARNING_HIDE_DURATION_MS);
			}
		}
	};

	/**
	 * Id of the last zone applied. On an initial location, an AppState id that differs from it
	 * forces a timezone refresh.
	 */
	private String lastTimezoneId = "";

    private AltitudeService.AltitudeCallback elevationListener;
    private AddressService.Listener addressListener;
    /**
     * Bound to the looper of the thread that builds the fragment; every posted and delayed task in
     * this class runs on it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the user refuses location. The refresh task then stops tracking instead of asking
     * again, and onPause clears it so the next resume may ask once more.
     */
    private boolean locationPermissionDenied = false;
    /**
     * Used below API level S (Android 12); it asks only for fine location.
     */
    private final ActivityResultLauncher<String> requestLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            AppLog.log("InfoPaneFragment.requestLocationPermissionLauncher: getting location, permission granted.");
            performLocationRequest();
        } else {
            AppLog.log("InfoPaneFragment.requestLocationPermissionLauncher: no location permission granted");
            locationPermissionDenied = true;
            stopLocationTracking();
            ActivityDialogs.showLocationDeniedDialog(getActivity());
        }
    });
    /**
     * Used from API level S on, where fine and coarse are requested together; a single grant of
     * either is enough to go ahead.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> isGranted) {
            boolean atLeastOneGranted = false;
            for (String key : isGranted.keySet()) {
                if (isGranted.get(key)) {
                    AppLog.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher(): granted: " + key);
                    atLeastOneGranted = true;
                }
            }
            if (atLeastOneGranted) {
                AppLog.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher: getting location, permission granted.");
                performLocationRequest();
            } else {
                AppLog.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher: no location permission granted");
                locationPermissionDenied = true;
                stopLocationTracking();
                ActivityDialogs.showLocationDeniedDialog(getActivity());
            }
        }
    });

    /**
     * Runs the permission gate before each location request. With either permission held it
     * requests a location at once. Otherwise it launches the permission dialog that fits the SDK
     * level, and that dialog's callback then requests the location or stops tracking.
     * updateLocationTracking and each delivered device reading reschedule it.
     */
    private final Runnable locationRefreshTask = new Runnable() {
        @Override
        public void run() {
            AppLog.log("running background task of refreshing location...");
            // A posted run can outlive the activity; with no activity there is nothing to ask or
            // show.
            if (getActivity() == null) {
                return;
            }
            if (locationPermissionDenied) {
                AppLog.log("InfoPaneFragment: access fine location already denied..");
                stopLocationTracking();
                ActivityDialogs.showLocationDeniedDialog(getActivity());
                return;
            }
            AppLog.log("InfoPaneFragment: checking for location permission...");
            // The request is made only when both permissions are missing; holding coarse alone is
            // enough to proceed to performLocationRequest.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Both branches launch the same request; the rationale check changes only the log
                // line.
                if (getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AppLog.log("InfoPaneFragment.locationRepeatingTask: should show rationale before asking.");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        requestMultiplePermissionsLauncher.launch(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION});
                    } else {
                        requestLocationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else {
                    // No explanation needed, we can request the permission.
                    AppLog.log("InfoPaneFragment.locationRepeatingTask: requesting permissions.");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        requestMultiplePermissionsLauncher.launch(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION});
                    } else {
                        requestLocationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            } else {
                // permission is granted
                AppLog.log("InfoPaneFragment.locationRepeatingTask: has permission already");
                performLocationRequest();
            }
        }
    };
    /**
     * True until the first location whose status is not INITIAL. While it is true, the broker
     * listener refreshes only missing text and skips the colour flashes.
     */
    private boolean isInitialLocation = true;
    /**
     * Set by onActivityResult, then run and cleared by onResume after the broker listener is
     * attached, so a search or list result is published only once this fragment can receive it.
     */
    private Runnable pendingResultAction = null;
    /**
     * Steps the pager one page every 1200 ms and wraps from the last page to page 0; with 4 pages
     * starting at 2 it shows 2, 3, 0, 1. It reposts itself, so only stopAutoAdvance ends the loop.
     */
    private Runnable pageAdvanceTask = new Runnable() {
        @Override
        public void run() {
            int currentPage = pager.getCurrentItem();

            int newPage;

            if (currentPage == paneAdapter.getCount() - 1) {
                newPage = 0;
            } else {
                newPage = currentPage + 1;
            }

            pager.setCurrentItem(newPage);

            handler.postDelayed(pageAdvanceTask, 1200);
        }
    };
    private LocationListener locationListener;
    /**
     * Page to return to when auto-advance stops.
     */
    private int savedPageIndex = 0;
    private boolean autoAdvancing = false;
    private static final int CHEVRON_HINT_DELAY_MS = 8000;
    private static final int CHEVRON_FADE_DURATION_MS = 1500;
    private Animation chevronPreviousAnimation;
    private Animation chevronNextAnimation;
    /**
     * Drag bookkeeping for the wrap-around in onPageScrollStateChanged. The starting values -1 and
     * -2 differ from the start position 0, so an idle state reached before any drag never wraps.
     */
    private int scrollStartPosition = 0;
    private AddressService addressService;
    private int currentPagerPosition = -1;
    private int lowestScrolledPosition = -2;
    private AltitudeService elevationService;
    /**
     * Volatile. It is set when the chevron hint starts and cleared by the delayed fade, so the
     * hint shows at most once per 8 s window, on resume or at the start of a drag.
     */
    private volatile boolean chevronHintShown = false;
    /**
     * Counts sky updates since the last forced timezone check; see onSkyUpdate.
     */
    private int timezoneCheckCount = 0;
    /**
     * Daylight state seen by the last check, so the label is rebuilt only when the state flips.
     */
    private boolean wasInDaylightTime = false;
    /**
     * Rebuilds the short timezone name when the model time crosses a daylight-saving change, for
     * example when the slider is scrubbed from winter into summer. The secondary action-bar line
     * is redrawn only if the name really differs from the current label.
     */
    private Runnable timezoneCheckTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                TimeZone timezone = SkyModel.getInstance().getTimezone();
                long currentTimeMillis = SkyModel.getInstance().getTimeMillis();
                boolean currentIsDaylight = timezone.inDaylightTime(new Date(currentTimeMillis));
                if (currentIsDaylight != wasInDaylightTime) {
                    String timezoneDisplayName = timezone.getDisplayName(currentIsDaylight, TimeZone.SHORT, getResources().getConfiguration().locale);
                    AutoResizeTextView locationText = (AutoResizeTextView) ((AppCompatActivity) getActivity())
                            .getSupportActionBar()
                            .getCustomView()
                            .findViewById(R.id.ab_location_text_secondary);
                    if (!timezoneDisplayName.equals(timezoneText)) {
                        timezoneText = timezoneDisplayName;
                        updateLocationSecondaryText(locationText);
                    }
                    wasInDaylightTime = currentIsDaylight;
                }
            }
        }
    };


    /**
     * Shows both pager chevrons at full opacity and keeps the indicator from fading. After 8000 ms
     * it fades each chevron out over 1500 ms and lets the indicator fade again. Each delayed
     * runnable clears chevronHintShown, which lets the next resume or drag show the hint again.
     */
    @SuppressLint("NewApi")
    private void showPagerChevrons() {
        ImageView leftChevron = (ImageView) getView().findViewById(R.id.pager_previous_chevron);
        ImageView rightChevron = (ImageView) getView().findViewById(R.id.pager_next_chevron);

        if (leftChevron != null) {
            leftChevron.setColorFilter(0xff666666);
            rightChevron.setColorFilter(0xff666666);

            // Drops the faded state held from an earlier hint, so the chevrons can appear again.
            leftChevron.clearAnimation();
            rightChevron.clearAnimation();

            ((UnderlinePageIndicator)indicator).setFades(false);

            // The fade animations are built once and reused; fillAfter keeps each chevron
            // invisible after its fade until the next call clears it.
            if (chevronPreviousAnimation == null) {
                chevronPreviousAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
                chevronPreviousAnimation.setDuration(CHEVRON_FADE_DURATION_MS);
                chevronPreviousAnimation.setFillAfter(true);

                chevronNextAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
                chevronNextAnimation.setDuration(CHEVRON_FADE_DURATION_MS);
                chevronNextAnimation.setFillAfter(true);
            }

            if (indicator != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((UnderlinePageIndicator)indicator).setFades(true);
                        chevronHintShown = false;
                    }
                }, CHEVRON_HINT_DELAY_MS);
            }

            leftChevron.setVisibility(View.VISIBLE);
            leftChevron.setAlpha(1.0f);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftChevron.startAnimation(chevronPreviousAnimation);
                    chevronHintShown = false;
                }
            }, CHEVRON_HINT_DELAY_MS);

            rightChevron.setAlpha(1.0f);
            rightChevron.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rightChevron.startAnimation(chevronNextAnimation);
                    chevronHintShown = false;
                }
            }, CHEVRON_HINT_DELAY_MS);
        }
    }

    /**
     * Builds a "lat N/S  lng E/W" string from absolute degrees and picks each hemisphere letter
     * from the sign. For example, latitude -33.5 and longitude 151.2 give the formatted 33.5 with
     * the south abbreviation, two spaces, then 151.2 with the east one. Zero counts as north or
     * east, and a null location yields an empty string.
     */
    public static String formatCoordinates(Context context, Location location) {
		String addressText = "";

		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			lat = Math.abs(lat);
			lng = Math.abs(lng);
			addressText = FormatUtil.formatDegrees(lat)
							+ context.getString(location.getLatitude() >= 0 ? R.string.compass_n_abbrev : R.string.compass_s_abbrev)
							+ "  "
							+ FormatUtil.formatDegrees(lng)
							+ context.getString(location.getLongitude() >= 0 ? R.string.compass_e_abbrev : R.string.compass_w_abbrev);
		}

		return addressText;
    }

	/**
	 * Maps a scene mode to its pane type; every mode other than AR, None included, gives COMPASS.
	 */
	private PaneType paneTypeForSceneMode(SceneUtil.Mode mode) {
		switch (mode) {
			default:
			case Compass:
				return PaneType.COMPASS;
			case AR:
				return PaneType.LIVE;
			case None:
				AppLog.log("InfoPaneFragment.getSubFragmentForSceneMode(): scene mode is none!");
				return PaneType.COMPASS;
		}
	}

	/**
	 * Turns tracking off and tells the user that location is unavailable; stopLocationTracking
	 * does nothing if tracking is already off.
	 */
	private void onLocationUnavailable() {
		stopLocationTracking();
		ActivityDialogs.showLocationDeniedDialog(getActivity());
	}

	/**
	 * Applies the tracking setting to the action bar and the refresh schedule. If tracking is on
	 * but system location is off, it reports that, and only the final icon then treats tracking as
	 * off. When on, it schedules the next request from the age of the last reading. When off, it
	 * stops the listener, shows the off icon and, on compass and live panes, shows the
	 * not-tracking banner.
	 */
	private void updateLocationTracking(boolean isTracking) {
		AppLog.log("handleLocationTracking: " + isTracking);

		if (getActivity() == null) {
			return;
		}

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		ImageButton locationButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.ab_location_button);
		ProgressBar progressBar = (ProgressBar) actionBar.getCustomView().findViewById(R.id.ab_location_progress);

		final View appWarningContainer = getView().findViewById(R.id.app_warning_container);

		if (isTracking && !LocationUtil.isLocationEnabled(getActivity())) {
			onLocationUnavailable();
			isTracking = false;
		} else if (isTracking) {
			locationButton.setImageResource(R.drawable.ic_gps_fixed_white_48dp);
			locationButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
			if (appWarningContainer != null) {
				appWarningContainer.setVisibility(View.GONE);
			}

            // Age of the last reading in ms, from nanoTime stamps. A reading 60 s old gives 60000,
            // so the next refresh is posted in 180000 - 60000 = 120000 ms. A stamp of -1 means no
            // reading yet and refreshes at once. An age of 0 or less matches neither branch and
            // schedules nothing.
            long elapsedMs = (System.nanoTime() - LocationBroker.getLastFixTime()) / 1_000_000;
			if (LocationBroker.getLastFixTime() == -1 || elapsedMs > LOCATION_REFRESH_MS) {
                // cancel any pending future location task and start one immediately
				if (locationListener instanceof FusedLocationListener) {
                    // A fused listener that has no location yet gets 2 s before the request;
                    // otherwise the request runs at once.
                    if (((FusedLocationListener)locationListener).hasFix()) {
                        handler.removeCallbacks(locationRefreshTask);
                        handler.post(locationRefreshTask);
                    } else {
                        handler.removeCallbacks(locationRefreshTask);
                        handler.postDelayed(locationRefreshTask, 2000);
                    }
                } else {
                    handler.removeCallbacks(locationRefreshTask);
                    handler.post(locationRefreshTask);
                }
            } else if (elapsedMs > 0 && elapsedMs <= LOCATION_REFRESH_MS) {
                // we have a fairly recent location, so schedule the next location update based on
                // when we received the last one
                handler.removeCallbacks(locationRefreshTask);
                handler.postDelayed(locationRefreshTask, (LOCATION_REFRESH_MS - elapsedMs));
            }
		} else {
			// Tracking off: cancel the schedule and stop whichever listener variant is in use.
			handler.removeCallbacks(locationRefreshTask);

			if (locationListener instanceof FusedLocationListener) {
				((FusedLocationListener) locationListener).stopUpdates();
			} else {
				((OneShotLocationListener) locationListener).cancel();
			}

			locationButton.setImageResource(R.drawable.ic_gps_off_white_48dp);
			locationButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.location_off_color));

			locationButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

            // The not-tracking banner appears only on compass and live panes.
            if (paneType == InfoPaneFragment.PaneType.COMPASS || paneType == InfoPaneFragment.PaneType.LIVE) {
                showLocationWarning(appWarningContainer);
            }
		}

		// Shows refresh while tracking and the receiving icon otherwise; some action-bar layouts
		// lack this button, hence the null check.
		ImageView setLocationButton = actionBar.getCustomView().findViewById(R.id.ab_current_button);

        if (setLocationButton != null) {
            setLocationButton.setImageResource(isTracking ?
                    R.drawable.ic_refresh_white_48dp : R.drawable.ic_gps_receiving_white);
        }
	}

	/**
	 * Restores location, text and time for the slider on resume. The location comes from AppState,
	 * else from the saved last-location JSON (which also restores the four text fields and the
	 * timezone id), else from fixed coordinates. It then settles the timezone id, pushes zone and
	 * location into SkyModel, sets the slider's mode, time and span, and publishes the location as
	 * MANUAL/INITIAL.
	 */
	private void refreshTimeMachine() {
		final Button spanButton = (Button) getView().findViewById(R.id.time_machine_span);
		final TimeMachine timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
		final TextView primaryTextView = (TextView) getView().findViewById(R.id.time_machine_primary);
		final TextView secondaryTextView = (TextView) getView().findViewById(R.id.time_machine_secondary);
		final ImageButton loadNowButton = (ImageButton) getView().findViewById(R.id.time_machine_now_button);
		final TextView timeDot = (TextView) getView().findViewById(R.id.time_machine_dot);

		Location newLocation = AppState.getInstance().getLocation();

		if (newLocation == null) {
			String lastLocationText = MapTypeNames.getString(getActivity(), "last_location_key", "");

			// An empty saved string skips parsing; locationFromJson may still return null, which
			// falls through to the fixed coordinates.
			if (!"".equals(lastLocationText)) {
				newLocation = DeviceUtils.locationFromJson(lastLocationText);
			}

			if (newLocation == null) {
				// make up a location. will shortly be overridden by another location on startup
				newLocation = new Location(""); // new york (default)
				newLocation.setLatitude(40.714353);
				newLocation.setLongitude(-74.005973);
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

				// restore extra fields
				AppState.getInstance().setAddressPrimary(prefs.getString("last_location_address_primary", ""));
				AppState.getInstance().setAddressSecondary(prefs.getString("last_location_address_secondary", ""));
				AppState.getInstance().setTimezoneText(prefs.getString("last_loecation_timezone_text", ""));
				AppState.getInstance().setElevationText(prefs.getString("last_location_elevation_text", ""));
				AppState.getInstance().setTimezoneId(prefs.getString("last_location_timezone_id", ""));
			}

			AppState.getInstance().setLocation(newLocation);
		}

		addressPrimary = AppState.getInstance().getAddressPrimary();
		addressSecondary = AppState.getInstance().getAddressSecondary();
		timezoneText = AppState.getInstance().getTimezoneText();
		elevationText = AppState.getInstance().getElevationText();

		// Below, the stored id is recomputed when none is stored, when the timezone mode setting
		// differs from the mode the id was made under, or when the manually chosen zone changed.
		// Autodetect clears it and leaves the lookup to the broker listener's timezone refresh.
		String newTimezoneId = AppState.getInstance().getTimezoneId();

		// not passed up as numeric coords
		if ("".equals(addressPrimary)) {
			addressPrimary = formatCoordinates(getActivity(), newLocation);
		}

		// not passed up so determine timezone.
		if ("".equals(newTimezoneId)
				|| AppSettings.getInstance().getTimezoneMode() != AppState.getInstance().getTimezoneMode()
				|| (AppSettings.getInstance().getTimezoneMode() == AppSettings.TimezoneMode.Manual
                    && !AppSettings.getInstance().getManualTimezone().equals(AppState.getInstance().getTimezoneId()))) {
			switch(AppSettings.getInstance().getTimezoneMode()) {
				case Autodetect:
					timezoneText = "";
					newTimezoneId = "";
					break;
				case Local:
					newTimezoneId = TimeZone.getDefault().getID();
					break;
				case Manual:
					newTimezoneId = AppSettings.getInstance().getManualTimezone();
					break;
			}

			AppState.getInstance().setTimezoneId(newTimezoneId);
			AppState.getInstance().setTimezoneMode(AppSettings.getInstance().getTimezoneMode());
		}

		// The slider takes its zone id back from the model just set, so both use the same zone.
		SkyModel.getInstance().setTimezone(TimeZone.getTimeZone(newTimezoneId));
		SkyModel.getInstance().setLocation(newLocation);
		timeMachine.setTimeZone(SkyModel.getInstance().getTimezoneId());

		// pick the saved starting time if we have one, otherwise just use "now"
		if (AppState.getInstance().getTime() != null) {
			// Only ADHOC mode gets the saved instant back; span and the timezone label are
			// restored in either mode.
			timeMachine.setTimeKeepingMode(AppState.getInstance().getTimeKeepingMode());
			if (AppState.getInstance().getTimeKeepingMode() == TimeMachine.TimeKeepingMode.ADHOC) {
				timeMachine.setTime(AppState.getInstance().getTime().toMillis(false));
			}
			timeMachine.setSpan(AppState.getInstance().getSpan());
			timezoneText = AppState.getInstance().getTimezoneText();
		} else {
			timeMachine.setCurrentTime(System.currentTimeMillis(), false);
		}

		updateTimeMachineControls(spanButton,
				timeMachine,
				loadNowButton,
				primaryTextView,
				secondaryTextView,
                timeDot);

		// Sent through the broker like any other location; the INITIAL status limits the listener
		// to refreshing the pieces still missing.
		LocationBroker.getInstance().publishLocation(newLocation, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.INITIAL);
	}

	/**
	 * True only when Play services report SUCCESS; any other state counts as unavailable.
	 */
	private boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private void goToFirstPage() {
		pager.setCurrentItem(0);
	}

	private void goToThirdPage() {
		pager.setCurrentItem(2);
	}

	private void goToEleventhPage() {
		pager.setCurrentItem(10);
	}

	/**
	 * Builds a pane fragment for the given type; it sets the field directly and also records the
	 * type name in the arguments.
	 */
	public static InfoPaneFragment newInstance(PaneType type) {
		AppLog.log("InfoPaneFragment.newInstance(): " + type);
		InfoPaneFragment fragment = new InfoPaneFragment();
		fragment.paneType = type;

		Bundle args = new Bundle();
		args.putString(SUBFRAGMENT_TYPE_KEY, type.name());
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * Opens the Places autocomplete overlay when search is enabled, initializing Places on first
     * use and asking for id, name, coordinates and address. The choice comes back through
     * onActivityResult under REQUEST_PLACE_SEARCH. An exception while the intent is built is only
     * logged, so the tap then has no effect.
     */
    private void launchPlaceSearch() {
        if (AppSettings.getInstance().isSearchEnabled()) {
            try {
                if (!Places.isInitialized()) {
                    Places.initialize(getActivity(), ApiKeys.getPlacesKey());
                }

                // Set the fields to specify which types of place data to return after the
                // user has made a selection.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG,
                        Place.Field.ADDRESS);

                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.OVERLAY, fields)
                        .build(getActivity());

                startActivityForResult(intent, REQUEST_PLACE_SEARCH);
            } catch (Exception e) {
                AppLog.log("Error creating intent for PlacesAutocomplete: " + e);
            }
        } else {
            ActivityDialogs.showSearchUnavailableDialog(getActivity());
        }
	}

    /**
     * Starts the saved-locations screen; its result returns as a LocationPayload string under
     * REQUEST_LOCATION_LIST.
     */
    private void openLocationList() {
		AppLog.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");
        Intent intent = new Intent(getActivity(), LegacyLocationList.class);
        startActivityForResult(intent, REQUEST_LOCATION_LIST);
    }

    /**
     * Shows the "getting location" banner and the action-bar spinner, then asks the current
     * listener variant for a location in the configured request mode. A pending banner hide is
     * cancelled first, so a fade left over from an earlier warning cannot hide this one. The
     * broker listener later restores the button and schedules the hide.
     */
    private void performLocationRequest() {
		AppLog.log("InfoPaneFragment: performLocationRequest()");

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        handler.removeCallbacks(hideAppWarningTask);

        View appWarningContainer = getView().findViewById(R.id.app_warning_container);
        appWarningContainer.getLayoutParams().height = warningHeight;
        appWarningContainer.requestLayout();

        ((TextView) appWarningContainer.findViewById(R.id.app_warning_text)).setText(R.string.getting_current_location);
        ((TextView) appWarningContainer.findViewById(R.id.app_warning_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.notice_location));

		appWarningContainer.setVisibility(View.VISIBLE);

		actionBar.getCustomView().findViewById(R.id.ab_location_progress).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.ab_location_button).setVisibility(View.GONE);

        if (locationListener instanceof  FusedLocationListener) {
            ((FusedLocationListener) locationListener).requestLocation(AppSettings.getInstance().getRequestMode());
        } else {
            ((OneShotLocationListener) locationListener).requestLocation(AppSettings.getInstance().getRequestMode());
        }
    }

    /**
     * Gives the current listener a callback that publishes each reading as DEVICE/GPS_AUTO and,
     * while tracking, restarts the 180000 ms refresh timer from that reading. It must run again
     * whenever a new listener is created, because the callback belongs to the listener.
     */
    private void registerLocationCallback() {
        AppLog.log("InfoPaneFragment.setLocationListenerServiceCallback()");
        if (locationListener == null) {
            AppLog.log("InfoPaneFragment.setLocationListenerServiceCallback(): service is null, no-op");
            return;
        }

        if (locationListener instanceof FusedLocationListener) {
            FusedLocationListener listener = (FusedLocationListener) locationListener;
            listener.setCallback(new LocationCallback() {
                @Override
                public void onLocationUpdate(Location location) {
                    LocationBroker.getInstance().publishLocation(location,
                            LocationBroker.LocationSource.DEVICE,
                            LocationBroker.LocationStatus.GPS_AUTO);

                    if (AppSettings.getInstance().isTrackingLocation()) {
                        handler.removeCallbacks(locationRefreshTask);
                        handler.postDelayed(locationRefreshTask, LOCATION_REFRESH_MS);
                    }
                }
            });
        } else {
            OneShotLocationListener listener = (OneShotLocationListener) locationListener;
            listener.setCallback(new LocationCallback() {
                @Override
                public void onLocationUpdate(Location location) {
                    LocationBroker.getInstance().publishLocation(location,
                            LocationBroker.LocationSource.DEVICE,
                            LocationBroker.LocationStatus.GPS_AUTO);

                    if (AppSettings.getInstance().isTrackingLocation()) {
                        handler.removeCallbacks(locationRefreshTask);
                        handler.postDelayed(locationRefreshTask, LOCATION_REFRESH_MS);
                    }
                }
            });
        }
    }

    private void clearPendingLocation() {
	}

    /**
     * Connects the map overlay buttons and info texts to the map child fragment. Layouts differ,
     * so each control is null-checked, except that zoom out is bound only inside the zoom-in
     * check. It runs on each resume of a map pane and replaces the earlier listeners.
     */
    private void bindMapControls(View v, final MapViewFragment mapFragment) {
        ImageButton mapModeButton = (ImageButton) v.findViewById(R.id.map_mode_button);
        ImageButton zoomInButton = (ImageButton) v.findViewById(R.id.zoom_in_button);
        ImageButton zoomOutButton = (ImageButton) v.findViewById(R.id.zoom_out_button);
        ImageButton targetLockButton = (ImageButton) v.findViewById(R.id.map_pin_button);
        ImageButton locationLockButton = (ImageButton) v.findViewById(R.id.map_lock_button);
        ImageButton compassButton = (ImageButton) v.findViewById(R.id.map_compass_button);
        View elevationTouchTarget = v.findViewById(R.id.map_elevation_touch_target);

        if (elevationTouchTarget != null) {
            elevationTouchTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.onInfoClicked(v);
                }
            });
        }

        if (mapModeButton != null) {
            mapModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.showInfoDialog();
                }
            });
        }

        if (locationLockButton != null) {
            locationLockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.onLocationLockClicked(v);
                }
            });
        }

        if (targetLockButton != null) {
            targetLockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.onTargetLockClicked(v);
                }
            });
        }

        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.zoomInMap();
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.zoomOutMap();
                }
            });
        }

        if (compassButton != null) {
            compassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.onCompassClicked(v);
                }
            });
        }

        final TextView distanceTextView = (TextView) v.findViewById(R.id.distance_value);
        final TextView elevationSourceTextView = (TextView) v.findViewById(R.id.elevation_source_value);
        final TextView elevationTargetTextView = (TextView) v.findViewById(R.id.elevation_target_value);
        final TextView elevationDeltaTextView = (TextView) v.findViewById(R.id.elevation_delta_value);
        final TextView elevationSpacer = (TextView) v.findViewById(R.id.elevation_spacer);
        final ViewGroup elevationContainer = (ViewGroup) v.findViewById(R.id.elevation_container);
        final ViewGroup distanceContainer = (ViewGroup) v.findViewById(R.id.distance_container);
        final ViewGroup mapTextContainer = (ViewGroup) v.findViewById(R.id.map_text_container);

        final TextView elevationHeader = (TextView) v.findViewById(R.id.elevation_title);

        // The elevation heading appears only on large and extra-large screens.
        Configuration configuration = getResources().getConfiguration();
        int screenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            elevationHeader.setVisibility(View.VISIBLE);
        } else {
            elevationHeader.setVisibility(View.GONE);
        }

        mapFragment.setInfoListener(new MapViewFragment.MapInfoListener() {

            // elevationVisibility drives the target, delta and spacer views together; their texts
            // are set only when visible and keep their old values while hidden.
            @Override
            public void onLocationInfoChanged(int visibility, String current, int elevationVisibility, String elevation, String delta) {
                elevationContainer.setVisibility(visibility);
                elevationSourceTextView.setText(current);
                elevationTargetTextView.setVisibility(elevationVisibility);
                elevationDeltaTextView.setVisibility(elevationVisibility);
                elevationSpacer.setVisibility(elevationVisibility);
                if (elevationVisibility == View.VISIBLE) {
                    elevationTargetTextView.setText(elevation);
                    elevationDeltaTextView.setText(delta);
                }
            }

            @Override
            public void onDistanceInfoChanged(int visibility, String distance, String azimuth) {
                mapTextContainer.setVisibility(visibility);
                distanceContainer.setVisibility(visibility);
                // Distance and azimuth share one field as "distance / azimuth".
                distanceTextView.setText(distance + " / " + azimuth);
            }
        });

        // Brings the button tints in line with the map fragment's current lock and compass state.
        mapFragment.updateLockButtonColors(locationLockButton, targetLockButton);
        mapFragment.updateCompassButtonColor(compassButton);
    }

    private void clearTimezoneWarning() {
	}

	/**
	 * Sets up a fixed scene. It shows pager page 7 after 500 ms, publishes a set location with
	 * altitude as a device reading, and sets a fixed time and a day span. It also writes a group
	 * of scene display preferences and turns the live camera off. Because the status is GPS_AUTO,
	 * the broker listener refreshes address, timezone and elevation without stopping tracking.
	 */
	private void applyDurangoDemo() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(7);
			}
		}, 500);

		Location location = new Location("");

		location.setLatitude(37.325323);
		location.setLongitude(-107.797685);
		location.setAltitude(2446.325);

		LocationBroker.getInstance().publishLocation(location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationStatus.GPS_AUTO);
		TimeBroker.getInstance().setTimeMillis(1439440800000L);

		TimeMachine timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
		timeMachine.setSpan(TimeMachine.Span.DAY);

		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("camera_celestial_compass", true)
				.putBoolean("camera_show_grid", false)
				.putBoolean("display_moonrise_v2", true)
				.putBoolean("display_moon_v2", true)
				.putBoolean("display_sun_v2", false)
				.putBoolean("display_sunrise_v2", false)
				.putBoolean("display_solstice_june_v2", false)
				.putBoolean("display_equinox_march_v2", false)
                .putBoolean("camera_interpolate_time", false)
                .putBoolean("display_milky_way", true)
				.apply();

		SceneSettings.getInstance().setUseLiveCamera(false);
    }

	/**
	 * The same kind of setup with another location, time and display flags, showing page 2 after 1
	 * s; after 15 s it chains into applyDurangoDemo.
	 */
	private void applyStPetersburgDemo() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(2);
			}
		}, 1000);

		Location location = new Location("");

		location.setLatitude(59.931568);
		location.setLongitude(30.360431);
		location.setAltitude(19.812);

		LocationBroker.getInstance().publishLocation(location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationStatus.GPS_AUTO);
		TimeBroker.getInstance().setTimeMillis(1724341500000L);

		TimeMachine timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
		timeMachine.setSpan(TimeMachine.Span.DAY);

		SceneSettings.getInstance().setUseLiveCamera(false);

		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("camera_celestial_compass", false)
				.putBoolean("camera_show_grid", true)
				.putBoolean("display_moonrise_v2", true)
				.putBoolean("display_moon_v2", true)
				.putBoolean("display_sun_v2", true)
				.putBoolean("display_sunrise_v2", true)
				.putBoolean("display_solstice_june_v2", false)
				.putBoolean("display_equinox_march_v2", false)
                .putBoolean("camera_interpolate_time", false)
                .putBoolean("display_milky_way", false)
				.apply();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyDurangoDemo();
			}
		}, 15000);
	}

	private void clearAppWarning() {
	}

	private void releaseCameraPreview() {

	}

	private void releaseSensorListeners() {

	}

	private void releaseMapListeners() {

	}
	/**
	 * Null for map, ephemeris and street-view panes, since only compass and live panes create a
	 * scene fragment.
	 */
	public SceneFragment getSceneFragment() {
		return sceneFragment;
	}

    /**
     * Shows the "not tracking location" banner at full height in front of other views and hides it
     * after 5 s. A hide pending from an earlier show is cancelled first, so the new banner gets
     * its full 5 s.
     */
    private void showLocationWarning(View appWarningContainer) {
        if (appWarningContainer != null) {
            handler.removeCallbacks(hideAppWarningTask);

            appWarningContainer.getLayoutParams().height = warningHeight;
            appWarningContainer.requestLayout();

            appWarningContainer.bringToFront();

            ((TextView) appWarningContainer.findViewById(R.id.app_warning_text)).setText(R.string.error_not_tracking_location);
            ((TextView) appWarningContainer.findViewById(R.id.app_warning_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.warning_location));

            appWarningContainer.setVisibility(View.VISIBLE);

            handler.postDelayed(hideAppWarningTask, WARNING_SHOW_DELAY_MS);
        }
    }

    /**
     * Does nothing when tracking is already off. Otherwise it cancels the refresh schedule, writes
     * the tracking preference as false with commit, and shows the banner. While registered, the
     * preference listener reacts to that write by calling updateLocationTracking(false), which
     * stops the listener and updates the icons.
     */
    private void stopLocationTracking() {
        if (AppSettings.getInstance().isTrackingLocation()) {
            handler.removeCallbacks(locationRefreshTask);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("app_track_location", false).commit();

            View appWarningContainer = getView().findViewById(R.id.app_warning_container);

            showLocationWarning(appWarningContainer);
        }
    }

    /**
     * Ends the auto-advance loop and slides back to the page that was showing when it started; a
     * call while not advancing does nothing.
     */
    public void stopAutoAdvance() {
        if (autoAdvancing) {
            autoAdvancing = false;
            handler.removeCallbacks(pageAdvanceTask);
            pager.setCurrentItem(savedPageIndex, true); // reset page to the page we started on
        }
    }

    /**
     * Remembers the current page and starts stepping after 900 ms; a call before the pager exists
     * does nothing.
     */
    public void startAutoAdvance() {
        int delayMillis = 900;

        if (pager != null) {
            autoAdvancing = true;
            savedPageIndex = pager.getCurrentItem();
            handler.postDelayed(pageAdvanceTask, delayMillis);
        }
    }

	/**
	 * Joins address, timezone and elevation into the action bar's second line. A middle-dot
	 * separator goes between parts, a * follows the zone in Local mode and ** in Manual mode, and
	 * " tz? " stands in while the zone is unknown. For example, "Main St", "PST" in Local mode and
	 * "12 m" give "Main St  ·  PST*  ·  12 m". With no address and no zone, "12 m" gives " tz? 12
	 * m". After the initial location the line also flashes from highlight to its normal colour.
	 */
	private void updateLocationSecondaryText(AutoResizeTextView locationTextSecondary) {
		AppLog.log("updateLocationTextSecondary()");

		String tzTag = "";

		switch (AppSettings.getInstance().getTimezoneMode()) {
			case Local:
				tzTag = "*";
				break;
			case Manual:
				tzTag = "**";
				break;
		}

		boolean needsSep1 = !"".equals(addressSecondary);
		boolean needsSep2 = !"".equals(timezoneText);
		String sep1 = needsSep1 ? "  \u00b7  " : "";

		String elevationPart = "";
		if (!"".equals(elevationText)) {
			// The elevation gets a separator only when the address or zone flag is set; the " tz?
			// " placeholder alone does not add one.
			elevationPart = (needsSep1 || needsSep2 ? "  \u00b7  " : "") + elevationText;
		}

		String displayText = addressSecondary
				+ sep1
				+ (needsSep2 ? timezoneText + tzTag : " tz? ")
				+ elevationPart;

		locationTextSecondary.setText(displayText);

		if (!isInitialLocation) {
			AnimationUtil.animateTextColor(locationTextSecondary, SLIDE_DURATION_MS,
					ContextCompat.getColor(getContext(), R.color.theme_text_highlight),
					ContextCompat.getColor(getContext(), R.color.theme_text_secondary));
		}
	}

	/**
	 * Brings the slider chrome in line with its state: the span label, and either the pulsing dot
	 * with a tinted date button for CLOCK mode or the Now button for ADHOC. Each branch checks
	 * visibility first, so repeated calls do not restart the fade animations.
	 */
	private void updateTimeMachineControls(Button spanButton,
										   TimeMachine timeMachine,
										   ImageButton loadNowButton,
										   TextView primaryText,
										   TextView secondaryText,
										   TextView timeDot
										   ) {
		switch (timeMachine.getSpan()) {
			case YEAR:
				spanButton.setText(R.string.time_machine_span_year);
				break;
			case DAY:
				spanButton.setText(R.string.time_machine_span_day);
				break;
			case HOUR:
				spanButton.setText(R.string.time_machine_span_hour);
				break;
		}

		if (timeMachine.getTimeKeepingMode() == TimeMachine.TimeKeepingMode.CLOCK) {
			if (loadNowButton.getVisibility() != View.GONE) {
				loadNowButton.setVisibility(View.GONE);
			}

			if (timeDot.getVisibility() != View.VISIBLE) {
				timeDot.setVisibility(View.VISIBLE);
				timeDot.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_time_dot_fade));

				((ImageView) getView().findViewById(R.id.time_machine_date_button)).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
			}
		} else {
			if (loadNowButton.getVisibility() != View.VISIBLE) {
				loadNowButton.setVisibility(View.VISIBLE);
				loadNowButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in));
			}

			if (timeDot.getVisibility() != View.GONE) {
				timeDot.clearAnimation();
				timeDot.setAnimation(null);
				timeDot.setVisibility(View.GONE);

				((ImageView) getView().findViewById(R.id.time_machine_date_button)).clearColorFilter();
			}
		}
	}

	/**
	 * Writes the date and time into the two slider texts. In YEAR span the date goes to the
	 * primary view and the time to the secondary; in other spans they swap. The date is
	 * upper-cased in the default locale. A pending time change flashes both texts once and clears
	 * the flag.
	 */
	private void updateTimeTexts(TimeMachine timeMachine,
									TextView primaryText,
									TextView secondaryText,
									Time currentTime) {
		// Recomputes the Time's derived fields before formatting.
		currentTime.normalize(false);

		CharSequence mainTime;
		CharSequence miniTime;

		TextView mainView;
		TextView miniView;

		mainView = timeMachine.getSpan() == TimeMachine.Span.YEAR ? primaryText : secondaryText;
		miniView = timeMachine.getSpan() == TimeMachine.Span.YEAR ? secondaryText : primaryText;
		mainTime = FormatUtil.formatDate(getActivity(), currentTime);
		miniTime = FormatUtil.formatTime(getActivity(), currentTime);
		mainView.setText(mainTime.toString().toUpperCase(Locale.getDefault()));
		miniView.setText(miniTime);

		if (timeChangePending) {
			timeChangePending = false;
			AnimationUtil.animateTextColor(primaryText, SLIDE_DURATION_MS,
					ContextCompat.getColor(getContext(), R.color.theme_highlight),
					ContextCompat.getColor(getContext(), R.color.theme_text_primary));
			AnimationUtil.animateTextColor(secondaryText, SLIDE_DURATION_MS,
					ContextCompat.getColor(getContext(), R.color.theme_highlight),
					ContextCompat.getColor(getContext(), R.color.theme_text_secondary));
		}
	}

	/**
	 * Applies a zone. It builds the short name for whether the model's current instant falls in
	 * daylight time, redraws the second line, then sets the zone on SkyModel and recomputes the
	 * model at the same location and time. The stored id feeds the initial-location comparison,
	 * and a visible timezone warning is hidden at once.
	 */
	private void applyTimeZone(AutoResizeTextView locationTextSecondary, TimeZone newTimezone) {
		long currentTimeMillis = SkyModel.getInstance().getTimeMillis();
		boolean currentIsDst = newTimezone.inDaylightTime(new Date(currentTimeMillis));
		timezoneText = newTimezone.getDisplayName(currentIsDst, TimeZone.SHORT, getResources().getConfiguration().locale);
		updateLocationSecondaryText(locationTextSecondary);
		SkyModel.getInstance().setTimezone(newTimezone);
		SkyModel.getInstance().updateModel(getActivity(),
				SkyModel.getInstance().getLocation(),
				SkyModel.getInstance().getTimeMillis());
		lastTimezoneId = newTimezone.getID();
		View timezoneWarningContainer = getView().findViewById(R.id.timezone_warning_container);
		if (timezoneWarningContainer != null && timezoneWarningContainer.getVisibility() == View.VISIBLE) {
			hideTimezoneWarningTask.run();
		}
	}

	/**
	 * Valid only on compass and live panes, the only ones that create a scene fragment.
	 */
	public void setSceneMode(SceneUtil.Mode mode) {
		sceneFragment.setSceneMode(mode);
		paneType = paneTypeForSceneMode(mode);
	}

	/**
	 * Debounces the daylight check. Each sky update cancels the pending check and posts a new one
	 * 50 ms later (1000 ms if detached), so a steady stream of updates would keep postponing it.
	 * To bound the wait, every 11th update runs the check at once: the counter goes 1 to 10 with
	 * postings only, reaches 11, runs the check and resets to 0.
	 */
	@Override
	public void onSkyUpdate(SkyModel model) {
		handler.removeCallbacks(timezoneCheckTask);
		if (++timezoneCheckCount > 10) {
			if (isAdded()) {
				timezoneCheckTask.run();
			}
			timezoneCheckCount = 0;
		}
		handler.postDelayed(timezoneCheckTask, isAdded() ? 50 : 1000);
	}

	/**
	 * Wires the listeners and controls once the view exists. Slider time updates and the sky-model
	 * listeners are attached here and removed in onDestroyView. The address, location, timezone,
	 * elevation and preference callbacks are only built here; onResume attaches them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final TimeBroker timeBroker = TimeBroker.getInstance();

		final View v = getView();

		final TimeMachine timeMachine = (TimeMachine) v.findViewById(R.id.time_machine_slider);
		final TextView primaryText = (TextView) v.findViewById(R.id.time_machine_primary);
		final TextView secondaryText = (TextView) v.findViewById(R.id.time_machine_secondary);

		final ImageButton loadNowButton = (ImageButton) v.findViewById(R.id.time_machine_now_button);
		final TextView timeDot = (TextView) v.findViewById(R.id.time_machine_dot);
		final Button spanButton = (Button) v.findViewById(R.id.time_machine_span);
		final ImageButton dateButton = (ImageButton) v.findViewById(R.id.time_machine_date_button);
		final View timeArrows = v.findViewById(R.id.time_machine_arrows);

		// Broker time changes move the slider and raise timeChangePending, so the next text update
		// flashes.
		timeListener = new TimeBroker.Listener() {

			@Override
			public void onTimeChanged(Time t) {
				AppLog.log("InfoPaneFragment.TimeBrokerClient.handleNewtime() - time");
				timeChangePending = true;
				timeMachine.handleTime(t);
			}

			@Override
			public void onTimeMillisChanged(long time) {
				AppLog.log("InfoPaneFragment.TimeBrokerClient.handleNewtime() - millis");
				timeChangePending = true;
				timeMachine.handleTimeMillis(time);
			}
		};
		timeBroker.addListener(timeListener);

		final View auxToolsView = v.findViewById(R.id.aux_tools);
		final DraggableView toolsHandle = (DraggableView) v.findViewById(R.id.tools_handle);

		if (auxToolsView != null && toolsHandle != null) {
			// Drag handle for the side tools panel: the width follows the drag, clamped to
			// 0..fullWidth, and snaps open or shut on release.
			toolsHandle.setDelegate(new DraggableView.Delegate() {

				private final int fullWidth = (int) getResources().getDimension(R.dimen.map_tools_width);
				private int startWidth = fullWidth;
				private int currentWidth = fullWidth;
				private boolean expanded = false;

				@Override
				public void onDragReleased() {
					// The snap threshold depends on the prior state: an open panel must be dragged
					// below 80% to close, a closed one above 20% to open. With a full width of 300
					// px, releasing an open panel at 200 px gives 0.67, which is under 0.8, so it
					// collapses.
					if (currentWidth != fullWidth) {
						float ratio = ((float) currentWidth) / fullWidth;
						double splitpoint = expanded ? 0.8 : 0.2;
						if (ratio > splitpoint) {
							AnimationUtil.expandWidth(auxToolsView, currentWidth, fullWidth);
							expanded = true;
						} else {
							AnimationUtil.collapseWidth(auxToolsView, currentWidth);
							expanded = false;
						}
					} else {
						expanded = true;
					}
				}

				@Override
				public void onDragMoved(float touchX, float touchY, float deltaX, float deltaY) {
					// startWidth - (int) -deltaX equals startWidth plus deltaX truncated toward
					// zero, so dragging right widens the panel.
					int proposedWidth = startWidth - (int) -deltaX;
					proposedWidth = Math.min(fullWidth, Math.max(0, proposedWidth));

					auxToolsView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					auxToolsView.setVisibility(View.VISIBLE);
					auxToolsView.getLayoutParams().width = proposedWidth;
					auxToolsView.requestLayout();

					currentWidth = proposedWidth;
				}

				@Override
				public void onDragStarted() {
					// Drag state is read from the live layout width, so width changes made
					// elsewhere are taken into account.
					expanded = auxToolsView.getLayoutParams().width == fullWidth;
					currentWidth = auxToolsView.getLayoutParams().width;
					startWidth = auxToolsView.getLayoutParams().width;
				}

				@Override
				public void onDragUpdated(float touchX, float touchY, float deltaX, float deltaY) {

				}

				@Override
				public void onDragEnded() {

				}
			});
		}

        // Every preference change redraws the slider, and a change to the tracking key is applied
        // at once; this is how the commit in stopLocationTracking turns tracking off in the UI.
        // Registered in onResume, unregistered in onPause.
        preferenceListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        timeMachine.postInvalidate();

                        if (key.equals("app_track_location")) {
                            boolean trackLocation = prefs.getBoolean(key,true);

                            updateLocationTracking(trackLocation);
                        }
                    }
                };

		if (pager != null) {
			// The pager handle drags one of two targets: the info pager when it is fully expanded,
			// otherwise the time-machine slider. A downward drag grows the target and an upward
			// one shrinks it, with the same snap rule on release as the tools panel.
			View pagerHandle = v.findViewById(R.id.pager_handle);
			((DraggableView) pagerHandle).setDelegate(new DraggableView.Delegate() {

				private final int fullHeight = (int) getResources().getDimension(R.dimen.info_pager_height);
				private final int timeMachineHeight = (int) getResources().getDimension(R.dimen.time_machine_slider_height);
				private int startHeight = fullHeight;
				private int lastHeight = fullHeight;
				private boolean pagerExpanded = true;
				private boolean sliderExpanded = true;
				private View dragTarget = pager;
				private boolean targetExpanded = true;
				private int targetFullHeight = fullHeight;

				boolean dragging = false;

				@Override
				public void onDragMoved(float touchX, float touchY, float deltaX, float deltaY) {

					// With the pager collapsed and the slider open, a downward drag is handed to
					// the pager so it can be pulled open again. Clearing dragging makes the switch
					// happen at most once per drag, and the start height is re-read from the
					// pager.
					if (sliderExpanded
							&& !pagerExpanded
							&& deltaY > 0
							&& dragging) {
						// if slider is expanded and we are sitting in pager mode and moving down,
						// promote to pager for expand/collapse
						dragTarget = pager;
						targetExpanded = pagerExpanded;
						targetFullHeight = fullHeight;

						lastHeight = dragTarget.getLayoutParams().height;
						startHeight = dragTarget.getLayoutParams().height;

						// maintain drag state
						dragging = false;
					}

					// The span button and arrows hide while the slider itself is being resized.
					if (dragTarget == timeMachine) {
						spanButton.setVisibility(View.GONE);
						timeArrows.setVisibility(View.GONE);
					} else {
						spanButton.setVisibility(View.VISIBLE);
						timeArrows.setVisibility(View.VISIBLE);
					}

					// Start height plus the vertical delta truncated toward zero, clamped to
					// 0..the target's full height.
					int proposedHeight = startHeight - (int) (-deltaY);
					proposedHeight = Math.min(targetFullHeight, Math.max(0, proposedHeight));

					dragTarget.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dragTarget.setVisibility(View.VISIBLE);
					dragTarget.getLayoutParams().height = proposedHeight;
					dragTarget.requestLayout();

					lastHeight = proposedHeight;
				}

				@Override
				public void onDragReleased() {

					int proposedHeight = lastHeight;

					// The same 80%/20% split as the tools panel, measured against the target's own
					// full height. Collapsing the slider turns on immersive mode. A release at
					// exactly full height marks the target expanded and restores the normal system
					// UI.
					if (proposedHeight != targetFullHeight) {
						float ratio = ((float) proposedHeight) / targetFullHeight;

						double splitpoint = targetExpanded ? 0.8 : 0.2;

						if (ratio > splitpoint) {
							if (dragTarget == pager) {
								pagerExpanded = true;
							} else {
								sliderExpanded = true;
							}

							AnimationUtil.animateHeight(dragTarget, proposedHeight, targetFullHeight);
						} else {
							if (dragTarget == pager) {
								pagerExpanded = false;
							} else {
								sliderExpanded = false;
								SystemUi.setImmersive(getActivity());
							}

							AnimationUtil.collapse(dragTarget);
						}
					} else {
						if (dragTarget == pager) {
							pagerExpanded = true;
						} else {
							sliderExpanded = true;
						}

						SystemUi.resetSystemUi(getActivity());
					}

					if (sliderExpanded) {
						spanButton.setVisibility(View.VISIBLE);
						timeArrows.setVisibility(View.VISIBLE);
					} else {
						spanButton.setVisibility(View.GONE);
						timeArrows.setVisibility(View.GONE);
					}

					// Stored statically so the next instance starts its pager in the same state.
					infoPaneExpanded = pagerExpanded;
				}

				@Override
				public void onDragUpdated(float touchX, float touchY, float deltaX, float deltaY) {
				}

				@Override
				public void onDragStarted() {
					// Expanded means exactly the dimension height, so a partly dragged view counts
					// as collapsed.
					pagerExpanded = pager.getLayoutParams().height == fullHeight;
					sliderExpanded = timeMachine.getLayoutParams().height == timeMachineHeight;

					if (pagerExpanded) {
						dragTarget = pager;
						targetFullHeight = fullHeight;
						targetExpanded = pagerExpanded;
					} else {
						dragTarget = timeMachine;
						targetFullHeight = timeMachineHeight;
						targetExpanded = sliderExpanded;
					}

					lastHeight = dragTarget.getLayoutParams().height;
					startHeight = dragTarget.getLayoutParams().height;

					// maintain drag state
					dragging = true;
				}

				@Override
				public void onDragEnded() {
					infoPaneExpanded = pagerExpanded;
				}
			});
		}

		// Now snaps the slider to the current time, flashes the texts and hides the button at
		// once, instead of waiting for the next control update.
		loadNowButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
		loadNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeChangePending = true;
				timeMachine.snapToNow();
				updateTimeMachineControls(spanButton, timeMachine,
						loadNowButton,
						primaryText,
						secondaryText,
						timeDot);
				loadNowButton.setVisibility(View.GONE);
			}
		});

		// Cycles the span YEAR → DAY → HOUR → YEAR and announces each step with a snackbar
		// anchored to the slider. It then flashes the button text from the highlight colour to -1,
		// which as an ARGB int is opaque white.
		spanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (timeMachine.getSpan()) {
					case YEAR:
						timeMachine.setSpan(TimeMachine.Span.DAY);
						Snackbar.make(getActivity().findViewById(android.R.id.content),
                                        getResources().getString(R.string.msg_slider_span_day), Snackbar.LENGTH_SHORT)
								.setAnchorView(timeMachine)
								.show();
						break;
					case DAY:
						timeMachine.setSpan(TimeMachine.Span.HOUR);
						Snackbar.make(getActivity().findViewById(android.R.id.content),
                                        getResources().getString(R.string.msg_slider_span_hour), Snackbar.LENGTH_SHORT)
								.setAnchorView(timeMachine)
								.show();
						break;
					case HOUR:
						timeMachine.setSpan(TimeMachine.Span.YEAR);
						Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getResources().getString(R.string.msg_slider_span_year), Snackbar.LENGTH_SHORT)
								.setAnchorView(timeMachine)
								.show();
						break;
				}

				// and fade highlight noticeably
				int start = ContextCompat.getColor(getContext(), R.color.theme_highlight);
				int end = -1;
				AnimationUtil.animateTextColor(spanButton,
						SLIDE_DURATION_MS,
						start,
						end);
				updateTimeMachineControls(spanButton, timeMachine,
						loadNowButton,
						primaryText,
						secondaryText,
						timeDot);
			}
		});

		// Both the slider and this fragment follow model updates; this fragment's onSkyUpdate
		// drives the daylight check.
		SkyModel.getInstance().addListener(timeMachine);
		SkyModel.getInstance().addListener(this);

		// When the user finishes scrubbing or picking, the model is recomputed at the new time for
		// the current location before the controls and texts are redrawn.
		timeMachine.setDelegate(new TimeMachine.Delegate() {
			@Override
			public void didFinishTimeSelect(TimeMachine.Span span, Time newTime) {
				SkyModel.getInstance().updateModel(getActivity(),
						SkyModel.getInstance().getLocation(),
						newTime.toMillis(false));
				updateTimeMachineControls(spanButton, timeMachine,
						loadNowButton,
						primaryText,
						secondaryText,
						timeDot);

				updateTimeTexts(timeMachine,
								primaryText,
								secondaryText,
								newTime);
			}
		});

		// Both action-bar texts are captured once here and shared by the callbacks built below.
		AutoResizeTextView locationText = (AutoResizeTextView) ((AppCompatActivity)getActivity())
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.ab_location_text);

		AutoResizeTextView locationTextSecondary = (AutoResizeTextView) ((AppCompatActivity)getActivity())
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.ab_location_text_secondary);

		// Address lookup results. Clearing the secondary text when a lookup starts keeps the
		// previous place's street from showing next to the new coordinates.
		addressListener = new AddressService.Listener() {

			@Override
			public void onAddressLookupStarted(AddressService.Request req) {
				addressSecondary = "";
			}

			@Override
			public void onAddressResolved(Address address) {
				AppLog.log("addressLookupServiceListener.onAddressResolution(): locality:" + address.getLocality());

				// Picks texts by what the address holds. A locality with two or more lines puts
				// the locality on top and the first line below. Two or more lines without a
				// locality put the first line on top and nothing below. A locality with one line
				// or none puts the locality on top and, below, the line's first comma chunk if
				// under 30 characters. A single line alone splits at commas: "12 Elm Road, Hill
				// Town" gives "12 Elm Road" on top and " Hill Town", leading space kept, below.
				if (address.getLocality() != null && !"".equals(address.getLocality().trim()) && address.getMaxAddressLineIndex() > 0) { // use locality for primary, first addressline for secondary
					addressSecondary = address.getAddressLine(0);
					addressPrimary = address.getLocality();
					locationText.setText(addressPrimary);
					AppLog.log("addressLookupServiceListener.onAddressResolution(): set primary text(1): " + addressPrimary);
				} else if (address.getMaxAddressLineIndex() > 0) { // use addresslines
					addressPrimary = address.getAddressLine(0);
					locationText.setText(addressPrimary);
					addressSecondary = "";
					AppLog.log("addressLookupServiceListener.onAddressResolution(): set primary text(2): " + addressPrimary);
				} else if (address.getLocality() != null && !"".equals(address.getLocality().trim())) {
					addressPrimary = address.getLocality();
					locationText.setText(addressPrimary);
					AppLog.log("addressLookupServiceListener.onAddressResolution(): set primary text(3): " + addressPrimary);
					if (address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0))) {
						String addressLine = address.getAddressLine(0);
						String[] addressChunks = addressLine.split(",");
						// check the first chunk (up until first comma) to see if is likely a
						// street address and use that for secondary text
						if (addressChunks[0].length() < 30) {
							addressSecondary = addressChunks[0];
						} else {
							addressSecondary = "";
						}
						AppLog.log("addressLookupServiceListener.onAddressResolution(): set secondary text: " + addressSecondary + " addressline: " + addressLine);
					} else {
						addressSecondary = "";
					}
				} else if (address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0))) { // only first address line available
					String addressLine = address.getAddressLine(0);
					String[] addressChunks = addressLine.split(",");
					if (addressChunks[0].length() < 30) {
						addressPrimary = addressChunks[0];
						locationText.setText(addressPrimary);
					}
					if (addressChunks.length > 1) {
						addressSecondary = addressChunks[1];
					} else {
						addressSecondary = "";
					}
					AppLog.log("addressLookupServiceListener.onAddressResolution(): blank locality: primary: " + addressPrimary + " secondary: " + addressSecondary + " addressline: " + addressLine );
				} else { // give up, leave as "" (and we will fill in with lat and lon instead)
					addressSecondary = "";
				}

				// update secondary text as soon as possible
				LocationBroker.getInstance().setResolvedAddress(address);
				updateLocationSecondaryText(locationTextSecondary);

			}
		};

		// Handles every published location. The status decides whether the location was picked by
		// the user, which stops device tracking, and whether it is the initial one, which limits
		// refreshes to missing texts. The model is updated at once with the raw location, and the
		// address, timezone and elevation lookups then refine the texts asynchronously.
		locationBrokerListener = new LocationBroker.Listener() {
			@Override
			public void onLocationReceived(Location loc,
											  LocationBroker.LocationSource source,
											  LocationBroker.LocationStatus status,
											  String userLabel) {
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.ab_location_progress).setVisibility(View.GONE);
				actionBar.getCustomView().findViewById(R.id.ab_location_button).setVisibility(View.VISIBLE);

				boolean handleNewLocation;
				boolean isAddressRefreshNeeded = false;
				boolean isTimezoneRefreshNeeded = false;
				boolean isElevationRefreshNeeded = false;

				// User choices (searches, entries, map or street-view moves, loaded places) stop
				// tracking, device readings keep it going, and INITIAL marks a restore. Any other
				// status does neither and leaves isInitialLocation as it was.
				switch (status) {

					case SEARCH_RESULT:
					case SEARCH_RESULT_PLACES_API:
					case ENTERED:
					case MAP_MOVE:
					case STREET_VIEW_MOVE:
                    case LOADED:
						handleNewLocation = true;
						isInitialLocation = false;
						break;
                    case GPS_REFRESH:
					case GPS_AUTO:
						handleNewLocation = false;
						isInitialLocation = false;
                        break;
                    case INITIAL:
                        handleNewLocation = false;
                        isInitialLocation = true;
                        break;
					default:
						handleNewLocation = false;
						break;
				}
				AppLog.log("InfoPaneFragment.locationbrokerclient.handleNewLocation(): source: " + status.name() + " for: " + loc.getLatitude() + ", " + loc.getLongitude());

				if (handleNewLocation) {
					// Stops the current request, cancels the timer and clears the tracking
					// setting, so the chosen place is not replaced by the next scheduled reading.
					if (locationListener instanceof FusedLocationListener) {
						((FusedLocationListener) locationListener).stopUpdates();
					} else {
						((OneShotLocationListener) locationListener).cancel();
					}

					handler.removeCallbacks(locationRefreshTask);
					stopLocationTracking();
				}

				if (isInitialLocation) {
					// on the initial location only refresh what is missing
					isTimezoneRefreshNeeded = "".equals(AppState.getInstance().getTimezoneId()) || !AppState.getInstance().getTimezoneId().equals(lastTimezoneId);
					isElevationRefreshNeeded = "".equals(elevationText);
					isAddressRefreshNeeded = "".equals(addressPrimary);

					if (!isAddressRefreshNeeded) {
						locationText.setText(addressPrimary); // for initial location
						updateLocationSecondaryText(locationTextSecondary);
					}
				} else {
					isAddressRefreshNeeded = true;
					isTimezoneRefreshNeeded = true;
					isElevationRefreshNeeded = true;
				}

				// Clears the previous place's resolved address before the new lookup.
				LocationBroker.getInstance().setResolvedAddress(null);

				// NOTE: refined after async address/timezone request, will override this
				SkyModel.getInstance().updateModel(getActivity(),
						loc,
						SkyModel.getInstance().getTimeMillis());

				// Coordinates show at once as the primary text. A lookup replaces them when
				// address lookup is enabled and the network is up; otherwise they stay.
				if (isAddressRefreshNeeded) {
					AppLog.log("isAddressRefreshNeeded: true... " + addressPrimary + " " + addressSecondary);
					addressPrimary = formatCoordinates(getActivity(), loc);
					locationText.setText(addressPrimary);
					addressSecondary = "";
					updateLocationSecondaryText(locationTextSecondary);

					if (!isInitialLocation) {
						AnimationUtil.animateTextColor(locationText, SLIDE_DURATION_MS,
								ContextCompat.getColor(getContext(), R.color.theme_text_highlight),
								ContextCompat.getColor(getContext(), R.color.theme_text_primary));
					}

					if (AppSettings.getInstance().isAddressLookupEnabled()) {
						AppLog.log("looking up address...");
						if (DeviceUtils.isNetworkAvailable(getActivity())) {
                            addressService.lookup(loc);
                        }
					}
				}

				if (isTimezoneRefreshNeeded) {
					// Autodetect blanks the label until the service answers; Local and Manual
					// apply a known zone straight away.
					switch(AppSettings.getInstance().getTimezoneMode()) {
						case Autodetect:
							timezoneText = "";
							timezoneService.requestTimezone(loc.getLatitude(), loc.getLongitude());
							break;
						case Local:
							TimeZone zone = TimeZone.getDefault();
							applyTimeZone(locationTextSecondary, zone);
							SkyModel.getInstance().setTimezone(TimeZone.getDefault());
							break;
						case Manual:
							zone = TimeZone.getTimeZone(AppSettings.getInstance().getManualTimezone());
							applyTimeZone(locationTextSecondary, zone);
							break;
					}
				}

				if (isElevationRefreshNeeded) {
					// The location's own altitude, if it has one, is shown first; the altitude
					// service may then replace it.
					elevationText = loc.hasAltitude() ?
							"" + FormatUtil.formatElevation(loc.getAltitude(),
									AppSettings.getInstance().getUnitSystem())
							: "";

					if (AppSettings.getInstance().isAltitudeEnabled()) {
						if (DeviceUtils.isNetworkAvailable(getActivity())) {
							elevationService.requestAltitude(loc.getLatitude(), loc.getLongitude());
						}
					}
				}

				// Device readings fade the "getting location" banner 750 ms after they arrive.
				if (status == LocationBroker.LocationStatus.GPS_AUTO || status == LocationBroker.LocationStatus.GPS_REFRESH) {
					handler.postDelayed(hideAppWarningTask, FADE_DURATION_MS);
				}
			}

			@Override
			public void onLocationFailed(LocationBroker.LocationSource source,
											LocationBroker.LocationStatus status) {
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.ab_location_progress).setVisibility(View.GONE);
				actionBar.getCustomView().findViewById(R.id.ab_location_button).setVisibility(View.VISIBLE);
			}
		};

		// Timezone service results. Success moves the slider and the texts to the new zone.
		// Failure keeps the model's current zone, names it in a warning for 15 s and then blanks
		// the label, so the second line shows the unknown marker on its next redraw.
		timezoneListener = new TimezoneService.Listener() {

			@Override
			public void onTimezoneChanged(String tzid) {
				localTime.switchTimezone(tzid);
				timeMachine.setTimeZone(tzid);

				TimeZone zone = TimeZone.getTimeZone(tzid);
				applyTimeZone(locationTextSecondary, zone);
			}

			@Override
			public void onTimezoneFailed(TimezoneService.Status status) {
				handler.removeCallbacks(hideTimezoneWarningTask);

				View timezoneWarning = getView().findViewById(R.id.timezone_warning_container);

				if (timezoneWarning != null) {
					timezoneWarning.getLayoutParams().height = timezoneWarningHeight;
					timezoneWarning.requestLayout();
					timezoneWarning.setVisibility(View.VISIBLE);
					timezoneWarning.bringToFront();

					long currentTimeMillis = SkyModel.getInstance().getTimeMillis();
					boolean currentIsDst = TimeZone.getTimeZone(SkyModel.getInstance().getTimezoneId()).inDaylightTime(new Date(currentTimeMillis));
					timezoneText = TimeZone.getTimeZone(SkyModel.getInstance().getTimezoneId()).getDisplayName(currentIsDst, TimeZone.SHORT, getResources().getConfiguration().locale);
					((TextView) timezoneWarning.findViewById(R.id.timezone_warning_text)).setText(String.format(getString(R.string.error_timezone_lookup), timezoneText));

					handler.postDelayed(hideTimezoneWarningTask, TIMEZONE_WARNING_DELAY_MS);
				}

				timezoneText = "";

				switch (status) {
					case SERVICE_DISABLED:
						break;
				}
			}
		};

		elevationListener = new AltitudeService.AltitudeCallback() {

			@Override
			public void onAltitudeUpdated(Double elevation) {
				// Writes the altitude into the model's location object in place, so later model
				// updates use it; a map pane receives it as well.
				SkyModel.getInstance().getLocation().setAltitude(elevation);

				elevationText = FormatUtil.formatElevation(elevation, AppSettings.getInstance().getUnitSystem());
				updateLocationSecondaryText(locationTextSecondary);

				if (mapFragment != null) {
					mapFragment.onAltitudeUpdated(elevation);
				}
			}

			// A failed lookup blanks the elevation part instead of keeping the location's own
			// altitude.
			@Override
			public void onAltitudeFailed(AltitudeService.AltitudeError status) {
				elevationText = "";
				updateLocationSecondaryText(locationTextSecondary);

				if (mapFragment != null) {
					mapFragment.onAltitudeFailed(status);
				}

				switch (status) {
					case SERVICE_DISABLED:
						break;
				}
			}
		};

		// Each picker starts from the model's instant in the model's zone. The date button passes
		// false; the primary and secondary texts pass a flag that is true exactly when the tapped
		// view is the one updateTimeTexts fills with the date.
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Time dateSelection = new Time();
				dateSelection.switchTimezone(SkyModel.getInstance().getTimezoneId());
				dateSelection.set(SkyModel.getInstance().getTimeMillis());
				dateSelection.normalize(false);

				ActivityDialogs.showTimePicker(getActivity(), dateSelection, false);
			}
		});

		primaryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Time tempDate = new Time();
				tempDate.switchTimezone(SkyModel.getInstance().getTimezoneId());
				tempDate.set(SkyModel.getInstance().getTimeMillis());
				tempDate.normalize(false);

				ActivityDialogs.showTimePicker(getActivity(), tempDate,
                        timeMachine.getSpan() == TimeMachine.Span.YEAR);
			}
		});

		secondaryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Time tempDate = new Time();
				tempDate.switchTimezone(SkyModel.getInstance().getTimezoneId());
				tempDate.set(SkyModel.getInstance().getTimeMillis());
				tempDate.normalize(false);

				ActivityDialogs.showTimePicker(getActivity(), tempDate, timeMachine.getSpan() != TimeMachine.Span.YEAR);
			}
		});

        // Attaches the reading callback to whichever listener onAttach created.
        registerLocationCallback();
	}

	/**
	 * Map panes hand search and list results to their live child fragments untouched. Other panes
	 * turn a result into pendingResultAction, which onResume runs after the broker listener is
	 * attached. Unknown request codes also go to the child fragments.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.log("InfoPaneFragment.onActivityResult: " + requestCode + " : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		if (paneType.name().equals(PaneType.MAP.name())
				&& ((requestCode == REQUEST_PLACE_SEARCH) || (requestCode == REQUEST_LOCATION_LIST))) {
			AppLog.log("InfoPaneFragment.onActivityResult: passing to map fragment");
			// notify child (map) fragment, too
			FragmentManager childFragmentManager = getChildFragmentManager();

			if (childFragmentManager != null) {
				List<Fragment> fragments = childFragmentManager.getFragments();

				if (fragments == null || fragments.size() == 0) {
					return;
				}

				for (Fragment fragment : fragments) {
					if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
						continue;
					}

					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		} else if (requestCode == REQUEST_PLACE_SEARCH) {
			com.google.android.gms.common.api.Status status = Autocomplete.getStatusFromIntent(data);

			AppLog.log("InfoPaneFragment.onActivityResult(): PlaceAutoComplete status: " + status.getStatusMessage() + " code:" + status.getStatusCode() + " isSuccess: " + status.isSuccess());

			if (resultCode == Activity.RESULT_OK) {
				// The published location carries only coordinates; name and address form the
				// snackbar label.
				final Place place = Autocomplete.getPlaceFromIntent(data);
				AppLog.log("InfoPaneFragment.onActivityResult(): Place: " + place.getName() + " " + place.getLatLng().latitude + " " + place.getLatLng().longitude);

				// build location to pass to the LocationBroker
				final Location searchLocation = new Location("Search");
				searchLocation.setLatitude(place.getLatLng().latitude);
				searchLocation.setLongitude(place.getLatLng().longitude);

				final String placeLabel = place.getName() + " (" + place.getAddress() + ")";

				pendingResultAction = new Runnable() {
					@Override
					public void run() {
						if (!"".equals(placeLabel)) {
							Snackbar.make(getActivity().findViewById(android.R.id.content),
									placeLabel,
									Snackbar.LENGTH_LONG)
									.setAnchorView(R.id.time_machine_slider)
									.show();
						} else {
							Snackbar.make(getActivity().findViewById(android.R.id.content),
											R.string.dialog_location_search_using_new,
											Snackbar.LENGTH_LONG)
									.setAnchorView(R.id.time_machine_slider)
									.show();
						}

						LocationBroker.getInstance().publishLocation(searchLocation,
								LocationBroker.LocationSource.MANUAL,
								LocationBroker.LocationStatus.SEARCH_RESULT_PLACES_API);

					}
				};

			} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
				AppLog.log("InfoPaneFragment.onActivityResult(): Place: Error: " + status.getStatusMessage() + " " + status.describeContents());

				pendingResultAction = new Runnable() {

					@Override
					public void run() {
						String errorString = getString(R.string.dialog_location_search_error);

						// Reports a finished search with no new location to the broker.
						LocationBroker.getInstance().setLocationStatus(LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT);

						Snackbar.make(getActivity().findViewById(android.R.id.content),
								errorString,
								Snackbar.LENGTH_LONG)
								.setAnchorView(R.id.time_machine_slider)
								.show();
					}
				};
			}
		} else if (requestCode == REQUEST_LOCATION_LIST) {
			if (resultCode == Activity.RESULT_OK) {
				LocationPayload payload = null;

				try {
					// The list returns a serialized payload under the LocationTime extra; a
					// malformed one shows an error at once instead of queuing an action.
					payload = LocationPayload.parse(data.getExtras().getString("LocationTime"));

					final String label = payload.name;
					final Location loc = new Location("");

					loc.setLatitude(payload.latitude);
					loc.setLongitude(payload.longitude);
					loc.setAltitude(payload.altitude);
					pendingResultAction = new Runnable() {

						@Override
						public void run() {
							Snackbar.make(getActivity().findViewById(android.R.id.content),
									getResources().getText(R.string.confirmation_location_open) + " " + label,
									Snackbar.LENGTH_SHORT)
									.setAnchorView(R.id.time_machine_slider)
									.show();

							// Published with the payload's name as label and with LOADED status,
							// which stops tracking in the broker listener.
							LocationBroker.getInstance().publishNamedLocation(loc,
									LocationBroker.LocationSource.MANUAL,
									LocationBroker.LocationStatus.LOADED, label);
						}
					};

				} catch (LocationFormatException e) {
					e.printStackTrace();
					Snackbar.make(getActivity().findViewById(android.R.id.content),
									R.string.error_location_open,
									Snackbar.LENGTH_LONG)
							.setAnchorView(R.id.time_machine_slider)
							.show();
				}
			}

		} else {
			AppLog.log("InfoPaneFragment.onActivityResult: not handled, cascading to child fragments");
			// notify child (map, street view) fragment, too
			FragmentManager childFragmentManager = getChildFragmentManager();

			if (childFragmentManager != null) {
				List<Fragment> fragments = childFragmentManager.getFragments();

				if (fragments == null || fragments.size() == 0) {
					return;
				}

				for (Fragment fragment : fragments) {
					if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
						continue;
					}

					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

	}

    /**
     * Creates the lookup services, picks the starting info panel once per process and creates the
     * location listener. The fused listener is used when the setting asks for it and Play services
     * are available; otherwise the one-shot listener is used. An existing listener is kept when
     * the fragment attaches again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

		elevationService = new AltitudeService(ApiKeys.getServiceKey());
		addressService = new AddressService(context);
		timezoneService = new TimezoneService(ApiKeys.getServiceKey());

        // Default pane by screen size: large and extra-large screens use the combined sun-and-moon
        // panel.
        if (DEFAULT_PANE.equals("")) {
            // now that a context is available, lets see which option is first in the preferences
            Configuration configuration = getResources().getConfiguration();
            int screenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

            if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                // supports two pane mode
				DEFAULT_PANE = "pane_sun_moon";
            } else {
                // single pane mode, default to sun
                DEFAULT_PANE = "pane_sun";
            }

			// The first enabled panel in setup order wins.
			if (InfoPanelSetupHelper.getInstance().getItems(getActivity()) != null
					&& InfoPanelSetupHelper.getInstance().getItems(getActivity()).size() > 0) {
				for (InfoPanel currentItem : InfoPanelSetupHelper.getInstance().getItems(getActivity())) {
					if (currentItem.isEnabled()) {
						AppLog.log("initial item: " + currentItem.getKey());
						selectedPaneKey = currentItem.getKey();
						break;
					}
				}
			} else {
				selectedPaneKey = DEFAULT_PANE;
			}

			AppState.getInstance().setSelectedPaneKey(selectedPaneKey);
		}

        if (locationListener == null) {
            if (AppSettings.getInstance().usesFusedLocation()  && isPlayServicesAvailable(context)) {
                AppLog.log("InfoPaneFragment.onAttach(): new gms listener");
                locationListener = new FusedLocationListener(context);
            } else {
                AppLog.log("InfoPaneFragment.onAttach(): new oneshot listener");
                locationListener = new OneShotLocationListener(context);
                registerLocationCallback();
            }
            registerLocationCallback();
        } else {
            AppLog.log("InfoPaneFragment.onAttach(): reusing gms listener");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// A restored fragment takes its pane type from the bundle rather than from the field set
		// by newInstance.
		if (savedInstanceState != null) {
			paneType = PaneType.valueOf(savedInstanceState.getString(LAST_SUBFRAGMENT_KEY));
			AppLog.log("InfoPaneFragment.onCreateView(): savedInstanceState not null. retrieved: " + paneType);
		}

		AppLog.log("InfoPaneFragment.onCreateView():  sub: " + paneType);

		View v = null;

		// Each pane type inflates its own layout, places its child fragment in
		// fragment_placeholder and remembers it, so onDestroyView can remove it.
		switch (paneType) {
			case COMPASS:
			{
				v = inflater.inflate(R.layout.activity_sceneview, container, false);
				sceneFragment = new SceneFragment(SceneUtil.Mode.Compass);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_placeholder, sceneFragment);
				ft.commit();
				currentSubFragment = sceneFragment;
				break;
			}
			case LIVE:
			{
				v = inflater.inflate(R.layout.activity_sceneview, container, false);
				sceneFragment = new SceneFragment(SceneUtil.Mode.AR);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_placeholder, sceneFragment);
				ft.commit();
				currentSubFragment = sceneFragment;
				break;
			}
			case EPHEMERIS:
			{
				v = inflater.inflate(R.layout.activity_ephemeris, container, false);
				EphemerisFragment ephemerisFragment = new EphemerisFragment();
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_placeholder, ephemerisFragment);
				ft.commit();
				currentSubFragment = ephemerisFragment;
				break;
			}
			case MAP:
			{
				v = inflater.inflate(R.layout.activity_map, container, false);
				mapFragment = new MapViewFragment();
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_placeholder, mapFragment);
				ft.commit();
				currentSubFragment = mapFragment;
				break;
			}
			case STREETVIEW:
			{
				v = inflater.inflate(R.layout.activity_streetview, container, false);
				StreetViewFragment streetViewFragment = new StreetViewFragment();
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_placeholder, streetViewFragment);
				ft.commit();
				currentSubFragment = streetViewFragment;
				break;
			}

		}

		// Only some layouts have the sensor warning; any failure while looking it up is logged and
		// skipped.
		try {
			// Queried only while still true, so once a missing sensor is found it is not checked
			// again before onStart.
			if (hasCompassSensor) {
				hasCompassSensor = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
			}

			final View warningView = v.findViewById(R.id.no_compass_sensor_warning);

			if (warningView != null) {
				warningView.setVisibility(hasCompassSensor ? View.GONE : View.VISIBLE);
				v.findViewById(R.id.no_compass_sensor_warning_ok).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                        warningView.setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception e) {
			AppLog.log("Error with finding view to display compass sensor warning");
		}

		// init pager
		this.pager = (ViewPager) v.findViewById(R.id.pager);

		if (pager != null) {
			// Keeps one page on each side of the current one alive.
			pager.setOffscreenPageLimit(1);
			this.paneAdapter = new PaneAdapter(getChildFragmentManager());
			paneAdapter.setContext(getActivity());
			this.pager.setAdapter(paneAdapter);
			this.indicator = (UnderlinePageIndicator) v.findViewById(R.id.indicator);
			this.indicator.setViewPager(pager);

			// A collapsed state left by a previous instance is applied to the new pager.
			if (!infoPaneExpanded) {
				AnimationUtil.initPager(pager);
			}
		}

		warningHeight = (int) getResources().getDimension(R.dimen.app_warning_height);
		timezoneWarningHeight = (int) getResources().getDimension(R.dimen.tz_warning_height);

		// The location banner takes the larger of the two heights.
		warningHeight = Math.max(warningHeight, timezoneWarningHeight);

		// vertical flings on the time machine expand or collapse the pager and slider
		final View timeMachine = v.findViewById(R.id.time_machine_slider);
		final Button timeMachineSpanButton = (Button) v.findViewById(R.id.time_machine_span);
		final View timeArrows = v.findViewById(R.id.time_machine_arrows);
		final View timePrimaryText = v.findViewById(R.id.time_machine_primary);
		final View timeMachineContainer = v.findViewById(R.id.time_machine_container);

		if (timeMachineContainer != null) {
			timeMachineContainer.setClickable(true);

			// Vertical flings on the slider area. An upward fling opens the slider if it is
			// closed, else the pager, growing it from height 0; a downward fling collapses the
			// slider. When both are fully open, flings do nothing, and flings that are mostly
			// horizontal are ignored.
			final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

				private final int pagerHeight = (int) getResources().getDimension(R.dimen.info_pager_height);
				private final int sliderHeight = (int) getResources().getDimension(R.dimen.time_machine_slider_height);

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (pager != null && Math.abs(velocityY) > Math.abs(velocityX)) {
						boolean pagerExpanded = pager.getLayoutParams().height == pagerHeight;
						boolean sliderExpanded = timeMachine.getLayoutParams().height == sliderHeight;

						if (!pagerExpanded || !sliderExpanded) {
							if (velocityY < 0) {
								View expandTarget = sliderExpanded ? pager : timeMachine;
								int fullHeight = sliderExpanded ? pagerHeight : sliderHeight;
								AnimationUtil.animateHeight(expandTarget, 0, fullHeight);
								timeMachineSpanButton.setVisibility(View.VISIBLE);
								timeArrows.setVisibility(View.VISIBLE);
								infoPaneExpanded = true;
							} else {
								AnimationUtil.collapse(timeMachine);
								timeMachineSpanButton.setVisibility(View.GONE);
								timeArrows.setVisibility(View.GONE);
								infoPaneExpanded = false;
							}
						}
					}
					return false;
				}

			});

			// The container consumes every touch for the detector; the primary text returns false
			// so its own click still fires.
			timeMachineContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					gestureDetector.onTouchEvent(event);
					return true;
				}
			});

			timePrimaryText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
		}

		return v;
	}

	/**
	 * Detaches what onActivityCreated and onResume attached and that would outlive the view. The
	 * child fragment is removed with state loss allowed, because this can run after the state was
	 * saved.
	 */
	@Override
	public void onDestroyView() {
		AppLog.log("InfoPaneFragment.onDestroyView(): called: " + paneType);
		TimeMachine timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);

		timeMachine.setDelegate(null);
		timeMachine.release();

		TimeBroker.getInstance().removeListener(timeListener);
		LocationBroker.getInstance().removeListener(locationBrokerListener);

		SkyModel.getInstance().removeListener(timeMachine);
		SkyModel.getInstance().removeListener(this);

		timezoneService.stop();
        elevationService.stop();
        addressService.stop();

		timezoneService.setListener(null);
        elevationService.setCallback(null);
        addressService.setListener(null);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(currentSubFragment);
		ft.commitAllowingStateLoss();

		super.onDestroyView();
	}

	/**
	 * Cancels every timer, detaches the services and listeners, and saves state. The current pane
	 * key and the last location with its texts go to preferences with commit, which writes them
	 * before returning. Clearing locationPermissionDenied lets the next resume ask for permission
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		locationPermissionDenied = false;

		handler.removeCallbacks(timezoneCheckTask);
		handler.removeCallbacks(hideAppWarningTask);
		handler.removeCallbacks(locationRefreshTask);
		handler.removeCallbacks(hideTimezoneWarningTask);

		AppLog.log("InfoPaneFragment.onPause(): " + paneType);

        timezoneService.stop();
        elevationService.stop();
        addressService.stop();
        timezoneService.setListener(null);
        elevationService.setCallback(null);
        addressService.setListener(null);

		LocationBroker.getInstance().removeListener(locationBrokerListener);

		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        // unregister with event bus
        EventBus.getInstance().unsubscribe(this);

        saveAppState();

		if (pager != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			selectedPaneKey = paneAdapter.getPaneKey(pager.getCurrentItem());
			prefs.edit().putString("app_selected_info_pane_key", selectedPaneKey).commit();
		}

		JSONObject locationJson = DeviceUtils.locationToJson(SkyModel.getInstance().getLocation());

		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit()
				.putString("last_location_key", locationJson.toString())
				.putString("last_location_timezone_id", SkyModel.getInstance().getTimezoneId())
				.putString("last_location_address_primary", addressPrimary)
				.putString("last_location_address_secondary", addressSecondary)
				.putString("last_loecation_timezone_text", timezoneText)
				.putString("last_location_elevation_text", elevationText)
				.commit();
    }

    /** Hands the place, time and texts on screen on to AppState, for the next screen and for a share. */
    public void saveAppState() {
        final TimeMachine timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);

        AppState.getInstance().setTime(timeMachine.getTime());
        AppState.getInstance().setSpan(timeMachine.getSpan());
        AppState.getInstance().setTimeKeepingMode(timeMachine.getTimeKeepingMode());
        AppState.getInstance().setTimezoneText(timezoneText);

        AppState.getInstance().setAddressPrimary(addressPrimary);
        AppState.getInstance().setAddressSecondary(addressSecondary);
        AppState.getInstance().setElevationText(elevationText);
        AppState.getInstance().setTimezoneText(timezoneText);
        AppState.getInstance().setTimezoneId(SkyModel.getInstance().getTimezoneId());

        AppState.getInstance().setLocation(SkyModel.getInstance().getLocation());
    }

	/**
	 * Attaches the services and the broker listener, then restores state through
	 * refreshTimeMachine. It also applies the status-bar mode, binds map controls, subscribes to
	 * events and preferences, and runs any deferred activity result. Finally it swaps the location
	 * listener if the setting changed, applies tracking and restores the selected info panel. The
	 * broker listener must come first because refreshTimeMachine and the pending result both
	 * publish locations.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AppLog.log("InfoPaneFragment.onResume(): subfragment:" + paneType);

        addressService.setListener(addressListener);
		timezoneService.setListener(timezoneListener);
        elevationService.setCallback(elevationListener);

		LocationBroker.getInstance().addListener(locationBrokerListener);

		refreshTimeMachine();

		if (AppSettings.getInstance().getStatusBarMode() != AppSettings.StatusBarMode.DEFAULT) {
			switch(AppSettings.getInstance().getStatusBarMode()) {
				case DEFAULT:
					SystemUi.resetSystemUi(getActivity());
					break;
				case NO_MODIFICATION:
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					SystemUi.showStatusBar(getActivity());
					break;
				case HIDE_STATUS_BAR:
					SystemUi.hideStatusBar(getActivity());
					break;
				case IMMERSIVE:
					SystemUi.setImmersive(getActivity());
					break;
			}
		}

		// mapFragment is set only for map panes.
		if (paneType == PaneType.MAP) {
			bindMapControls(getView(), mapFragment);
		}

		ImageButton miniHelpButton = (ImageButton) getView().findViewById(R.id.mini_help_button);
		miniHelpButton.setColorFilter(getResources().getColor(R.color.theme_highlight));
		miniHelpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Help.class));

				Map<String, String> params = new HashMap<String, String>();

				switch (paneType) {

					case MAP:
						params.put("Source", "MapView");
						break;
					case COMPASS:
						params.put("Source", "Compass");
						break;
					case LIVE:
						params.put("Source", "LiveView");
						break;
					case EPHEMERIS:
						params.put("Source", "Ephemeris");
						break;
					case STREETVIEW:
						params.put("Source", "StreetView");
						break;
				}
			}
		});

        // subscribe to event bus
        EventBus.getInstance().subscribe(this);

        // register preference changes
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

		// Runs a deferred search or list result now that the broker listener is attached.
		if (pendingResultAction != null) {
			pendingResultAction.run();
			pendingResultAction = null;
		}

        // see if we should reinitialize location listener due to location api changes
		if (locationListener == null
                || (locationListener instanceof FusedLocationListener && !AppSettings.getInstance().usesFusedLocation())
                || (locationListener instanceof OneShotLocationListener && AppSettings.getInstance().usesFusedLocation())) {
			AppLog.log("InfoPaneFragment.onResume: location listener mismatch from prefs, swapping");
            if (AppSettings.getInstance().usesFusedLocation()) {
                AppLog.log("InfoPaneFragment.onResume: new gms listener");
                locationListener = new FusedLocationListener(getContext());
                registerLocationCallback();
            } else {
                AppLog.log("InfoPaneFragment.onResume: new oneshot listener");
                locationListener = new OneShotLocationListener(getContext());
                registerLocationCallback();
            }
        }

		// Runs after the listener swap, so scheduling and stopping act on the current listener.
		updateLocationTracking(AppSettings.getInstance().isTrackingLocation());

		if (pager != null) {
			paneAdapter.setContext(getActivity());
			paneAdapter.notifyDataSetChanged();
			// Selects again, with animation, the panel saved at the last idle scroll.
			selectedPaneKey = AppState.getInstance().getSelectedPaneKey();
			pager.setCurrentItem(paneAdapter.getPositionOf(selectedPaneKey), true);
			pager.setOnPageChangeListener(this);
		}

		// show chevrons once per resume
        if (!chevronHintShown) {
            chevronHintShown = true;
            showPagerChevrons();
        }
    }

	/**
	 * Saves only the pane type; everything else goes through AppState and preferences in onPause.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppLog.log("InfoPaneFragment.onSaveInstanceState(): " + paneType);
		outState.putString(LAST_SUBFRAGMENT_KEY, paneType.name());
	}

	/**
	 * Connects the listener variant in use and reads the compass sensor feature again.
	 */
	@Override
	public void onStart() {
		super.onStart();

        // connect up as needed
        if (locationListener instanceof FusedLocationListener) {
            ((FusedLocationListener) locationListener).connect(getActivity());
        } else {
            ((OneShotLocationListener) locationListener).connect(getActivity());
        }

		hasCompassSensor = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}

	/**
	 * Disconnects whichever listener variant onStart connected.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AppLog.log("InfoPaneFragment.onStop() " + paneType);

        // disconnect from GMS service, if needed
        if (locationListener instanceof FusedLocationListener) {
            ((FusedLocationListener) locationListener).disconnect();
        } else {
            ((OneShotLocationListener) locationListener).disconnect();
        }
    }

    /**
     * Handles app-wide events while resumed. Search entry opens the place search. Refresh runs the
     * permission-checked request at once if system location is on. The search action geocodes the
     * typed text in the background, and open shows the saved list. Now snaps an ADHOC slider to
     * the current time. An elevation edit applies a user altitude like a service result and
     * forwards it to the map.
     */
    @Override
    public void onEventReceived(EventBus.AppEvent event, Object object) {
        TimeMachine timeMachine;
        switch (event) {
            case SEARCH_LOCATION_ENTRY:
                launchPlaceSearch();
                break;
            case REFRESH_LOCATION:
				if (LocationUtil.isLocationEnabled(getActivity())) {
					// Runs inline rather than through the handler, so a refresh already scheduled
					// stays in place.
					locationRefreshTask.run();
				} else {
					onLocationUnavailable();
				}

                break;
            case SEARCH_LOCATION_ACTION:
                ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                actionBar.getCustomView().findViewById(R.id.ab_location_button).setVisibility(View.GONE);
                actionBar.getCustomView().findViewById(R.id.ab_location_progress).setVisibility(View.VISIBLE);

                (new LocationSearchTask()).execute((String)object);

                break;
            case OPEN_LOCATIONS:
				openLocationList();
                break;
            case TIME_NOW:
                timeMachine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);

                if (timeMachine.getTimeKeepingMode() == TimeMachine.TimeKeepingMode.ADHOC) {
                    timeMachine.snapToNow();
                }
                break;
            case ELEVATION_EDIT:
                ActivityDialogs.AltitudeDialogResult result = (ActivityDialogs.AltitudeDialogResult) object;

                if (elevationListener != null && result.hasObserverAltitude()) {
                    elevationListener.onAltitudeUpdated(result.getObserverAltitude());
                }

                if (mapFragment != null) {
                    mapFragment.onAltitudeDialogResult(result);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Lowest left-page index seen during the current drag. It tells an overscroll at an end
        // page apart from a real scroll: an overscroll keeps the offset at 0, so a page shown
        // with an offset counts as left, below its index.
        lowestScrolledPosition = Math.min(lowestScrolledPosition, positionOffsetPixels != 0 ? position - 1 : position);
    }

    /**
     * On idle the selected pane key is saved. A drag that starts and ends on an end page while the
     * lowest left-page index never moves is treated as an overscroll and wraps to the other end.
     * With 5 pages on page 4, pulling toward a next page keeps the offset at 0, so start, current
     * and lowest all stay 4 and the pager jumps to page 0. Pulling toward page 3 and letting go
     * gives position 3 with an offset, lowest 2, and no wrap.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                AppState.getInstance().setSelectedPaneKey(paneAdapter.getPaneKey(pager.getCurrentItem()));

                boolean startSettled = scrollStartPosition == currentPagerPosition && scrollStartPosition == lowestScrolledPosition;
                boolean selectedLast = currentPagerPosition == paneAdapter.getCount() - 1;
                boolean selectedFirst = currentPagerPosition == 0;

                if ((startSettled && selectedLast) || (startSettled && selectedFirst))  {
                    // The jump is posted rather than made inside this callback, so it starts after
                    // the pager finishes handling the idle state.
                    final boolean wasAtLast = selectedLast;
                    // wrap around to the other end of the pager
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        int newPosition;

                        if (wasAtLast) {
                            newPosition = 0;
                        } else {
                            newPosition = paneAdapter.getCount() - 1;
                        }

                        pager.setCurrentItem(newPosition, true);
                        }
                    });
                }

                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // A new drag resets all three markers to the current page, and the first drag
                // after the hint has expired shows the chevrons again.
                scrollStartPosition = pager.getCurrentItem();
                currentPagerPosition = scrollStartPosition;
                lowestScrolledPosition = scrollStartPosition;

                if (!chevronHintShown) {
                    chevronHintShown = true;
                    showPagerChevrons();
                    break;
                }
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }

        indicator.onPageScrollStateChanged(state);
    }

    /**
     * Tracks the page the pager settles on, which the idle check reads.
     */
    @Override
    public void onPageSelected(int position) {
        indicator.onPageSelected(position);
        currentPagerPosition = position;
    }

    /**
     * Geocodes typed text off the main thread. It takes the platform geocoder's first match,
     * joining all its address lines with newlines. On an IOException it falls back to the first
     * result of the web geocoder, which gives coordinates and no address. It returns "Success" or
     * "Error", and onPostExecute publishes a SEARCH_RESULT location or reports the failure.
     */
    private class LocationSearchTask extends AsyncTask<String, Void, String> {

        private Location foundLocation;
        private String foundAddress = "";

        @Override
        protected String doInBackground(String... target) {
            // Without a network it returns an error and tries neither geocoder.
            if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                return "Error";
            }
            Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses = null;

            try {
                // An empty result list also ends in "Error", without trying the web fallback.
                addresses = coder.getFromLocationName(target[0], 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    Location loc = new Location("Search");
                    loc.setLatitude(address.getLatitude());
                    loc.setLongitude(address.getLongitude());
                    foundLocation = loc;

                    String addressString = "";

                    for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                        addressString += (index != 0 ? "\n" : "") + address.getAddressLine(index);
                    }

                    foundAddress = addressString;

                    return "Success";
                }
            } catch (IOException ex) {
				try {
					// fall back to web geocoder if available
					JSONObject result = AddressService.geocodeWeb(target[0]);

					if (result != null && result.length() != 0) {
						// Reads results[0].geometry.location from the JSON; a missing key throws,
						// the exception is swallowed, and the task ends in "Error".
						double lng = result.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
						double lat = result.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");

						Location loc = new Location("Search");
						loc.setLatitude(lat);
						loc.setLongitude(lng);
						foundLocation = loc;
						foundAddress = "";

						return "Success";
					}
				} catch (Exception ex2) {
					// nothing
				}
            }

            return "Error";
        }

        @Override
        protected void onPostExecute(final String result) {
            // onPostExecute already runs on the main thread; the extra post only defers the UI
            // work to the next turn of the loop.
            Handler h = new Handler();

            h.post(new Runnable() {

                @Override
                public void run() {
                    if ("Error".equals(result)) {
                        LocationBroker.getInstance().setLocationStatus(LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT);
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                        R.string.dialog_location_search_error, Snackbar.LENGTH_LONG)
                                .setAnchorView(R.id.time_machine_slider)
                                .show();
                    } else if ("Success".equals(result)) {

                        // SEARCH_RESULT makes the broker listener stop tracking and refresh every
                        // text.
                        LocationBroker.getInstance().publishLocation(foundLocation, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT);

                        if (!"".equals(foundAddress)) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                            foundAddress, Snackbar.LENGTH_LONG)
                                    .setAnchorView(R.id.time_machine_slider)
                                    .show();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                            R.string.dialog_location_search_using_new, Snackbar.LENGTH_LONG)
                                    .setAnchorView(R.id.time_machine_slider)
                                    .show();
                        }
                    }
                }
            });
        }
    }
}

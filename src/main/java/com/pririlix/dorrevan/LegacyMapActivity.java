/*
 * Shows a map screen with a layers dialog that toggles satellite imagery plus three overlays
 * stored as boolean preferences. onCreate attaches a DetailsController to the base activity, binds
 * the CustomMapView, adds it as a listener of the controller's view, and builds the dialog once
 * over the shared layerStates array. Index 0 of that array mirrors the map's satellite mode and is
 * applied at once, while indexes 1 to 3 mirror the my-location, saved-locations and compass
 * preferences and are written back only when the dialog is cancelled after one of them changed.
 * loadLayerStates refreshes those three from preferences on resume and before each showing.
 */
package com.pririlix.dorrevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.view.CustomMapView;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;

public class LegacyMapActivity extends BaseMapActivity {

	private CustomMapView mapView;

	/* State variables */

	private boolean showMyLocation = true;
	private boolean showSavedLocations = true;
	/**
	 * Set only when one of indexes 1 to 3 is toggled and cleared on every cancel, so opening and
	 * closing the dialog without changes writes nothing.
	 */
	boolean layersChanged = false;
	private boolean showCompass = true;
	/**
	 * The order must match the entries of R.array.map_layers_titles; the initial values copy the
	 * field defaults when the instance is built, and index 0 stays false until onResume reads the
	 * map.
	 */
	boolean[] layerStates = new boolean[] { false, this.showMyLocation, this.showSavedLocations, this.showCompass };
	/**
	 * Created during construction on the thread building the activity; saveChanges is posted
	 * through it so the write runs after the cancel callback returns.
	 */
	Handler handler = new Handler();

	DetailsController mapHelper; // shares with parent

	/**
	 * Each read passes the current field as the default, so a missing key keeps the previous
	 * value, which is true on first use.
	 */
	final void loadLayerStates() {
		this.showMyLocation = MapTypeNames.getBoolean(this, "map_show_my_location", this.showMyLocation);
		this.showSavedLocations = MapTypeNames.getBoolean(this, "map_show_saved_locations", this.showSavedLocations);
		this.showCompass = MapTypeNames.getBoolean(this, "map_show_compass", this.showCompass);
		this.layerStates[1] = this.showMyLocation;
		this.layerStates[2] = this.showSavedLocations;
		this.layerStates[3] = this.showCompass;
	}

	/* Activity lifecycle */

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Configuration config = getResources().getConfiguration();
		// Make this activity full-screen in landscape for devices running
		// Gingerbread or earlier
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Enable hardware acceleration if possible
		if (DeviceUtils.supportsHardwareAcceleration()) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Instantiate map helper
		this.mapHelper = new DetailsController(this);
		this.setController(this.mapHelper);
		this.mapHelper.setAutoUpdate(false);
		this.mapHelper.setDisplayMode(2);
		this.setContentView(R.layout.act_map);
		// Bind the elements
		this.mapView = (CustomMapView) findViewById(R.id.mapview);
		this.mapView.bindButtons(this);
		// Attach map view to map helper; the controller starts and resumes with the activity.
		this.getView().addListener(this.mapView);
		// Prepare the layers dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Runnable saveChanges = new Runnable() {
			@Override
			public void run() {
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LegacyMapActivity.this).edit();
				editor.putBoolean("map_show_my_location", LegacyMapActivity.this.layerStates[1]);
				editor.putBoolean("map_show_saved_locations", LegacyMapActivity.this.layerStates[2]);
				editor.putBoolean("map_show_compass", LegacyMapActivity.this.layerStates[3]);
				// commit writes synchronously, so the reload below sees the new values.
				editor.commit();
				// Apply the saved changes to the map
				MapTypeNames.reload(LegacyMapActivity.this);
				// After the reload, the preferencesChanged event goes to the listeners of the
				// controller's view, which include the map view added above.
				LegacyMapActivity.this.getView().dispatchEvent(DataEvent.preferencesChanged());
			}
		};
		// Build the layers dialog
		final AlertDialog dialog = builder
				.setTitle(R.string.map_layers)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Save layer preference changes here (to save on multiple clicks!)
						if (LegacyMapActivity.this.layersChanged) {
							LegacyMapActivity.this.handler.post(saveChanges);
						}
						LegacyMapActivity.this.layersChanged = false;
					}
				})
				.setMultiChoiceItems(R.array.map_layers_titles,
						this.layerStates,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which,
									final boolean isChecked) {
								// The array passed to setMultiChoiceItems is updated in place, so
								// later reads of layerStates see the user's choice.
								LegacyMapActivity.this.layerStates[which] = isChecked;
								// Set satellite view directly
								if (which == 0) {
									// Satellite mode is applied to the map immediately and never
									// saved to preferences; onResume reads it back from the map
									// view.
									LegacyMapActivity.this.mapView.setSatellite(isChecked);
								} else {
									LegacyMapActivity.this.layersChanged = true;
								}
							}
						}).setNegativeButton(R.string.dialog_gen_close, new DialogInterface.OnClickListener() {
					// Closing cancels the dialog so the cancel listener saves changes
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// cancel rather than dismiss is used so the OnCancelListener runs
								// and saves any pending layer changes.
								dialog.cancel();
							}
						}).create();
		// Attach the layers button
		final ImageButton button = (ImageButton) findViewById(R.id.map_layers_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Refreshes indexes 1 to 3 from preferences right before the prebuilt dialog is
				// shown.
				LegacyMapActivity.this.loadLayerStates();
				dialog.show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		loadLayerStates();
		// Index 0 is taken from the map itself because satellite mode is not part of the stored
		// preferences.
		this.layerStates[0] = this.mapView.isSatellite();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, keyed from a string resource.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
		FlurryAgent.logEvent("Activity_Map");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}

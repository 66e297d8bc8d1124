/*
 * Hosts the app's launch screen: onCreate wires six image buttons to other screens and then, when
 * the stored "good_copy" flag is false, runs a license check behind a progress dialog and copies
 * five settings into the default shared preferences. After that it picks at most one first-run
 * prompt: the terms, the compass calibration note, or what's new. onCreateDialog builds the four
 * numbered dialogs on demand and records each one in a list that onDestroy dismisses. View
 * intents, whether present at creation or delivered later through onNewIntent, go to a KML
 * importer along with a callback that finishes this activity. onStart and onStop open and close an
 * analytics session.
 */
package com.pririlix.dorrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.preferences.Preferences;
import com.pririlix.dorrevan.kml.KmlExporter;
import com.pririlix.dorrevan.mapv2.MapV2Activity;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;

import java.util.ArrayList;

/** Main menu screen; also handles location import intents. */
public class MainMenu extends Activity {

    /**
     * Key passed to DeviceUtils.readAssetText to load the terms text that dialog 3 displays.
     */
    private static final String eulaKey = "eula";
    
	/**
	 * Base64 public key given to LicenseChecker, which uses it to verify the signed responses from
	 * the license server.
	 */
	private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqUULqSu65K8rN+Mwk8YOhmwZS6rsLZHejxSnVRlUr4ixe7HXns1Jx5uyaGKALGIQaiU7JWld4Ajy/Lg0KOS9xskkf4eTx8avax6VK3bLzVe1v/AfFU+7IS6ndl1fIh+4VppSlousS671WDEvXpvwcQIzuLbF1puIzNneI/Sw2S3N7ovOCPfH8jQAp0QGkINravbVeoOaEsFQlm1ccJdCMg3cNhsjMxrx3nSc2WBs8q9DHUQtsHz8OmqIq4fKmHSa9GHDPN1SNIR8iVajMfGZSRHdnAslq53cfJgaGqSrsRt5cbsY2eH32bm15MX+bsbaGiGGH5IcSEb7rjh3oqU5KwIDAQAB";
    // Placeholder; replace with the app's own random 20-byte salt.
    private static final byte[] obfuscationSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Created only on launches where the license check runs, so it may be null; onDestroy tests
     * for that before releasing it.
     */
    private LicenseChecker licenseChecker;
    /**
     * Created together with licenseChecker and passed to checkAccess; it stays null when good_copy
     * was already set.
     */
    private LicenseCheckerCallback licenseCallback;
    
    /**
     * onCreateDialog appends every dialog it builds here so that onDestroy can dismiss any that
     * are still showing; managed dialogs are normally built once per id, so each id adds one
     * entry.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    
    /**
     * Acts only on ACTION_VIEW intents: the KMZ MIME type goes to importKmz and any other view
     * intent goes to importFromUri. Both paths log the same event and pass a Runnable that
     * finishes this activity. Launcher intents, and intents with a null action, do nothing,
     * because equals is called on the constant.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.google-earth.kmz".equals(intent.getType())) {
            FlurryAgent.logEvent("Action_Location_Import");
            KmlExporter.importKmz(MainMenu.this, intent, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            FlurryAgent.logEvent("Action_Location_Import");
            KmlExporter.importFromUri(MainMenu.this, intent, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set before the rest of setup so that exceptions thrown later in onCreate are also
        // captured.
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
		// The window flag must be set before setContentView to take effect; devices the utility
		// reports as unsupported keep the default rendering.
		if (DeviceUtils.supportsHardwareAcceleration()) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	    }
		
		setContentView(R.layout.act_main_menu);
		
		ImageButton compassButton = (ImageButton) findViewById(R.id.intro_compass_button);
		compassButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Compass3D.class);
				startActivity(intent);
			}
		});

		ImageButton mapsButton = (ImageButton) findViewById(R.id.intro_maps_button);
		mapsButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent;
				// A stored true opens MapV2Activity; a missing or false value opens
				// LegacyMapActivity.
				if (MapTypeNames.getBoolean(getBaseContext(),"map_use_new_api", false)) {
					intent = new Intent(getBaseContext(), MapV2Activity.class);
				}
				else{
					intent = new Intent(getBaseContext(), LegacyMapActivity.class);
				}
				startActivity(intent);
			}
		});
		
		ImageButton cameraButton = (ImageButton) findViewById(R.id.intro_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent;
				// Below API level 9 the same screen is started; the app needs 14 and up.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					intent = new Intent(getBaseContext(), CameraActivityGBPlus.class);
				}
				else{
					intent = new Intent(getBaseContext(), CameraActivityGBPlus.class);
				}
				startActivity(intent);
			}
		});
		
		ImageButton infoButton = (ImageButton) findViewById(R.id.intro_info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Details.class);
				startActivity(intent);
			}
		});
		
		ImageButton aboutButton = (ImageButton) findViewById(R.id.intro_about_button);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Help.class);
				startActivity(intent);
			}
		});
		
		ImageButton calibrationButton = (ImageButton) findViewById(R.id.intro_calibration_button);
		calibrationButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), CompassCalibration.class);
				startActivity(intent);
			}
		});

		// Check for license if not marked as checked
		if (!MapTypeNames.getBoolean(this, "good_copy", false)) {
			String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			licenseCallback = new MainMenuLicenseCallback(this);
			licenseChecker = new LicenseChecker(this,
					new com.google.android.vending.licensing.ServerManagedPolicy(this, new AESObfuscator(obfuscationSalt, getPackageName(), deviceId)), publicKey);
			// Shown before checkAccess so the non-cancelable progress dialog covers the screen
			// while the check runs in the background.
			showDialog(1);
			licenseChecker.checkAccess(licenseCallback);
			// Migrate settings
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("camera_force_landscape",MapTypeNames.getBoolean(this,"camera_force_landscape", true)).commit();
			// These five copies run only on launches where good_copy is false. Each reads the
			// current value through MapTypeNames with the given default and commits it
			// synchronously into the default shared preferences. For example, if the default comes
			// back, camera_force_landscape is stored as true and unit_type as "metric".
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("camera_full_screen",MapTypeNames.getBoolean(this,"camera_full_screen", false)).commit();
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("map_use_new_api",MapTypeNames.getBoolean(this,"map_use_new_api", true)).commit();
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("camera_use_legacy_sensor",MapTypeNames.getBoolean(this,"camera_use_legacy_sensor", false)).commit();
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("unit_type",MapTypeNames.getString(this,"unit_type", "metric")).commit();
			// Called after the writes, as the dialog handlers also do after theirs, and before
			// MapTypeNames is read again just below.
			MapTypeNames.reload(getBaseContext());
		}

		
		// At most one prompt per launch, in priority order: the terms (3), then the calibration
		// note (2), then what's new for the current version_name. Accepting the terms chains on to
		// dialog 2 itself.
		if (!MapTypeNames.getBoolean(this, "eula_accepted", false)) {
			showDialog(3);
		} else if(!MapTypeNames.getBoolean(this, "calibration_seen", false)) {
			showDialog(2);
		} else if(!MapTypeNames.getBoolean(this, "whats_new_seen_" +getResources().getString(R.string.version_name), false)) {
		    // The seen key embeds version_name, so each new version string shows the notes once;
		    // for example, version "2.1" checks "whats_new_seen_2.1".
		    Help.showWhatsNew(this);
		}
		
		// Runs after the prompts are requested; an import callback finishes the activity whether
		// or not a prompt is open.
		handleIntent(getIntent());
	}

    /**
     * Builds the dialog for a showDialog id: 0 is the license rejection, 1 the check progress, 2
     * the calibration note and 3 the terms. Any other id returns null and adds nothing to dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        // Not cancelable, so the only ways out are opening the full-version store link or exiting,
        // and both finish the activity.
        case 0:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.license_check_title)
            .setMessage(R.string.license_check_reject_body)
            .setCancelable(false)
            .setPositiveButton(R.string.license_check_reject_dialog_buy, new Dialog.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_market_full)));
                    startActivity(intent);
                    finish();
                }
            })
            .setNegativeButton(R.string.license_check_reject_dialog_exit, new Dialog.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
            dialogs.add(dialog);
            break;
        // Indeterminate and not cancelable, so the back key cannot close it while the license
        // check is pending.
        case 1:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.license_check_title);
            progressDialog.setMessage(this.getResources().getText(R.string.license_check_progress_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            dialog = progressDialog;
            dialogs.add(dialog);
            break;
        // Both buttons dismiss the dialog, record calibration_seen and reload before doing
        // anything else, so the note is not offered again; only the positive button then opens
        // CompassCalibration.
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_calibration)
            .setMessage(Html.fromHtml(DeviceUtils.readRawResource(this, R.raw.compass_cal_note)))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_calibrate, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("calibration_seen", true).commit();
                    MapTypeNames.reload(getBaseContext());
                    Intent intent = new Intent(getBaseContext(), CompassCalibration.class);
                    startActivity(intent);
                }
            })
            .setNegativeButton(R.string.dialog_button_understood, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("calibration_seen", true).commit();
                    MapTypeNames.reload(getBaseContext());
                }
            })
            .create();
            dialogs.add(dialog);
            break;
        // Unlike the others, this dialog is cancelable, but cancelling finishes the activity just
        // as refusing does, so the screen cannot be used without accepting.
        case 3:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_license)
            .setMessage(DeviceUtils.readAssetText(this,MainMenu.eulaKey))
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            })
            .setNegativeButton(R.string.dialog_button_refuse, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setPositiveButton(R.string.dialog_button_accept, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting also marks this version's what's new as seen, so the notes are not
                    // stacked on top of a first acceptance. The reload comes before the
                    // calibration_seen check below.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("eula_accepted", true).commit();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("whats_new_seen_" + getResources().getString(R.string.version_name), true).commit();
                    MapTypeNames.reload(getBaseContext());
                    dialog.dismiss();
                    // Chains to the calibration note here because onCreate's else-if chain showed
                    // only the terms on this launch.
                    if(!MapTypeNames.getBoolean(getBaseContext(), "calibration_seen", false)) {
                        showDialog(2);
                    }
                }
            })
            .create();
            dialogs.add(dialog);
            break;
        default:
            break;
        }
        
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Null when the check was skipped because good_copy was already set.
        if (licenseChecker != null) {
            // Releases the checker's binding to the licensing service.
            licenseChecker.onDestroy();
        }
        
        // Dismisses any dialog still on screen so that its window does not outlive the activity.
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when an intent arrives at an existing instance; it is routed like the launch
        // intent, but getIntent() still returns the original.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including ids not listed, so no selection is passed on to the
		// default handling.
		switch (item.getItemId()) {
		case R.id.menu_preferences:
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);
			break;
		case R.id.menu_about:
			Intent helpIntent = new Intent(this, Help.class);
			startActivity(helpIntent);
			break;
		case R.id.menu_whats_new:
            Help.showWhatsNew(this);
            break;
		case R.id.menu_more_apps:
			FlurryAgent.logEvent("Action_More_Apps");
			Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
			moreAppsIntent.setData(Uri.parse(getResources().getString(R.string.link_market_more)));
			startActivity(moreAppsIntent);
			break;
		case R.id.menu_compass_calibration:
			Intent calibrationIntent = new Intent(this, CompassCalibration.class);
			startActivity(calibrationIntent);
			break;
		}

		return true;
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // The session uses the API key from resources and is ended in onStop, so each visible
        // period counts as one session.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        FlurryAgent.logEvent("Activity_Main_Menu");
        
        // The user id is ANDROID_ID. Any Throwable from the lookup or from setUserId is swallowed,
        // so analytics cannot stop the screen from starting.
        try {
            String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            FlurryAgent.setUserId(deviceId);
        } catch (Throwable t) {
            // Ignored; analytics runs without a user id.
        }
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}

package com.dorrevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import android.provider.Settings;
import android.text.format.Time;

import com.pririlix.dorrevan.R;
import logging.AppLog;
import com.pririlix.sunsurveyorcore.util.SettingsUtil;
import com.pririlix.sunsurveyorcore.utility.LocationUtil;
import com.dorrevan.app.widget.WidgetScheduler;

import java.util.Calendar;
import java.util.TimeZone;

public class LocationCapabilityRequester extends Activity
{
	/**
	 * Static, so it outlives this activity instance. It is set by a denied result and cleared on
	 * the next resume, so the denial dialog shows once per denial.
	 */
	private static boolean locationPermissionDenied = false;
	
	/**
	 * Only results carrying this code are handled. Others are logged and ignored.
	 */
	public static final int FINE_LOCATION_REQUEST_CODE = 54;

	// Request FINE LOCATION permission, logging whether a rationale would be shown for it.
	private void requestFineLocationPermission()
	{
		String feedbackMsg = "requestFineLocationPermission(): ";
		// The rationale is only logged. The same request is made in both cases.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			feedbackMsg += "Displaying ACCESS FINE LOCATION rationale to provide additional context.";
			AppLog.log(feedbackMsg);
		}
		else
		{
			feedbackMsg += "Requesting ACCESS FINE LOCATION permission directly";
			AppLog.log(feedbackMsg);
		}

		// Request the ACCESS FINE LOCATION permission.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
	}

	/**
	 * Sets a single RTC alarm at now plus delayMillis; 500 fires about half a second later. RTC
	 * does not wake the device, so a sleeping device delivers it on its next wake. Setting an
	 * alarm with an equal PendingIntent replaces the earlier one.
	 */
	public void requestWidgetUpdate(PendingIntent widgetUpdatePendingIntent, int delayMillis)
	{
		Calendar systemCal = Calendar.getInstance(TimeZone.getTimeZone(Time.getCurrentTimezone()));
		Time myTime = new Time(Time.getCurrentTimezone());
		myTime.setToNow();
		// toMillis(false) takes daylight saving into account when converting the current local
		// time.
		systemCal.setTimeInMillis(myTime.toMillis(false));
		systemCal.add(Calendar.MILLISECOND, delayMillis);

		long updateTime = systemCal.getTimeInMillis();
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		AppLog.log("LocationCapabilityRequester.requestWidgetUpdate(): Widget update Alarm set for: " + systemCal.getTime());
		mgr.set(AlarmManager.RTC, updateTime, widgetUpdatePendingIntent);
	}

	// Callback for permission request results -----------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		AppLog.log("LocationCapabilityRequester.onRequestPermissionsResult: called.. requestCode: " + requestCode);

		switch (requestCode)
		{
			// Received callback for ACCESS FINE LOCATION permission request.
			case FINE_LOCATION_REQUEST_CODE:
			{
				AppLog.log("LocationCapabilityRequester.onRequestPermissionResult(): Received response for ACCESS FINE LOCATION permission request.");

				// Request was granted - onResume will take care of taking action when possible to do so.
				if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					AppLog.log("LocationCapabilityRequester.onRequestPermissionResult(): ACCESS FINE LOCATION permission has now been granted.");
				}
				else
				{
					// Set a flag to indicate this permission was NOT granted.
					AppLog.log("LocationCapabilityRequester.onRequestPermissionResult(): ACCESS FINE LOCATION permission was NOT granted.");
					locationPermissionDenied = true;
				}
				break;
			}
		}
	}

	// Activity lifecycle callbacks ----------------------------------------------------------------

	@Override
	protected void onResume()
	{
		super.onResume();
		// Started as the widgets' configure step: RESULT_OK keeps the new widget on the home screen.
		setResult(RESULT_OK, getIntent());

		// Request the user to enable permission if it has not already been granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			AppLog.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission has already been granted.");

			// If location could not possibly be acquired now, show an error message
			// telling the user they need to enable a location source.
			if (!LocationUtil.isLocationEnabled(this))
			{
				AppLog.log("LocationCapabilityRequester.onResume(): location NOT possible, showing error dialog.");
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialogStyle)
						.setMessage(R.string.dialog_err_no_location_sources_widget)
						.setPositiveButton(R.string.dialog_gen_ok, new DismissListener(this))
						.setNegativeButton(R.string.activity_settings_name, new LocationSettingsListener(this));
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			// Otherwise, request a widget update - and then finish, since we now have permission.
			else
			{
				// Let the widget know the good news, also, and have it update.
				AppLog.log("LocationCapabilityRequester.onResume(): location possible, requesting widget update.");
				Intent callingIntent = getIntent();
				// Only a launch carrying a widget id gets the immediate one-off update. Periodic
				// scheduling below runs either way.
				if ((callingIntent.getExtras() != null) && (callingIntent.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)))
				{
					PendingIntent widgetUpdateIntent = WidgetScheduler.getUpdateIntent(this,callingIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
					requestWidgetUpdate(widgetUpdateIntent, 500);
				}
				WidgetScheduler.scheduleUpdates(this, 1);

				// We can now finish this thing.
				finish();
			}
		}
		// If permission has just been denied, tell the user about it and offer the app settings.
		// The flag is reset so that permission is requested again on the next resume.
		else if (locationPermissionDenied)
		{
			AppLog.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission denied.");

			// Cleared before the dialog shows, so a later resume with permission still missing
			// requests it again instead of repeating this dialog.
			locationPermissionDenied = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialogStyle)
					.setMessage(R.string.error_no_location_permission)
					.setPositiveButton(R.string.dialog_gen_ok, new DismissListener(this))
					.setNegativeButton(R.string.activity_settings_name, new AppSettingsListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// Otherwise, request FINE LOCATION permission.
		else
		{
			AppLog.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION being requested.");
			// The result comes back in onRequestPermissionsResult before the next onResume.
			requestFineLocationPermission();
		}
	}

	// Opens the location source settings from the no-location dialog.
	private static class LocationSettingsListener implements DialogInterface.OnClickListener {
		final LocationCapabilityRequester activity;

		LocationSettingsListener(LocationCapabilityRequester locationCapabilityRequester) {
			this.activity = locationCapabilityRequester;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Display the Location Settings screen immediately
			Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The settings screen is started before finishing so the user lands there. Updates are
			// scheduled with 30 here, versus 1 when location is already available.
			activity.startActivity(viewIntent);
			WidgetScheduler.scheduleUpdates(activity, 30);

			// We can now finish this thing.
			activity.finish();
		}
	}

	private static class AppSettingsListener implements DialogInterface.OnClickListener {
		final LocationCapabilityRequester activity;

		AppSettingsListener(LocationCapabilityRequester locationCapabilityRequester) {
			this.activity = locationCapabilityRequester;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Display the App Permissions screen immediately
			SettingsUtil.openAppSettings(activity);

			// We can now finish this thing.
			activity.finish();
		}
	}

	// OK in both dialogs.
	private static class DismissListener implements DialogInterface.OnClickListener {
		final LocationCapabilityRequester activity;

		DismissListener(LocationCapabilityRequester locationCapabilityRequester) {
			this.activity = locationCapabilityRequester;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closing ends the flow; no widget update is scheduled. After a denial the flag is
			// already cleared, so the next launch requests permission again.
			dialog.cancel();
			activity.finish();
		}
	}
}

package com.pririlix.dorrevan;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;

/**
 * Answers MainMenu's licence check on the UI thread: the progress dialog (1) closes, an allow
 * marks the copy good so later launches skip the check, and a refusal or an error shows the
 * refusal dialog (0).
 */
class MainMenuLicenseCallback implements LicenseCheckerCallback {

	private final Activity activity;

	MainMenuLicenseCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void allow(int reason) {
		answer(true);
	}

	@Override
	public void dontAllow(int reason) {
		answer(false);
	}

	@Override
	public void applicationError(int errorCode) {
		answer(false);
	}

	private void answer(final boolean allowed) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				activity.dismissDialog(1);
				if (allowed) {
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("good_copy", true).commit();
					MapTypeNames.reload(activity);
				} else {
					activity.showDialog(0);
				}
			}
		});
	}
}

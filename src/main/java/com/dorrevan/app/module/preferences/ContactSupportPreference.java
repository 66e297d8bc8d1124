/*
 * Opens an e-mail to the support address through a chooser, with the app name and version as
 * subject.
 */
package com.dorrevan.app.module.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.pririlix.dorrevan.R;

/**
 * Contact support: an e-mail to the support address naming the app version and the device.
 */
public class ContactSupportPreference {

	public static void contactSupport(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_display_name) + " "
				+ activity.getString(R.string.version_name));
		// The body starts with two blank lines, leaving room to write above the device and Android
		// version line.
		intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_support_title)));
	}
}

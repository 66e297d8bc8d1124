package com.dorrevan.app.common;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.dorrevan.app.AppState;
import com.pririlix.dorrevan.R;

import java.io.File;

/**
 * Shares the current place and time as text, with the screenshot when there is one.
 */
public class ShareHelper {

	public static void share(Activity activity, File image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_display_name));
		intent.putExtra(Intent.EXTRA_TEXT, AppState.getInstance().getDescription());

		if (image == null) {
			intent.setType("text/plain");
		} else {
			// A content URI: file URIs leaving the app are refused from target API 24.
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", image));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
	}
}

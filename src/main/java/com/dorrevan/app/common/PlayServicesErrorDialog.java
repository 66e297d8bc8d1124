/*
 * A dialog fragment that reports a Play services status code and offers the Play services store
 * page. newInstance stores the code in the fragment's arguments, so it survives the fragment being
 * recreated. The positive button opens the page through a market: URI, and Cancel just closes.
 */
package com.dorrevan.app.common;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririlix.dorrevan.R;

/**
 * Tells that Google Play services is missing, out of date or off, and offers its store page.
 */
public class PlayServicesErrorDialog extends DialogFragment {
	private static final String STATUS_CODE = "status_code";

	public static PlayServicesErrorDialog newInstance(int statusCode) {
		PlayServicesErrorDialog dialog = new PlayServicesErrorDialog();
		Bundle args = new Bundle();
		args.putInt(STATUS_CODE, statusCode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is read without a null check, so the dialog must be created through
		// newInstance.
		return new AlertDialog.Builder(requireActivity())
				.setMessage(getString(R.string.play_services_error, getArguments().getInt(STATUS_CODE)))
				.setPositiveButton(R.string.play_services_get, (dialog, which) -> startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}

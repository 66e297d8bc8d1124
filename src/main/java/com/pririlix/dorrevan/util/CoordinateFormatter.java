package com.pririlix.dorrevan.util;

import android.content.res.Resources;

import com.pririlix.dorrevan.R;

import java.util.Locale;

/** A latitude or longitude in degrees, minutes and seconds with its hemisphere, e.g. 40°42'51" N. */
public final class CoordinateFormatter {

	private CoordinateFormatter() {}

	public static String format(double value, boolean isLatitude, Resources res) {
		long seconds = Math.round(Math.abs(value) * 3600);
		int hemisphere = isLatitude ? (value >= 0 ? R.string.compass_n_abbrev : R.string.compass_s_abbrev)
				: (value >= 0 ? R.string.compass_e_abbrev : R.string.compass_w_abbrev);
		return String.format(Locale.US, "%d\u00b0%02d'%02d\" %s", seconds / 3600, seconds / 60 % 60, seconds % 60, res.getString(hemisphere));
	}
}

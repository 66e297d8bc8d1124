package com.dorrevan.app.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Edge-to-edge helpers: keep views clear of the system bars the window draws behind.
 */
public class WindowInsets {

	/**
	 * Dark status bar icons over the light toolbar, once the window is edge-to-edge.
	 */
	public static void configureWindow(Activity activity) {
		new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView())
				.setAppearanceLightStatusBars(true);
	}

	/**
	 * The toolbar grows by the status bar height, so its content stays below the status bar.
	 */
	public static void applyToolbarInsets(Toolbar toolbar, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		toolbar.setPadding(bars.left, bars.top, bars.right, 0);
	}

	/**
	 * The list scrolls under the navigation bar but its last row can scroll clear of it.
	 */
	public static void applyListInsets(RecyclerView list, WindowInsetsCompat insets) {
		applyInsets(list, insets);
		list.setClipToPadding(false);
	}

	/**
	 * Pads a view below the toolbar clear of the side and bottom system bars.
	 */
	public static void applyInsets(View view, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(bars.left, view.getPaddingTop(), bars.right, bars.bottom);
	}
}

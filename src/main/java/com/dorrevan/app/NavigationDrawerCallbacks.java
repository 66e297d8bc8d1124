package com.dorrevan.app;

import com.dorrevan.app.module.mode.ModeCallbacks;

/**
 * What the navigation drawer asks of its activity: a mode row switches the mode, the action rows
 * run the mode actions, and a closed drawer lets the next tutorial show (onModeChanged).
 */
public interface NavigationDrawerCallbacks extends ModeCallbacks {
	void onNavigationDrawerItemSelected(int position);
}

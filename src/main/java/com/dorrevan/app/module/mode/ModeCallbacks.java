package com.dorrevan.app.module.mode;

/**
 * Actions the main activity runs for its mode screens and drawer.
 */
public interface ModeCallbacks {
	/** Shares the screen (an image in compass mode). */
	void onScreenshot();

	void onRate();

	void onPreferences();

	void onHelp();

	void onContactSupport();

	void onCalibration();

	/** The screen changed; the next tutorial may show. */
	void onModeChanged();

	/** Back to the map mode. */
	void onMapSelected();
}

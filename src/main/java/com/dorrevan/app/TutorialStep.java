package com.dorrevan.app;

/**
 * The first-run tutorials, in the order MainActivity shows them.
 */
enum TutorialStep {
	CALIBRATION, INFO_PANEL, TIME_MACHINE, MAP
}

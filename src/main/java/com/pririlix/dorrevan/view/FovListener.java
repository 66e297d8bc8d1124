package com.pririlix.dorrevan.view;

/**
 * Told by CameraPreview the camera's field of view (degrees) and the part of it that the preview
 * view of w x h shows.
 */
public interface FovListener {
	void onFovAdjusted(int w, int h, float hFov, float vFov, float adjH, float adjV);
}

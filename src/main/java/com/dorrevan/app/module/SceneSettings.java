package com.dorrevan.app.module;

/**
 * Scene options that hold for the process: whether the live mode shows the camera behind the AR
 * overlay (otherwise a dark sky).
 */
public class SceneSettings {
	private static final SceneSettings instance = new SceneSettings();

	private boolean useLiveCamera = true;

	public static SceneSettings getInstance() {
		return instance;
	}

	public boolean isUseLiveCamera() {
		return useLiveCamera;
	}

	public void setUseLiveCamera(boolean useLiveCamera) {
		this.useLiveCamera = useLiveCamera;
	}
}

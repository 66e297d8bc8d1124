package com.dorrevan.scene.util;

/**
 * What a scene shows: the 3D compass, the camera with the AR overlay, or nothing.
 */
public class SceneUtil {
	public enum Mode {
		Compass, AR, None
	}
}

package com.pririlix.sunsurveyorcore.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Camera preview helpers: frame decoding, rotation and display orientation.
 */
public final class CameraHelper {

	private CameraHelper() {}

	/** Decodes an NV21 preview frame into ARGB_8888 pixels. */
	public static void decodePreviewFrame(int[] argbOut, byte[] frame, int width, int height) {
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				int y = Math.max(0, (0xff & frame[j * width + i]) - 16);
				if ((i & 1) == 0) {
					v = (0xff & frame[uvp++]) - 128;
					u = (0xff & frame[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				argbOut[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}

	/** Degrees (clockwise) a back camera's frame must turn to match the display. */
	public static int getPreviewRotation(int displayRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return (info.orientation - toDegrees(displayRotation) + 360) % 360;
	}

	/** Turns src (srcW x srcH) by 90 degrees clockwise into dst (dstW x dstH); src may be dst. */
	public static void rotatePixels(int[] src, int srcW, int srcH, int dstW, int dstH, int[] dst) {
		int[] copy = src.clone();
		for (int y = 0; y < srcH; y++) {
			for (int x = 0; x < srcW; x++) {
				dst[x * dstW + (srcH - 1 - y)] = copy[y * srcW + x];
			}
		}
	}

	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		camera.setDisplayOrientation(getPreviewRotation(rotation, cameraId));
	}

	private static int toDegrees(int displayRotation) {
		switch (displayRotation) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
			default: return 0;
		}
	}
}

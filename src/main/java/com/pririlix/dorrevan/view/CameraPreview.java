/*
 * Hosts a camera preview surface, picks a supported preview size close to this view's aspect
 * ratio, and lays the surface out so it covers the view, centred, with the excess cropped. The
 * surface callbacks track whether a surface exists, and the preview starts only once both a camera
 * and a surface are present. After each layout and zoom change, reportFov works out the camera's
 * view angles, narrowed by any zoom, and the angles of the part left visible after cropping, and
 * hands both to the FovListener.
 */
package com.pririlix.dorrevan.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Live camera preview: a SurfaceView scaled to fill this view (centred, cropped), which reports
 * the field of view that stays visible to a FovListener.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	/** Used when the camera reports no view angles. */
	private static final float DEFAULT_H_FOV = 54.8f;
	private static final float DEFAULT_V_FOV = 42.5f;

	private final SurfaceView surfaceView;
	private final FovListener fovListener;
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed, so switchCamera attaches a display
	 * only when a surface exists.
	 */
	private boolean surfaceReady = false;
	private boolean autoFocusSupported = false;

	public CameraPreview(Context context, FovListener fovListener) {
		super(context);
		this.fovListener = fovListener;
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
	}

	public void setAutoFocusSupported(boolean supported) {
		autoFocusSupported = supported;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null) {
			// Before the first layout the view is 0 by 0, so the size is chosen against 4:3;
			// requestLayout re-fits the surface to it.
			previewSize = choosePreviewSize(camera.getParameters().getSupportedPreviewSizes());
			requestLayout();
		}
	}

	/** Attaches a camera opened after the surface was created and starts its preview. */
	public void switchCamera(Camera camera) {
		setCamera(camera);
		if (surfaceReady) {
			try {
				// surfaceCreated has already run for the old camera, so the new camera needs the
				// holder before its preview starts.
				camera.setPreviewDisplay(surfaceView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}
			startPreview();
		}
	}

	public void stopPreview() {
		if (camera != null) camera.stopPreview();
	}

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	/** A tap focuses the camera once, where it supports autofocus. */
	public void handleTouchEvent(MotionEvent event) {
		// Reacts only to the finger lifting, so one tap asks for focus once.
		if (event.getAction() == MotionEvent.ACTION_UP && autoFocusSupported && camera != null) {
			try {
				camera.autoFocus(null);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** The zoom narrows the view angles: reports them again. */
	public void onZoomChanged() {
		reportFov(getWidth(), getHeight());
	}

	/** The supported size nearest this view's aspect ratio (4:3 before layout), the larger of near ties. */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		// w is the longer side and h the shorter, so portrait and landscape views get the same
		// ratio of at least 1; a 1080x1920 view gives 1.778.
		int w = Math.max(getWidth(), getHeight()), h = Math.min(getWidth(), getHeight());
		double target = h > 0 ? (double) w / h : 4.0 / 3.0;
		Camera.Size best = null;
		double bestDiff = 0;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - target);
			// A size wins when it is closer by more than 0.01, or within 0.01 of the best and
			// wider; with target 1.333, 2048x1536 replaces 1280x960.
			if (best == null || diff < bestDiff - 0.01 || (diff < bestDiff + 0.01 && size.width > best.width)) {
				best = size;
				bestDiff = diff;
			}
		}
		// Null when the list is empty, which onLayout and reportFov treat as no size.
		return best;
	}

	private void startPreview() {
		Camera.Parameters params = camera.getParameters();
		// The chosen size is applied before the preview starts.
		params.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(params);
		camera.startPreview();
	}

	/** The frame as shown is turned upright when this view is taller than wide. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		if (previewSize == null || w == 0 || h == 0) {
			surfaceView.layout(0, 0, w, h);
			return;
		}
		boolean upright = h > w;
		int frameW = upright ? previewSize.height : previewSize.width;
		int frameH = upright ? previewSize.width : previewSize.height;
		// The larger scale makes the frame cover both sides; a 1080x1920 view with a 1280x960
		// preview gives frame 960x1280, scale 1.5, shown 1440x1920, so 180 px are cropped on each
		// side.
		float scale = Math.max((float) w / frameW, (float) h / frameH);
		int shownW = Math.round(frameW * scale), shownH = Math.round(frameH * scale);
		surfaceView.layout((w - shownW) / 2, (h - shownH) / 2, (w + shownW) / 2, (h + shownH) / 2);
		reportFov(w, h);
	}

	private void reportFov(int w, int h) {
		if (camera == null || previewSize == null || w == 0 || h == 0) return;
		Camera.Parameters params = camera.getParameters();
		float hFov = viewAngle(params.get("horizontal-view-angle"), DEFAULT_H_FOV);
		float vFov = viewAngle(params.get("vertical-view-angle"), DEFAULT_V_FOV);
		if (params.isZoomSupported()) {
			// Zoom ratios are hundredths: 200 means 2x, which narrows a 60° angle to about 32.2°.
			float zoom = params.getZoomRatios().get(params.getZoom()) / 100f;
			hFov = narrow(hFov, 1f / zoom);
			vFov = narrow(vFov, 1f / zoom);
		}
		boolean upright = h > w;
		int frameW = upright ? previewSize.height : previewSize.width;
		int frameH = upright ? previewSize.width : previewSize.height;
		// When upright, the view's width spans the camera's vertical angle.
		float fovW = upright ? vFov : hFov, fovH = upright ? hFov : vFov;
		float scale = Math.max((float) w / frameW, (float) h / frameH);
		// w / (frameW * scale) is the visible share along each axis; in the example above, 1080 /
		// 1440 = 0.75 across and 1 down.
		fovListener.onFovAdjusted(w, h, hFov, vFov, narrow(fovW, w / (frameW * scale)), narrow(fovH, h / (frameH * scale)));
	}

	private static float viewAngle(String value, float fallback) {
		try {
			float angle = Float.parseFloat(value);
			// Angles outside (0, 180) fall back; a null or non-numeric value throws a
			// RuntimeException and falls back too.
			return angle > 0f && angle < 180f ? angle : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The angle that a part (fraction) of the image spanning fov shows. */
	private static float narrow(float fov, float fraction) {
		// On a flat image a share of the width is that share of tan(fov/2), so 60° at 0.75 gives
		// 2·atan(0.433) ≈ 46.8°.
		return (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) * fraction));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null && previewSize != null) {
			// The preview is stopped so the size can be set again before restarting.
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) camera.stopPreview();
	}
}

package com.dorrevan.app.module.scene;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorrevan.app.module.SceneSettings;
import com.dorrevan.scene.util.SceneUtil;
import com.pririlix.dorrevan.DetailsController;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.view.CameraPreview;
import com.pririlix.dorrevan.view.FovListener;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.util.CameraHelper;

/**
 * The scene of the compass and live modes, on the older screens' views and controller: the 3D
 * compass turned by the device (Compass), or the AR overlay over the camera preview (AR), both
 * showing the sky model's place and time.
 */
public class SceneFragment extends Fragment implements SkyModel.ModelListener, FovListener {
	private static final String MODE_KEY = "scene_mode";

	private DetailsController controller;
	private CameraPreview preview;
	private Camera camera;

	public SceneFragment() {
		this(SceneUtil.Mode.Compass);
	}

	public SceneFragment(SceneUtil.Mode mode) {
		Bundle args = new Bundle();
		args.putString(MODE_KEY, mode.name());
		setArguments(args);
	}

	public void setSceneMode(SceneUtil.Mode mode) {
		getArguments().putString(MODE_KEY, mode.name());
		if (isResumed()) {
			stopScene();
			startScene();
		}
	}

	private boolean isAr() {
		return SceneUtil.Mode.AR.name().equals(getArguments().getString(MODE_KEY));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The controller finds its views in this fragment's own view, not in an outgoing scene's.
		if (controller == null) {
			controller = new DetailsController(getActivity());
			controller.setAutoUpdate(false);
			controller.setupViews(getView());
			controller.getCompassView().setShowLabels(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startScene();
	}

	@Override
	public void onPause() {
		stopScene();
		super.onPause();
	}

	private void startScene() {
		boolean ar = isAr();
		controller.setDisplayMode(ar ? 1 : 0);
		controller.getCompassView().setVisibility(ar ? View.GONE : View.VISIBLE);
		controller.getArView().setVisibility(ar ? View.VISIBLE : View.GONE);
		controller.onResume();
		if (ar) {
			controller.getArView().setCameraMode(SceneSettings.getInstance().isUseLiveCamera());
			controller.getSensorController().start();
			if (SceneSettings.getInstance().isUseLiveCamera()) {
				startCamera();
			}
		} else {
			controller.getCompassView().start();
		}
		SkyModel.getInstance().addListener(this);
	}

	private void stopScene() {
		SkyModel.getInstance().removeListener(this);
		controller.onPause();
		controller.getCompassView().stop();
		if (camera != null) {
			preview.stopPreview();
			camera.release();
			camera = null;
			((ViewGroup) preview.getParent()).removeView(preview);
		}
	}

	private void startCamera() {
		try {
			camera = Camera.open();
			preview = new CameraPreview(getActivity(), this);
			((ViewGroup) getView().findViewById(R.id.camera_holder)).addView(preview);
			CameraHelper.setCameraDisplayOrientation(getActivity(), 0, camera);
			preview.setCamera(camera);
		} catch (RuntimeException e) {
			// no camera, or not allowed: the overlay shows a dark sky
			camera = null;
			controller.getArView().setCameraMode(false);
		}
	}

	@Override
	public void onFovAdjusted(int w, int h, float hFov, float vFov, float adjH, float adjV) {
		controller.getArView().setFieldOfView(w > h ? adjH : adjV);
	}

	/** The older views read the calculator: it is brought to the model's place, time and zone. */
	@Override
	public void onSkyUpdate(SkyModel model) {
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		calculator.setTimeZone(model.getTimezone());
		calculator.setLocationAndTime(model.getLocation(), model.getTimeMillis());
		controller.getCompassView().setDeclination(calculator.getCurrentData().getMagneticDeclination());
		controller.getInfoPanel().dispatchEvent(new DataEvent(3));
		controller.getArView().refresh();
	}
}

/*
 * Shows a live camera preview under an AR overlay run by a DetailsController, and lets the user
 * save and share composited screenshots. onCreate picks the screen orientation and theme from
 * preferences and the display rotation, finds a back-facing camera id, builds the controller and
 * its views, opens the camera, wires the hold-to-repeat zoom buttons and builds the share dialog.
 * takeScreenshot grabs one preview frame, fits it into a bitmap the size of the wrapper view and
 * draws the overlay views on top, and writeScreenshot stores the PNG and opens the share dialog,
 * whose OK button sends the image and a KML export through a chooser. onPause releases the camera
 * and drops the preview view, and onResume reopens them and registers the sensor listeners. The
 * zoom runnables, touch listeners and dispatchTouchEvent coordinate through the shared zooming,
 * zoomIndex and handler fields.
 */
package com.pririlix.dorrevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorrevan.app.module.preferences.Preferences;
import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Kml;
import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.kml.KmlBuilder;
import com.pririlix.dorrevan.view.ArOverlayView;
import com.pririlix.dorrevan.view.CameraPreview;
import com.pririlix.dorrevan.view.FovListener;
import com.pririlix.sunsurveyorcore.sensor.ArSensorController;
import com.pririlix.sunsurveyorcore.sensor.AccuracyListener;
import com.pririlix.sunsurveyorcore.sensor.AccuracySensorListener;
import com.pririlix.sunsurveyorcore.util.CameraHelper;
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.pririlix.sunsurveyorcore.util.FileUtils;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class CameraActivityGBPlus extends BaseActivity implements FovListener {

	/**
	 * The view that shows camera frames; null once onPause has torn it down, which
	 * dispatchTouchEvent, onOptionsItemSelected and onResume all check.
	 */
	CameraPreview preview;
	/**
	 * Open camera handle or null; startCamera opens one only while this is null, and pause
	 * releases and clears it.
	 */
	Camera camera;
    private LinearLayout cameraHolder;
    private RelativeLayout.LayoutParams previewLayoutParams;
    /**
     * Absolute path of the last PNG written by writeScreenshot, read by the share dialog's OK
     * button to build the content URI.
     */
    String lastScreenshotPath = "";
    /**
     * -1 means no back-facing camera was found, and startCamera then does nothing.
     */
    int cameraId = -1;
    DetailsController arController;
    /**
     * Static so the values carry over to the next instance; onCreate compares them with the
     * current preferences and resets the overlay layout flag when either changed.
     */
    private static boolean lastFullScreen = false;
    private static boolean lastForceLandscape = false;

    @Override
    final public void onFovAdjusted(final int w, final int h, final float hFov, final float vFov, final float adjH,
                             final float adjV) {
        // The adjusted horizontal angle is used when the reported surface is wider than tall,
        // otherwise the vertical one; for example w 1280 and h 720 take adjH, while a square 720 x
        // 720 takes adjV.
        float fovForDevice;
        if (w > h) {
            fovForDevice = adjH;
        }
        else {
            fovForDevice = adjV;
        }

        // Keeps the overlay's angular scale matched to the camera's view, so drawn markers line up
        // with the image; relies on arController being built before the preview reports.
        arController.getArView().setFieldOfView(fovForDevice);
    }
    
	/**
	 * Shows an indeterminate progress dialog, then either captures one preview frame
	 * asynchronously when a camera is open, or saves a blank wrapper-sized bitmap with only the
	 * views drawn on it; every save path or catch dismisses the dialog.
	 */
	final void takeScreenshot() {
        FlurryAgent.logEvent("Action_Screenshot_Camera");
		// The wrapper fixes the output bitmap size, the inner wrapper is what gets drawn over the
		// frame, and the camera holder's measured size bounds the scale factor.
		final View wrapperView = findViewById(R.id.wrapperView);
        final View innerWrapperView = findViewById(R.id.innerWrapperView);
        final View cameraHolderView = findViewById(R.id.cameraViewHolder);
		final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_screenshot_title);
		progressDialog.setMessage(getResources().getText(R.string.dialog_screenshot_content));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

        if (camera != null) {
		    // grab a frame from the preview
		    camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			    @Override
			    public void onPreviewFrame(byte[] data, Camera camera) {
                    // Sizes are measured inside the callback, so they reflect the layout at the
                    // time the frame arrives.
                    int wrapperHeight = wrapperView.getMeasuredHeight();
                    int wrapperWidth = wrapperView.getMeasuredWidth();
                    // get preview frame image
				    String log = "";
                    // Raw frame dimensions; the pixel array holds one ARGB int per frame pixel, so
                    // a 1280 x 720 frame needs 921,600 ints.
                    int photoHeight = preview.getPreviewSize().height;
                    int photoWidth = preview.getPreviewSize().width;
                    // start with entire measured size and size the image appropriately later
                    int maxViewHeight = cameraHolderView.getMeasuredHeight();
                    int maxViewWidth = cameraHolderView.getMeasuredWidth();

                    int[] pixels = new int[photoWidth * photoHeight];
				    // The log string records the sizes and later the branch taken ("1", "2.1",
				    // "2.2" or "4"), and is shown in the error toast and sent with the error
				    // event.
				    log = "p(" + photoWidth + "x" + photoHeight + ") w(" + wrapperWidth + "x" + wrapperHeight + ") b:";
				    try {
                        // Fills the pixel array from the raw preview bytes before any rotation or
                        // scaling.
                        CameraHelper.decodePreviewFrame(pixels, data, photoWidth, photoHeight);

                        // rotation of the camera preview for the current display rotation and camera
                        int degrees = CameraHelper.getPreviewRotation(displayRotation, cameraId);
                        // Only the 90 degree case changes the frame: width and height swap, so
                        // 1280 x 720 becomes 720 x 1280; any other value leaves pixels and sizes
                        // as they are.
                        switch (degrees) {
                            case 90:
                                int tmpH = photoHeight;
                                photoHeight = photoWidth;
                                photoWidth = tmpH;
                                // After the swap the original width and height sit in photoHeight
                                // and photoWidth, so the call gets the original dimensions first
                                // and the rotated ones second, with one array as both input and
                                // output.
                                CameraHelper.rotatePixels(pixels, photoHeight, photoWidth, photoWidth, photoHeight, pixels);
                        }


                        // Create a new bitmap that is the size of the wrapper
                        Bitmap photo = Bitmap.createBitmap(wrapperWidth, wrapperHeight, Bitmap.Config.ARGB_8888);
                        // Sizing logic:
                        //   1) if the preview is the same size as the wrapper, copy it as is
                        //   2) if the preview is taller than the wrapper, resize it to fit the wrapper's height with
                        //        the width adjusted proportionally, then center or crop it on the wrapper
                        //   3) otherwise scale the preview to the wrapper size
                        if (photoWidth == wrapperWidth && photoHeight == wrapperHeight) {
                            // the preview's pixel size is the SAME size as the wrapper
                            log += "1";
                            // Exact match: rows are copied straight across with a stride of
                            // photoWidth.
                            photo.setPixels(pixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);
                        }
                        else if (photoHeight > wrapperHeight) {
                            // the photo needs to be scaled to fill the height
                            // The scaled bitmap is always wrapperHeight tall; the factor only
                            // decides its width. For example, maxViewHeight 1000 and a 720 x 1280
                            // frame give 1000 / 1280 = 0.78125, so newWidth = 562 after
                            // truncation.
                            float resizeFactor = (float) maxViewHeight / photoHeight;
                            // Used instead when the wrapper is portrait or square; for example a
                            // maxViewWidth of 720 with a 720 wide frame gives 1.0 and a newWidth
                            // of 720.
                            float resizeFactorBasedOnWidth = (float) maxViewWidth / photoWidth;
                            if (wrapperWidth <= wrapperHeight) {
                                // if photo shot is portrait
                                resizeFactor = resizeFactorBasedOnWidth;
                            }
                            Bitmap tmpBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                            // stick the preview pixels in this bitmap
                            tmpBitmap.setPixels(pixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);
                            int newWidth = (int) (resizeFactor * photoWidth);
                            // now scale this guy
                            Bitmap scaledTmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, newWidth, wrapperHeight, true);
                            // update the pixels array for operations regarding placing the preview on the photo
                            int[] scaledPixels = new int[newWidth * wrapperHeight];
                            scaledTmpBitmap.getPixels(scaledPixels, 0, scaledTmpBitmap.getWidth(), 0, 0, scaledTmpBitmap.getWidth(),
                                scaledTmpBitmap.getHeight());
                            // recycle tmp bitmap
                            tmpBitmap.recycle();
                            tmpBitmap = null;
                            // Black shows through in the side bars when the scaled frame is
                            // narrower than the wrapper.
                            photo.eraseColor(Color.BLACK);
                            if (newWidth <= wrapperWidth) {
                                // center the scaled preview on the wrapper
                                log += "2.1";
                                // For example wrapperWidth 720 and newWidth 562 give xoff 79,
                                // leaving 79 black columns on each side.
                                int xoff = (wrapperWidth - scaledTmpBitmap.getWidth()) / 2;
                                photo.setPixels(scaledPixels, 0, newWidth, xoff, 0, newWidth, wrapperHeight);
                            }
                            else {
                                log += "2.2";
                                // branch where the newWidth has to crop off some stuff
                                // Here xoff is an offset into the source array, not into the
                                // bitmap, so the middle wrapperWidth columns are kept. For
                                // example, newWidth 900 and wrapperWidth 720 give xoff 90, copying
                                // columns 90 to 809 of each row.
                                int xoff = (newWidth - wrapperWidth) / 2;
                                photo.setPixels(scaledPixels, xoff, newWidth, 0, 0, wrapperWidth, wrapperHeight);
                            }
                            // Both temporary bitmaps are recycled once their pixels are copied, so
                            // only the output bitmap is alive during the save.
                            scaledTmpBitmap.recycle();
                            scaledTmpBitmap = null;
                        }
                        else {
                            // the preview is no taller than the wrapper: scale it to the wrapper size
                            log += "4";
                            // Reached when the frame is no taller than the wrapper but not an
                            // exact match; width and height are scaled independently, so a 640 x
                            // 480 frame in a 720 x 1000 wrapper is stretched to fill it.
                            Bitmap tmpBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                            tmpBitmap.setPixels(pixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);
                            // now scale this guy to wrapper size
                            Bitmap tmpBitmap2 = Bitmap.createScaledBitmap(tmpBitmap, wrapperWidth, wrapperHeight, true);

                            int[] pixels2 = new int[tmpBitmap2.getWidth() * tmpBitmap2.getHeight()];
                            tmpBitmap2.getPixels(pixels2, 0, tmpBitmap2.getWidth(), 0, 0, tmpBitmap2.getWidth(),
                                tmpBitmap2.getHeight());

                            tmpBitmap.recycle();
                            tmpBitmap = null;
                            // The scaled bitmap is exactly wrapper-sized, so the black fill is
                            // fully overwritten by the copy below.
                            photo.eraseColor(Color.BLACK);
                            photo.setPixels(pixels2, 0, tmpBitmap2.getWidth(), 0, 0, tmpBitmap2.getWidth(),
                                tmpBitmap2.getHeight());
                            tmpBitmap2.recycle();
                            tmpBitmap2 = null;
                        }

                        // code that actually saves the screenshot
                        if (actionBarOverlay) {
                            saveScreenshotWithActionBar(innerWrapperView, progressDialog, photo);
                        }
                        else {
                            saveScreenshot(innerWrapperView, progressDialog, photo);
                        }
				    }
				    catch (Exception e) {
                        // Mainly decode and scaling failures end up here, since both save methods
                        // catch their own exceptions and dismiss the dialog themselves.
                        e.printStackTrace();
					    progressDialog.dismiss();
					    Toast.makeText(getApplicationContext(), 
							getApplicationContext().getResources().getString(R.string.error_screenshot) + "\nError: " + log, Toast.LENGTH_LONG).show();
				        FlurryAgent.onError("Error_Camera_Screenshot", "" + log + ":" + e.getMessage(), e.getClass().getName());
				    }
			    }
		    });
        }
        else {
            // Without a camera no frame is drawn; the output holds only the views drawn over an
            // untouched bitmap.
            int wrapperHeight = wrapperView.getMeasuredHeight();
            int wrapperWidth = wrapperView.getMeasuredWidth();
            Bitmap photo = Bitmap.createBitmap(wrapperWidth, wrapperHeight, Bitmap.Config.ARGB_8888);
            if (actionBarOverlay) {
                saveScreenshotWithActionBar(innerWrapperView, progressDialog, photo);
            }
            else {
                saveScreenshot(innerWrapperView, progressDialog, photo);
            }
        }
	}

    /**
     * Draws the view onto the photo, then copies the action bar strip from the window's drawing
     * cache onto the photo's top edge, and hands the result to writeScreenshot.
     */
    final void saveScreenshotWithActionBar(final View viewToSave, final ProgressDialog progressDialog,
									Bitmap photo) {
		try {
			View rootView = this.getWindow().getDecorView();
			// The drawing cache gives a bitmap of the whole window, including the action bar; it
			// is turned off again once the strip is copied.
			rootView.setDrawingCacheEnabled(true);
			Bitmap actionBarScreenshot = rootView.getDrawingCache();

			// top of the content area of the window
			int abHeightFromContent = this.getWindow().findViewById(android.R.id.content).getTop();

	        int abHeight = this.getActionBar().getHeight();
			
			Canvas canvas = new Canvas(photo);
			// Drawing the view after the frame was placed keeps the overlay above the camera
			// image, and the action bar drawn next ends up above both.
			viewToSave.draw(canvas);
			
			// copy the action bar from the window onto the top of the photo
			Rect src = new Rect(0, abHeightFromContent, actionBarScreenshot.getScaledWidth(canvas), abHeightFromContent + abHeight);
			Rect dest = new Rect(0, 0, actionBarScreenshot.getScaledWidth(canvas), abHeight);
					
			canvas.drawBitmap(actionBarScreenshot, src, dest, new Paint());

			rootView.setDrawingCacheEnabled(false);

            writeScreenshot(progressDialog, photo);
		} catch (Exception e) {
			// On any failure the dialog is dismissed and the photo freed; no error is shown to the
			// user on this path.
			progressDialog.dismiss();
			photo.recycle();
			e.printStackTrace();
		}
	}

    /**
     * Three flags bound to the dialog's multi-choice items; the first is checked by default,
     * clicks update them, and getDetailsText reads them on OK.
     */
    boolean[] shareChoices = new boolean[]{true, false, false};
    /**
     * Built at the end of onCreate and shown after each successful screenshot save.
     */
    private AlertDialog shareDialog;

    /**
     * Same as the action bar variant but draws only the given view over the photo before writing
     * it.
     */
    final void saveScreenshot(final View viewToSave,
                                              final ProgressDialog progressDialog, Bitmap photo) {
        try {
            Canvas canvas = new Canvas(photo);
            viewToSave.draw(canvas);

            writeScreenshot(progressDialog, photo);
        } catch (Exception e) {
            progressDialog.dismiss();
            photo.recycle();
            e.printStackTrace();
        }
    }

    /** Writes the photo as a PNG, registers it and offers the share dialog; both saves end here. */
    private void writeScreenshot(ProgressDialog progressDialog, Bitmap photo) throws IOException {
        // The name comes from FileUtils.createFileName with a .png suffix and is placed through
        // FileUtils.getOutputFile under the named folder.
        File outFile = FileUtils.getOutputFile(FileUtils.createFileName(".png"), "Sun Surveyor");
        FileOutputStream fos = new FileOutputStream(outFile);
        // The finally block closes the stream even when compress throws; the exception then
        // reaches the caller's catch, which dismisses the dialog.
        try {
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The photo is recycled here and in the callers' catch blocks, so callers must not
            // use it after passing it in.
            photo.recycle();
            fos.flush();
        } finally {
            fos.close();
        }
        // Stored before the share dialog opens, because the dialog's OK button builds its first
        // URI from this path.
        lastScreenshotPath = outFile.getAbsolutePath();
        // Registers the file with the timestamp and the current data's notes through FileUtils so
        // it appears in media listings.
        FileUtils.addToMediaStore(getApplicationContext(), outFile.getAbsolutePath(),
            System.currentTimeMillis(), arController.getCurrentData().notes);
        Toast.makeText(
            getApplicationContext(),
            getApplicationContext().getResources().getString(
                R.string.screenshot_save_message)
                + outFile.getName(), Toast.LENGTH_LONG).show();
        progressDialog.dismiss();
        // The progress dialog is dismissed first so the share dialog is the one left on screen.
        shareDialog.show();
    }

	/**
	 * Only acts when no camera is open and a back-facing id was found: adds a fresh preview view
	 * to the holder, then opens the camera; if opening throws, it retries once after 500 ms
	 * through the handler.
	 */
	private void startCamera() {
		if (camera == null) {
			try {
				if (cameraId != -1) {
					previewLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					PackageManager pm = getPackageManager();
					preview = new CameraPreview(this, this);
					// Autofocus is marked supported only when both the camera and autofocus
					// features are present.
					if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
							pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
						preview.setAutoFocusSupported(true);
					}
					else {
						preview.setAutoFocusSupported(false);
					}

					// The preview view is added before the camera opens, so it stays in the layout
					// even when the open fails.
					cameraHolder.addView(preview, previewLayoutParams);
					try {
						camera = Camera.open();
                        // The display orientation is adjusted only on API 8 and up and only when
                        // landscape is not forced.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && !forceLandscape) {
                            CameraHelper.setCameraDisplayOrientation(this, cameraId, camera);
                        }

						// The first open attaches the camera with setCamera, while the delayed
						// retry uses switchCamera on the preview already in place.
						preview.setCamera(camera);
					}
					catch(RuntimeException re) {
						// try again after delay
						handler.postDelayed(new Runnable() {
							// onPause removes all handler callbacks, so a pending retry is dropped
							// if the activity pauses within the 500 ms.
							@Override
							public void run() {
								try {
									camera = Camera.open();
							        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && !forceLandscape) {
	                                    CameraHelper.setCameraDisplayOrientation(CameraActivityGBPlus.this, cameraId, camera);
							        }
							        preview.switchCamera(camera);
								}
								catch(RuntimeException re2) {
									// Still held elsewhere: no preview until the next resume opens it again.
								}
							}
						}, 500);
					}
				}
			} 
			catch (Exception re) {
			}
		}
	}
	
	/**
	 * Teardown order: clear the preview callback, stop the preview view, detach the camera from
	 * it, stop the camera's preview, then release and clear the handle before removing the view
	 * from the holder.
	 */
	private void stopCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
	        preview.stopPreview();
			preview.setCamera(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (preview != null) {
			preview.setVisibility(View.GONE);
			cameraHolder.removeAllViews();
			preview.removeAllViews();
			preview = null;
		}
	}



    public CameraActivityGBPlus() {}

	/**
	 * Listens to the magnetic field sensor; registered in onResume and unregistered in onPause.
	 */
	AccuracySensorListener sensorListener = new AccuracySensorListener();

	/**
	 * True while a zoom button is held; the zoom runnables repeat only while it is set, and
	 * touches skip the preview meanwhile.
	 */
	boolean zooming = false;
	Handler handler = new Handler();
	/**
	 * maxZoom comes from the camera parameters in onCreate; zoomIndex is the current zoom step,
	 * reset to 0 whenever the camera is released on pause.
	 */
	int maxZoom = 0;
	int zoomIndex = 0;
	/**
	 * One toast is reused, so repeated zoom steps update its text rather than stacking new toasts.
	 */
	Toast zoomToast = null;

    private int cameraCount;
    /**
     * Milliseconds between repeated zoom steps; holding a button for one second gives about 13
     * steps.
     */
    private static final int zoomRepeatDelay = 75;

    private boolean forceLandscape = false;

    /**
     * Read once in onCreate and used by the screenshot code to work out the preview's rotation.
     */
    int displayRotation;

    boolean actionBarOverlay = false;

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes to the preview unless a zoom button is held; normal dispatch still runs
		// afterwards and decides the return value.
		if(preview != null && !zooming) {
			preview.handleTouchEvent(event);
		}

		return super.dispatchTouchEvent(event);
	}

    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getRotation on API 8 and up, the older getOrientation call before that.
            displayRotation = display.getRotation();
        }
        else {
            displayRotation = display.getOrientation();
        }

        forceLandscape = MapTypeNames.getBoolean(this, "camera_force_landscape", false);
        boolean landscape = false;
        // Forced landscape skips the rotation check entirely.
        if (forceLandscape) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            landscape = true;
		}
		else {
			// ROTATION_0 locks the screen to its natural orientation with the sensor ignored. At
			// 90 or 270, a display wider than tall requests portrait, otherwise landscape; at 180
			// a display no wider than tall requests portrait. For example 1280 x 720 at
			// ROTATION_90 requests portrait.
			switch (displayRotation) {
    			case Surface.ROTATION_0:  // natural position
    				setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    				break;
    			case Surface.ROTATION_90:
    			case Surface.ROTATION_270:
    				if (display.getWidth() > display.getHeight()) {
    					setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				}
    				else {
    					landscape = true;
    					setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				}
    				break;
    			case Surface.ROTATION_180:
    				if (display.getWidth() <= display.getHeight()) {
    					setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				}
    				else {
    					landscape = true;
    					setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				}
    				break;
    		}
		}

        boolean showFullscreen = MapTypeNames.getBoolean(this, "camera_full_screen", true);
        boolean canImplActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        // Landscape on API 11 and up uses the non-overlay themes; every other case uses an overlay
        // theme, with actionBarOverlay true only on API 11 and up. For example portrait,
        // fullscreen, API 14 gives ThemeHoloNoTitleFullscreenABOverlay and actionBarOverlay true.
        int themeToUse = -1;
        // theme depends on landscape or portrait mode and on whether the screen is fullscreen
        if (showFullscreen) {
            if (landscape && canImplActionBar) {
                themeToUse = R.style.ThemeHoloNoTitleFullscreenLandscape;
                actionBarOverlay = false;
            }
            else {
                themeToUse = R.style.ThemeHoloNoTitleFullscreenABOverlay;
                actionBarOverlay = canImplActionBar;
            }
        }
        else {
            if (landscape && canImplActionBar) {
                themeToUse = R.style.ThemeHoloNoTitle;
                actionBarOverlay = false;
            }
            else {
                themeToUse = R.style.ThemeHoloNoTitleCustomABOverlay;
                actionBarOverlay = canImplActionBar;
            }
        }
        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(themeToUse);

        if (DeviceUtils.supportsHardwareAcceleration()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            this.cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            // Keeps the last back-facing camera index; if none is back-facing, cameraId stays -1
            // and startCamera does nothing.
            for (int i = 0 ; i < cameraCount ; i++) {
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    this.cameraId = i;
                }
            }
        }
        else {
            // Below API 8 no cameras are enumerated; the id is fixed at 1 so that startCamera
            // proceeds.
            this.cameraId = 1;
        }

        // Same condition as the theme choice, so the landscape layout pairs with the landscape
        // themes.
        if (landscape && canImplActionBar) {
            setContentView(R.layout.act_camera_land);
        }
        else {
            setContentView(R.layout.act_camera);
        }

        cameraHolder = (LinearLayout)findViewById(R.id.cameraViewHolder);

        // The controller is built and its views set up before startCamera runs, because the
        // preview reports field of view changes to this activity, and that handler dereferences
        // arController and its AR view.
        arController = new DetailsController(this);

        setController(arController);
        arController.setDisplayMode(1);
        arController.restoreState();
        arController.setupControls();
        arController.setupViews();
        arController.getArView().setCameraMode(true);
        arController.getArView().refresh();

        startCamera();

        // A change in fullscreen or forced landscape since the last instance marks the overlay
        // layout as not initialised.
        if (CameraActivityGBPlus.lastFullScreen != showFullscreen || CameraActivityGBPlus.lastForceLandscape != forceLandscape) {
            ArOverlayView.layoutInitialized = false;
        }
        CameraActivityGBPlus.lastFullScreen = showFullscreen;
        CameraActivityGBPlus.lastForceLandscape = forceLandscape;

        ImageButton screenshotButton = (ImageButton) findViewById(R.id.screenshot_button);

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });
        // Zoom buttons are wired and made visible only when the camera opened during onCreate and
        // reports zoom support.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && camera != null && camera.getParameters().isZoomSupported()) {

            maxZoom = camera.getParameters().getMaxZoom();

            final ImageButton zoomOutButton = (ImageButton) findViewById(R.id.zoom_out_button);
            final ImageButton zoomInButton = (ImageButton) findViewById(R.id.zoom_in_button);
            final Runnable zoomOutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Steps one level down, applies it, shows the ratio and reposts itself every
                    // 75 ms until index 0, a cleared zooming flag or a released button ends the
                    // loop.
                    if (zoomIndex > 0 && zooming && camera != null) {
                        try {
                            zoomIndex = zoomIndex - 1;
                            Camera.Parameters params = camera.getParameters();
                            params.setZoom(zoomIndex);
                            camera.setParameters(params);
                            // Zoom ratios are stored as hundredths, so 250 reads as 2.5x and 133
                            // as 1.3x, the second digit being dropped.
                            String zoomText = getResources().getString(R.string.camera_zoom) +
                                ": " + params.getZoomRatios().get(zoomIndex) / 100 +
                                "." + (params.getZoomRatios().get(zoomIndex) % 100) / 10 +
                                "x";
                            if (zoomToast == null) {
                                zoomToast = Toast.makeText(getApplicationContext(), zoomText, Toast.LENGTH_SHORT);
                            }
                            else {
                                zoomToast.setText(zoomText);
                            }
                            // The toast is shown again only when not already on screen, so a held
                            // button just changes the visible text.
                            if (!zoomToast.getView().isShown()) {
                                zoomToast.show();
                            }
                            // Lets the preview react to the new zoom level after the parameters
                            // are applied.
                            preview.onZoomChanged();
                            if (zoomIndex > 0)
                                handler.postDelayed(this, zoomRepeatDelay);
                        }
                        catch (Throwable t) {
                            // Any failure stops zooming, cancels further repeats and shows the
                            // zoom error in the shared toast.
                            if (zoomToast == null) {
                                zoomToast = Toast.makeText(getApplicationContext(), R.string.error_zoom, Toast.LENGTH_SHORT);
                            }
                            else {
                                zoomToast.setText(R.string.error_zoom);
                            }
                            zoomToast.show();
                            zooming = false;
                            handler.removeCallbacks(this);
                            // log a Flurry error event
                            FlurryAgent.onError("Error_Camera_Zoom_Buttons", "ZoomOut: " + t.getMessage(), t.getClass().getName());
                        }
                    }
                    else {
                        // a finishing condition has been met
                        handler.removeCallbacks(this);
                    }
                }
            };
            final Runnable zoomInRunnable = new Runnable() {
                @Override
                public void run() {
                    // Mirror of the zoom out loop, stepping up until maxZoom.
                    if (zoomIndex < maxZoom && zooming && camera != null) {
                        try {
                            zoomIndex = zoomIndex + 1;
                            Camera.Parameters params = camera.getParameters();
                            params.setZoom(zoomIndex);
                            camera.setParameters(params);
                            String zoomText = getResources().getString(R.string.camera_zoom) +
                                ": " + params.getZoomRatios().get(zoomIndex) / 100 +
                                "." + (params.getZoomRatios().get(zoomIndex) % 100) / 10 +
                                "x";
                            if (zoomToast == null) {
                                zoomToast = Toast.makeText(getApplicationContext(), zoomText, Toast.LENGTH_SHORT);
                            }
                            else {
                                zoomToast.setText(zoomText);
                            }
                            if (!zoomToast.getView().isShown()) {
                                zoomToast.show();
                            }
                            preview.onZoomChanged();
                            if (zoomIndex < maxZoom)
                                handler.postDelayed(this, zoomRepeatDelay);
                        }
                        catch (Throwable t) {
                            if (zoomToast == null) {
                                zoomToast = Toast.makeText(getApplicationContext(), R.string.error_zoom, Toast.LENGTH_SHORT);
                            }
                            else {
                                zoomToast.setText(R.string.error_zoom);
                            }
                            zoomToast.show();
                            zooming = false;
                            handler.removeCallbacks(this);
                            FlurryAgent.onError("Error_Camera_Zoom_Buttons", "ZoomIn: " + t.getMessage(), t.getClass().getName());
                        }
                    }
                    else {
                        // a finishing condition has been met
                        handler.removeCallbacks(this);
                    }
                }
            };

            zoomInButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (zoomIndex < maxZoom && camera != null) {
                                zooming = true;
                                // Autofocus is cancelled before the zoom parameters change.
                                camera.cancelAutoFocus();
                                zoomInRunnable.run();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(zoomInRunnable);
                            zooming = false;
                    }
                    return false;
                }
            });
            zoomOutButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing at level 0 or without a camera just clears zooming, so
                            // nothing repeats.
                            if (zoomIndex > 0 && camera != null) {
                                camera.cancelAutoFocus();
                                zooming = true;
                                zoomOutRunnable.run();
                            }
                            else {
                                zooming = false;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(zoomOutRunnable);
                            zooming = false;
                    }
                    return false;
                }
            });

            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        }

        // Built once per activity and shown after each saved screenshot; the checkbox states live
        // in shareChoices and persist between shows.
        shareDialog = new AlertDialog.Builder(this).setTitle(
                getResources().getString(
                        R.string.menu_choice_screenshot_and_data))
                .setCancelable(true)
                .setMultiChoiceItems(R.array.send_details_choices, shareChoices,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                shareChoices[which] = isChecked;
                            }
                        })
                .setNegativeButton(R.string.dialog_gen_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends subject, the details text chosen by the checkboxes, and the
                        // screenshot and KML files as multiple attachments.
                        Intent mailer = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        mailer.putExtra(Intent.EXTRA_SUBJECT,
                                getResources().getString(R.string.details_send_subject));
                        mailer.putExtra(Intent.EXTRA_TEXT,
                                arController.getDetailsText(shareChoices));
                        // Content URIs: file URIs may not leave the app from target SDK 24 on.
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        // The URI comes from the FileProvider registered under the package name
                        // plus ".files".
                        uris.add(FileProvider.getUriForFile(CameraActivityGBPlus.this, getPackageName() + ".files", new File(lastScreenshotPath)));
                        // A failing KML export is only logged; the share continues with just the
                        // screenshot.
                        try {
                            Serializer serializer = new Serializer();
                            Kml kml = KmlBuilder.build(CameraActivityGBPlus.this, arController.getCurrentData());
                            // The KML goes under the app's folder in external storage with a
                            // generated .kml name.
                            File fileToSave = new File(
                                    Environment.getExternalStorageDirectory()
                                            .getAbsolutePath().toString()
                                            + "/Android/data/com.pririlix.dorrevan/files/" + FileUtils.createFileName(".kml"));
                            File kmlfile = serializer.write(kml, fileToSave);
                            uris.add(FileProvider.getUriForFile(CameraActivityGBPlus.this, getPackageName() + ".files", kmlfile));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mailer.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        mailer.setType("text/plain");
                        // Grants the receiving app read access to the content URIs.
                        mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(
                                Intent.createChooser(
                                        mailer,
                                        getResources().getString(R.string.dialog_title_send)),
                                2);
                    }
                }).create();

        // Only show this on devices with rotation vector sensors that haven't seen this message yet
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The notice appears only when a rotation vector sensor exists and the seen flag is still
        // false; both buttons set the flag, so it shows once.
        if (rotationVectorSensor != null && !MapTypeNames.getBoolean(this, "seen_rotation_vector_message", false)) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.notice_improved_ar_title))
            .setMessage(getResources().getString(R.string.notice_improved_ar_text));
			builder.setNegativeButton(R.string.dialog_gen_close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("seen_rotation_vector_message", true).commit();
                            // MapTypeNames is reloaded after the write because it is what the
                            // check above reads the flag with.
                            MapTypeNames.reload(getBaseContext());
							dialog.dismiss();
						}
					}
			).setPositiveButton(R.string.menu_choice_preferences,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("seen_rotation_vector_message", true).commit();
                            MapTypeNames.reload(getBaseContext());
							// The positive button also opens the preferences screen with request
							// code 0.
							startActivityForResult(new Intent(getBaseContext(), Preferences.class), 0);
							dialog.dismiss();
						}
					}
			);

			builder.create().show();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_with_screenshot, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The screenshot item works only while a preview exists; all other items go to the
		// controller.
		if (item.getItemId() == R.id.menu_screenshot_and_data && preview != null) {
			takeScreenshot();
			return true;
		}
		return arController.onOptionsItemSelected(item);
	}
    /**
     * Shows a long toast for unreliable, low or medium accuracy from any sensor but the
     * accelerometer; high accuracy shows nothing. Attached to the AR sensor controller in
     * onResume.
     */
    private final AccuracyListener accuracyListener =
            new AccuracyListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor,
                                                    int accuracy) {
                    switch (sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            // don't bother with this information from the accelerometer
                            break;
                        default:
                            switch (accuracy) {
                                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                                    Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_unreliable,
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                                    Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_low,
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                                    Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_medium,
                                            Toast.LENGTH_LONG).show();
                                    break;
                            }
                    }

                }
            };

    static private void noOp() {}

	@Override
	protected void onPause() {
		// Clears every pending handler task, including zoom repeats and a pending camera retry.
		handler.removeCallbacksAndMessages(null);
        if (sensorListener != null) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener);
        }

        // The camera is released on every pause; onResume reopens it at zoom level 0 because
        // preview is null by then.
        if (camera != null) {
			camera.setPreviewCallback(null);
            preview.stopPreview();
			preview.setCamera(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			// The zoom step returns to 0 to match a freshly opened camera.
			zoomIndex = 0;
		}
		if (preview != null) {
			preview.setVisibility(View.GONE);
			cameraHolder.removeAllViews();
			preview.removeAllViews();
			preview = null;
		}
		// The parent pause runs after the camera and view are torn down.
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // onPause always clears preview, so each resume after a pause reopens the camera; the
        // first resume after onCreate finds the preview already built and skips this.
        if (preview == null) 
        	startCamera();
        final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The first accuracy report from a non-accelerometer sensor unregisters this listener,
        // with or without a warning, so the magnetic warning shows at most once per resume.
        sensorListener.setAccuracyListener(new AccuracyListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor,
						int accuracy) {
					switch (sensor.getType()) {
						case Sensor.TYPE_ACCELEROMETER:
							break;
						default:
							switch (accuracy) {
							case SensorManager.SENSOR_STATUS_UNRELIABLE:
								Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_unreliable,
										Toast.LENGTH_LONG).show();
								break;
							case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
								Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_low,
										Toast.LENGTH_LONG).show();
								break;
							case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
								Toast.makeText(CameraActivityGBPlus.this, R.string.sensor_warning_medium,
										Toast.LENGTH_LONG).show();
								break;
							}
							sensorManager.unregisterListener(sensorListener);
							break;
					}
					
				}
			});
        // Re-registered on each resume at game rate, because onPause unregisters it.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);

        // The AR sensor controller is started on each resume, with the accuracy listener attached
        // right after.
        ArSensorController sensorController = arController.getSensorController();
        sensorController.start();
        sensorController.setAccuracyListener(accuracyListener);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        FlurryAgent.logEvent("Activity_AR_Camera_Plus");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}

/*
 * Tests CameraActivityGBPlus under Robolectric, with one back-facing camera registered before each
 * activity is built. The screenshot test clicks the button, delivers a blank preview frame so that
 * a PNG is written, accepts the dialog, and checks the share intent's two streams. The
 * field-of-view test sets the camera's view angles and checks where the overlay projects a point.
 * The last test swaps in a camera shadow whose open always throws. FileProvider's static cache is
 * cleared around each test so that content URIs use that test's storage roots.
 */
package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.pririlix.dorrevan.view.ArOverlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityGBPlusTest {

    private CameraActivityGBPlus activity;

    /** FileProvider keeps the first external-storage root it sees, and each test has its own. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on FileProvider's private static cache; clearing it both before and after
        // each test makes getUriForFile rebuild its roots from the current test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void openCameraScreen() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The camera info is registered at index 0, before the activity is built, so that setup
        // has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(CameraActivityGBPlus.class).setup().get();
    }

    /** The screenshot button saves the preview frame with the overlay as a PNG and shares it with the place's KML. */
    @Test
    public void screenshotIsSavedAndShared() {
        activity.findViewById(R.id.screenshot_button).performClick();
        Camera.Size size = activity.preview.getPreviewSize();
        // width × height × 3/2 bytes is the size of a 12-bit-per-pixel preview frame such as NV21.
        // The PNG is checked only after this frame arrives, so the capture completes from the
        // preview callback.
        shadowOf(activity.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        File png = new File(activity.lastScreenshotPath);
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity carries the actual share intent in EXTRA_INTENT, the way a chooser
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream must be the PNG's content URI under the "com.pririlix.dorrevan.files"
        // authority; the second must end in .kml.
        assertEquals(FileProvider.getUriForFile(activity, "com.pririlix.dorrevan.files", png), streams.get(0));
        assertTrue(streams.get(1).getPath().endsWith(".kml"));
    }

    /** The overlay spans the camera's view angle: a point half the vertical angle up lies on the top edge. */
    @Test
    public void overlayMatchesCameraFieldOfView() {
        Camera.Parameters params = activity.camera.getParameters();
        // Camera.Parameters holds string values, and onZoomChanged is called so that the new
        // angles reach the overlay before projecting.
        params.set("horizontal-view-angle", "60");
        params.set("vertical-view-angle", "45");
        activity.camera.setParameters(params);
        activity.preview.onZoomChanged();
        ArOverlayView overlay = activity.arController.getArView();
        // With this fixed rotation matrix, the projected point depends only on the view angles. 30
        // is half the 60° angle, and the top-edge assertion shows that this angle spans the
        // screen's height here.
        overlay.setRotationMatrix(new float[] {1, 0, 0, 0, 0, -1, 0, 1, 0});
        float[] point = new float[2];
        // project returns true and fills point with pixel x and y; it must land at the horizontal
        // centre and at y = 0, within half a pixel.
        assertTrue(overlay.project(0, 30, point));
        assertEquals(overlay.getWidth() / 2f, point[0], 0.5f);
        assertEquals(0f, point[1], 0.5f);
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every call to open throws, so the first attempt and the retry both fail.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The open and its retry both fail: the screen stays, without a preview. */
    @Test
    @Config(shadows = HeldCamera.class)
    public void cameraHeldElsewhereLeavesTheScreenOpen() {
        // Idling a simulated second lets any delayed retry run. The camera field must still be
        // null afterwards, and the activity must not be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.camera);
        assertFalse(activity.isFinishing());
    }
}

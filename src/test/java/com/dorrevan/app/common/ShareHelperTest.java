package com.dorrevan.app.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.app.AppState;
import com.pririlix.sunsurveyorcore.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

	@Test
	public void sharesTheScreenshotThroughTheFileProviderOrTheDescriptionAlone() throws Exception {
		Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		FileUtils.setBaseDirectory("/Android/data/com.pririlix.dorrevan/files");
		File image = FileUtils.getOutputFile("shot.png", "Sun Surveyor");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(7);
		}
		AppState.getInstance().setAddressPrimary("Paris");

		ShareHelper.share(activity, image);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Paris", send.getStringExtra(Intent.EXTRA_TEXT));
		try (Cursor file = activity.getContentResolver().query((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null)) {
			file.moveToFirst();
			assertEquals("shot.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(1, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
		}

		ShareHelper.share(activity, null);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
	}
}

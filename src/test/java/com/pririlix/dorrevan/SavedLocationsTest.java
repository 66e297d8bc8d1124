/*
 * Drives the saved-locations list activity and MainMenu's handling of opened KML and KMZ files
 * under Robolectric. Each test first writes two locations through SurveyStorage into DIR. The list
 * activity is built after that save, so its adapter shows both rows. Tests act on the list through
 * item clicks, its context menu and its options menu. They then check the storage list that the
 * tests expect the activity to share, the saved JSON file, the result intent, dialogs and toasts.
 */
package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.pririlix.sunsurveyorcore.services.LocationPayload;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.storage.SurveyStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** LegacyLocationList (J27) and the KML import of MainMenu's VIEW intents (J20). */
@RunWith(RobolectricTestRunner.class)
public class SavedLocationsTest {
	/**
	 * Path below the external storage directory; the locations.json path and the exported file
	 * path are both built from it.
	 */
	private static final String DIR = "/Android/data/com.pririlix.dorrevan/files";
	private List<SurveyItem> stored;
	private LegacyLocationList list;

	@Before
	public void start() throws Exception {
		// The later assertions on stored after edits and deletes rely on this being the same list
		// the activity reads, so filling it here and saving sets what the list shows.
		stored = SurveyStorage.getSurveyItems(DIR);
		stored.clear();
		// Harbour is row 0 and Summit row 1; the context-menu positions and the tapped row below
		// index into this order.
		stored.add(new SurveyItem("Harbour", "sunset spot", 53.5461, 9.9662, 4));
		stored.add(new SurveyItem("Summit", "", 47.4211, 10.9849, 2962));
		SurveyStorage.save(DIR);
		// Built only after the save, so the activity starts with both rows.
		list = Robolectric.buildActivity(LegacyLocationList.class).setup().get();
	}

	/** FileProvider keeps the first external-storage root it sees, and each test has its own. */
	@Before
	@After
	public void forgetFileProviderRoots() throws Exception {
		// The map is static, so its entries outlive the test that filled them.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Calls the context-menu handler directly, as a long press would. It passes a menu item of the
	 * given id whose menu info names the given row as both position and id. It then idles the main
	 * looper so dialogs and toasts posted by the handler appear.
	 */
	private void contextItem(int id, final int position) {
		list.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tappedLocationIsReturned() throws Exception {
		ListView view = list.findViewById(R.id.sc_location_list_view);
		assertEquals(2, view.getAdapter().getCount());
		// Clicks row 1, the Summit entry.
		view.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The result carries the location as a string extra under LocationTime, which
		// LocationPayload parses back.
		LocationPayload payload = LocationPayload.parse(shadowOf(list).getResultIntent().getStringExtra("LocationTime"));
		assertEquals("Summit", payload.name);
		assertEquals(2962, payload.altitude, 0);
		assertTrue(list.isFinishing());
	}

	@Test
	public void editKeepsNamedEntriesAndDeleteRemovesRow() throws Exception {
		// Item id 2 opens the edit dialog for row 0; id 1 deletes, as the later call shows.
		contextItem(2, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.location_save_name_entry)).setText("");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A blank name is refused with an error dialog instead of being saved.
		assertEquals(list.getString(R.string.dialog_err_blank_location_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		contextItem(2, 0);
		edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.location_save_name_entry)).setText("Old harbour");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File file = new File(android.os.Environment.getExternalStorageDirectory(), DIR + "/locations.json");
		// The rename is written through to locations.json on disk.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Old harbour"));

		contextItem(1, 0);
		ListView view = list.findViewById(R.id.sc_location_list_view);
		// Deleting row 0 leaves only Summit, both in the adapter and in the shared list.
		assertEquals(1, view.getAdapter().getCount());
		assertEquals("Summit", stored.get(0).name);
		assertEquals(list.getString(R.string.confirmation_location_delete), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the file as another app would: the VIEW intent reaches MainMenu through its filter. */
	private MainMenu open(File file, String type) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		// Checks that the manifest's filter routes this data and MIME type to MainMenu before
		// building MainMenu with the intent.
		assertEquals(MainMenu.class.getName(), list.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return Robolectric.buildActivity(MainMenu.class, view).setup().get();
	}

	/** Export all as KML from the list's menu, then open that file and a KMZ of it on MainMenu, which imports them. */
	@Test
	public void exportedKmlImportsBack() throws Exception {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_locations));
		// The export starts a chooser; its wrapped send intent carries the file URI as the stream
		// extra.
		Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Maps the URI's last segment back to the file in DIR, where the export wrote it.
		File kml = new File(android.os.Environment.getExternalStorageDirectory(), DIR + "/" + uri.getLastPathSegment());
		// Emptied so that the counts below come only from the imports.
		stored.clear();

		// MainMenu finishes once it has imported the file.
		assertTrue(open(kml, "application/vnd.google-earth.kml+xml").isFinishing());
		assertEquals(2, stored.size());
		assertEquals("sunset spot", stored.get(0).notes);
		assertEquals(10.9849, stored.get(1).longitude, 1e-9);

		// The KMZ also holds a path, which is no location.
		File kmz = new File(kml.getParentFile(), "places.kmz");
		// The KMZ is a zip holding doc.kml: the exported KML with one LineString placemark
		// inserted just before the Document closes.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(new String(Files.readAllBytes(kml.toPath()), "UTF-8").replace("</Document>", "<Placemark><name>Path</name>"
					+ "<LineString><coordinates>11.0,45.0 11.1,45.1</coordinates></LineString></Placemark></Document>").getBytes("UTF-8"));
		}
		open(kmz, "application/vnd.google-earth.kmz");
		// The two points add up to four rows; the path adds none, and the toast reports two
		// imported.
		assertEquals(4, stored.size());
		assertEquals(list.getResources().getQuantityString(R.plurals.kml_imported, 2, 2), ShadowToast.getTextOfLatestToast());
	}
}

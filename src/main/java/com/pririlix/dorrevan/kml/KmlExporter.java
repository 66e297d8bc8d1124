package com.pririlix.dorrevan.kml;

import android.app.Activity;
import android.content.Intent;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.storage.SurveyStorage;
import com.pririlix.sunsurveyorcore.util.FileUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Saved locations as KML: the placemarks of a KML or KMZ file that a VIEW intent opens become
 * saved locations, and saved locations are written to a KML file and offered to other apps.
 */
public final class KmlExporter {

	private static final String DIR = "/Android/data/com.pririlix.dorrevan/files";
	private static final String NS = "http://www.opengis.net/kml/2.2";

	private KmlExporter() {
	}

	/** Imports the placemarks of the KMZ (a zip holding a KML file) that the intent opens. */
	public static void importKmz(Activity activity, Intent intent, Runnable done) {
		importPlacemarks(activity, intent, true, done);
	}

	/** Imports the placemarks of the KML file that the intent opens. */
	public static void importFromUri(Activity activity, Intent intent, Runnable done) {
		importPlacemarks(activity, intent, false, done);
	}

	/** Saves the placemarks, tells the user how many, then runs done, whether or not they were read. */
	private static void importPlacemarks(Activity activity, Intent intent, boolean zipped, Runnable done) {
		String message;
		try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
			InputStream kml = in;
			if (zipped) {
				ZipInputStream zip = new ZipInputStream(in);
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null && !entry.getName().toLowerCase(Locale.US).endsWith(".kml")) {
				}
				if (entry == null) {
					throw new IOException("No KML file in " + intent.getData());
				}
				kml = zip;
			}
			List<SurveyItem> placemarks = read(kml);
			if (placemarks.isEmpty()) {
				throw new IOException("No placemark in " + intent.getData());
			}
			SurveyStorage.getSurveyItems(DIR).addAll(placemarks);
			SurveyStorage.save(DIR);
			message = activity.getResources().getQuantityString(R.plurals.kml_imported, placemarks.size(), placemarks.size());
		} catch (Exception e) {
			e.printStackTrace();
			message = activity.getString(R.string.kml_import_failed);
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		done.run();
	}

	/** The placemarks that have a point; the first point of each is taken. */
	private static List<SurveyItem> read(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<SurveyItem> placemarks = new ArrayList<SurveyItem>();
		String text = "", name = "", notes = "", coordinates = null;
		boolean inPoint = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				text = "";
				inPoint |= "Point".equals(parser.getName());
				if ("Placemark".equals(parser.getName())) {
					name = "";
					notes = "";
					coordinates = null;
				}
			} else if (event == XmlPullParser.TEXT) {
				text = parser.getText().trim();
			} else if (event == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				if ("name".equals(tag)) {
					name = text;
				} else if ("description".equals(tag)) {
					notes = text;
				} else if ("coordinates".equals(tag) && inPoint && coordinates == null) {
					coordinates = text;
				} else if ("Point".equals(tag)) {
					inPoint = false;
				} else if ("Placemark".equals(tag) && coordinates != null) {
					String[] point = coordinates.split("\\s+")[0].split(",");
					placemarks.add(new SurveyItem(name, notes, Double.parseDouble(point[1]), Double.parseDouble(point[0]),
							point.length > 2 ? Double.parseDouble(point[2]) : 0));
				}
			}
		}
		return placemarks;
	}

	/** Offers the saved location at the given position of the list as a KML file. */
	public static void export(Activity activity, int position) {
		export(activity, position, position + 1);
	}

	/** Offers every saved location as one KML file. */
	public static void export(Activity activity) {
		export(activity, 0, -1);
	}

	private static void export(Activity activity, int from, int to) {
		try {
			List<SurveyItem> items = SurveyStorage.getSurveyItems(DIR);
			File file = FileUtils.getOutputFile(FileUtils.createFileName(".kml"), "");
			write(file, items.subList(from, to < 0 ? items.size() : to));
			Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.google-earth.kml+xml")
					.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.kml_export_title)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.kml_export_failed, Toast.LENGTH_LONG).show();
		}
	}

	private static void write(File file, List<SurveyItem> items) throws IOException {
		XmlSerializer xml = Xml.newSerializer();
		try (OutputStream out = new FileOutputStream(file)) {
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.setPrefix("", NS);
			xml.startTag(NS, "kml").startTag(NS, "Document");
			for (SurveyItem item : items) {
				xml.startTag(NS, "Placemark");
				element(xml, "name", item.name);
				element(xml, "description", item.notes);
				xml.startTag(NS, "Point");
				element(xml, "coordinates", item.longitude + "," + item.latitude + "," + item.altitude);
				xml.endTag(NS, "Point").endTag(NS, "Placemark");
			}
			xml.endTag(NS, "Document").endTag(NS, "kml").endDocument();
		}
	}

	private static void element(XmlSerializer xml, String tag, String text) throws IOException {
		xml.startTag(NS, tag).text(text == null ? "" : text).endTag(NS, tag);
	}
}

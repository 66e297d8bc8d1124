package com.pririlix.sunsurveyorcore.storage;

import android.os.Environment;

import com.dorrevan.app.services.SavedLocationNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The saved locations, kept as JSON in a folder given relative to external storage. The items
 * and their row maps are held in memory and handed out as the same list instances, so an edit
 * to an item is stored by save(dir), and a list adapter built on the maps sees every reload.
 */
public final class SurveyStorage {

	private static final List<SurveyItem> items = new ArrayList<SurveyItem>();
	private static final List<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
	private static File loaded;

	private SurveyStorage() {
	}

	private static File file(String dir) {
		return new File(Environment.getExternalStorageDirectory(), dir + "/locations.json");
	}

	public static List<SurveyItem> getSurveyItems(String dir) throws StorageException {
		File file = file(dir);
		if (!file.equals(loaded)) {
			items.clear();
			if (file.exists()) {
				StringBuilder text = new StringBuilder();
				try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
					char[] buffer = new char[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						text.append(buffer, 0, n);
					}
					JSONArray array = new JSONArray(text.toString());
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						items.add(new SurveyItem(o.getString("name"), o.optString("notes"), o.getDouble("latitude"),
								o.getDouble("longitude"), o.optDouble("altitude", 0)));
					}
				} catch (IOException | JSONException e) {
					items.clear();
					throw new StorageException(e);
				}
			}
			loaded = file;
		}
		return items;
	}

	/** One map per item, in item order, with the keys "name", "coords" and "notes". */
	public static List<HashMap<String, String>> getLocationMaps(String dir) throws StorageException {
		maps.clear();
		for (SurveyItem item : getSurveyItems(dir)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", item.name);
			map.put("coords", String.format(Locale.US, "%.5f, %.5f", item.latitude, item.longitude));
			map.put("notes", item.notes);
			maps.add(map);
		}
		return maps;
	}

	public static void delete(int index, String dir) throws StorageException {
		getSurveyItems(dir).remove(index);
		save(dir);
	}

	public static void save(String dir) throws StorageException {
		File file = file(dir);
		try {
			JSONArray array = new JSONArray();
			for (SurveyItem item : getSurveyItems(dir)) {
				array.put(new JSONObject().put("name", item.name).put("notes", item.notes)
						.put("latitude", item.latitude).put("longitude", item.longitude).put("altitude", item.altitude));
			}
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(array.toString().getBytes("UTF-8"));
			}
		} catch (IOException | JSONException e) {
			throw new StorageException(e);
		}
		SavedLocationNotifier.getInstance().notifyChanged();
	}
}

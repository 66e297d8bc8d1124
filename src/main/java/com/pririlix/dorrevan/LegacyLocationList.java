/*
 * Shows the saved survey locations as a list and hands the one the user taps back to the calling
 * activity as a result. onCreate reads one row map per location from SurveyStorage at a fixed
 * storage path and binds the maps through a SimpleAdapter that fills three text views in each row.
 * A long press opens a context menu whose edit, export and delete actions each find their item by
 * the pressed row's position in the stored list, so stored order and row order are assumed to
 * match. The options menu exports through the exporter without a position, and onStart and onStop
 * open and close an analytics session around the visible period.
 */
package com.pririlix.dorrevan;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pririlix.dorrevan.kml.KmlExporter;
import com.pririlix.sunsurveyorcore.storage.StorageException;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;
import com.pririlix.sunsurveyorcore.storage.SurveyStorage;

import java.util.HashMap;
import java.util.List;

/**
 * Lint's NewApi check is suppressed for the class because getActionBar is reached only behind the
 * SDK_INT test in onCreate.
 */
@SuppressLint("NewApi")
public class LegacyLocationList extends Activity {

	// Initialize context menu
	private static final int MENU_DELETE = Menu.FIRST + 0;
	/**
	 * The ids are consecutive offsets from Menu.FIRST so the switch in onContextItemSelected can
	 * tell the three actions apart; the order they appear in comes from the order argument in
	 * onCreateContextMenu, not from these values.
	 */
	private static final int MENU_EDIT = Menu.FIRST + 1;
	private static final int MENU_EXPORT = Menu.FIRST + 2;

	// Initialize data set
	ListView listView;
	/**
	 * Holds one map per stored location, keyed by the names in columnKeys; onCreateContextMenu
	 * indexes it by the long-pressed row to read the "name" entry.
	 */
	List<HashMap<String, String>> fillMaps;
	SimpleAdapter adapter;
	/**
	 * columnKeys[i] is shown in the view columnViewIds[i], so both arrays must keep the same
	 * length and order; for example "coords" goes to R.id.location_list_coords.
	 */
	private static final String[] columnKeys = new String[] { "name", "coords", "notes" };
	private static final int[] columnViewIds = new int[] { R.id.location_list_name, R.id.location_list_coords, R.id.location_list_notes };

	/* Activity lifecycle */

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use specialized action bar if API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getActionBar returns null when the theme has no action bar, so the up affordance is
			// set only when a bar exists.
			final ActionBar bar = getActionBar();
			if (bar != null) {
				// The resulting android.R.id.home press is handled in onOptionsItemSelected by
				// finishing the activity.
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
		// The layout must be set before findViewById below can find the list view.
		setContentView(R.layout.act_location_list);
		try {
			this.listView = (ListView) findViewById(R.id.sc_location_list_view);
			// The same fixed path is passed to every storage read, save and delete in this class.
			this.fillMaps = SurveyStorage.getLocationMaps("/Android/data/com.pririlix.dorrevan/files");
			this.adapter = new SimpleAdapter(this, this.fillMaps, R.layout.location_list_item, columnKeys, columnViewIds);
			this.listView.setAdapter(this.adapter);
		} catch (final StorageException e) {
			e.printStackTrace();
		}
		// The context menu will reference the selected list item depending on
		// the index position.
		registerForContextMenu(this.listView);
		// Listen to item click
		this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The row position is used as the index into the list that returnLocation reads
				// from storage.
				returnLocation(position);
			}
		});
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Find which list item was pressed
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// AdapterContextMenuInfo carries the position of the long-pressed row, which picks the row
		// map whose name becomes the menu header.
		final HashMap<String, String> map = this.fillMaps.get(info.position);
		// Set the list item name as title
		menu.setHeaderTitle(map.get("name"));
		// Assemble menu items
		menu.add(0, MENU_EDIT, 0, R.string.dialog_gen_edit);
		// The third argument is the display order, so the menu shows edit, export, delete
		// regardless of the id values.
		menu.add(0, MENU_EXPORT, 1, R.string.dialog_button_export_kml);
		menu.add(0, MENU_DELETE, 2, R.string.dialog_gen_delete);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Deletes the stored item at the pressed row's position, reads the row maps again,
		// notifies the adapter and list view, and shows a confirmation toast.
		case MENU_DELETE: {
			// Get position of currently selected item
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				SurveyStorage.delete(info.position, "/Android/data/com.pririlix.dorrevan/files");
				this.fillMaps = SurveyStorage.getLocationMaps("/Android/data/com.pririlix.dorrevan/files");
				this.adapter.notifyDataSetChanged();
				this.listView.invalidate();
				Toast.makeText(this, R.string.confirmation_location_delete, Toast.LENGTH_SHORT).show();
			} catch (final StorageException e) {
				e.printStackTrace();
			}
			// Returning true consumes the selection here; edit and export instead break out and
			// return the superclass result.
			return true;
		}
		case MENU_EDIT: {
			// Get position of currently selected item
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				// The storage list is read again, and the chosen SurveyItem is changed in place by
				// the save button; SurveyStorage.save below is given only the path, not the item.
				final List<SurveyItem> items = SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files");
				final SurveyItem location = items.get(info.position);
				final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View surveyLayout = inflater.inflate(R.layout.dialog_location_save, (ViewGroup) findViewById(R.id.dialog_location_save));
				final EditText name = (EditText) surveyLayout.findViewById(R.id.location_save_name_entry);
				final EditText notes = (EditText) surveyLayout.findViewById(R.id.location_save_notes_entry);
				// Built ahead of time and shown only when save is pressed with an empty name; its
				// close button just cancels this error dialog.
				final AlertDialog errorDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_err_title_invalid_entry).setNegativeButton(R.string.dialog_gen_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				}).setMessage(R.string.dialog_err_blank_location_name).create();
				// Pre-filling both fields means pressing save without edits writes back the same
				// name and notes.
				name.setText(location.name);
				notes.setText(location.notes);
				new AlertDialog.Builder(this).setTitle(location.name).setView(surveyLayout).setPositiveButton(R.string.dialog_gen_save, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Only the empty string is rejected; the text is not trimmed, so a name of
						// a single space passes, while notes are never checked.
						if (name.getText() != null && !"".equals(name.getText().toString())) {
							location.name = name.getText().toString();
							location.notes = notes.getText().toString();
							try {
								SurveyStorage.save("/Android/data/com.pririlix.dorrevan/files");
								LegacyLocationList.this.fillMaps = SurveyStorage.getLocationMaps("/Android/data/com.pririlix.dorrevan/files");
								LegacyLocationList.this.adapter.notifyDataSetChanged();
								LegacyLocationList.this.listView.invalidate();
							} catch (final StorageException e) {
								e.printStackTrace();
							}
						} else {
							errorDialog.show();
						}
					}
				}).setNegativeButton(R.string.dialog_gen_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				}).create().show();
			} catch (final StorageException e) {
				e.printStackTrace();
			}
			break;
		}
		case MENU_EXPORT: {
			// Get position of currently selected item
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Exports a single location chosen by the pressed row's position.
			KmlExporter.export(this, info.position);
			break;
		}
		default:
			break;
		}
		// Reached after edit, export and unknown ids; delete has already returned.
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a result intent with the item's time as a string under "LocationTime", sets RESULT_OK
	 * and finishes; if reading storage throws, the same result is sent without that extra.
	 */
	private void returnLocation(final int position) {
		final Intent i = new Intent();
		List<SurveyItem> items;
		try {
			items = SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files");
			final SurveyItem location = items.get(position);
			i.putExtra("LocationTime", location.getTime().toString());
		} catch (final StorageException e) {
			e.printStackTrace();
		}
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Opens the same name and notes dialog as the edit context action, but takes the list position
	 * directly instead of reading it from a menu item.
	 */
	private void editLocation(final int position) {
		try {
			final SurveyItem location = SurveyStorage.getSurveyItems("/Android/data/com.pririlix.dorrevan/files").get(position);
			final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View surveyLayout = inflater.inflate(R.layout.dialog_location_save, (ViewGroup) findViewById(R.id.dialog_location_save));
			final EditText name = (EditText) surveyLayout.findViewById(R.id.location_save_name_entry);
			final EditText notes = (EditText) surveyLayout.findViewById(R.id.location_save_notes_entry);
			final AlertDialog errorDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_err_title_invalid_entry).setNegativeButton(R.string.dialog_gen_close, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			}).setMessage(R.string.dialog_err_blank_location_name).create();
			name.setText(location.name);
			notes.setText(location.notes);
			new AlertDialog.Builder(this).setTitle(location.name).setView(surveyLayout).setPositiveButton(R.string.dialog_gen_save, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (name.getText() != null && !"".equals(name.getText().toString())) {
						location.name = name.getText().toString();
						location.notes = notes.getText().toString();
						try {
							SurveyStorage.save("/Android/data/com.pririlix.dorrevan/files");
							LegacyLocationList.this.fillMaps = SurveyStorage.getLocationMaps("/Android/data/com.pririlix.dorrevan/files");
							LegacyLocationList.this.adapter.notifyDataSetChanged();
							LegacyLocationList.this.listView.invalidate();
						} catch (final StorageException e) {
							e.printStackTrace();
						}
					} else {
						errorDialog.show();
					}
				}
			}).setNegativeButton(R.string.dialog_gen_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			}).create().show();
		} catch (final StorageException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The inflated menu supplies the menu_export_locations item handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_locations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_export_locations:
			// Calls the exporter with no position, unlike the per-row export in the context menu.
			KmlExporter.export(this);
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		}
		// Unhandled ids also return true, so no selection is passed on to the superclass.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A page view is logged on each resume, including returns from other activities.
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so it spans the time the activity is
		// visible; the key comes from a string resource.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
		FlurryAgent.logEvent("Activity_Locations");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}

/*
 * Runs the app's side navigation drawer: a fixed list of rows whose indices are the position
 * constants, split into mode rows (0 to 4) and action rows (6, 7, 8, 9, 11, 12). Choosing a mode
 * row checks it, stores it in currentPosition and tells the host activity at once. Choosing an
 * action row closes the drawer and stores a Runnable that onDrawerClosed runs once the drawer has
 * shut. onAttach takes the activity as NavigationDrawerCallbacks, and onCreate restores the
 * position from saved state or from the "app_last_mode" preference. The host must then call setUp
 * with its DrawerLayout before drawerToggle is used. On first use the drawer opens by itself until
 * a stored flag records that the user has opened or closed it.
 */
package com.dorrevan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlix.dorrevan.R;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Shared preference key tracking whether the user has already seen the drawer.
	 */
	private static final String navigationDrawerLearnedKey = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView listView;
	private View drawerView;

	/**
	 * Holds the action of the last action row chosen while the drawer was open. A second action
	 * chosen before the drawer closes replaces the first.
	 */
	Runnable pendingAction;

	/**
	 * Index of the chosen mode row. It is saved with the instance state and read by getView to
	 * highlight that row.
	 */
	int currentPosition; 

	private boolean userLearnedDrawer;

	public static final int compassPosition = 0;
	public static final int mapPosition = 1;
	public static final int livePosition = 2;
	public static final int ephemerisPosition = 3;
	public static final int streetViewPosition = 4;
	public static final int calibratePosition = 6;
	private static final int preferencesPosition = 7;
	private static final int helpPosition = 9;
	private static final int sharePosition = 8;
	private static final int ratePosition = 11;
	private static final int contactSupportPosition = 12;
	private static final String selectedPositionKey = "selected_navigation_drawer_position";
	/**
	 * True only when the fragment is restored from saved state. It stops setUp from opening the
	 * drawer again.
	 */
	private boolean fromSavedInstanceState;
	
	@SuppressLint("NewApi")
	private void setBackgroundCompat(View v, Drawable d) {
		// View.setBackground exists from API 16; older releases only have setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d);
		}
		else {
			v.setBackgroundDrawable(d);
		}
		
	}
	/**
	 * The field check means the preference is written at most once per fragment instance. commit
	 * writes synchronously.
	 */
	final void markDrawerLearned() {
		if (!userLearnedDrawer) {
			userLearnedDrawer = true;
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.edit().putBoolean(navigationDrawerLearnedKey, true)
					.commit();
		}
	}

	private void onMenuInflated() {
		// nothing to do here
	}

	/**
	 * The cast requires the host to be an AppCompatActivity.
	 */
	final ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	void selectItem(int position) {
		// Closes the drawer by default, as a tap on a list row should.
		selectItem(position, true);
	}




	/**
	 * drawerView is the fragment's container in the activity, and every open, close and
	 * isDrawerOpen call below targets it.
	 */
	public void setUp(int fragmentId, DrawerLayout layout) {
		drawerView = getActivity().findViewById(fragmentId);
		drawerLayout = layout;
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				
				// show the custom action bar view again once the drawer is shut, then
				// invalidate the menu so it is rebuilt
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayShowCustomEnabled(true);
				getActivity().supportInvalidateOptionsMenu();
				
				// The action chosen while the drawer was open runs only now that it has shut.
				// Clearing the field makes it run once.
				if (pendingAction != null) {
					pendingAction.run();
					pendingAction = null;
				}
				markDrawerLearned();
				// This fires on every close, including closes with no row chosen.
				callbacks.onModeChanged();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}
				// While the drawer is open the title shows and the custom view hides;
				// onDrawerClosed reverses this.
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setDisplayShowCustomEnabled(false);
				markDrawerLearned();
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Show the drawer until the user has learned about it.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			// Runs only on a fresh creation that has no saved state, while the learned flag is
			// still false.
			drawerLayout.openDrawer(drawerView);
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setDisplayShowCustomEnabled(false);
			
		}
		// Posting delays syncState until after the layout pass, so the toggle indicator matches
		// the drawer's actual open state.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		// Registering the toggle as listener is what makes the onDrawerOpened and onDrawerClosed
		// overrides above run.
		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Action items close the drawer and defer their callback through pendingAction. They never
	 * change currentPosition or the checked row. Mode items update both, and closeDrawer only
	 * controls whether the drawer closes.
	 */
	void selectItem(int position, boolean closeDrawer) {
		// In each action branch the drawer always closes, whatever closeDrawer says. If setUp has
		// not run yet, the action stays pending until the next close.
		if (position == NavigationDrawerFragment.contactSupportPosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onContactSupport();
				}			
			};

		}
		else if (position == NavigationDrawerFragment.ratePosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onRate();
				}			
			};

		}
		else if (position == NavigationDrawerFragment.calibratePosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onCalibration();
				}
			};
		}
		else if (position == NavigationDrawerFragment.preferencesPosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onPreferences();
				}			
			};

		}
		else if (position == NavigationDrawerFragment.helpPosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onHelp();
				}			
			};

		}
		else if (position == NavigationDrawerFragment.sharePosition) {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			pendingAction = new Runnable() {
				public void run() {
					callbacks.onScreenshot();
				}			
			};

		} 
		else  {

			// True when the row is both the stored position and already checked in the list.
			// Before the view exists listView is null, so this is false.
			boolean reselectingCurrentItem = (listView != null  
					&& currentPosition == position && 
					listView.getCheckedItemPosition() == position);
			
			// Only a real change notifies the host. Example: with currentPosition 1 and row 1
			// checked, choosing 1 again only re-checks the row and closes the drawer.
			if (!reselectingCurrentItem) {
				
				if (listView != null) {
					listView.setItemChecked(position, true);
				}
				if (drawerLayout != null && closeDrawer) {
					drawerLayout.closeDrawer(drawerView);
					
				}
				if (callbacks != null) {
					callbacks.onNavigationDrawerItemSelected(position);
				}
			}
			else {
				if (listView != null) {
					listView.setItemChecked(position, true);
				}
				if (drawerLayout != null && closeDrawer) {
					drawerLayout.closeDrawer(drawerView);
				}
			

			}
			// Updated in both branches, so getView highlights this row the next time it draws it.
			currentPosition = position;
		}


	}


	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets onCreateOptionsMenu add the global menu while the drawer is open.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast if the host cannot receive the selection callbacks.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its indicator after a configuration change.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean(navigationDrawerLearnedKey, false);
		if (savedInstanceState != null) {
			// A restored position takes priority over the stored last mode.
			currentPosition = savedInstanceState.getInt(selectedPositionKey);
			fromSavedInstanceState = true;
		}
		else {
			// An unknown value matches no branch and leaves currentPosition at its default 0, the
			// compass row.
			String lastMode = sp.getString("app_last_mode", "compass");
			
			if ("compass".equals(lastMode)) {
				currentPosition = NavigationDrawerFragment.compassPosition;	
			}
			else if ("map".equals(lastMode)) {
				currentPosition = NavigationDrawerFragment.mapPosition;	
			}
			else if ("live".equals(lastMode)) {
				currentPosition = NavigationDrawerFragment.livePosition;	
			}
			else if ("ephemeris".equals(lastMode)) {
				currentPosition = NavigationDrawerFragment.ephemerisPosition;	
			}
			else if ("streetview".equals(lastMode)) {
				currentPosition = NavigationDrawerFragment.streetViewPosition;	
			}
		}

		// callbacks is already set by onAttach, but listView and drawerLayout are still null here.
		// So only onNavigationDrawerItemSelected fires, for the initial mode.
		selectItem(currentPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global menu appears only while the drawer is open. Opening and closing the drawer
		// invalidate the menu so this runs again.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			onMenuInflated();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_navigation_drawer, container,
				false);
		listView = (ListView) v.findViewById(R.id.nav_list);
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectItem(position);
			}

		});
		
		 // The order of this array sets every position constant. Empty strings fill the spacer
		 // rows, whose text getView never shows.
		 final String[] listItems = new String[] {
				 getString(R.string.act_main_menu_compass),
				 getString(R.string.act_main_menu_map),
				 getString(R.string.act_main_menu_camera),
				 getString(R.string.act_main_menu_details),
				 getString(R.string.act_main_menu_street_view),
				 "", // logo spacer
				 getString(R.string.act_main_menu_calibration),
				 getString(R.string.activity_settings_name),
				 getString(R.string.act_main_menu_action_share),
				 getString(R.string.app_title_help),
				 "", // section spacer
				 getString(R.string.pref_rate_title),
				 getString(R.string.act_main_menu_contact_support),
				 getString(R.string.act_main_menu_copyright)
		 };
		
		
		 listView.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.list_item_navigation, R.id.navigation_item_text, listItems) {
			 // The spacers and the copyright line are no rows to choose.
			 @Override
			 public boolean isEnabled(int position) {
				 // Rows 5, 10 and 13 cannot be chosen, so a tap there never reaches selectItem.
				 return position != 5 && position != 10 && position != 13;
			 }

			 @SuppressLint("NewApi")
			 public View getView(int position, View convertView, ViewGroup parent) {
				 // Spacer rows inflate a fresh layout each time and ignore convertView. This is
				 // why a recycled view may lack the text view, which the check below handles.
				 if (position == 5) {
					 LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = inflater.inflate(R.layout.list_item_navigation_logo_spacer, null);
					 return convertView;
				 }
				 else if (position == 10) {
					 LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = inflater.inflate(R.layout.list_item_navigation_line_spacer, null);
					 return convertView;
				 }
				 // A recycled spacer view has no navigation_item_text, so a normal row layout is
				 // inflated in its place.
				 if (convertView == null || convertView.findViewById(R.id.navigation_item_text) == null) {				 
					 LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = inflater.inflate(R.layout.list_item_navigation, null);	
				 }
				 TextView tv = (TextView) convertView.findViewById(R.id.navigation_item_text);
				 tv.setText(listItems[position]);

				 ImageView iv = (ImageView) convertView.findViewById(R.id.navigation_item_img);
				 iv.setVisibility(View.VISIBLE);

				 // ImageView.setAlpha(float) exists only from API 11.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					 iv.setAlpha(0.67f);
				 }
				 
				 // Converts dp to pixels for the icon padding below.
				 float density = getResources().getDisplayMetrics().density;

				 int padding;
				 switch (position) {
				 case calibratePosition:
					 iv.setPadding(0, 0, 0, 0);
					 iv.setImageResource(R.drawable.nav_calibrate);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_secondary_item_selector));
					 break;
				 case compassPosition:
					 iv.setPadding(0, 0, 0, 0);
					 iv.setImageResource(R.drawable.nav_compass);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_primary_item_selector));
					 break;
				 case mapPosition:
					 iv.setImageResource(R.drawable.nav_map);
					 iv.setPadding(0, 0, 0, 0);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_primary_item_selector));
					 break;
				 case livePosition:					 
					 iv.setPadding(0, 0, 0, 0);
					 iv.setImageResource(R.drawable.nav_liveview);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_primary_item_selector));
					 break;
				 case ephemerisPosition:
					 iv.setPadding(0, 0, 0, 0);
					 iv.setImageResource(R.drawable.nav_ephemeris);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_primary_item_selector));
					 break;
				 case streetViewPosition:
					 iv.setPadding(0, 0, 0, 0);
					 iv.setImageResource(R.drawable.nav_streetview);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_primary_item_selector));
					 break;
				 case preferencesPosition:
					 // 2 dp rounded to pixels. Example: density 2.0 gives 2*2.0+0.5=4.5, cast to 4
					 // px; density 1.5 gives 3.5, cast to 3 px.
					 padding = (int) (2.0f * density + 0.5f);
					 iv.setPadding(padding, padding, padding, padding);
					 iv.setImageResource(R.drawable.nav_preferences);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_secondary_item_selector));break;
				 case sharePosition:
					 padding = (int) (2.0f * density + 0.5f);
					 iv.setPadding(padding, padding, padding, padding);
					 iv.setImageResource(R.drawable.nav_share);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_secondary_item_selector));break;
				 case helpPosition:
					 padding = (int) (2.0f * density + 0.5f);
					 iv.setPadding(padding, padding, padding, padding);
					 iv.setImageResource(R.drawable.nav_help);
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_secondary_item_selector));break;
				 // Covers rows 11, 12 and 13, which have no icon.
				 default:
					 // items without an icon
					 setBackgroundCompat(convertView, 
							 getResources().getDrawable(R.drawable.nav_secondary_item_selector));
					 iv.setVisibility(View.GONE);
					 break;
				 }
				 // Only mode rows can match, because action rows never change currentPosition.
				 if (position == currentPosition) {
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						 iv.setAlpha(0.85f);
					 }
					 iv.setColorFilter(getResources().getColor(R.color.theme_drawer_selected));
					 tv.setTextColor(getResources().getColor(R.color.theme_drawer_selected));
				 }
				 else {
					 // Recycled views may still carry the highlight tint, so it is removed here.
					 if (iv != null) {
						 iv.setColorFilter(null);
					 }
					 tv.setTextColor(getResources().getColor(R.color.theme_drawer_normal));
				 }
				 if (position > contactSupportPosition) {
					 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.theme_text_size_drawer_tertiary));
				 }
				 
				 else {
					 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.theme_text_size_drawer_normal));
				 }

				 return convertView;
			 }
		 });

		// Checks the restored or initial position once the list exists.
		listView.setItemChecked(currentPosition, true);
		return v;
	}
	

	@Override
	public void onDetach() {
		super.onDetach();
		// Keeps the fragment from calling into an activity it is no longer attached to.
		callbacks = null;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle uses taps on the action bar home icon to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

	
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back to restore the chosen mode after re-creation.
		outState.putInt(selectedPositionKey, currentPosition);
	}

}

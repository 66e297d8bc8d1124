/*
 * Shows help as six tabbed pages in a pager, with titles taken from TAB_TITLES. Static helpers
 * serve other screens: a version footer for HTML pages, and a what's-new dialog that records in
 * shared preferences that it was seen.
 */
package com.dorrevan.app.module.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririlix.dorrevan.R;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

/**
 * Help screen: one tab each for about, usage, map, videos, what's new and licences.
 */
public class Help extends AppCompatActivity {

	/**
	 * The order must match the positions in getItem; getCount comes from this length, so an added
	 * title without its own case falls to the licences page.
	 */
	private static final int[] TAB_TITLES = {R.string.help_tab_about, R.string.help_tab_usage, R.string.help_tab_map,
			R.string.help_tab_videos, R.string.help_tab_whats_new, R.string.help_tab_licenses};

	/**
	 * HTML appended to the about, usage and map pages.
	 */
	public static String getFooter(Context context) {
		return "<br/><br/><small>" + context.getString(R.string.app_display_name) + " "
				+ context.getString(R.string.version_name) + "</small>";
	}

	/**
	 * Shows the change log in a dialog and marks this version's what's new as seen, under the key
	 * MainMenu reads.
	 */
	public static void showWhatsNew(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.help_tab_whats_new)
				.setView(new ChangeLogListView(activity))
				.setPositiveButton(android.R.string.ok, null)
				.show();

		// The key carries the version name, so each new version counts as unseen again; commit
		// writes synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("whats_new_seen_" + activity.getString(R.string.version_name), true).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewPager pager = findViewById(R.id.help_pager);
		// Only the visible tab's fragment is resumed; the others stay started.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return TAB_TITLES.length;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return AboutHelpFragment.newInstance();
					case 1:
						return UsageHelpFragment.newInstance();
					case 2:
						return MapHelpFragment.newInstance();
					case 3:
						return VideosHelpFragment.newInstance();
					case 4:
						return WhatsNewHelpFragment.newInstance();
					default:
						return LicensesHelpFragment.newInstance();
				}
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TAB_TITLES[position]);
			}
		});
		((TabLayout) findViewById(R.id.help_tabs)).setupWithViewPager(pager);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up simply closes the screen, and returning true marks the navigation as handled.
		finish();
		return true;
	}
}

/*
 * Builds the Help activity under Robolectric and selects each tab in turn. For each tab it finds
 * the page fragment by the tag FragmentPagerAdapter gives it, then checks that page's help text,
 * its video count or its change-log count. A second test calls showWhatsNew and checks both the
 * dialog and the per-version flag written to the default preferences.
 */
package com.dorrevan.app.module.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.pririlix.dorrevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void eachTabShowsItsPage() throws Exception {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		TabLayout tabs = help.findViewById(R.id.help_tabs);
		// Null marks the two pages without help text: position 3 holds the video list and position
		// 4 the change log.
		String[] pages = {"plan around the sun", "Time machine", "The red pin", null, null, "Apache License"};
		assertEquals(pages.length, tabs.getTabCount());

		for (int i = 0; i < pages.length; i++) {
			tabs.getTabAt(i).select();
			ShadowLooper.idleMainLooper();
			// The tag is "android:switcher:" plus the pager's id and the position, so this finds
			// only pages whose item ids equal their positions.
			View page = help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.help_pager + ":" + i).getView();
			if (pages[i] != null) {
				String text = ((TextView) page.findViewById(R.id.help_text)).getText().toString();
				// The license page (position 5) is checked only for its text, not for the version
				// line at the end.
				assertTrue(text, text.contains(pages[i]) && (i == 5 || text.endsWith("DorreVan 1.0")));
			} else if (i == 3) {
				assertEquals(12, ((ListView) page.findViewById(R.id.videos_list)).getCount());
			} else {
				ChangeLogListView changeLog = page.findViewById(R.id.view);
				// The change log fills in later, so this waits up to 50 × 100 ms, idling the
				// looper each time so posted results land, and stops as soon as rows appear.
				for (int wait = 0; wait < 50 && changeLog.getCount() == 0; wait++) {
					Thread.sleep(100);
					ShadowLooper.idleMainLooper();
				}
				assertEquals(4, changeLog.getCount());
			}
		}
	}

	@Test
	public void whatsNewShowsTheChangeLogAndMarksTheVersionSeen() {
		Help activity = Robolectric.buildActivity(Help.class).setup().get();
		Help.showWhatsNew(activity);

		// Cast to the platform AlertDialog, so a dialog of any other class fails here with
		// ClassCastException.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The key MainMenu reads before showing what's new.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("whats_new_seen_" + activity.getString(R.string.version_name), false));
	}
}

/*
 * Shows the what's-new tab. onCreateView inflates a layout holding a ChangeLogListView from the
 * changelibs library, sets no entries on it in code, and forwards window insets to it when
 * present.
 */
package com.dorrevan.app.module.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.dorrevan.R;
import com.dorrevan.app.util.WindowInsets;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

public class WhatsNewHelpFragment extends Fragment {

	public static WhatsNewHelpFragment newInstance() {
		WhatsNewHelpFragment fragment = new WhatsNewHelpFragment();
		return fragment;
	}

	public WhatsNewHelpFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Retains the fragment instance across configuration changes, as the other help tabs do.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_help_tab_whatsnew, container, false);

		ChangeLogListView changeLogView = (ChangeLogListView)view.findViewById(R.id.view);

		// If the layout has no view with this id, the layout is still returned but no insets are
		// applied.
		if ( changeLogView != null ) {
			ViewCompat.setOnApplyWindowInsetsListener( changeLogView, (v, insets) -> {
				WindowInsets.applyInsets( changeLogView, insets );
				return insets;
			} );
		}

		return view;
	}


}

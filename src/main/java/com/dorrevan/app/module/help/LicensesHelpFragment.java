/*
 * Shows the licenses tab, whose attribution text is built in code rather than read from a
 * resource. onCreateView inflates a dedicated layout and appends each third-party credit and the
 * Apache 2.0 notice as HTML fragments. It renders the result in the help text view with link spans
 * made tappable, then forwards window insets to the licenses scroll view when the layout has one.
 */
package com.dorrevan.app.module.help;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.dorrevan.R;
import com.dorrevan.app.util.WindowInsets;

public class LicensesHelpFragment extends Fragment {

	public static LicensesHelpFragment newInstance() {
		LicensesHelpFragment fragment = new LicensesHelpFragment();
		return fragment;
	}

	public LicensesHelpFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Retains the fragment instance across configuration changes; the text is still rebuilt
		// each time the view is created.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_help_tab_licenses, container, false);

		// Each credit ends with two <br/> tags, so Html.fromHtml leaves a blank line between
		// entries. A credit added here needs the same ending to stay separated. The last credit
		// has none because only the closing tags follow it.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "<html><body>" );
		stringBuilder.append( "Uses Drag Sort ListView - Copyright 2012 Jordan Smith<br/><br/>" );
		stringBuilder.append( "Uses ChangeLog Library - Copyright 2013-2014 Taylor Brown<br/><br/>" );
		stringBuilder.append( "Uses Android View Pager Indicator - Copyright 2012 Morgan Lee, Copyright 2011 Casey Green, Copyright 2011 Riley White<br/><br/>" );
		stringBuilder.append( "Uses Simple KML -  Copyright 2012 Ekito - http://www.ekito.fr/<br/><br/>" );
		stringBuilder.append( "Uses OkHttP - Copyright 2019 Square, Inc.<br/><br/>" );
		stringBuilder.append( "Uses HSV-Alpha Color Picker for Android - Copyright 2015 Avery Black<br/><br/>" );
		// This notice covers every credit appended above it. A credit under a different license
		// belongs after the notice, where the image credits are.
		stringBuilder.append( "The above are all licensed under the Apache 2.0 License: <br/><br/>" );
		stringBuilder.append( "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at http://www.apache.org/licenses/LICENSE-2.0<br/><br/>" );
		stringBuilder.append( "Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.<br/><br/>" );
		stringBuilder.append( "\"The Milky Way panorama\" - http://www.eso.org/public/images/eso0932a/ - Credit: ESO/R. Gray - modified for use - via Creative Commons Attribution 4.0 International License (http://creativecommons.org/licenses/by/4.0/)<br/><br/>" );
		stringBuilder.append( "\"Night Sky - Milky Way\" image - https://www.flickr.com/photos/exampleuser/21042116259/ - Credit: Drew Parker - modified for use - via Creative Commons Attribution 2.0 Generic (CC BY 2.0) (https://creativecommons.org/licenses/by/2.0/)<br/><br/>" );
		stringBuilder.append( "Moon image credit: NASA<br/><br/>" );
		stringBuilder.append( "Moon 3D map credit: NASA's Scientific Visualization Studio" );
		stringBuilder.append( "</body></html>" );

		TextView mainText = (TextView) view.findViewById(R.id.help_text);
		// Html.fromHtml turns the built markup into styled text. The html and body wrapper tags
		// add no visible text.
		mainText.setText(Html.fromHtml(stringBuilder.toString()));
		mainText .setLinksClickable(true);
		// Lets taps on any link spans in the parsed text reach their targets.
		mainText .setMovementMethod(LinkMovementMethod.getInstance());

		// This layout has its own scroll view id, separate from the shared help-tab layout. The
		// inset listener is skipped when no view has that id.
		ScrollView scrollView = (ScrollView )view.findViewById( R.id.help_licenses_scrollview );
		if ( scrollView != null ) {
			ViewCompat.setOnApplyWindowInsetsListener( scrollView, (v, insets) -> {
				WindowInsets.applyInsets( scrollView, insets );
				return insets;
	} );
		}

		return view;
	}

}

/*
 * Shows the about help tab. onCreateView inflates the shared help-tab layout and fills its text
 * view with HTML read from the help_about raw resource, followed by the common footer from
 * Help.getFooter. It makes link spans in that text tappable and forwards window insets to the
 * scroll view.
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
import com.pririlix.sunsurveyorcore.utility.DeviceUtils;
import com.dorrevan.app.util.WindowInsets;

public class AboutHelpFragment extends Fragment {

	public static AboutHelpFragment newInstance() {
		AboutHelpFragment fragment = new AboutHelpFragment();
		return fragment;
	}

	public AboutHelpFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Keeps this fragment instance across configuration changes, so only its view is rebuilt.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_help_tab, container, false);

		TextView mainText = (TextView) view.findViewById(R.id.help_text);
		// The raw text and the footer are joined before parsing, so the footer must be HTML as
		// well; both are rendered as one block of styled text.
		mainText.setText(Html.fromHtml(DeviceUtils.readRawResource(getActivity(), R.raw.help_about)+ Help.getFooter(getContext())));
		mainText.setLinksClickable(true);
		// LinkMovementMethod routes taps on link spans to their targets.
		mainText.setMovementMethod(LinkMovementMethod.getInstance());

		ScrollView scrollView = (ScrollView )view.findViewById( R.id.help_scrollview );
		// The listener is attached only when the layout has this scroll view. It returns the
		// insets unchanged after passing them to WindowInsets.applyInsets.
		if ( scrollView != null ) {
			ViewCompat.setOnApplyWindowInsetsListener( scrollView, (v, insets) -> {
				WindowInsets.applyInsets( scrollView, insets );
				return insets;
		} );
		}

		return view;
	}

}

/*
 * Shows the help videos tab, which has a tappable credit banner for the producer's site and a list
 * of tutorial and lesson videos grouped under section headers. onCreateView builds a fixed list of
 * VideoEntry objects and gives it to the inner VideoAdapter, which inflates a header or a
 * thumbnail row for each entry. A click listener on the list opens the URL of a tapped row through
 * an ACTION_VIEW intent, adding caption parameters for non-English locales. Window insets go to
 * the outer container.
 */
package com.dorrevan.app.module.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.dorrevan.R;
import com.dorrevan.app.util.WindowInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import logging.AppLog;

public class VideosHelpFragment extends Fragment {

	public static VideosHelpFragment newInstance() {
		VideosHelpFragment fragment = new VideosHelpFragment();
		return fragment;
	}

	public VideosHelpFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Retains the fragment across configuration changes; the entry list and adapter are still
		// rebuilt whenever the view is created.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_help_tab_videos, container, false);

		final ViewGroup videosByContainer = (ViewGroup)view.findViewById(R.id.help_videos_by_link_container);
		// The whole banner container is the tap target, so a tap anywhere on it opens the
		// producer's site through a view intent.
		videosByContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.bluehourphotoventures.com"));
				startActivity(intent);
			}
		});


		// Color highlight the producer's name
		TextView videosByLink = (TextView)view.findViewById(R.id.help_videos_by_link);
		String videoByText = getString(R.string.videos_by);
		// The highlight spans the producer name found in the localized string, and 23 is that
		// name's length in characters. The name must therefore appear verbatim in every
		// translation of videos_by: a missing name gives startPos -1, which setSpan rejects as a
		// range.
		int startPos = videoByText.indexOf("BlueHour Photo Ventures");
		Spannable spannable = new SpannableString(videoByText);
		spannable.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.theme_highlight)), startPos, startPos + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		videosByLink.setText(spannable, TextView.BufferType.SPANNABLE);


		final ListView videosList = (ListView)view.findViewById(R.id.videos_list);

		// Entries are stored in display order, and each SectionHeader is followed by its Row
		// entries until the next header. Headers use the two-argument constructor, so their url
		// and caption stay null and their thumbnail is 0.
		List<VideoEntry> items = new ArrayList<VideoEntry>();
		items.add(new VideoEntry(VideoEntry.ItemType.SectionHeader, getString(R.string.tutorials)));
		// Each row pairs a localized title shown in the list with a video URL, an English caption
		// that the click listener reads, and a thumbnail drawable.
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.app_display_name) + ": " + getString(R.string.overview), "https://www.youtube.com/watch?v=zzKOBtTbUmg","Tutorial: Overview", R.drawable.thumbnail_logo));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.act_main_menu_calibration), "https://www.youtube.com/watch?v=28VpNkRF-7Y", "Tutorial: Calibration", R.drawable.thumbnail_calibration));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.tutorial_info_panel_title), "https://www.youtube.com/watch?v=86ZIjAlXDLM", "Tutorial: Info Panels", R.drawable.thumbnail_info));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.act_main_menu_compass), "https://www.youtube.com/watch?v=mh6RDtQiI0U", "Tutorial: Compass", R.drawable.thumbnail_compass));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.act_main_menu_camera), "https://www.youtube.com/watch?v=-ixs1pPUtiM", "Tutorial: Live View", R.drawable.thumbnail_live));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.act_main_menu_map), "https://www.youtube.com/watch?v=eloN8QArTgA", "Tutorial: Map View", R.drawable.thumbnail_map));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.photo_opportunities), "https://www.youtube.com/watch?v=8wpfORhhTpI", "Tutorial: Photo Opportunities", R.drawable.thumbnail_ops));

		items.add(new VideoEntry(VideoEntry.ItemType.SectionHeader, getString(R.string.lessons)));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.act_details_sun_rise), "https://www.youtube.com/watch?v=2dSYA1BX56k", "Lesson: Sunrise", R.drawable.thumbnail_sun));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.moon_phase_full_moon), "https://www.youtube.com/watch?v=0vW_fTQlDhg","Lesson: Moon", R.drawable.thumbnail_moon));
		items.add(new VideoEntry(VideoEntry.ItemType.Row, getString(R.string.milky_way), "https://www.youtube.com/watch?v=kCRy-CQCm0Y", "Lesson: Milky Way", R.drawable.thumbnail_mw));



		videosList.setAdapter(new VideoAdapter(items));
		// position indexes the adapter items directly because the list has no added header views.
		// Taps on SectionHeader entries fall through the type check and do nothing.
		videosList.setOnItemClickListener(( parent, itemView, position, id) -> {
			Adapter adapter = videosList.getAdapter();
			VideoEntry item = ((VideoAdapter)adapter).getItem(position);

			if (item.getType() == VideoEntry.ItemType.Row) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				String url = item.getUrl();

				// if locale isn't English then turn closed captions on for video
				String currentLocaleLanguage = getResources().getConfiguration().locale.getLanguage();
				// Only language codes are compared, so any English region such as en_GB keeps the
				// plain URL. A device set to de, for example, gets "&cc_load_policy=1&yt:cc=on"
				// appended. Joining with '&' works because each row URL already carries a query
				// string.
				if (!(new Locale("en").getLanguage().equals(currentLocaleLanguage))) {
					url = url + "&cc_load_policy=1&yt:cc=on";
				}

				intent.setData(Uri.parse(url));
				startActivity(intent);

				Map<String, String> analyticsMap = new HashMap<String, String>();
				analyticsMap.put("Video", item.getCaption());
				// The logged URL is the final one, including any caption parameters.
				AppLog.log("HelpVideosFragment: url" + url);
			}
		});

		ViewGroup videosContainer = (ViewGroup)view.findViewById( R.id.help_videos_container );
		// Unlike the other help tabs, the listener here goes on the outer container with no null
		// check, so the layout must contain help_videos_container.
		ViewCompat.setOnApplyWindowInsetsListener( videosContainer, (v, insets) -> {
			WindowInsets.applyInsets( videosContainer, insets );
			return insets;
		} );

		return view;
	}

	/**
	 * Maps the entry list to the list view, with one layout per ItemType. It keeps a reference to
	 * the passed list, not a copy.
	 */
	private class VideoAdapter extends BaseAdapter {

		private List<VideoEntry> items = null;

		public VideoAdapter(List<VideoEntry> items) {
			this.items = items;

		}

		@Override
		public VideoEntry getItem(int i) {
			return items.get(i);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int i) {
			// The id is the position, which matches the id the click listener receives.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = getLayoutInflater();

			VideoEntry item = this.getItem(i);
			// Headers get the section layout with the title upper-cased by the device locale's
			// rules. Row and any other type fall to the default branch, which shows the title and
			// the thumbnail drawable.
			switch (item.getType()) {
				case SectionHeader: {
					view = inflater.inflate(R.layout.list_item_help_video_section, null);
					TextView title = (TextView) view.findViewById(R.id.help_video_item_title);
					title.setText(item.getTitle().toUpperCase(getResources().getConfiguration().locale));
					break;
				}
				case Row:
				default: {
					view = inflater.inflate(R.layout.list_item_help_video, null);
					TextView title = (TextView) view.findViewById(R.id.help_video_item_title);
					title.setText(item.getTitle());
					ImageView img = (ImageView) view.findViewById(R.id.help_video_item_img);
					img.setImageResource(item.getThumbnailRes());
				}
			}


			return view;
		}
	}

	/**
	 * Holds one list entry. Headers carry only a type and title, while rows add a URL, a caption
	 * and a thumbnail drawable id. Fields are set only in the constructors.
	 */
	protected static  class VideoEntry {


		/**
		 * Selects both the layout in VideoAdapter.getView and whether a tap opens a video.
		 */
		public static enum ItemType {
			Row,
			SectionHeader
		}

		private String title;
		private String url;
		private String caption;
		private ItemType type;
		private int thumbnailRes;

		public VideoEntry(ItemType type, String title) {
			this.type = type;
			this.title = title;
		}

		public VideoEntry(ItemType type, String title, String url, String caption, int thumbnailRes) {
			this.type = type;
			this.title = title;
			this.url = url;
			this.caption = caption;
			this.thumbnailRes = thumbnailRes;
		}

		public String getCaption(){
			return this.caption;
		}

		public int getThumbnailRes() {
			return this.thumbnailRes;
		}

		public ItemType getType() {
			return this.type;
		}

		public String getTitle() {
			return this.title;
		}

		public String getUrl() {
			return this.url;
		}
	}
}

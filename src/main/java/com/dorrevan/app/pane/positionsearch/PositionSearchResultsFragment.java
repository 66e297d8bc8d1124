/*
 * Lists the results of one position search type (sun, moon or Milky Way center) and lets the
 * hosting activity pick one. onCreate takes the type and two display flags from the arguments, or
 * reuses the type of the last fragment that had arguments; onCreateView then shows the matching
 * column header. doSearch starts an async search through PositionSearchManager, and the results
 * reach the list through onResultsChanged while the fragment is registered, between onResume and
 * onPause. The spinner and last-results flags are copied into the arguments, so onResume can
 * restore either the spinner or the last results, the latter only when the manager's config has
 * this type. A tapped row goes to the activity if it implements OnResultSelectedListener.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.List;
import java.util.Locale;

import logging.AppLog;
import settings.AppSettings;

public class PositionSearchResultsFragment extends Fragment implements PositionSearchManager.ResultsListener {

    /**
     * Argument keys. The search type is stored by enum name and read back with valueOf in
     * onCreate.
     */
    private static final String KEY_SEARCH_TYPE = "searchType";
    private static final String KEY_DISPLAY_LAST_RESULTS = "displayLastResults";
    private static final String KEY_DISPLAY_SPINNER = "displaySpinner";

    private View sunHeader;
    private View moonHeader;
    private View milkyWayHeader;

    /**
     * Static, so all instances share it: it holds the type of the last fragment created with
     * arguments and is used by ones created without.
     */
    private static PositionSearchConfig.SearchType lastSearchType = PositionSearchConfig.SearchType.SUN;
    /**
     * Chosen in onCreate; it selects the adapter, the header, and which stored results onResume
     * may show.
     */
    private PositionSearchConfig.SearchType searchType = null;
    private boolean displayLastResults = false;
    private boolean displaySpinner = false;

    /**
     * Adapter for the last non-empty results, replaced on each display of a known type.
     */
    private ArrayAdapter adapter;

    /**
     * Implemented by the hosting activity to receive the tapped result; onAttach picks it up.
     */
    public interface OnResultSelectedListener {
        public void onResultSelected(PositionSearchResult result);
    }

    private OnResultSelectedListener listener;

    /**
     * No arguments are set here, so onCreate falls back to lastSearchType, both flags start
     * false and are kept in the fields only.
     */
    public static PositionSearchResultsFragment newInstance() {
        PositionSearchResultsFragment fragment = new PositionSearchResultsFragment();
        return fragment;
    }

    /**
     * Stores the type and the last-results flag in the arguments for onCreate to read back. The
     * spinner flag is absent here, so onCreate reads it as false.
     */
    public static PositionSearchResultsFragment newInstance(PositionSearchConfig.SearchType searchType, boolean displayLastResult) {
        PositionSearchResultsFragment fragment = new PositionSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_SEARCH_TYPE, searchType.name());
        args.putBoolean(KEY_DISPLAY_LAST_RESULTS, displayLastResult);
        fragment.setArguments(args);
        return fragment;
    }

    private ListView listView;

    /**
     * Shows search results list
     *
     * @param results
     */
    public void displaySearchResults(List<PositionSearchResult> results) {
        AppLog.log("PositionSearchResultsFragment.displaySearchResults(): " + results.size());
        // Sets the shared Time's timezone before the adapters format rows with it, so every row
        // shows the model's local time.
        time.switchTimezone(SkyModel.getInstance().getTimezoneId());
        // Any delivered list, even an empty one, ends the spinner.
        getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.GONE);
        if (results.size() > 0) {
            getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
            // A new adapter over the given list is made on each call, with a row layout that
            // depends on the search type.
            switch (searchType) {
                case SUN:
                    adapter = new SunAdapter(getActivity(), R.layout.list_item_position_search_sun, R.id.position_search_item_1, results);
                    break;
                case MOON:
                    adapter = new MoonAdapter(getActivity(), R.layout.list_item_position_search_moon, R.id.position_search_item_1, results);
                    break;
                case MILKY_WAY_CENTER:
                    adapter = new MilkyWayAdapter(getActivity(), R.layout.list_item_position_search_mwc, R.id.position_search_item_1, results);
                    break;
                default:
                    break;
            }
            if (adapter != null) {
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            // For an empty list the list is hidden and the no-results text is shown instead.
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a search with the given configuration.
     *
     * @param searchConfig
     */
    public void doSearch(PositionSearchConfig searchConfig) {

        AppLog.log("PositionSearchResultsFragment.doSearch(): " + (getView() == null));

        // onPostExecute only flips the flags. The list itself is filled by onResultsChanged, which
        // runs when the manager notifies this registered listener.
        PositionSearchManager.getInstance().searchAsync(searchConfig, new PositionSearchManager.SearchCallback() {
            @Override
            public void onPostExecute(List<PositionSearchResult> results) {
                AppLog.log("onPositionSearchPostExecute(): got results: " + results.size());
                // These flags change even while the fragment is paused and unregistered, so the
                // next onResume shows the stored results when the type matches.
                displaySpinner = false;
                displayLastResults = true;
                storeDisplayFlags();
            }

            @Override
            public void onPreExecute() {
                AppLog.log("onPositionSearchPreExecute() view null? " + (getView() == null));
                if (getView() != null) {
                    getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
                }
                // Spinner on and last results off while a search runs. onPostExecute and
                // onResultsChanged reverse both flags.
                displaySpinner = true;
                displayLastResults = false;
                storeDisplayFlags();
            }
        });
    }

    @Override
    public void onResultsChanged(List<PositionSearchResult> results) {
        AppLog.log("PositionSearchResultsFragment.onSearchResult(): " + results.size());
        // Called by the manager while this fragment is registered. It draws the list, then records
        // that the last results should be shown on resume.
        displaySearchResults(results);
        displaySpinner = false;
        displayLastResults = true;
        storeDisplayFlags();
    }

    /** Writes both flags into the arguments too, when the fragment was made with some. */
    private void storeDisplayFlags() {
        if (getArguments() != null) {
            // The fragment's arguments are kept with its saved state, so a recreated fragment
            // reads these flags back in onCreate.
            getArguments().putBoolean(KEY_DISPLAY_SPINNER, displaySpinner);
            getArguments().putBoolean(KEY_DISPLAY_LAST_RESULTS, displayLastResults);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        AppLog.log("PositionSearchResultsFragment.onAttach()");
        // An activity that does not implement the interface leaves listener null.
        if (activity instanceof OnResultSelectedListener) {
            listener = (OnResultSelectedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log("PositionSearchResultsFragment.onCreate()");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Also records this type in the static lastSearchType for later argument-less
            // instances. valueOf needs the stored name to match an enum constant.
            lastSearchType = searchType = PositionSearchConfig.SearchType.valueOf(getArguments().getString(KEY_SEARCH_TYPE));
            displayLastResults = getArguments().getBoolean(KEY_DISPLAY_LAST_RESULTS, false);
            // The spinner flag is present only after storeDisplayFlags has run, hence the default
            // of false.
            displaySpinner = getArguments().getBoolean(KEY_DISPLAY_SPINNER, false);
        } else {
            searchType = lastSearchType;
        }

        AppLog.log("PositionSearchResultsFragment: created: " + searchType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.log("PositionSearchResultsFragment.onCreateView()");


        View rootView = inflater.inflate(R.layout.fragment_position_search_results, container, false);

        // Both start hidden; onResume or a search decides which one to show.
        rootView.findViewById(R.id.position_search_results_progress_bar).setVisibility(View.GONE);
        rootView.findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(R.id.position_search_results_list);

        moonHeader = rootView.findViewById(R.id.position_search_results_moon_header);
        milkyWayHeader = rootView.findViewById(R.id.position_search_results_mwc_header);
        sunHeader = rootView.findViewById(R.id.position_search_results_sun_header);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the row from the list's current adapter and hands it to the activity's
                // listener.
                PositionSearchResult result = (PositionSearchResult) listView.getAdapter().getItem(position);
                listener.onResultSelected(result);
            }
        });

        // Only the header that matches the search type stays visible.
        switch (searchType) {
            case SUN:
                sunHeader.setVisibility(View.VISIBLE);
                moonHeader.setVisibility(View.GONE);
                milkyWayHeader.setVisibility(View.GONE);

                break;
            case MOON:
                sunHeader.setVisibility(View.GONE);
                moonHeader.setVisibility(View.VISIBLE);
                milkyWayHeader.setVisibility(View.GONE);
                break;
            case MILKY_WAY_CENTER:
                sunHeader.setVisibility(View.GONE);
                moonHeader.setVisibility(View.GONE);
                milkyWayHeader.setVisibility(View.VISIBLE);
                break;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("PositionSearchResultsFragment.onPause()");
        // Unregisters, so results from the manager stop reaching this fragment while it is paused.
        PositionSearchManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("PositionSearchResultsFragment.onResume()");
        // Restores the state recorded by the flags; the last results take precedence over the
        // spinner.
        if (displayLastResults) {
            // Checks whether last search was of same type.
            if (PositionSearchManager.getInstance().getConfig() != null && PositionSearchManager.getInstance().getConfig().getSearchType() == searchType) {
                displaySearchResults(PositionSearchManager.getInstance().getResults());
            }
        } else if (displaySpinner) {
            getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
        }

        // Registered after restoring, so results that finish from now on arrive through
        // onResultsChanged.
        PositionSearchManager.getInstance().addListener(this);
    }

    /**
     * Sun rows show a number, the list date and time on two lines, azimuth (true or magnetic per
     * settings) and altitude.
     */
    private class SunAdapter extends ArrayAdapter<PositionSearchResult> {
        public SunAdapter(Context context, int resource, int textViewResourceId, List<PositionSearchResult> data) {
            super(context, resource, textViewResourceId, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PositionSearchResult result = (PositionSearchResult) listView.getAdapter().getItem(position);
            // The superclass inflates or reuses the row and writes the item's text into
            // position_search_item_1, which the formatted date then replaces.
            View v = super.getView(position, convertView, parent);

            // Rows alternate backgrounds: even positions (0, 2, ...) use the normal selector and
            // odd ones use the darker one.
            boolean isEvenRow = position % 2 == 0;
            v.setBackground(ContextCompat.getDrawable(getActivity(), isEvenRow ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker));

            ((TextView) v.findViewById(R.id.position_search_item_0)).setText(String.valueOf(position + 1) + ".");

            TextView dateTextView = (TextView) v.findViewById(R.id.position_search_item_1);
            // Uses the shared Time, whose timezone displaySearchResults set before the list was
            // filled.
            time.set(result.getTimeMillis());
            // Sun rows use the list date format, while moon rows use the full date format.
            String dateString = FormatUtil.formatListDate(getActivity(), time).toString().toUpperCase(Locale.getDefault()) + "\n" + FormatUtil.formatTime(getActivity(), time);
            dateTextView.setText(dateString);

            ((TextView) v.findViewById(R.id.position_search_item_2)).setText(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? result.getTrueAzimuth() : result.getAzimuth()));
            ((TextView) v.findViewById(R.id.position_search_item_3)).setText(FormatUtil.formatAngle(result.getAltitude()));

            return v;
        }
    }

    /**
     * Moon rows add illumination, marked + when waxing and - otherwise, plus a phase drawing.
     */
    private class MoonAdapter extends ArrayAdapter<PositionSearchResult> {
        public MoonAdapter(Context context, int resource, int textViewResourceId, List<PositionSearchResult> data) {
            super(context, resource, textViewResourceId, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PositionSearchResult result = (PositionSearchResult) listView.getAdapter().getItem(position);
            View v = super.getView(position, convertView, parent);

            boolean isEvenRow = position % 2 == 0;
            v.setBackground(ContextCompat.getDrawable(getActivity(), isEvenRow ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker));

            ((TextView) v.findViewById(R.id.position_search_item_0)).setText(String.valueOf(position + 1) + ".");

            TextView dateTextView = (TextView) v.findViewById(R.id.position_search_item_1);
            time.set(result.getTimeMillis());
            String dateString = FormatUtil.formatDate(getActivity(), time).toString().toUpperCase(Locale.getDefault()) + "\n" + FormatUtil.formatTime(getActivity(), time);
            dateTextView.setText(dateString);

            ((TextView) v.findViewById(R.id.position_search_item_2)).setText(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? result.getTrueAzimuth() : result.getAzimuth()));
            ((TextView) v.findViewById(R.id.position_search_item_3)).setText(FormatUtil.formatAngle(result.getAltitude()));
            ((TextView) v.findViewById(R.id.position_search_item_4)).setText(FormatUtil.formatIllumination(result.getIllumination()) + (result.isWaxing() ? "+" : "-"));

            // The phase view starts from the full moon image and is given the illumination, bright
            // limb rotation and waxing state to draw the phase.
            MoonPhaseView moonPhaseView = (MoonPhaseView) v.findViewById(R.id.position_search_item_5);
            moonPhaseView.setImageResource(R.drawable.moon_full_256);
            moonPhaseView.setPhase((float) result.getIllumination(), (float) result.getBrightLimbRotation(), result.isWaxing(), false);

            return v;
        }
    }

    /**
     * Milky Way center rows have the same columns and date format as sun rows.
     */
    private class MilkyWayAdapter extends ArrayAdapter<PositionSearchResult> {
        public MilkyWayAdapter(Context context, int resource, int textViewResourceId, List<PositionSearchResult> data) {
            super(context, resource, textViewResourceId, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PositionSearchResult result = (PositionSearchResult) listView.getAdapter().getItem(position);
            View v = super.getView(position, convertView, parent);

            boolean isEvenRow = position % 2 == 0;
            v.setBackground(ContextCompat.getDrawable(getActivity(), isEvenRow ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker));

            ((TextView) v.findViewById(R.id.position_search_item_0)).setText(String.valueOf(position + 1) + ".");

            TextView dateTextView = (TextView) v.findViewById(R.id.position_search_item_1);
            time.set(result.getTimeMillis());
            String dateString = FormatUtil.formatListDate(getActivity(), time).toString().toUpperCase(Locale.getDefault()) + "\n" + FormatUtil.formatTime(getActivity(), time);
            dateTextView.setText(dateString);
            ((TextView) v.findViewById(R.id.position_search_item_2)).setText(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? result.getTrueAzimuth() : result.getAzimuth()));
            ((TextView) v.findViewById(R.id.position_search_item_3)).setText(FormatUtil.formatAngle(result.getAltitude()));
            return v;
        }
    }

    /**
     * A single Time reused by all three adapters for every row; displaySearchResults sets its
     * timezone.
     */
    private Time time = new Time();
}

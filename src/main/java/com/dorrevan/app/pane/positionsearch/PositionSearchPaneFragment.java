/*
 * Shows one position search result at a time, but only when the stored search results belong to
 * the current location; otherwise it shows an initial group that invites a search. Buttons open
 * the search list or the tabbed results activity. The chosen result comes back as JSON in
 * onActivityResult and waits in resumeTask until onResume selects it and moves the shared time to
 * it through TimeBroker. Back and forward step through PositionSearchManager's result list, and
 * each step sets the time and redraws. The fragment listens to SkyModel only between onResume and
 * onPause, and redraws when the location key stops matching the results.
 */
package com.dorrevan.app.pane.positionsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityUtil;
import com.dorrevan.app.services.TimeBroker;

import java.util.List;
import java.util.Locale;

import logging.AppLog;

public class PositionSearchPaneFragment extends Fragment implements SkyModel.ModelListener {

    /**
     * Request code passed by both activity launches below; onActivityResult matches on it.
     */
    public static final int REQUEST_CODE = 34;
    /**
     * Set in onActivityResult, then run once and cleared in onResume, so a returned result is
     * applied only when the fragment resumes.
     */
    private Runnable resumeTask = null;

    /**
     * Result shown in the pane, or null when nothing is selected. The navigation buttons find its
     * place with indexOf; when it is not found, showResult falls back to the first result.
     */
    private PositionSearchResult selectedResult;

    private Time time = new Time();

    private long lastResultMillis = -1L;

    /**
     * Location name that PhotoOpportunityUtil builds from the current coordinates. It is compared
     * with the manager's location name to decide whether the stored results apply here.
     */
    private String locationKey = "";

    /**
     * Clears the number, shows the no-results text, and greys out and disables both navigation
     * buttons.
     */
    private void showNoResults() {
        ((TextView) getView().findViewById(R.id.pane_position_search_result_number)).setText("");
        ((TextView) getView().findViewById(R.id.pane_position_search_result_date)).setText(R.string.gen_no_results);
        ImageButton backButton = (ImageButton) getView().findViewById(R.id.pane_position_search_back_button);
        backButton.setColorFilter(getResources().getColor(R.color.theme_disabled_button));
        backButton.setEnabled(false);

        ImageButton forwardButton = (ImageButton) getView().findViewById(R.id.pane_position_search_forward_button);
        forwardButton.setColorFilter(getResources().getColor(R.color.theme_disabled_button));
        forwardButton.setEnabled(false);
    }

    /**
     * Draws one result and sets the buttons from its index in the manager's list. Example: with 3
     * results and the third selected, index 2 enables back (2 > 0) and disables forward (2 is not
     * below maxIndex 2).
     */
    private void showResult(PositionSearchResult result) {
        List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();

        int selectedIndex = -1;
        if(results != null && result != null) {

            selectedIndex = results.indexOf(result);
        }

        int maxIndex = -1;
        if(results != null) {
            maxIndex = results.size() - 1;
        }

        boolean hasResults = false;
        if (results != null && results.size() > 0) {
            hasResults = true;
        }
        // A null result, or one not found in the list, falls back to the first result, which also
        // becomes selectedResult.
        if(hasResults && selectedIndex == -1) {
            selectedIndex = 0;
            result = results.get(0);
            selectedResult = result;
            maxIndex = results.size() - 1;
        }

        if (hasResults) {

            boolean showBackButton = false;
            if (selectedIndex > 0) {
                showBackButton = true;
            }

            boolean showForwardButton = false;
            // The >= 0 check keeps forward disabled when no index was found.
            if (selectedIndex < maxIndex && selectedIndex >=0) {
                showForwardButton = true;
            }

            ImageButton backButton = (ImageButton) getView().findViewById(R.id.pane_position_search_back_button);
            backButton.setColorFilter(getResources().getColor(showBackButton ? R.color.accent : R.color.theme_disabled_button));
            backButton.setEnabled(showBackButton);

            ImageButton forwardButton = (ImageButton) getView().findViewById(R.id.pane_position_search_forward_button);
            forwardButton.setColorFilter(getResources().getColor(showForwardButton ? R.color.accent : R.color.theme_disabled_button));
            forwardButton.setEnabled(showForwardButton);

            ((TextView) getView().findViewById(R.id.pane_position_search_result_number)).setText(String.valueOf(result.getIndex() + 1) + ".");

            // Switches to the model's timezone before setting the millis, so the date and time
            // below show in the location's local time.
            displayTime.switchTimezone(SkyModel.getInstance().getTimezoneId());
            displayTime.set(result.getTimeMillis());

            String resultText = FormatUtil.formatDate(getActivity(), displayTime).toString().toUpperCase(Locale.getDefault()) + " " + FormatUtil.formatTime(getActivity(), displayTime);
            ((TextView) getView().findViewById(R.id.pane_position_search_result_date)).setText(resultText);
        }
        else {

            // With no results the selection is dropped, so the buttons and the text-tap have
            // nothing to act on.
            selectedResult = null;
            showNoResults();
        }
    }

    /**
     * Recomputes locationKey and shows the result group only when the manager has results for this
     * same location name. Otherwise it shows the initial group and forgets the selection.
     */
    private void updateResultsView() {
        locationKey = PhotoOpportunityUtil.getLocationName(SkyModel.getInstance().getLocation().getLatitude(),
                SkyModel.getInstance().getLocation().getLongitude());
        if(locationKey.equals(PositionSearchManager.getInstance().getLocationName()) && PositionSearchManager.getInstance().hasResults()) {
            ((TextView) getView().findViewById(R.id.pane_position_search_results_title)).setText(R.string.gen_search_results);
            getView().findViewById(R.id.pane_position_search_initial_group).setVisibility(View.GONE);
            getView().findViewById(R.id.pane_position_search_result_group).setVisibility(View.VISIBLE);
            showResult(selectedResult);
        }
        else {

            selectedResult = null;
            getView().findViewById(R.id.pane_position_search_initial_group).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.pane_position_search_result_group).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.log("PositionSearchPaneFragment.onActivityResult(): called: request: " + requestCode + " result:" + resultCode + " data:" + data);
        // Also matches a code whose low 16 bits equal REQUEST_CODE, which covers a request code
        // that arrives with extra bits set above them.
        if (requestCode == REQUEST_CODE || ((requestCode & 0x0000ffff) == REQUEST_CODE)) {

            AppLog.log("PositionSearchPaneFragment.onActivityResult():  checking resultCode..." + resultCode + " " + (resultCode == Activity.RESULT_OK) + " data: " + data);
            if (resultCode == Activity.RESULT_OK) {

                // Read only on RESULT_OK. The extra holds the chosen result as JSON, which Gson
                // parses back into a PositionSearchResult below.
                String jsonString = data.getExtras().getString("resultJson");
                if (jsonString != null) {
                    final PositionSearchResult result = new Gson().fromJson(jsonString, PositionSearchResult.class);
                    AppLog.log("PositionSearchPaneFragment.onActivityResult(): setting time from search result in resume task.");
                    // Deferred because onResume runs this before updateResultsView, so the pane
                    // draws the returned result rather than the old selection.
                    resumeTask = new Runnable() {
                        @Override
                        public void run() {
                            selectedResult = result;
                            TimeBroker.getInstance().setTimeMillis(result.getTimeMillis());
                        }
                    };

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pane_position_search, container, false);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("clicked");
                // Both search buttons share this listener and open the search list.
                Intent intent = new Intent(getActivity(), PositionSearchList.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        };

        rootView.findViewById(R.id.pane_position_search_button).setOnClickListener(clickListener);

        rootView.findViewById(R.id.pane_position_search_button_2).setOnClickListener(clickListener);

        rootView.findViewById(R.id.pane_position_search_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PositionSearchTabsActivity.class);
                // Opens the tabbed results on tab 1 with the last results, passing the current
                // config's search type; getConfig must not be null here.
                intent.putExtra("SEARCH_TYPE", PositionSearchManager.getInstance().getConfig().getSearchType().getValue());
                intent.putExtra("STARTING_TAB", 1);
                intent.putExtra("DISPLAY_LAST_RESULTS", true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        rootView.findViewById(R.id.pane_position_search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();
                // indexOf gives -1 when selectedResult is null or not in the list, so the button
                // then does nothing.
                int selectedIndex = results.indexOf(selectedResult);
                if (selectedIndex > 0) {
                    selectedIndex--;
                    selectedResult = results.get(selectedIndex);
                    TimeBroker.getInstance().setTimeMillis(selectedResult.getTimeMillis());
                    showResult(selectedResult);
                }
            }
        });

        rootView.findViewById(R.id.pane_position_search_forward_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();
                int selectedIndex = results.indexOf(selectedResult);
                // Moves forward only from a found index that is not the last one.
                if (selectedIndex != -1 && selectedIndex < results.size() - 1) {
                    selectedIndex++;
                    selectedResult = results.get(selectedIndex);
                    TimeBroker.getInstance().setTimeMillis(selectedResult.getTimeMillis());
                    showResult(selectedResult);
                }
            }
        });

        // Tapping the result text sets the time back to the selected result.
        rootView.findViewById(R.id.position_search_result_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedResult != null) {
                    TimeBroker.getInstance().setTimeMillis(selectedResult.getTimeMillis());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("PositionSearchPaneFragment.onPause()");
        // Pairs with the addListener in onResume, so model events reach this fragment only while
        // it is resumed.
        SkyModel.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SkyModel.getInstance().addListener(this);
        AppLog.log("PositionSearchPaneFragment.onResume(): resumeTask : " + resumeTask);

        // Runs the task before updateResultsView and clears it, so a later resume does not apply
        // the same result again.
        if(resumeTask != null) {
            resumeTask.run();
            resumeTask = null;
        }

        updateResultsView();
    }

    @Override
    public void onSkyUpdate(SkyModel model) {
    }

    @Override
    public void onLocationChanged(SkyModel model) {
        locationKey = PhotoOpportunityUtil.getLocationName(model.getLocation().getLatitude(),
                model.getLocation().getLongitude());

        // Redraws only when a result is shown and the new location key differs from the one the
        // results were searched for.
        if(selectedResult != null && !locationKey.equals(PositionSearchManager.getInstance().getLocationName())) {
            //Location has changed so clean up view
            updateResultsView();

        }
    }

    /**
     * Reused to format the shown result; showResult sets its timezone and millis on each call.
     */
    Time displayTime = new Time();
}

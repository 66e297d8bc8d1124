/*
 * Shows one photo opportunity at a time, with a title, a time range and an image, for the current
 * sky location and time. The user can step through the list, open the full list, or move the app's
 * time to the shown opportunity. On resume it reloads the enabled types and their configs,
 * registers with the sky model and the opportunity manager, and requests a list; each sky update
 * repeats the request. The manager's callbacks then show the progress bar (onPreExecute) and
 * deliver the list (onListUpdate or onListLoaded), which is copied and used to pick the first
 * opportunity not yet over at the requested time. A pick made in the list activity is stored as
 * resumeTask and runs on the next resume instead of the usual request.
 */
package com.dorrevan.app.pane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import logging.AppLog;
import com.dorrevan.app.module.ephemeris.photoopportunity.OpportunityPrefs;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityConfig;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListActivity;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListFragment;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityManager;
import com.dorrevan.app.services.TimeBroker;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PhotoOpportunityFragment extends Fragment implements SkyModel.ModelListener,
        PhotoOpportunityManager.PhotoOpportunityListener,
        PhotoOpportunityManager.PhotoOpportunityTaskListener {

    /**
     * The list activity is started from this fragment with this code, so its result comes back to
     * onActivityResult here.
     */
    private static final int REQUEST_CODE_LIST = 1987;

    /**
     * Enabled opportunity types, reread from preferences on each resume and passed with every list
     * request.
     */
    private Set<PhotoOpportunity.OpportunityType> opportunityTypes;
    /**
     * Per-type settings, reread on each resume alongside the enabled types.
     */
    private Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> opportunityConfigs;
    /**
     * Work queued by onActivityResult; onResume runs it once and clears it, in place of the sky
     * update it would otherwise trigger.
     */
    private Runnable resumeTask = null;
    /**
     * Position of currentOpportunity within opportunities, or -1 until a list has loaded; the
     * forward and back buttons step it and fall back to a new request at either end.
     */
    private int currentIndex = -1;
    /**
     * Null until a non-empty list has loaded; the text-container click and updateDisplay depend on
     * it.
     */
    private PhotoOpportunity currentOpportunity;
    /**
     * Shared by all date formatting here; requestOpportunities switches it to the sky's time zone
     * so formatted times are local to the selected location.
     */
    private Time time = new Time();

    private ImageButton forwardButton = null;
    private ImageButton backButton = null;
    private ImageView photoImage = null;

    private List<PhotoOpportunity> opportunities = new ArrayList<>();

    /**
     * Records the sky's time as selectedTime, which onListLoaded compares against each
     * opportunity's range. It then asks the manager for opportunities at the sky's location, time
     * and zone, with this fragment as the callback target.
     */
    private void requestOpportunities(SkyModel sky) {

        TimeZone tz = sky.getTimezone();

        selectedTime = sky.getTimeMillis();

        double latitude = sky.getLocation().getLatitude();
        double longitude = sky.getLocation().getLongitude();

        time.switchTimezone(tz.getID());

        PhotoOpportunityManager.getInstance().requestOpportunities(
                new PhotoOpportunityManager.PhotoOpportunityRequest(latitude, longitude, selectedTime, tz),
                this,
                opportunityTypes,
                opportunityConfigs);
    }

    /**
     * Needs a created view and a non-null currentOpportunity. Range bounds are Julian dates
     * converted to milliseconds before formatting.
     */
    private void updateDisplay() {
        TextView title = (TextView) getView().findViewById(R.id.pane_photo_times_opportunity_text);
        TextView times = (TextView) getView().findViewById(R.id.pane_photo_times_opportunity_text_2);

        time.set(AstronomyUtil.julianDateToMillis(currentOpportunity.getTimeRange().getStart()));
        String secondLine = FormatUtil.formatDateTime(getActivity(), time).toString();
        time.set(AstronomyUtil.julianDateToMillis(currentOpportunity.getTimeRange().getEnd()));
        secondLine += " - ";
        // A range whose duration is below 1 shows only the end time; for example a duration of 0.1
        // reads as "start date-time - end time", while a longer one repeats the full date on the
        // end.
        if (currentOpportunity.getTimeRange().getDuration() < 1) {
            secondLine += FormatUtil.formatTime(getActivity(), time);
        } else {
            secondLine += FormatUtil.formatDateTime(getActivity(), time);
        }

        times.setText(secondLine);
        title.setText(PhotoOpportunityListFragment.getOpportunityName(getContext(), currentOpportunity));

        // Moon opportunities draw the moon itself. Otherwise only the Milky Way center and total
        // darkness types set an image, so any other type keeps the previous image and rotation.
        if (currentOpportunity.getMoonPhaseInfo() != null) {
            double illumination = currentOpportunity.getMoonPhaseInfo().illumination;
            double drawRotationDegrees = currentOpportunity.getMoonPhaseInfo().drawRotationDegrees;
            // The drawable carries the phase's rotation, so the view drops any Milky Way band angle.
            photoImage.setRotation(0);
            // a nearly full moon is shown with the plain full moon image
            if (illumination <= 0.97) {
                photoImage.setImageDrawable(MoonPhaseView.createPhaseDrawable(getContext(), (float)illumination, (float)drawRotationDegrees, currentOpportunity.getMoonPhaseInfo().waxing, false, R.drawable.moon_full_256));
            } else {
                photoImage.setImageResource(R.drawable.moon_full_256);
            }
        } else {
            if (currentOpportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY) {
                photoImage.setImageResource(R.drawable.milky_way_icon);
                // The Milky Way icon is turned to the band's angle, which is why the other
                // branches set the rotation back to 0.
                photoImage.setRotation((float)currentOpportunity.getMilkyWayBandRotation());
            } else if (currentOpportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.TOTAL_DARKNESS) {
                photoImage.setImageResource(R.drawable.night_sky_icon);
                photoImage.setRotation(0);
            }
        }
    }

    /**
     * A list pushed by the manager is handled the same as a fresh, non-cached load.
     */
    @Override
    public void onListUpdate(List<PhotoOpportunity> list) {
        AppLog.log("PhotoOpportunityPaneFragment.onListUpdate()");

        onListLoaded(list, false);
    }

    /**
     * Each sky change sends a new request for the changed time and place.
     */
    @Override
    public void onSkyUpdate(SkyModel sky) {
        AppLog.log("PhotoOpportunityPaneFragment: onModelChange");

        requestOpportunities(sky);
    }

    /**
     * Sky time in milliseconds used for the latest request, or -1 before any request has been
     * made.
     */
    private long selectedTime = -1;

    @Override
    public void onListLoaded(List<PhotoOpportunity> list, boolean wasCached) {
        AppLog.log("PhotoOpportunityPaneFragment - get list - cached: " + wasCached + " list size: " + list.size());

        // Without a view there is nothing to update, so the delivered list is dropped and the
        // previously stored list is kept.
        if (getView() == null) {
            return;
        }

        // Copied into the fragment's own list, so the buttons step through this snapshot of the
        // results.
        opportunities.clear();
        opportunities.addAll(list);

        getView().findViewById(R.id.pane_photo_times_progress_bar).setVisibility(View.GONE);

        currentOpportunity = null;

        // first opportunity that is in progress or still ahead of the selected time
        for (int index = 0; index < opportunities.size(); index++) {
            PhotoOpportunity opp = opportunities.get(index);
            // With selectedTime at 20:00 and ranges of 18:00-19:00, 19:30-21:00 and 22:00-23:00,
            // the first range is over, the second contains 20:00, and the second is picked with
            // index 1.
            if ((selectedTime <= AstronomyUtil.julianDateToMillis(opp.getTimeRange().getEnd())
                    && selectedTime >= AstronomyUtil.julianDateToMillis(opp.getTimeRange().getStart()))
                    || selectedTime < AstronomyUtil.julianDateToMillis(opp.getTimeRange().getStart())) {
                currentOpportunity = opp;
                currentIndex = index;
                break;
            }
        }

        // If every opportunity ended before selectedTime, the display falls back to the first one.
        if (currentOpportunity == null && opportunities.size() > 0) {
            currentIndex = 0;
            currentOpportunity = opportunities.get(currentIndex);
        } else if (currentIndex > opportunities.size()) {
            AppLog.log("PhotoOpportunityPaneFragment get list : index is out of bounds.");

            currentIndex = opportunities.size() - 1;
        }

        // An empty list clears the time line and shows the "none" text in place of a title.
        if (currentOpportunity != null) {
            updateDisplay();
        } else {
            AppLog.log("no opportunities");
            TextView title = (TextView) getView().findViewById(R.id.pane_photo_times_opportunity_text);
            TextView times = (TextView) getView().findViewById(R.id.pane_photo_times_opportunity_text_2);
            times.setText("");
            title.setText(getString(R.string.details_none));
        }
    }

    /**
     * Acts only on an OK result from the list activity that carries data. The chosen opportunity
     * arrives as JSON in the PhotoOpportunityJSON extra and is parsed with Gson. The time change
     * and the snackbar are not done here but stored in resumeTask, which runs when this fragment
     * next resumes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.log("PhotoOpportunityPaneFragment.onActivityResult(): called: request: "
                + requestCode + " result:" + resultCode + " data:" + data);

        if (requestCode == REQUEST_CODE_LIST) {

            AppLog.log("PhotoOpportunityPaneFragment.onActivityResult():  checking resultCode..." + resultCode + " " + (resultCode == Activity.RESULT_OK));

            if (resultCode == Activity.RESULT_OK) {

                AppLog.log("PhotoOpportunityPaneFragment.onActivityResult():  checking data...");

                if (data != null) {
                    String dataExtra = data.getStringExtra("PhotoOpportunityJSON");

                    AppLog.log("PhotoOpportunityPaneFragment.onActivityResult(): photo op: " + dataExtra);

                    final PhotoOpportunity opportunity = new Gson().fromJson(dataExtra, PhotoOpportunity.class);

                    resumeTask = new Runnable() {
                        @Override
                        public void run() {
                            // Moves the app time to the chosen opportunity's start; the snackbar
                            // then names it and is anchored above the time slider.
                            TimeBroker.getInstance().setTimeMillis(
                                    AstronomyUtil.julianDateToMillis(opportunity.getTimeRange().getStart()));

                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    PhotoOpportunityListFragment.getOpportunityName(getActivity(), opportunity), Snackbar.LENGTH_LONG)
                                    .setAnchorView(R.id.time_machine_slider)
                                    .show();
                        }
                    };
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The button listeners read opportunities and currentIndex, which stay empty and -1 until
     * onListLoaded fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pane_photo_opportunities, container, false);

        ImageButton listButton = (ImageButton) rootView.findViewById(R.id.pane_photo_times_list_button);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getContext(), PhotoOpportunityListActivity.class), REQUEST_CODE_LIST);
            }
        });

        rootView.findViewById(R.id.pane_photo_times_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.log("PhotoOpportunityPaneFragment.onClick");

                // Does nothing before a list has loaded or when the list was empty.
                if (currentOpportunity != null) {
                    TimeBroker.getInstance().setTimeMillis(AstronomyUtil.julianDateToMillis(currentOpportunity.getTimeRange().getStart()));
                }
            }
        });

        forwardButton = (ImageButton) rootView.findViewById(R.id.pane_photo_times_forward_button);
        backButton = (ImageButton) rootView.findViewById(R.id.pane_photo_times_back_button);

        photoImage = (ImageView) rootView.findViewById(R.id.pane_photo_times_img);

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.log("forwardButton: index: " + currentIndex + " size: " + opportunities.size());

                // Moves one step forward and sets the app time to that opportunity's start. At the
                // last entry it requests again instead; for example with 3 opportunities and
                // currentIndex 2, a click re-requests.
                if (currentIndex < opportunities.size() - 1) {
                    currentOpportunity = opportunities.get(++currentIndex);
                    TimeBroker.getInstance().setTimeMillis(AstronomyUtil.julianDateToMillis(currentOpportunity.getTimeRange().getStart()));
                    updateDisplay();
                } else {
                    requestOpportunities(SkyModel.getInstance());
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.log("backButton: index: " + currentIndex);

                // Steps back only from index 1 up to the last entry; at 0, or at -1 before any
                // list has loaded, it requests again instead.
                if (currentIndex > 0 && currentIndex < opportunities.size()) {
                    currentOpportunity = opportunities.get(--currentIndex);
                    TimeBroker.getInstance().setTimeMillis(AstronomyUtil.julianDateToMillis(currentOpportunity.getTimeRange().getStart()));
                    updateDisplay();
                } else {
                    requestOpportunities(SkyModel.getInstance());
                }
            }
        });

        return rootView;
    }

    /**
     * Unregisters from the sky model and the manager so their callbacks stop while the fragment is
     * paused; onResume registers again.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppLog.log("PhotoOpportunityPaneFragment.onPause()");
        SkyModel.getInstance().removeListener(this);
        PhotoOpportunityManager.getInstance().removeListener(this);
        PhotoOpportunityManager.getInstance().removeTaskListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reread on every resume, so type or config changes made elsewhere apply to the next
        // request.
        opportunityTypes = OpportunityPrefs.getInstance().getEnabledTypes(getActivity());
        opportunityConfigs = PhotoOpportunityConfig.getConfigMap(getActivity());

        SkyModel.getInstance().addListener(this);
        PhotoOpportunityManager.getInstance().addListener(this);

        AppLog.log("PhotoOpportunityPaneFragment.onResume(): resumeTask : " + resumeTask);

        // A pending pick from the list runs once and is cleared, so later resumes go back to
        // requesting for the current sky.
        if (resumeTask != null) {
            resumeTask.run();
            resumeTask = null;
        } else {
            onSkyUpdate(SkyModel.getInstance());
        }
    }

    /**
     * Shows the progress bar while the manager works, unless the view is gone; onListLoaded hides
     * it again.
     */
    @Override
    public void onPreExecute() {
        AppLog.log("PhotoOpportunityPaneFragment: onPreExecute");

        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.pane_photo_times_progress_bar).setVisibility(View.VISIBLE);
    }

}

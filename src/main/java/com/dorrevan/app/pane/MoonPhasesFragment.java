/*
 * Shows up to four upcoming moon phases from the sky model's snapshot in four fixed slots, each
 * with a phase image, name, date and time, and lets a tap on a slot move the app's time to that
 * phase. The pane view is inflated once, and the sky listener handed to the base pane fills the
 * slots from each sky update. That listener also records each slot's phase time in a field, which
 * the click listeners read when tapped. Slots are filled in list order, so the first four new,
 * full or quarter-moon entries in the snapshot decide what is shown.
 */
package com.dorrevan.app.pane;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.app.services.TimeBroker;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.List;

public class MoonPhasesFragment extends BasePane {
    /**
     * Event times in milliseconds of the phases shown in slots 1 to 4. They are written by the sky
     * listener and read by the click listeners, and each stays 0 until a sky update fills its
     * slot.
     */
    private long secondPhaseTime = 0;
    private long thirdPhaseTime = 0;
    private long fourthPhaseTime = 0;
    private long firstPhaseTime = 0;

    @SuppressLint("NewApi")
    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.pane_moon_phases, container, false);

        View phase1 = v.findViewById(R.id.pane_phase_moon_0);
        View phase2 = v.findViewById(R.id.pane_phase_moon_1);
        View phase3 = v.findViewById(R.id.pane_phase_moon_2);
        View phase4 = v.findViewById(R.id.pane_phase_moon_3);

        // Each listener reads its field at click time, not when it is registered, so a tap uses
        // the time stored by the latest sky update; before any update it passes 0.
        phase1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeBroker.getInstance().setTimeMillis(firstPhaseTime);

            }
        });
        phase2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeBroker.getInstance().setTimeMillis(secondPhaseTime);
            }
        });
        phase3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeBroker.getInstance().setTimeMillis(thirdPhaseTime);
            }
        });
        phase4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeBroker.getInstance().setTimeMillis(fourthPhaseTime);
            }
        });


        setSkyListener(new SkyModel.ModelListener() {
            @Override
            public void onSkyUpdate(SkyModel skyModel) {

                // Caps the rows at the four slots in the layout; once four are filled the loop
                // breaks, and later phases in the list are ignored.
                int displayedResultsLimit = 4;
                int currentDisplayedResults= 0;
                String phaseName = "";

                List<BodyInfo> phases = skyModel.getState().getSnapshot().getPhases();

                for (BodyInfo bi : phases) {

                    if (currentDisplayedResults >= displayedResultsLimit) {
                        break;
                    }

                    boolean interested = false;
                    boolean displayed = false;


                    // Only these four body types set phaseName and interested; any other type
                    // leaves interested false, so the stale phaseName from an earlier entry is
                    // never shown for it.
                    switch (bi.getType()) {
                        case FullMoon:
                            phaseName = getResources().getString(R.string.moon_phase_full_moon);
                            interested = true;
                            break;

                        case NewMoon:
                            phaseName = getResources().getString(R.string.moon_phase_new_moon);
                            interested = true;
                            break;

                        case FirstQuarter:
                            phaseName = getResources().getString(R.string.moon_phase_first_quarter);
                            // The loop head has already checked the limit, so in practice quarters
                            // are accepted the same way as new and full moons.
                            interested = currentDisplayedResults < displayedResultsLimit;
                            break;

                        case LastQuarter:
                            phaseName = getResources().getString(R.string.moon_phase_last_quarter);
                            interested = currentDisplayedResults < displayedResultsLimit;
                            break;
                    }

                    if (interested && !displayed && currentDisplayedResults < displayedResultsLimit) {
                        displayed = true;

                        MoonPhaseView img;
                        TextView nameView;
                        TextView dateView;
                        TextView timeView;

                        // The count of slots already filled picks the next slot's views, so
                        // accepted phases land in slots 1 to 4 in list order; for example the
                        // third accepted phase fills the _3 views and sets thirdPhaseTime. The
                        // count is below 4 here, so the default branch is not reached.
                        switch (currentDisplayedResults) {
                            case 0:
                                img = v.findViewById(R.id.pane_phase_moon_1_img);
                                nameView = v.findViewById(R.id.pane_phase_moon_1_1);
                                dateView = v.findViewById(R.id.pane_phase_moon_1_2);
                                timeView = v.findViewById(R.id.pane_phase_moon_1_3);
                                firstPhaseTime = bi.getTime();
                                break;
                            case 1:
                                img = v.findViewById(R.id.pane_phase_moon_2_img);
                                nameView = v.findViewById(R.id.pane_phase_moon_2_1);
                                dateView = v.findViewById(R.id.pane_phase_moon_2_2);
                                timeView = v.findViewById(R.id.pane_phase_moon_2_3);
                                secondPhaseTime = bi.getTime();
                                break;
                            case 2:
                                img = v.findViewById(R.id.pane_phase_moon_3_img);
                                nameView = v.findViewById(R.id.pane_phase_moon_3_1);
                                dateView = v.findViewById(R.id.pane_phase_moon_3_2);
                                timeView = v.findViewById(R.id.pane_phase_moon_3_3);
                                thirdPhaseTime = bi.getTime();
                                break;
                            case 3:
                                img = v.findViewById(R.id.pane_phase_moon_4_img);
                                nameView = v.findViewById(R.id.pane_phase_moon_4_1);
                                dateView = v.findViewById(R.id.pane_phase_moon_4_2);
                                timeView = v.findViewById(R.id.pane_phase_moon_4_3);
                                fourthPhaseTime = bi.getTime();
                                break;

                            default:
                                img = null;
                                nameView = null;
                                dateView = null;
                                timeView = null;
                                break;
                        }

                        // Loads the phase's millisecond time into the inherited time object, which
                        // both the date and the time formatting calls below read.
                        time.set(bi.getTime());

                        // The full-moon image is set as the base, and setPhase then receives the
                        // illumination fraction, draw rotation and waxing flag for this phase.
                        img.setImageResource(R.drawable.moon_full_128);

                        float phaseFraction = bi.getIllumination();
                        float drawRotationDegrees = bi.getDrawRotation();
                        boolean isWaxing = bi.getWaxWaneState()== MoonUtil.WaxWaneState.Waxing;

                        img.setPhase(phaseFraction, drawRotationDegrees, isWaxing, false);

                        dateView.setText(FormatUtil.formatDate(getActivity(), time));
                        timeView.setText(FormatUtil.formatTime(getActivity(), time));

                        // closer than 360000 km counts as a super moon
                        if (bi.getType() == BodyInfo.BodyType.FullMoon && bi.getDistance() < 360000.0) {
                            // A super moon gets the highlight colour and its own name. Every other
                            // row is reset to the primary colour, because these views are reused
                            // on each update and may still carry the highlight from an earlier
                            // one.
                            nameView.setTextColor(ContextCompat.getColor(getContext(),R.color.theme_text_highlight));
                            phaseName = getResources().getString(R.string.moon_phase_super_moon);
                        } else {
                            nameView.setTextColor(ContextCompat.getColor(getContext(),R.color.theme_text_primary));
                        }

                        nameView.setText(phaseName);

                        // Counted only for phases that were shown, so skipped body types do not
                        // use up a slot.
                        currentDisplayedResults++;
                    }
                }
            }
        });

        return v;
    }
}

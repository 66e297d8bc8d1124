/*
 * Lists the photo opportunities for the sky model's current place, time and zone. onCreateView
 * builds a ListView backed by the fragment's own list, then asks the manager for opportunities,
 * using the enabled types and thresholds from preferences, with itself as the requester.
 * onListLoaded replaces the list's contents when the result arrives, which happens straight away
 * if it is cached. Tapping a row hands that opportunity to the hosting list activity.
 * onDestroyView detaches the fragment from the manager, so a search finishing later does not call
 * back into a fragment with no view.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorrevan.astronomy.AstronomyUtil;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoOpportunityListFragment extends Fragment implements PhotoOpportunityManager.PhotoOpportunityTaskListener {
    private final List<PhotoOpportunity> opportunities = new ArrayList<>();
    private ArrayAdapter<PhotoOpportunity> adapter;
    /**
     * One Time is reused for every row's start and end. It uses the device zone until onCreateView
     * switches it to the sky model's zone, so the rows show local times for that zone.
     */
    private final Time time = new Time();

    public static CharSequence getOpportunityName(Context context, PhotoOpportunity opportunity) {
        // MOONRISE_AT_DUSK, and any type not named above, falls to the default name.
        switch (opportunity.getOpportunityType()) {
            case MILKY_WAY_CENTER_VISIBILITY:
                return context.getString(R.string.photo_opportunity_milky_way);
            case TOTAL_DARKNESS:
                return context.getString(R.string.photo_opportunity_total_darkness);
            default:
                return context.getString(R.string.photo_opportunity_moonrise);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        // The adapter wraps the same list that onListLoaded refills, so notifyDataSetChanged is
        // enough to redraw. getView overwrites both texts, so the item's toString is never shown.
        adapter = new ArrayAdapter<PhotoOpportunity>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, opportunities) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PhotoOpportunity opportunity = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getOpportunityName(getContext(), opportunity));
                // Start and end are Julian dates, converted to milliseconds before formatting; the
                // row's second line reads "start - end".
                time.set(AstronomyUtil.julianDateToMillis(opportunity.getTimeRange().getStart()));
                String range = FormatUtil.formatDateTime(getContext(), time) + " - ";
                time.set(AstronomyUtil.julianDateToMillis(opportunity.getTimeRange().getEnd()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(range + FormatUtil.formatDateTime(getContext(), time));
                return row;
            }
        };
        list.setAdapter(adapter);
        // The cast requires the fragment to be hosted by PhotoOpportunityListActivity, which
        // returns the chosen opportunity as its result.
        list.setOnItemClickListener((parent, view, position, id) ->
                ((PhotoOpportunityListActivity) getActivity()).onOpportunitySelected(opportunities.get(position)));

        SkyModel sky = SkyModel.getInstance();
        // The sky model's location is used without a null check, so a location must be set before
        // this screen opens.
        Location location = sky.getLocation();
        time.switchTimezone(sky.getTimezone().getID());
        PhotoOpportunityManager.getInstance().requestOpportunities(
                new PhotoOpportunityManager.PhotoOpportunityRequest(location.getLatitude(), location.getLongitude(),
                        sky.getTimeMillis(), sky.getTimezone()),
                this,
                OpportunityPrefs.getInstance().getEnabledTypes(getContext()),
                PhotoOpportunityConfig.getConfigMap(getContext()));
        return list;
    }

    @Override
    public void onDestroyView() {
        PhotoOpportunityManager.getInstance().removeTaskListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onListLoaded(List<PhotoOpportunity> list, boolean wasCached) {
        // Clears before adding, so a second delivery replaces the rows rather than duplicating
        // them.
        opportunities.clear();
        opportunities.addAll(list);
        adapter.notifyDataSetChanged();
    }
}

/*
 * Runs one position search for the type given in the SEARCH_TYPE extra. A results fragment is
 * created once and kept across recreation, and a two-tab layout switches between the criteria form
 * and that fragment. The Go button reads the form into a PositionSearchConfig, hands it to the
 * fragment and jumps to the results tab. The fragment reports the tapped result back through
 * onResultSelected, which ends the activity with it.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.astronomy.AstronomyUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.SkyModel;

import settings.AppSettings;

/**
 * A criteria tab and a results tab for one search type (extra "SEARCH_TYPE"). The result tapped
 * is returned as JSON in the extra "resultJson".
 */
public class PositionSearchTabsActivity extends AppCompatActivity implements PositionSearchResultsFragment.OnResultSelectedListener {
    private PositionSearchConfig.SearchType searchType;
    private PositionSearchResultsFragment resultsFragment;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_search_tabs);
        // The extra is the SearchType ordinal; a missing extra means SUN.
        searchType = PositionSearchConfig.SearchType.values()[getIntent().getIntExtra("SEARCH_TYPE", 0)];
        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // instead of being added a second time.
        if (savedInstanceState == null) {
            resultsFragment = PositionSearchResultsFragment.newInstance(searchType,
                    getIntent().getBooleanExtra("DISPLAY_LAST_RESULTS", false));
            // commitNow attaches the fragment at once, so resultsFragment is in place before any
            // tab or Go click can reach it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.position_search_results_container, resultsFragment).commitNow();
        } else {
            resultsFragment = (PositionSearchResultsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.position_search_results_container);
        }

        // Only the moon shows the illumination, sunrise and sunset rows, and only the Milky Way
        // centre shows the darkness and no-moon checks; readCriteria reads exactly those controls
        // for the same types.
        boolean moon = searchType == PositionSearchConfig.SearchType.MOON;
        boolean milkyWay = searchType == PositionSearchConfig.SearchType.MILKY_WAY_CENTER;
        for (int id : new int[]{R.id.position_search_illumination_row, R.id.position_search_sunrise_row, R.id.position_search_sunset_row}) {
            findViewById(id).setVisibility(moon ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.position_search_dark_check).setVisibility(milkyWay ? View.VISIBLE : View.GONE);
        findViewById(R.id.position_search_no_moon_check).setVisibility(milkyWay ? View.VISIBLE : View.GONE);

        tabs = findViewById(R.id.position_search_tabs);
        // The listener is added before the tabs, so the automatic selection of the first tab added
        // already makes the form visible.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 1 shows the results container and hides the form; tab 0 does the reverse.
                boolean results = tab.getPosition() == 1;
                findViewById(R.id.position_search_form).setVisibility(results ? View.GONE : View.VISIBLE);
                findViewById(R.id.position_search_results_container).setVisibility(results ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.addTab(tabs.newTab().setText(R.string.position_search_tab_search));
        tabs.addTab(tabs.newTab().setText(R.string.position_search_tab_results));
        // STARTING_TAB picks the opening tab, 0 when absent.
        tabs.getTabAt(getIntent().getIntExtra("STARTING_TAB", 0)).select();

        findViewById(R.id.position_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultsFragment.doSearch(readCriteria());
                tabs.getTabAt(1).select();
            }
        });
    }

    private PositionSearchConfig readCriteria() {
        SkyModel sky = SkyModel.getInstance();
        Location location = sky.getLocation();
        PositionSearchConfig config = new PositionSearchConfig();
        config.searchType = searchType;
        RadioGroup period = findViewById(R.id.position_search_period);
        // The index of the checked radio button among the group's children picks the SearchPeriod,
        // so the buttons must stay in the order MONTH, THREE_MONTHS, YEAR.
        config.searchPeriod = PositionSearchConfig.SearchPeriod.values()[period.indexOfChild(period.findViewById(period.getCheckedRadioButtonId()))];
        config.observerLatitude = location.getLatitude();
        config.observerLongitude = location.getLongitude();
        // The search starts at the sky model's current time, converted to a Julian date.
        config.startDate = AstronomyUtil.millisToJulianDate(sky.getTimeMillis());
        config.usingTrueNorth = AppSettings.getInstance().isTrueNorth();
        config.magneticDeclination = sky.getGeomagneticInfo().getDeclination();
        config.altitudeMin = number(R.id.position_search_altitude_min);
        config.altitudeMax = number(R.id.position_search_altitude_max);
        config.azimuthSearched = checked(R.id.position_search_azimuth_check);
        config.azimuthMin = number(R.id.position_search_azimuth_min);
        config.azimuthMax = number(R.id.position_search_azimuth_max);
        // Type-specific fields are read only for their type; the rest keep their defaults so equal
        // searches stay equal.
        if (searchType == PositionSearchConfig.SearchType.MOON) {
            config.illuminationSearched = checked(R.id.position_search_illumination_check);
            config.illuminationMin = number(R.id.position_search_illumination_min);
            config.illuminationMax = number(R.id.position_search_illumination_max);
            config.sunriseSearched = checked(R.id.position_search_sunrise_check);
            config.sunriseAfterMinutes = number(R.id.position_search_sunrise_min);
            config.sunriseBeforeMinutes = number(R.id.position_search_sunrise_max);
            config.sunsetSearched = checked(R.id.position_search_sunset_check);
            config.sunsetAfterMinutes = number(R.id.position_search_sunset_min);
            config.sunsetBeforeMinutes = number(R.id.position_search_sunset_max);
        } else if (searchType == PositionSearchConfig.SearchType.MILKY_WAY_CENTER) {
            config.duringAstronomicalDuskDawn = checked(R.id.position_search_dark_check);
            config.noMoonVisible = checked(R.id.position_search_no_moon_check);
        }
        return config;
    }

    private double number(int id) {
        // Blank or non-numeric text yields 0, not the field's default: an empty altitude maximum
        // gives 0 rather than 90.
        try {
            return Double.parseDouble(((EditText) findViewById(id)).getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean checked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    @Override
    public void onResultSelected(PositionSearchResult result) {
        // The result goes back as Gson JSON under resultJson, and PositionSearchList forwards this
        // Intent unchanged.
        setResult(RESULT_OK, new Intent().putExtra("resultJson", new Gson().toJson(result)));
        finish();
    }
}

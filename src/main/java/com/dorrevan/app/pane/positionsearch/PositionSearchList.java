/*
 * Shows the three search types as a plain list and starts PositionSearchTabsActivity for the
 * tapped one. When that activity returns RESULT_OK, its Intent is passed on as this activity's own
 * result and this activity closes.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pririlix.dorrevan.R;

/**
 * Chooses what to search for (sun, moon or Milky Way centre), opens the search for it and hands
 * its result back unchanged.
 */
public class PositionSearchList extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult to tell this search's answer from any other.
     */
    private static final int REQUEST_SEARCH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.position_search_type_sun), getString(R.string.position_search_type_moon),
                getString(R.string.position_search_type_mwc)}));
        // The row position indexes SearchType.values(), so the three strings must stay in the
        // constant order SUN, MOON, MILKY_WAY_CENTER.
        list.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(
                new Intent(this, PositionSearchTabsActivity.class)
                        .putExtra("SEARCH_TYPE", PositionSearchConfig.SearchType.values()[position].getValue()),
                REQUEST_SEARCH));
        setContentView(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves this list open for another choice.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}

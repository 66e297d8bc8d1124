package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

/**
 * Lists the photo opportunities for the sky model's place and time; the one tapped is returned
 * as JSON in the extra "PhotoOpportunityJSON".
 */
public class PhotoOpportunityListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PhotoOpportunityListFragment())
                    .commit();
        }
    }

    void onOpportunitySelected(PhotoOpportunity opportunity) {
        setResult(RESULT_OK, new Intent().putExtra("PhotoOpportunityJSON", new Gson().toJson(opportunity)));
        finish();
    }
}

/*
 * A singleton that reads the enabled opportunity types from default shared preferences on each
 * call, so a changed preference takes effect at the next request. Every type defaults to on, so
 * with no preferences stored all of them are looked for.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which kinds of photo opportunity are looked for: each is on unless its preference
 * "photo_opportunity_enabled_TYPE" is false.
 */
public class OpportunityPrefs {
    private static final OpportunityPrefs INSTANCE = new OpportunityPrefs();

    public static OpportunityPrefs getInstance() {
        return INSTANCE;
    }

    public Set<PhotoOpportunity.OpportunityType> getEnabledTypes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An EnumSet iterates in declaration order, so the cache key the manager builds from this
        // set comes out the same each time for the same choices.
        Set<PhotoOpportunity.OpportunityType> types = EnumSet.noneOf(PhotoOpportunity.OpportunityType.class);
        for (PhotoOpportunity.OpportunityType type : PhotoOpportunity.OpportunityType.values()) {
            if (prefs.getBoolean("photo_opportunity_enabled_" + type.name(), true)) {
                types.add(type);
            }
        }
        return types;
    }
}

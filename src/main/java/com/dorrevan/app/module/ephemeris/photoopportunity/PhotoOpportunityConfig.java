/*
 * Holds one type's threshold. getConfigMap builds a fresh map on each call from default shared
 * preferences, with an entry for every opportunity type; a type's own default is used where no
 * preference is stored.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * The threshold of one kind of opportunity (see OpportunityType), from the preference
 * "photo_opportunity_threshold_TYPE" or the type's default.
 */
public class PhotoOpportunityConfig {
    private final double threshold;

    PhotoOpportunityConfig(double threshold) {
        this.threshold = threshold;
    }

    public double getThreshold() {
        return threshold;
    }

    public static Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> getConfigMap(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every type gets an entry, so the manager's configs.get(type) finds a config for any type
        // in the enabled set.
        Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> map = new EnumMap<>(PhotoOpportunity.OpportunityType.class);
        for (PhotoOpportunity.OpportunityType type : PhotoOpportunity.OpportunityType.values()) {
            // The preference is read as a float. The double default is narrowed to float for the
            // call (e.g. −18 stays −18.0), and the result widens back into the double field.
            map.put(type, new PhotoOpportunityConfig(
                    prefs.getFloat("photo_opportunity_threshold_" + type.name(), (float) type.defaultThreshold)));
        }
        return map;
    }
}

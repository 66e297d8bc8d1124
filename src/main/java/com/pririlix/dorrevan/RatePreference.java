/*
 * A preference entry that, when tapped, logs an analytics event and opens the full-version store
 * link from resources with a view intent.
 */
package com.pririlix.dorrevan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.flurry.android.FlurryAgent;

public class RatePreference extends Preference {
    public RatePreference(final Context context) {
        super(context);
        
        addClickListener(context);
    }

    public RatePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        addClickListener(context);
    }

    public RatePreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        addClickListener(context);
    }
    
    /**
     * All three constructors install this listener, so the entry behaves the same however it is
     * inflated. Returning true marks the click as handled, and the activity is started from the
     * context captured here.
     */
    private void addClickListener(final Context context) {
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FlurryAgent.logEvent("Action_Rate_Preference");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(context.getResources().getString(R.string.link_market_full)));
                context.startActivity(intent);
                return true;
            }
        });
    }
}

/*
 * Base fragment for panes that show data from the shared SkyModel singleton. While resumed, it is
 * registered with AppSettings and with the model, and onPause removes both registrations. Each sky
 * update first moves the shared Time field into the model's timezone, then goes to the listener a
 * subclass installed with setSkyListener. Subclasses build their view in createPaneView, which
 * onCreateView calls; the default returns null.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorcore.model.SkyModel;
import settings.AppSettings;

public class BasePane extends Fragment implements SkyModel.ModelListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final SkyModel skyModel = SkyModel.getInstance();

    public static final int TRANSITION_MS = 125;
    public static final int SHADE_STRONG = 0xcc000000;
    public static final int SHADE_MID = 0xaa000000;
    public static final int SHADE_FAINT = 0x44000000;

    public static final int ANIMATION_DURATION_MS = 200;

    private SkyModel.ModelListener skyListener = null;
    /**
     * Shared with subclasses for formatting times; onSkyUpdate makes its timezone match the
     * model's before any forwarded listener reads it.
     */
    protected Time time = new Time(Time.getCurrentTimezone());

    protected View createPaneView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public BasePane() {

    }

    protected SkyModel getSkyModel() {
        return skyModel;
    }

    protected void setSkyListener(SkyModel.ModelListener listener) {
        skyListener = listener;
    }

    @Override
    public void onSkyUpdate(SkyModel model) {
        if(!time.timezone.equals(model.getTimezoneId())) {
            time.switchTimezone(model.getTimezoneId());
        }

        // Stays null until a subclass calls setSkyListener, so updates that arrive earlier only
        // adjust the timezone.
        if(skyListener != null) {
            skyListener.onSkyUpdate(model);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPaneView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        AppSettings.getInstance().unregisterListener(this);
        skyModel.removeListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so a paused pane gets neither preference
        // callbacks nor sky callbacks.
        AppSettings.getInstance().registerListener(this);
        skyModel.addListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}

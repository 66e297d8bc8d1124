package com.dorrevan.app.pane;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorrevan.app.module.preferences.InfoPanel;
import com.dorrevan.app.module.preferences.InfoPanelSetupHelper;
import com.dorrevan.app.pane.positionsearch.PositionSearchPaneFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages of the info pager: one pane per enabled info panel, in the user's order. Keys without a
 * pane class are skipped.
 */
public class PaneAdapter extends FragmentStatePagerAdapter {
    private static final Map<String, Class<? extends Fragment>> PANES = new HashMap<>();

    static {
        PANES.put("pane_sun", SunPane.class);
        PANES.put("pane_moon", MoonPane.class);
        PANES.put("pane_moon_phases", MoonPhasesFragment.class);
        PANES.put("pane_solstices_equinoxes", SolsticeEquinoxPane.class);
        PANES.put("pane_shadow_length", ShadowFragment.class);
        PANES.put("pane_milky_way_position", MilkyWayPane.class);
        PANES.put("pane_photo_times", PhotoOpportunityFragment.class);
        PANES.put("pane_position_search", PositionSearchPaneFragment.class);
    }

    private final List<String> keys = new ArrayList<>();
    /** The keys as they stood before the last change. */
    private List<String> shownKeys = new ArrayList<>();
    private Context context;

    public PaneAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setContext(Context context) {
        this.context = context;
        readKeys();
    }

    private void readKeys() {
        keys.clear();
        for (InfoPanel panel : InfoPanelSetupHelper.getInstance().getItems(context)) {
            if (panel.isEnabled() && PANES.containsKey(panel.getKey())) {
                keys.add(panel.getKey());
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        shownKeys = new ArrayList<>(keys);
        readKeys();
        super.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return PANES.get(keys.get(position)).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    /** A pane whose key still stands at its page is kept; the others are rebuilt, since the order or the set of panes changed. */
    @Override
    public int getItemPosition(Object object) {
        for (Map.Entry<String, Class<? extends Fragment>> pane : PANES.entrySet()) {
            if (pane.getValue() == object.getClass() && keys.indexOf(pane.getKey()) >= 0
                    && keys.indexOf(pane.getKey()) == shownKeys.indexOf(pane.getKey())) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    public String getPaneKey(int position) {
        return keys.get(position);
    }

    /** The page of the key, or the first page for a key not shown. */
    public int getPositionOf(String key) {
        return Math.max(keys.indexOf(key), 0);
    }
}

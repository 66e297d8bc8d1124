package com.dorrevan.app.module.preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the info-panel setup: a pane key and whether the pane is shown.
 */
public class InfoPanel {
    private final String key;
    private final boolean active;

    public InfoPanel(String key, boolean active) {
        this.key = key;
        this.active = active;
    }

    public static InfoPanel fromJson(JSONObject json) throws JSONException {
        return new InfoPanel(json.getString("key"), json.getBoolean("isActive"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("isActive", active).put("key", key);
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return active;
    }
}

/*
 * Small device and text helpers: whether hardware acceleration is available by API level, whether
 * a network is connected, reading raw resources and assets into UTF-8 strings, and turning a
 * Location into JSON and back. Both readers share the private read, which closes the stream it is
 * given, and locationFromJson reads the keys that locationToJson writes.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Device and resource helpers.
 */
public class DeviceUtils {

    public static boolean supportsHardwareAcceleration() {
        // True from API level 11 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable, and a network that is
        // still connecting also gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * The raw resource as UTF-8 text, or "" when it cannot be read.
     */
    public static String readRawResource(Context context, int resourceId) {
        try {
            // An unknown id raises Resources.NotFoundException, a RuntimeException that this catch
            // does not take.
            return read(context.getResources().openRawResource(resourceId));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The asset as UTF-8 text, or "" when it cannot be read.
     */
    public static String readAssetText(Context context, String assetName) {
        try {
            return read(context.getAssets().open(assetName));
        } catch (IOException e) {
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            // Bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }

            return out.toString("UTF-8");
        } finally {
            // The stream is closed after a finished read and after a failed one alike.
            in.close();
        }
    }

    public static JSONObject locationToJson(Location location) {
        JSONObject json = new JSONObject();

        try {
            json.put("provider", location.getProvider())
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("time", location.getTime());

            // The altitude key is written only when the fix has one, so locationFromJson can tell
            // a missing altitude from 0.
            if (location.hasAltitude()) {
                json.put("altitude", location.getAltitude());
            }
        } catch (JSONException e) {
            // only a NaN coordinate gets here; the fields written so far stay
        }

        return json;
    }

    /**
     * The location locationToJson wrote, or null when the text holds none.
     */
    public static Location locationFromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing provider becomes an empty name rather than an error.
            Location location = new Location(json.optString("provider"));

            // Latitude and longitude are required, so a missing or non-numeric one ends in null; a
            // missing time becomes 0.
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            location.setTime(json.optLong("time"));

            if (json.has("altitude")) {
                location.setAltitude(json.getDouble("altitude"));
            }

            return location;
        } catch (JSONException e) {
            // Text that is not a JSON object also lands here.
            return null;
        }
    }
}

/*
 * Resolves coordinates to an Address through WebService. lookup tells the listener a lookup has
 * started, then start either answers from the shared cache or runs fetch off the main thread.
 * fetch asks the platform Geocoder first and falls back to the web geocoding endpoint, whose first
 * result toAddress converts. Results reach the listener through onResult, while failures,
 * including places with no result, are ignored.
 */
package com.pririlix.sunsurveyorcore.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.dorrevan.app.util.ApiKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The address of a place: the platform Geocoder first, the geocoding web service when that has
 * none or cannot be reached. A failed lookup reports nothing; the caller keeps its coordinates.
 */
public class AddressService extends WebService<Address> {
    /**
     * Static, so every instance shares the answers; WebService.start keys them by rounded
     * coordinates.
     */
    private static final Map<String, Address> cache = new ConcurrentHashMap<>();
    private final Context context;
    private Listener listener;

    public interface Listener {
        void onAddressLookupStarted(Request request);

        void onAddressResolved(Address address);
    }

    /**
     * The place a lookup is for.
     */
    public static class Request {
        public final double latitude;
        public final double longitude;

        Request(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public AddressService(Context context) {
        super(cache);
        this.context = context;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * The geocoding service's answer for a typed place (results[0].geometry.location holds the
     * coordinates), or null when it finds none. Blocking.
     */
    public static JSONObject geocodeWeb(String query) throws IOException, JSONException {
        // The query is URL-encoded as UTF-8 so spaces and symbols survive in the query string; get
        // returns null for ZERO_RESULTS and throws for any other status but OK.
        return get("/maps/api/geocode/json?address=" + URLEncoder.encode(query, "UTF-8") + "&key=" + ApiKeys.getServiceKey());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void lookup(Location location) {
        if (listener != null) {
            // The started callback fires before start, so the listener sees it even when the
            // answer then comes at once from the cache.
            listener.onAddressLookupStarted(new Request(location.getLatitude(), location.getLongitude()));
        }

        start(location.getLatitude(), location.getLongitude());
    }

    @Override
    Address fetch(double latitude, double longitude) throws Exception {
        try {
            // At most one address is asked for.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);

            if (found != null && !found.isEmpty()) {
                return found.get(0);
            }
        } catch (IOException e) {
            // no platform geocoder here; the web service is asked
        }

        // Reached when the Geocoder returns nothing or throws IOException; any other exception
        // from it goes straight to WebService as a failure.
        JSONObject answer = get("/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&key=" + ApiKeys.getServiceKey());

        // A null answer means ZERO_RESULTS; returning null makes WebService call onFailure(null),
        // which this class ignores. Only the first result is used.
        return answer == null ? null : toAddress(answer.getJSONArray("results").getJSONObject(0));
    }

    public static Address toAddress(JSONObject result) throws JSONException {
        Address address = new Address(Locale.getDefault());
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        JSONArray components = result.getJSONArray("address_components");

        address.setAddressLine(0, result.getString("formatted_address"));
        address.setLatitude(location.getDouble("lat"));
        address.setLongitude(location.getDouble("lng"));

        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            // The types array is matched as its JSON text with the quotes included, so
            // "sublocality" does not count as "locality"; a later matching component overwrites an
            // earlier one.
            String types = component.getJSONArray("types").toString();

            if (types.contains("\"locality\"")) {
                address.setLocality(component.getString("long_name"));
            } else if (types.contains("\"country\"")) {
                address.setCountryName(component.getString("long_name"));
            }
        }

        return address;
    }

    @Override
    void onResult(Address address) {
        if (listener != null) {
            listener.onAddressResolved(address);
        }
    }

    @Override
    void onFailure(Exception failure) {
    }
}

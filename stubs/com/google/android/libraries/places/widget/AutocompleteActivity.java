// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// AutocompleteActivity, the place search screen. One text field: the query typed there (keyboard
// search action) is geocoded by the web service at the setting service_base_url, with the request
// of the app's typed search (AddressService.geocodeWeb), and its first match is handed back with
// the fields the IntentBuilder was given. No match or a failed request ends with RESULT_ERROR and a
// Status saying why; Back with RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.libraries.places.api.model.Place;
import com.pririlix.sunsurveyorcore.services.AddressService;

import org.json.JSONObject;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText query = new EditText(this);
        query.setSingleLine();
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            search(view.getText().toString());
            return true;
        });
        setContentView(query);
        // CommonStatusCodes.CANCELED, for Back
        setResult(RESULT_CANCELED, Autocomplete.statusIntent(16, "CANCELED"));
    }

    /** Geocodes the query off the main thread and finishes with the answer on the main thread. */
    private void search(final String query) {
        new Thread(() -> {
            int resultCode = RESULT_ERROR;
            Intent result;

            try {
                JSONObject answer = AddressService.geocodeWeb(query);

                if (answer == null) {
                    // CommonStatusCodes.ERROR
                    result = Autocomplete.statusIntent(13, "No place found for \"" + query + "\"");
                } else {
                    result = place(answer.getJSONArray("results").getJSONObject(0));
                    resultCode = RESULT_OK;
                }
            } catch (Exception e) {
                result = Autocomplete.statusIntent(13, "The search failed: " + e);
            }

            final int code = resultCode;
            final Intent data = result;
            runOnUiThread(() -> {
                setResult(code, data);
                finish();
            });
        }).start();
    }

    /** A geocoding result as the place's fields that the search was asked for, each under its Field's name. */
    @SuppressWarnings("unchecked")
    private Intent place(JSONObject found) throws Exception {
        Address address = AddressService.toAddress(found);
        Intent data = Autocomplete.statusIntent(0, "SUCCESS");

        for (Place.Field field : (List<Place.Field>) getIntent().getSerializableExtra(Autocomplete.FIELDS)) {
            switch (field) {
                case ID:
                    data.putExtra(field.name(), found.getString("place_id"));
                    break;
                case NAME:
                    data.putExtra(field.name(), address.getLocality());
                    break;
                case LAT_LNG:
                    data.putExtra(field.name(), new double[] { address.getLatitude(), address.getLongitude() });
                    break;
                case ADDRESS:
                    data.putExtra(field.name(), address.getAddressLine(0));
                    break;
            }
        }

        return data;
    }
}

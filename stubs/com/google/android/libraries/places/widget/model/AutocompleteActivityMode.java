// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// AutocompleteActivityMode.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}

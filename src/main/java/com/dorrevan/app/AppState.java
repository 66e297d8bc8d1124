/*
 * A process-wide singleton holding what the mode screens share: the location and the address, zone
 * and elevation texts looked up for it, the timezone mode, the chosen time, the time machine's
 * span and timekeeping mode, and the selected pane key. Screens read and write it through plain
 * getters and setters, with no synchronization and no listeners, so a reader sees a change only
 * when it next asks. clearCaches blanks the five looked-up texts but keeps location and time.
 * getDescription joins the primary address, coordinates and time into the one line ShareHelper
 * sends.
 */
package com.dorrevan.app;

import android.location.Location;
import android.text.format.Time;

import com.dorrevan.app.timemachine.TimeMachine;

import java.util.Locale;

import settings.AppSettings;

/**
 * What the mode screens hand on to each other while the process lives: the location with its
 * looked-up texts, the time machine's state and the selected info pane. Texts are "" while
 * unknown; location and time are null until set.
 */
public class AppState {
    /**
     * Built eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static final AppState INSTANCE = new AppState();

    private Location location;
    private String addressPrimary = "";
    private String addressSecondary = "";
    private String timezoneText = "";
    private String elevationText = "";
    private String timezoneId = "";
    /**
     * Has no initializer, unlike span and timeKeepingMode, so it is null until a screen sets it;
     * readers must allow for that.
     */
    private AppSettings.TimezoneMode timezoneMode;
    private Time time;
    private TimeMachine.Span span = TimeMachine.Span.DAY;
    private TimeMachine.TimeKeepingMode timeKeepingMode = TimeMachine.TimeKeepingMode.CLOCK;
    private String selectedPaneKey = "";

    public static AppState getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the looked-up address, zone and elevation texts, so they are looked up again.
     */
    public void clearCaches() {
        // Only the texts derived from the location go back to the empty "unknown" value; location,
        // time, span, modes and the pane key are kept.
        addressPrimary = "";
        addressSecondary = "";
        timezoneText = "";
        elevationText = "";
        timezoneId = "";
    }

    /**
     * The place and time in one line, e.g. "Paris (48.85660, 2.35220) 2024-08-22 15:30 CEST".
     */
    public String getDescription() {
        // Starts from the primary address, which may be empty. The parts appended below each begin
        // with a space, and the final trim removes the space left at the front when the address is
        // unknown, e.g. giving "(48.85660, 2.35220)" alone.
        StringBuilder description = new StringBuilder(addressPrimary);

        if (location != null) {
            // Locale.US keeps the decimal separator a dot whatever the device locale. Five
            // decimals of a degree is about a metre of latitude.
            description.append(String.format(Locale.US, " (%.5f, %.5f)", location.getLatitude(), location.getLongitude()));
        }

        if (time != null) {
            // The leading space in the pattern separates the time from what came before; %Z adds
            // the time's zone abbreviation.
            description.append(time.format(" %Y-%m-%d %H:%M %Z"));
        }

        return description.toString().trim();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getAddressPrimary() {
        return addressPrimary;
    }

    public void setAddressPrimary(String addressPrimary) {
        this.addressPrimary = addressPrimary;
    }

    public String getAddressSecondary() {
        return addressSecondary;
    }

    public void setAddressSecondary(String addressSecondary) {
        this.addressSecondary = addressSecondary;
    }

    public String getTimezoneText() {
        return timezoneText;
    }

    public void setTimezoneText(String timezoneText) {
        this.timezoneText = timezoneText;
    }

    public String getElevationText() {
        return elevationText;
    }

    public void setElevationText(String elevationText) {
        this.elevationText = elevationText;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public AppSettings.TimezoneMode getTimezoneMode() {
        return timezoneMode;
    }

    public void setTimezoneMode(AppSettings.TimezoneMode timezoneMode) {
        this.timezoneMode = timezoneMode;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public TimeMachine.Span getSpan() {
        return span;
    }

    public void setSpan(TimeMachine.Span span) {
        this.span = span;
    }

    public TimeMachine.TimeKeepingMode getTimeKeepingMode() {
        return timeKeepingMode;
    }

    public void setTimeKeepingMode(TimeMachine.TimeKeepingMode timeKeepingMode) {
        this.timeKeepingMode = timeKeepingMode;
    }

    public String getSelectedPaneKey() {
        return selectedPaneKey;
    }

    public void setSelectedPaneKey(String selectedPaneKey) {
        this.selectedPaneKey = selectedPaneKey;
    }
}

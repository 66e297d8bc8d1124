package com.dorrevan.app.services;

import android.text.format.Time;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries a time chosen outside the time machine (panes, dialogs) to the screens that show the
 * app's time.
 */
public class TimeBroker {
    private static final TimeBroker INSTANCE = new TimeBroker();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onTimeChanged(Time time);

        void onTimeMillisChanged(long timeMillis);
    }

    public static TimeBroker getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setTimeMillis(long timeMillis) {
        for (Listener listener : listeners) {
            listener.onTimeMillisChanged(timeMillis);
        }
    }
}

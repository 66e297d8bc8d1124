/*
 * Broadcasts a no-argument change signal to the registered listeners whenever notifyChanged is
 * called.
 */
package com.dorrevan.app.services;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the saved locations were written.
 */
public class SavedLocationNotifier {
    private static final SavedLocationNotifier INSTANCE = new SavedLocationNotifier();

    private final CopyOnWriteArrayList<SavedLocationListener> listeners = new CopyOnWriteArrayList<SavedLocationListener>();

    public interface SavedLocationListener {
        void onSavedLocationsChanged();
    }

    public static SavedLocationNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(SavedLocationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SavedLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread in registration order. The copy-on-write
     * list lets a listener remove itself during the loop, and addIfAbsent keeps one registration
     * per listener.
     */
    public void notifyChanged() {
        for (SavedLocationListener listener : listeners) {
            listener.onSavedLocationsChanged();
        }
    }
}

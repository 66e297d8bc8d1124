package com.dorrevan.app.services;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide events from menus and dialogs to the screens that act on them, delivered on the main
 * thread to every subscriber.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final CopyOnWriteArrayList<AppEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public enum AppEvent {
        SEARCH_LOCATION_ENTRY,
        REFRESH_LOCATION,
        /** Object: the query text. */
        SEARCH_LOCATION_ACTION,
        OPEN_LOCATIONS,
        TIME_NOW,
        /** Object: the elevation dialog's result. */
        ELEVATION_EDIT,
        /** Object: the object height dialog's result. */
        OBJECT_HEIGHT_EDIT
    }

    public interface AppEventListener {
        void onEventReceived(AppEvent event, Object object);
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void subscribe(AppEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unsubscribe(AppEventListener listener) {
        listeners.remove(listener);
    }

    public void post(final AppEvent event, final Object object) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AppEventListener listener : listeners) {
                    listener.onEventReceived(event, object);
                }
            }
        });
    }
}

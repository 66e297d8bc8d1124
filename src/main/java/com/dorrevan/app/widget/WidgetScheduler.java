package com.dorrevan.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Starts DorreVanWidgetService by alarm, which then redraws every widget: once for a newly placed
 * widget, and periodically.
 */
public class WidgetScheduler {

    /**
     * The widget id is the request code, so the one-off alarm of each new widget stays apart from
     * the periodic one (code 0).
     */
    public static PendingIntent getUpdateIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, DorreVanWidgetService.class);
        intent.setAction(DorreVanWidgetService.ACTION_UPDATE_ALL_WIDGETS);
        return PendingIntent.getService(context, appWidgetId, intent, 0);
    }

    /**
     * First update after delaySeconds, then every hour: the service takes no cached fix older than
     * an hour. Scheduling again replaces the earlier alarm.
     */
    public static void scheduleUpdates(Context context, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + delaySeconds * 1000L,
                AlarmManager.INTERVAL_HOUR, getUpdateIntent(context, 0));
    }
}

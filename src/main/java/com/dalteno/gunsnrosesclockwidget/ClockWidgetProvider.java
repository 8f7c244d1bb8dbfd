package com.dalteno.gunsnrosesclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Class, that starts the update alarm when widget is enabled and stops it when widget is disabled
public class ClockWidgetProvider extends AppWidgetProvider {

    /**
     * Left empty because redrawing is driven by the alarm chain started in onEnabled, not by
     * system update calls.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // nothing to do
    }

    @Override
    public void onEnabled(Context context) {
        // start timer
        new ClockWidgetStarter(context).run();
    }

    /**
     * The request code and target intent must match ClockWidgetStarter's, so the PendingIntent
     * built here finds and cancels that alarm. Setting clock_update_now makes the next receiver
     * pass redraw every widget, whatever minute is stored.
     */
    @Override
    public void onDisabled(Context context) {
        // intent for receiver
        Intent intent = new Intent(context, ClockWidgetReceiver.class);
        // set pending intent flag IMMUTABLE for Android 12+
        int flag = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_IMMUTABLE;
        // make new pending intent to generate uniq pending intent
        PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE_INTENT_ALARM, intent, flag);
        // get alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel running alarms
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntentAlarm);
        }
        // get shared preferences
        SharedPreferences pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // set to true, because widget values need to be reset
        pref.edit().putBoolean("clock_update_now", true).apply();
    }

}

package com.dalteno.gunsnrosesclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

// Class, that schedules the widget update receiver
class ClockWidgetStarter {

    // context of app
    private final Context context;

    // constructor
    ClockWidgetStarter(Context ctx) {
        this.context = ctx;
    }

    // run method
    void run() {
        // start Alarm
        Intent intent = new Intent(context, ClockWidgetReceiver.class);
        // set pending intent flag IMMUTABLE for Android 12+
        int flag = 0;
        // The same request code and intent are used in onDisabled to cancel. Because set replaces
        // an alarm with a matching PendingIntent, each run keeps one pending alarm rather than
        // adding another. The receiver calls run() again on every pass, which forms a 5 s polling
        // chain. ELAPSED_REALTIME does not wake the device, so updates wait while it sleeps.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_IMMUTABLE;
        // make new pending intent to generate uniq pending intent
        PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE_INTENT_ALARM, intent, flag);
        // get alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set alarm, replacing a pending one with the same intent
        if (alarmManager != null) {
            // number of milliseconds after which alarm will be executed
            final int delayMs = 5000;
            // start alarm
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, pendingIntentAlarm);
        }
    }

}

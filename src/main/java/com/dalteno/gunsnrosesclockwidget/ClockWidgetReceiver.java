package com.dalteno.gunsnrosesclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

// Update Clock Widget when the minute changes
public class ClockWidgetReceiver extends BroadcastReceiver {

    // shared preferences storage
    SharedPreferences pref = null;

    /**
     * Runs on every alarm, about every 5 s. It redraws only widgets whose stored minute differs
     * from now, or all of them when clock_update_now is set. That flag defaults to true, so the
     * very first pass redraws everything. At most one bitmap and one RemoteViews are built per
     * pass, and they are shared by all widgets. With no widgets the method returns without
     * rescheduling, so the alarm chain stops.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // get shared preferences
        pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // get AppWidgetManager instance from context
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // get all added widgets IDs for widget provider
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
        // check if there are one or more widgets added
        if (ids.length > 0) {
            // get current time
            Calendar calendar = Calendar.getInstance();
            // set calendar to current date and time
            calendar.setTime(new Date());
            // get time
            final int minute = calendar.get(Calendar.MINUTE);
            // get tap action
            final int clockTapAction = pref.getInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_DEFAULT);
            // check if need to reset values
            final boolean updateNow = pref.getBoolean("clock_update_now", true);
            // init image
            Bitmap image = null;
            // init RemoteViews
            RemoteViews updateViews = null;
            // init pending intent
            PendingIntent pendingIntent = null;
            // check action
            if (clockTapAction != Constants.CLOCK_TAP_ACTION_NONE) {
                // set pending intent flag IMMUTABLE for Android 12+
                int flag = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                    flag = PendingIntent.FLAG_IMMUTABLE;
                // Any tap action other than NONE and APP is treated as opening the alarm list.
                if (clockTapAction == Constants.CLOCK_TAP_ACTION_APP) {
                    // make new intent to open app
                    Intent intentApp = new Intent();
                    // set component
                    intentApp.setComponent(new ComponentName(context.getPackageName(), ActivitySplash.class.getName()));
                    // make pending intent to generate uniq pending intent
                    pendingIntent = PendingIntent.getActivity(context, Constants.REQUEST_CODE_INTENT_OPEN_ACTIVITY, intentApp, flag);
                } else {
                    // Below KitKat the alarm action leaves pendingIntent null.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // make new intent to open alarm list
                        Intent intentThis = new Intent();
                        intentThis.setAction(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
                        // make pending intent to generate uniq pending intent
                        pendingIntent = PendingIntent.getActivity(context, Constants.REQUEST_CODE_INTENT_OPEN_ACTIVITY, intentThis, flag);
                    }
                }
            }
            // cycle through ids for each widget instance
            for (int i : ids) {
                // check if this is first run or minute has changed (this is the reason for this action)
                if (updateNow || getMinute(i) != minute) {
                    // check if widget image has created already
                    if (image == null) {
                        // create widget
                        image = new ClockWidgetDraw(context).draw();
                        // update widget with ready-to-use image
                        updateViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
                        // add image to RemoteViews
                        updateViews.setImageViewBitmap(R.id.imageViewClock, image);
                        // add pending intent
                        updateViews.setOnClickPendingIntent(R.id.imageViewClock, pendingIntent);
                    }
                    // update widget image
                    appWidgetManager.updateAppWidget(i, updateViews);
                    // save current minute, to know when widget needs to be updated again
                    putMinute(i, minute);
                }
            }
            // reset update now
            pref.edit().putBoolean("clock_update_now", false).apply();
            // schedule next check
            new ClockWidgetStarter(context).run();
        }
    }

    // save minute of the last update for widget id
    void putMinute(int id, int minute) {
        // pref is set only in onReceive; before that, putMinute does nothing and getMinute reports
        // -1.
        if (pref == null) return;
        // The key is per widget id, e.g. id 42 is stored under clock_minute42.
        pref.edit().putInt("clock_minute" + id, minute).apply();
    }

    // get minute of the last update for widget id, -1 if unknown
    int getMinute(int id) {
        if (pref == null) return -1;
        // -1 never equals a real minute (0 to 59), so a widget with no stored minute is always
        // redrawn.
        return pref.getInt("clock_minute" + id, -1);
    }

}

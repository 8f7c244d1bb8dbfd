package com.dalteno.gunsnrosesclockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//  Class that shows Toast after widget has been auto-pinned
public class ClockWidgetPinnedReceiver extends BroadcastReceiver {

    /**
     * Only shows a short confirmation; it draws nothing and schedules no update.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.auto_pinned_widget_done, Toast.LENGTH_SHORT).show();
    }

}

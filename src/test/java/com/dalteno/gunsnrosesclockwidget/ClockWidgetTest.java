/*
 * Robolectric checks of the home-screen clock, driven through the shadow AppWidgetManager and
 * AlarmManager and the app's SharedPreferences. Placing a widget enables its provider, which
 * starts a chain of alarms. Firing the pending alarm and idling delivers one pass, after which the
 * widget's ImageView holds the drawn bitmap. Results are read back as pixels, bitmap identity,
 * started intents and recorded text. The clock_update_now and clock_minute keys decide whether a
 * pass redraws.
 */
package com.dalteno.gunsnrosesclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    private Application context;
    private SharedPreferences pref;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    // places a widget as the launcher would: the first one enables the provider
    private int placeWidget() {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        widgets.getAppWidgetProviderFor(id).onEnabled(context);
        return id;
    }

    // fires the pending alarm of the chain and delivers its broadcast
    private void firePendingAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Fails with this message when no alarm is queued, that is when the chain has stopped
        // rescheduling itself.
        assertNotNull("the alarm chain is running", alarm);
        alarms.fireAlarm(alarm);
        // Firing only sends the alarm's broadcast; idling delivers it to the provider on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap widgetBitmap(int id) {
        ImageView clock = widgets.getViewFor(id).findViewById(R.id.imageViewClock);
        return ((BitmapDrawable) clock.getDrawable()).getBitmap();
    }

    private static boolean isWhite(int pixel) {
        return Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230;
    }

    @Test
    public void placedWidgetIsDrawnWithHandsAtTheCurrentTime() {
        Bitmap clock;
        Calendar before, after;
        // The loop repeats when the minute turned between reading the time and drawing, so the
        // expected angles always match the drawn hands.
        do {
            before = Calendar.getInstance();
            int id = placeWidget();
            firePendingAlarm();
            clock = widgetBitmap(id);
            after = Calendar.getInstance();
        } while (before.get(Calendar.MINUTE) != after.get(Calendar.MINUTE));
        // face 600 x 600, 8 px for the shadow, 100 px for the date
        assertEquals(600, clock.getWidth());
        assertEquals(708, clock.getHeight());
        // Six degrees per minute, clockwise from 12: minute 15 gives 90 degrees, so the probe
        // lands at (300 + 220, 300) = (520, 300).
        double minuteAngle = Math.toRadians(before.get(Calendar.MINUTE) * 6);
        // HOUR runs 0 to 11; each hour is 30 degrees and each minute adds half a degree, so 3:30
        // gives 90 + 15 = 105 degrees.
        double hourAngle = Math.toRadians(before.get(Calendar.HOUR) * 30 + before.get(Calendar.MINUTE) / 2.0);
        // Sine moves the probe along x and minus cosine along y, because bitmap y grows downwards;
        // radii 220 and 120 are where each hand must be white.
        assertTrue("minute hand", isWhite(clock.getPixel((int) (300 + 220 * Math.sin(minuteAngle)), (int) (300 - 220 * Math.cos(minuteAngle)))));
        assertTrue("hour hand", isWhite(clock.getPixel((int) (300 + 120 * Math.sin(hourAngle)), (int) (300 - 120 * Math.cos(hourAngle)))));
        // the face shows between the hands' tips and the rim
        assertEquals(0xFF37474F, clock.getPixel((int) (300 - 260 * Math.sin(minuteAngle + 0.5)), (int) (300 + 260 * Math.cos(minuteAngle + 0.5))));
        // the next pass is scheduled
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Setting the flag and firing the alarm makes the provider rebuild the widget with the newly
     * stored tap choice before the click.
     */
    private Intent tap(int id) {
        pref.edit().putBoolean("clock_update_now", true).apply();
        firePendingAlarm();
        widgets.getViewFor(id).findViewById(R.id.imageViewClock).performClick();
        // performClick fires the intent set on the ImageView; getNextStartedActivity gives null
        // when no activity was started.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void tapOpensAppOrAlarmListOrNothingAsChosen() {
        int id = placeWidget();
        pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_APP).apply();
        assertEquals(ActivitySplash.class.getName(), tap(id).getComponent().getClassName());
        pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_ALARM).apply();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(id).getAction());
        pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_NONE).apply();
        assertNull(tap(id));
    }

    @Test
    public void widgetIsRedrawnOnlyWhenItsMinuteChangesOrAllAreFlagged() {
        int id = placeWidget();
        firePendingAlarm();
        Bitmap first = widgetBitmap(id);
        firePendingAlarm();
        // assertSame compares objects, so a redraw shows as a new Bitmap even when its pixels are
        // equal.
        assertSame("same minute: not redrawn", first, widgetBitmap(id));
        // Storing -1 as this widget's last minute makes it differ from any real minute, which
        // forces the next pass to draw.
        pref.edit().putInt("clock_minute" + id, -1).apply();
        firePendingAlarm();
        Bitmap second = widgetBitmap(id);
        assertNotSame("minute changed: redrawn", first, second);
        pref.edit().putBoolean("clock_update_now", true).apply();
        firePendingAlarm();
        assertNotSame("flagged: redrawn", second, widgetBitmap(id));
        // Reading with default true proves the key is present and was cleared, not merely missing.
        assertTrue(!pref.getBoolean("clock_update_now", true));
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarm() {
        int id = placeWidget();
        assertNotNull(alarms.peekNextScheduledAlarm());
        widgets.getAppWidgetProviderFor(id).onDisabled(context);
        assertNull(alarms.peekNextScheduledAlarm());
        // The flag is left set, so the first pass after a new placement draws.
        assertTrue(pref.getBoolean("clock_update_now", false));
    }

    // records the texts drawn on any canvas
    @Implements(Canvas.class)
    public static class TextRecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static because Robolectric makes one shadow per Canvas; it is cleared before each draw
         * and read afterwards.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /**
     * LEGACY mode is needed because the recording shadow extends ShadowLegacyCanvas.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = TextRecordingCanvas.class)
    public void dateTextFollowsOrderWeekDayMonthAndYear() {
        // Codes as the rows show: order 0 day first, 1 month first, 2 year first; week day 0 none,
        // 1 EEE, 2 EEEE; month 0 MMM, 1 MMMM; year 0 none, 1 ''yy, 2 yyyy. The last row's double
        // space is the gap an absent year leaves in year-first order.
        Object[][] cases = {
                // order, week day, month, year, pattern
                {0, 2, 0, 1, "EEEE, d MMM ''yy"},
                {0, 0, 1, 0, "d MMMM"},
                {1, 1, 0, 2, "EEE, MMM d, yyyy"},
                {1, 0, 1, 0, "MMMM d"},
                {2, 0, 0, 2, "yyyy MMM d"},
                {2, 1, 1, 0, "EEE,  MMMM d"},
        };
        for (Object[] c : cases) {
            pref.edit().putInt("clock_date_order", (Integer) c[0]).putInt("clock_date_day_of_week", (Integer) c[1])
                    .putInt("clock_date_month", (Integer) c[2]).putInt("clock_date_year", (Integer) c[3]).apply();
            // The locale comes from the resources' configuration, so the day and month names match
            // what the widget draws.
            String expected = new SimpleDateFormat((String) c[4], context.getResources().getConfiguration().getLocales().get(0)).format(new Date());
            TextRecordingCanvas.texts.clear();
            new ClockWidgetDraw(context).draw();
            // A one-element list means the date is the only text drawn, and it is drawn exactly
            // once.
            assertEquals(List.of(expected), TextRecordingCanvas.texts);
        }
    }

    @Test
    public void hintAsksLauncherToPinWidgetAndHidesOncePlaced() {
        widgets.setRequestPinAppWidgetSupported(true);
        org.robolectric.android.controller.ActivityController<ActivityMain> app = org.robolectric.Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = app.get();
        shadowOf(Looper.getMainLooper()).idle();
        View hint = main.findViewById(R.id.containerNoAppWidget);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.auto_pinned_widget_done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Three seconds of looper time let the repeated check find the pinned widget and hide the
        // hint.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(View.GONE, hint.getVisibility());
        // once the app is left, nothing is left to run: the repeated check has ended
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // ZERO from getNextScheduledTaskTime means no task is left queued on the main looper.
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

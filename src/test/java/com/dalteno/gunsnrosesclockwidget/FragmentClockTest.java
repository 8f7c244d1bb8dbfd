/*
 * Robolectric checks of the clock settings page of ActivityMain. A click on the page must store
 * the choice under its clock_ key, mark the chosen view, set clock_update_now for the widgets and
 * redraw the preview ImageView. Each test starts the activity itself, after first arranging the
 * preferences or the package manager that the start reads.
 */
package com.dalteno.gunsnrosesclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentClockTest {

    private SharedPreferences pref;
    private ActivityMain main;

    @Before
    public void setUp() {
        pref = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Recreates the activity, so the page reads the preferences and the package manager anew; one
     * test calls it twice.
     */
    private void start() {
        main = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the bitmap that ActivityMain's updateWidgetPreview last put in the preview.
     */
    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap();
    }

    @Test
    public void choicesAreStoredAndPreviewAndWidgetsFollow() {
        start();
        // the page shows the hands that the widget draws by default
        assertTrue(((Checkable) main.findViewById(R.id.checkableHands11)).isChecked());
        assertEquals(8 + 600 + 100, preview().getHeight());
        // Cleared first, so the later check proves that a click set it.
        pref.edit().putBoolean("clock_update_now", false).apply();

        click(R.id.checkableFace13);
        click(R.id.checkableHands21);
        click(R.id.radioButtonDateOrderMDY);
        click(R.id.switchShadow);

        // The stored number is the one in the view's id: checkableFace13 stores 13 and
        // checkableHands21 stores 21.
        assertEquals(13, pref.getInt("clock_face", 0));
        assertEquals(21, pref.getInt("clock_hands", 0));
        assertEquals(Constants.CLOCK_DATE_ORDER_MDY, pref.getInt("clock_date_order", 0));
        // The shadow is on by default, so one click on its switch turns it off.
        assertFalse(pref.getBoolean("clock_shadow", true));
        assertTrue(((Checkable) main.findViewById(R.id.checkableFace13)).isChecked());
        assertFalse(((Checkable) main.findViewById(R.id.checkableFace12)).isChecked());
        assertTrue(pref.getBoolean("clock_update_now", false));
        // the preview is redrawn without the shadow's 8 px, with the gold face
        assertEquals(600 + 100, preview().getHeight());
        assertEquals(0xFFD4A017, preview().getPixel(300, 15));
    }

    @Test
    public void pickedColourIsStoredShownOnSwatchAndFlagsWidgets() {
        start();
        pref.edit().putBoolean("clock_update_now", false).apply();
        Bitmap before = preview();
        click(R.id.textViewHandsColor);
        // getColorFromPopupColorPicker shows this AlertDialog, and the shadow hands back the
        // latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.picker_hands_color), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // white, the default, is marked
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Clicking row 5 runs the single-choice listener, which stores colors[5], asks
        // FragmentClock to refresh its swatches and dismisses the dialog.
        dialog.getListView().performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();

        int green = main.getResources().getIntArray(R.array.picker_colors)[5];
        assertEquals(green, pref.getInt("clock_hands_color", 0));
        TextView row = main.findViewById(R.id.textViewHandsColor);
        // Index 2 of getCompoundDrawables is the right-hand drawable, the swatch, tinted with
        // MULTIPLY.
        assertEquals(new BlendModeColorFilter(green, BlendMode.MULTIPLY), row.getCompoundDrawables()[2].getColorFilter());
        assertTrue(pref.getBoolean("clock_update_now", false));
        // A new Bitmap object shows that the preview was drawn again.
        assertNotSame(before, preview());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alarmTapChoiceIsOfferedOnlyWhenAlarmsCanBeShown() {
        // ALARM is stored before the start while nothing resolves ACTION_SHOW_ALARMS, so the page
        // must hide that choice and fall back to NONE.
        pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_ALARM).apply();
        start();
        assertEquals(View.GONE, main.findViewById(R.id.radioButtonTapAlarm).getVisibility());
        assertEquals(Constants.CLOCK_TAP_ACTION_NONE, pref.getInt("clock_tap_action", -1));
        assertTrue(((Checkable) main.findViewById(R.id.radioButtonTapNone)).isChecked());

        // An activity registered for ACTION_SHOW_ALARMS makes the package manager resolve the
        // intent; its names only need to be set.
        ResolveInfo alarms = new ResolveInfo();
        alarms.activityInfo = new ActivityInfo();
        alarms.activityInfo.packageName = "clock.app";
        alarms.activityInfo.name = "Alarms";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), alarms);
        pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_ALARM).apply();
        // Restarting makes the page check again for an activity that shows alarms.
        start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.radioButtonTapAlarm).getVisibility());
        assertTrue(((Checkable) main.findViewById(R.id.radioButtonTapAlarm)).isChecked());
        assertEquals(Constants.CLOCK_TAP_ACTION_ALARM, pref.getInt("clock_tap_action", -1));
    }

    @Test
    public void dateSettingsShowOnlyWhileDateIsOn() {
        start();
        View container = main.findViewById(R.id.containerDate);
        assertEquals(View.VISIBLE, container.getVisibility());
        click(R.id.switchDate);
        assertFalse(pref.getBoolean("clock_date_show", true));
        assertEquals(View.GONE, container.getVisibility());
        // Without the date only the 600 px face and the 8 px shadow remain.
        assertEquals(600 + 8, preview().getHeight());
        click(R.id.switchDate);
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}

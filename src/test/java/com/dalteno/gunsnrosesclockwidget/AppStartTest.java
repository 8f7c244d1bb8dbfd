/*
 * Robolectric checks of the first launch, run with native graphics so the saved picture holds real
 * pixels. ActivitySplash is built first, and the intent it started is handed to ActivityMain, so
 * the main screen starts as it would from the launcher. The tab buttons are then clicked in turn,
 * and each page is found by one of its own views.
 */
package com.dalteno.gunsnrosesclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches ActivitySplash as the launcher would, follows it to ActivityMain,
 * saves the screen to target/app-start.png and opens the four pages with their tab buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsClockPageAndReachesAllFourPages() throws Exception {
        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        // The shadow records the intent instead of starting it, so the main activity has to be
        // built from it by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
        ActivityMain main = controller.get();
        // Idling runs the tasks the start left posted on the main looper before any view is looked
        // up.
        shadowOf(main.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.checkableFace11));
        saveScreen(main, new File("target/app-start.png"));

        // Clock comes last, so the loop also checks that the first page can be reached again after
        // the help page.
        int[] tabs = {R.id.tabWallpaper, R.id.tabWallpaperLive, R.id.tabHelp, R.id.tabClock};
        int[] shown = {R.id.ImageViewWallpaper01, R.id.imageViewIllusion, R.id.textViewHelp, R.id.checkableFace11};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(main.getMainLooper()).idle();
            View page = main.findViewById(shown[i]);
            assertNotNull(page);
            assertTrue(page.isShown());
        }
    }

    @Test
    public void helpPageShowsTheHelpText() {
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        main.findViewById(R.id.tabHelp).performClick();
        shadowOf(main.getMainLooper()).idle();
        TextView help = main.findViewById(R.id.textViewHelp);
        assertTrue(help.isShown());
        assertEquals(main.getString(R.string.help_text), help.getText().toString());
    }

    static void saveScreen(ActivityMain activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has the qualifiers' size, 411 x 891 dp at xhdpi's factor of 2, so the
        // picture is about 822 x 1782 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

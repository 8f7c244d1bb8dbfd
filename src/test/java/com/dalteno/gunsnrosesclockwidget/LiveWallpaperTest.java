/*
 * Robolectric checks of the three animated wallpapers, AniIllusion, AniRainyDay and
 * AniFallingRoses, driven by hand. Each service is set up, its engine is created on a 480 x 800
 * surface that draws into a bitmap, and the engine is made visible. The main looper is then idled
 * to run frames. Every posted frame is counted and moves the shadow clock forward, so timing,
 * pausing and frame pacing are checked against looper time. Two tests set private engine fields by
 * reflection to stage a single animation step.
 */
package com.dalteno.gunsnrosesclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** The engines run as the system would run them: created by their service, handed a surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveWallpaperTest.ShadowEngine.class)
public class LiveWallpaperTest {

    // the system attaches each engine; this answers the one question the engines ask of it
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        @Implementation
        public boolean isPreview() { return false; }
    }

    // a surface whose canvas draws into a bitmap; posting a frame takes 5 ms, as on a device
    static class Surface480x800 implements SurfaceHolder {
        /**
         * Each lock returns a new Canvas over this one bitmap, so frames draw over one another and
         * the last state stays readable.
         */
        final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        int frames;
        /**
         * Time charged for each posted frame; zero makes a frame take no time.
         */
        long postMillis = 5;

        @Override public Canvas lockCanvas() { return new Canvas(frame); }
        @Override public Canvas lockHardwareCanvas() { return new Canvas(frame); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(frame); }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            // Moving the shadow clock here lets the engines see the time a frame took.
            ShadowSystemClock.advanceBy(Duration.ofMillis(postMillis));
        }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 800); }
        @Override public Surface getSurface() { return null; }

        boolean shows(int colour) {
            // Every second pixel in x and y, a quarter of the frame, is enough to find any area at
            // least 2 px across.
            for (int y = 0; y < 800; y += 2)
                for (int x = 0; x < 480; x += 2)
                    if (frame.getPixel(x, y) == colour) return true;
            return false;
        }

        // pixels of the white "P A U S E D" label around the centre
        int labelPixels() {
            // The window is x 140 to 339 and y 370 to 419, around the centre (240, 400), 10 000
            // pixels, of which the near-white ones are counted.
            int count = 0;
            for (int y = 370; y < 420; y++)
                for (int x = 140; x < 340; x++) {
                    int p = frame.getPixel(x, y);
                    if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) count++;
                }
            return count;
        }
    }

    private SharedPreferences pref;
    /**
     * JUnit makes a new test object per test, so each test gets its own surface, shared by every
     * engine that test creates.
     */
    private final Surface480x800 surface = new Surface480x800();

    @Before
    public void setUp() {
        pref = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private WallpaperService.Engine engine(Class<? extends WallpaperService> service) {
        // setupService creates the service and runs its onCreate before the engine is asked for.
        WallpaperService.Engine engine = Robolectric.setupService(service).onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
        return engine;
    }

    private WallpaperService.Engine running(Class<? extends WallpaperService> service) {
        WallpaperService.Engine engine = engine(service);
        engine.onVisibilityChanged(true);
        // idle runs only what is due now, so nothing later than the current time is drawn here.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /**
     * Advances looper time by millis, running each task that falls due on the way.
     */
    private static void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void illusionDrawsChosenPaintingOnItsColour() {
        pref.edit().putInt("ani_illusion_color", 2).apply();
        running(AniIllusion.class);
        runFor(500);
        assertTrue(surface.frames > 10);
        assertTrue("blue painting", surface.shows(0xFF29B6F6));
        assertTrue("purple base", surface.shows(0xFF4C0286));
    }

    @Test
    public void rainyDayDrawsBlurredPictureWithSharpTrailsAndDroplets() {
        running(AniRainyDay.class);
        runFor(2000);
        assertTrue("blurred picture", surface.shows(0xFF7986CB));
        assertTrue("droplet trails show the sharp picture", surface.shows(0xFF283593));
    }

    @Test
    public void fallingRosesDropRosesOnTheBackground() {
        pref.edit().putInt("ani_falling_roses_count", 4).apply();
        running(AniFallingRoses.class);
        // Seven seconds let the four roses fall into view.
        runFor(7000);
        assertTrue("background", surface.shows(0xFF1B5E20));
        assertTrue("roses", surface.shows(0xFFE53935));
    }

    @Test
    public void frameDrawnInNoTimeWaitsTheWholeFrameTime() {
        surface.postMillis = 0;
        for (Class<? extends WallpaperService> service : new Class[]{AniIllusion.class, AniRainyDay.class, AniFallingRoses.class}) {
            WallpaperService.Engine engine = engine(service);
            shadowOf(Looper.getMainLooper()).idle();
            engine.onVisibilityChanged(true);
            // runOneTask runs only the first frame; with no post time the next frame is then due
            // exactly 33 ms later, about 30 frames a second.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(service.getSimpleName(), Duration.ofMillis(SystemClock.uptimeMillis() + 33),
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            // Hidden again, so this engine stops posting frames before the next service is tried.
            engine.onVisibilityChanged(false);
        }
    }

    @Test
    public void eachWallpaperPausesAfterKeepAliveWithLabelAndResumesOnTouch() {
        pref.edit().putInt("ani_global_keep_alive", Constants.ANI_KEEP_ALIVE_10_SECONDS).apply();
        for (Class<? extends WallpaperService> service : new Class[]{AniIllusion.class, AniRainyDay.class, AniFallingRoses.class}) {
            WallpaperService.Engine engine = running(service);
            assertEquals(service.getSimpleName(), 0, surface.labelPixels());
            // Jumping one second past the 10 s keep-alive and then idling lets the engine notice
            // it and draw the paused label.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.KEEP_ALIVE_TIME[Constants.ANI_KEEP_ALIVE_10_SECONDS] + 1000));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.getSimpleName() + " shows the label", surface.labelPixels() > 20);
            int frames = surface.frames;
            runFor(1000);
            assertEquals(service.getSimpleName() + " paused", frames, surface.frames);

            // A touch down at the centre (240, 400) wakes the wallpaper.
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
            runFor(1000);
            assertTrue(service.getSimpleName() + " resumed", surface.frames > frames + 10);
            assertEquals(service.getSimpleName(), 0, surface.labelPixels());
            engine.onVisibilityChanged(false);
        }
    }

    @Test
    public void changedSettingsAreReloadedByRunningWallpaper() throws Exception {
        running(AniIllusion.class);
        assertTrue(surface.shows(0xFFFFD600));
        // the change must fall in another second than the last one
        while (System.currentTimeMillis() / 1000 == Constants.getTimeLiveWallpaperSettingsChanged())
            Thread.sleep(50);
        pref.edit().putInt("ani_illusion_color", 2).apply();
        // Recording the change time is what makes the running engine reload its settings.
        Constants.LiveWallpaperSettingsChanged();
        // A hundred milliseconds of frames give the engine a pass in which to reload and redraw.
        runFor(100);
        assertTrue(surface.shows(0xFF29B6F6));
        assertFalse(surface.shows(0xFFFFD600));
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, so the names must
     * match the engine and element classes exactly.
     */
    private static Field declared(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object field(Object object, String name) throws Exception {
        return declared(object, name).get(object);
    }

    private static void set(Object object, String name, Object value) throws Exception {
        declared(object, name).set(object, value);
    }

    @Test
    public void rosePastTheBottomIsRetiredAndOthersFallOn() throws Exception {
        // The engine is created but not yet visible, so no frame moves the roses while their
        // fields are set.
        WallpaperService.Engine engine = engine(AniFallingRoses.class);
        Object[] roses = (Object[]) field(engine, "roses");
        // The limit is taken as 640 plus the engine's roseHalfLength.
        int bottom = 640 + (int) field(engine, "roseHalfLength");
        // Rose 0 sits 1 px above the limit and rose 1 far above it, both falling 2 px per frame.
        for (int i = 0; i < 2; i++) {
            set(roses[i], "isAvailable", false);
            set(roses[i], "posX", 320);
            set(roses[i], "posY", i == 0 ? bottom - 1 : 100);
            set(roses[i], "fallSpeed", 2);
            set(roses[i], "scale", 0.5f);
        }
        engine.onVisibilityChanged(true);
        // Idle runs the one frame due now: rose 0 moves to bottom + 1 and is retired, and rose 1
        // moves from 100 to 102.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("past the bottom: retired", (boolean) field(roses[0], "isAvailable"));
        assertFalse((boolean) field(roses[1], "isAvailable"));
        assertEquals(102, (int) field(roses[1], "posY"));
    }

    @Test
    public void overlappingDropletsMergeIntoTheLowerOne() throws Exception {
        WallpaperService.Engine engine = engine(AniRainyDay.class);
        // Droplet 0 at (100, 100), 12 x 12, overlaps droplet 1 at (104, 110), 12 x 24; the rest
        // sit at y 500, 20 px apart and 12 px wide, so they touch nothing.
        Object[] droplets = (Object[]) field(engine, "droplets");
        // every slot taken and still, so no droplet spawns or moves; only 0 and 1 overlap
        for (int i = 0; i < droplets.length; i++) {
            set(droplets[i], "isAvailable", false);
            set(droplets[i], "idleCountdown", 1000);
            set(droplets[i], "idleRandomSeed", 100);
            set(droplets[i], "X", i < 2 ? 100 + 4 * i : 20 * i);
            set(droplets[i], "Y", i < 2 ? 100 + 10 * i : 500);
            set(droplets[i], "width", 12);
            set(droplets[i], "height", i == 1 ? 24 : 12);
        }
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the upper droplet is absorbed", (boolean) field(droplets[0], "isAvailable"));
        assertFalse((boolean) field(droplets[1], "isAvailable"));
        assertEquals(13, (int) field(droplets[1], "width"));
        assertEquals(25, (int) field(droplets[1], "height"));
        // After the merge the lower droplet has grown by 1 px each way, to 13 x 25, and its seed
        // has dropped from 100 to 80.
        assertEquals(80, (int) field(droplets[1], "idleRandomSeed"));
        // A droplet that overlapped nothing stays taken.
        assertFalse((boolean) field(droplets[2], "isAvailable"));
    }
}

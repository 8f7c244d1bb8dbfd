/*
 * Drives the wallpaper and live-wallpaper tabs of ActivityMain under Robolectric and checks what
 * they change: the bitmap set as the system wallpaper, the preview image, the intent sent to pick
 * a live wallpaper, stored preferences and the logged interstitial retries. Each test builds a
 * fresh activity through startOnPage, then acts through click or drag, and reads results through
 * previewColour and deviceWallpaper, which both sample pixel (10, 10).
 */
package com.dalteno.gunsnrosesclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Native graphics mode gives bitmaps real pixel storage, so getPixel returns the colours actually
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPagesTest {

    private Application app;
    /**
     * The preferences file the app writes its settings to, read back to check what a control
     * stored.
     */
    private SharedPreferences pref;
    /**
     * Set by startOnPage; every helper below needs it, so each test starts there.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void startOnPage(int tab) {
        // setupActivity runs create, start and resume before the tab is clicked.
        main = Robolectric.setupActivity(ActivityMain.class);
        click(tab);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Runs work posted to the main looper, such as handlers and ad callbacks, so asserts see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Integer previewColour() {
        BitmapDrawable wallpaper = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewWallpaperPreview)).getDrawable();
        // Null when the preview holds no drawable, which the tests use to show the wallpaper has
        // not been read.
        return wallpaper == null ? null : wallpaper.getBitmap().getPixel(10, 10);
    }

    private Bitmap deviceWallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void thumbnailTapSetsThatWallpaperAndPreviewShowsItOnceAllowed() {
        startOnPage(R.id.tabWallpaper);
        // Opening the tab asks for the wallpaper read permission with this request code.
        assertEquals(Constants.PERMISSION_REQUEST_READ_WALLPAPER, shadowOf(main).getLastRequestedPermission().requestCode);

        click(R.id.ImageViewWallpaper03);
        assertEquals(0xFFF9A825, deviceWallpaper().getPixel(10, 10));
        // Setting the wallpaper needs no permission, but the preview stays empty until reading it
        // is allowed.
        assertNull("not allowed to read it yet", previewColour());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting in the shadow does not notify the activity, so the permission result is
        // delivered by hand, as the system would.
        main.onRequestPermissionsResult(Constants.PERMISSION_REQUEST_READ_WALLPAPER,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0xFFF9A825, (int) previewColour());

        // A long click sets the wallpaper too, and with permission already granted the preview
        // follows at once.
        main.findViewById(R.id.ImageViewWallpaper07).performLongClick();
        assertEquals(0xFF4527A0, deviceWallpaper().getPixel(10, 10));
        assertEquals(0xFF4527A0, (int) previewColour());
    }

    @Test
    public void liveThumbnailAsksSystemToSetThatWallpaperAndOkRefreshesPreview() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startOnPage(R.id.tabWallpaperLive);
        click(R.id.imageViewRainyDay);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(app, AniRainyDay.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // the system changes the wallpaper, then answers OK
        Bitmap changed = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        changed.eraseColor(Color.GREEN);
        // The wallpaper is changed before the result arrives, so only a preview reload triggered
        // by RESULT_OK can show green.
        WallpaperManager.getInstance(app).setBitmap(changed, null, true, WallpaperManager.FLAG_SYSTEM);
        assertNull(previewColour());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Color.GREEN, (int) previewColour());
    }

    @Test
    public void liveThumbnailToastsWhenNothingCanSetLiveWallpapers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that nothing resolves fails, which the
        // page answers with the ani_failed toast.
        shadowOf(app).checkActivities(true);
        startOnPage(R.id.tabWallpaperLive);
        click(R.id.imageViewIllusion);
        assertEquals(app.getString(R.string.ani_failed), ShadowToast.getTextOfLatestToast());
    }

    private void drag(int id, int progress) {
        SeekBar seekBar = main.findViewById(id);
        // The listener is driven by hand, in the order a touch gives, with fromUser true, since
        // setProgress alone reports a change made by code.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void liveSettingsAreStoredAndRunningWallpapersAreTold() {
        startOnPage(R.id.tabWallpaperLive);
        drag(R.id.seekbarFallingRosesCount, 4);
        assertEquals(4, pref.getInt("ani_falling_roses_count", 0));
        // The change time is kept in seconds; a delta of 1 allows for a second boundary passing
        // during the test.
        assertEquals(System.currentTimeMillis() / 1000, Constants.getTimeLiveWallpaperSettingsChanged(), 1);
        click(R.id.radioButtonIllusionColor2);
        assertEquals(2, pref.getInt("ani_illusion_color", 0));
        click(R.id.switchResolutionHigh);
        assertEquals(1, pref.getInt("ani_global_resolution", 0));
        click(R.id.switchSmoothEdges);
        // The default true makes a missing key fail, so this only passes if false was stored.
        assertTrue(!pref.getBoolean("ani_global_smooth_edges", true));
    }

    @Test
    public void keepAliveLabelNamesTheChosenTime() {
        startOnPage(R.id.tabWallpaperLive);
        TextView label = main.findViewById(R.id.textViewKeepAlive);
        // The label reads this before any drag, from the default setting.
        assertEquals("1 minute", label.getText().toString());
        drag(R.id.seekBarKeepAlive, Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER);
        assertEquals("Forever", label.getText().toString());
        assertEquals(Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER, pref.getInt("ani_global_keep_alive", 0));
    }

    @Test
    public void failedInterstitialIsRetriedEvery45SecondsAtMostTenTimes() {
        startOnPage(R.id.tabWallpaperLive);
        // InterstitialAd.load here answers every request with a failure posted to the main looper,
        // so each idle step of one retry delay lets the next retry run and fail.
        for (int i = 0; i < 12; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.AD_LOAD_ATTEMPT_DELAY));
        long failed = ShadowLog.getLogsForTag("GCW").stream()
                .filter(log -> log.msg.startsWith("[FLIVE] Interstitial Ad failed to load")).count();
        // One failure for the first load plus one for each retry allowed; the idle steps outlast
        // the limit, so any retry beyond it would be counted too.
        assertEquals(1 + Constants.AD_LOAD_ATTEMPT_LIMIT, failed);
        assertNotNull(ShadowLog.getLogsForTag("GCW").stream()
                .filter(log -> log.msg.startsWith("[FLIVE] Maximum interstitial ad reload attempt limit reached")).findFirst().orElse(null));
    }
}

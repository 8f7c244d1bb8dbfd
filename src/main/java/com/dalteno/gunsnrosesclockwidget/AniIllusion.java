/*
 * Live wallpaper that fills a square off-screen bitmap with a solid color, draws one painting on
 * it that circles, tilts and pulses around the center, and scales the square onto the screen about
 * 30 times a second. Four angles advance each frame by speed-dependent steps: three drive sine or
 * cosine curves for size, tilt and orbit radius, and one is the orbit direction.
 * setConfiguration() reads preferences on creation, on surface change and whenever draw() sees a
 * new global settings-changed time. Frames repost themselves on a Handler until the keep-alive
 * period ends, and a touch or becoming visible restarts them.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniIllusion extends WallpaperService {
    public static final int COLOR_DEFAULT = 1;
    public static final int SPEED_DEFAULT = 2;


    @Override
    public Engine onCreateEngine() {
        return new AniIllusionEngine();
    }

    private class AniIllusionEngine extends Engine{
        private final static int FRAME_TIME = 33; // 33 ms == 30 FPS
        /**
         * Fill colors for the base bitmap, picked together with the matching painting in
         * setConfiguration.
         */
        private final static int BASE_COLOR_YELLOW = 0xffff0000;
        private final static int BASE_COLOR_BLUE = 0xff4c0286;
        /**
         * Largest tilt of the painting in degrees, either way.
         */
        private static final float TILT_ANGLE_MAX = 15f;

        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private int baseLength;
        private int baseLengthHalf;
        private int paintingLength;
        private int paintingLengthHalf;
        private SurfaceHolder holder;
        private long nextPauseTime;
        private long lastTimeSettingsUpdate;
        private boolean visible;
        private boolean showPaused;
        private int userKeepAliveTime;
        private float paintingScale;
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        /**
         * The animation angles start at random phases, so each engine begins at a different point
         * of its cycles.
         */
        private float paintingAngle = random.nextFloat() * 360f;
        private float paintingAngleModifier;
        private float tiltAngle = 0f;
        private float scaleAngle = random.nextFloat() * 360f;
        private float scaleModifier;
        private Bitmap bitmapPainting;
        private Bitmap bitmapBase;
        /**
         * Distance of the painting center from the square's center, between 0 and handLengthMax.
         */
        private float handDistance;
        private float handLengthMax;
        private float handAngle = random.nextFloat() * 360f;
        private float handAngleModifier;
        private float handLengthAngle = random.nextFloat() * 360f;
        private float handLengthAngleModifier;
        private int baseColor;
        private Canvas canvasBase;
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrix = new Matrix();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Runnable drawAnimation = AniIllusionEngine.this::draw;
        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref = getApplicationContext().
                getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);

        /**
         * Decoded bitmaps are mutable, and the pause text is white, mostly opaque and centered.
         */
        private AniIllusionEngine() {
            super();
            opt.inMutable = true;
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }


        /**
         * Reloads all preference-dependent state, allocating a new base bitmap and decoding the
         * painting again; the animation angles are kept, so the motion continues from where it
         * was.
         */
        private void setConfiguration() {
            int resolution = pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT);
            if (resolution == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
                opt.inSampleSize = 1;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
            }
            else {
                // Sample size 2 decodes the painting at half its side length.
                opt.inSampleSize = 2;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
            }

            baseLengthHalf = baseLength >> 1;
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            final int resource;
            int color = pref.getInt("ani_illusion_color", COLOR_DEFAULT);
            // Color value 1 selects the yellow painting; any other value selects the blue one.
            if (color == 1) {
                resource = R.drawable.ani_illusion_painting_yellow;
                baseColor = BASE_COLOR_YELLOW;
            }
            else {
                resource = R.drawable.ani_illusion_painting_blue;
                baseColor = BASE_COLOR_BLUE;
            }

            // -1 makes the next draw() rebuild baseMatrix for the new baseLength.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            bitmapPainting = BitmapFactory.decodeResource(resources, resource, opt);
            paintingLength = bitmapPainting.getWidth();
            paintingLengthHalf = paintingLength / 2;
            // The orbit radius can reach 40% of the painting side.
            handLengthMax = paintingLength * 0.4f;

            int speed = pref.getInt("ani_illusion_speed", SPEED_DEFAULT);
            // Steps in degrees per frame; at the default speed 2 these are 0.2, 0.075, 0.15 and
            // 0.2, so one orbit takes 360 / 0.075 = 4800 frames, about 160 s at 30 FPS. Speed 0
            // stops the size pulse.
            paintingAngleModifier = speed * 0.05f + 0.1f;
            handAngleModifier = speed * 0.025f + 0.025f;
            handLengthAngleModifier = speed * 0.025f + 0.1f;
            scaleModifier = speed * 0.1f;

            final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
            paintBase.setFilterBitmap(smoothEdges);

            // The preview never pauses.
            userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER
                    : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
            showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED);
            // Needs userKeepAliveTime set first, because it indexes the table with it.
            nextPauseTime = getNextPauseTime();

            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }


        /**
         * Renders one frame and posts itself again for the rest of the 33 ms slot, unless the
         * engine is hidden, the canvas is unavailable or the keep-alive time has passed.
         */
        private void draw() {
            if (visible) {
                final long drawStartTime = SystemClock.elapsedRealtime();

                if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                    setConfiguration();

                // A paused frame is still drawn, with the pause text if enabled, but is not
                // rescheduled.
                boolean isPaused = userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER &&
                        SystemClock.elapsedRealtime() > nextPauseTime;

                final Canvas canvas;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    canvas = holder.lockHardwareCanvas();
                else
                    canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.save();

                    final int cw = canvas.getWidth();
                    final int ch = canvas.getHeight();
                    // The square is scaled so its side equals the larger canvas side and then
                    // centered, cropping the shorter direction; e.g. 1080x1920 gives scale
                    // 1920/baseLength.
                    if (cw != oldCanvasWidth || ch != oldCanvasHeight) {
                        final float scale = (float) Math.max(cw, ch) / baseLength;
                        oldCanvasWidth = cw;
                        oldCanvasHeight = ch;
                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(scale, scale);
                        baseMatrix.postTranslate(cw >> 1, ch >> 1);

                        final int length = Math.max(cw, ch);
                        paintText.setTextSize(0.02f * length);
                        paintText.setShadowLayer(0.002f * length, 0.0f, 0.0f, Color.BLACK);
                    }

                    // Filling the whole bitmap with the base color clears the previous frame.
                    bitmapBase.eraseColor(baseColor);

                    // Scale ranges from 0.95 to about 1.62, tilt from -15 to 15 degrees and orbit
                    // radius from 0 to handLengthMax; e.g. scaleAngle 90 gives 0.95 + 2/3.
                    paintingScale = 0.95f + ((float) Math.sin
                            (Math.toRadians(scaleAngle)) + 1f) / 3f;
                    tiltAngle = TILT_ANGLE_MAX * (float) Math.sin
                            (Math.toRadians(paintingAngle));
                    handDistance = ((float) Math.cos
                            (Math.toRadians(handLengthAngle)) + 1f) / 2f * handLengthMax;

                    // The painting is centered, rotated by tiltAngle - handAngle, scaled, pushed
                    // handDistance along x, then rotated by handAngle about the middle. The two
                    // hand rotations cancel on the painting itself, so it only tilts while its
                    // center circles the square's middle.
                    matrix.reset();
                    matrix.postTranslate(-paintingLengthHalf, -paintingLengthHalf);
                    matrix.postRotate(tiltAngle - handAngle);
                    matrix.postScale(paintingScale, paintingScale);
                    matrix.postTranslate(handDistance, 0);
                    matrix.postRotate(handAngle);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                    canvasBase.drawBitmap(bitmapPainting, matrix, paintBase);


                    // The tilt phase runs backwards while the others run forward; as long as a
                    // step is under 360, one correction keeps each angle in range.
                    paintingAngle -= paintingAngleModifier;
                    if (paintingAngle >= 360f)
                        paintingAngle -= 360f;
                    else if (paintingAngle < 0f)
                        paintingAngle += 360f;

                    handAngle += handAngleModifier;
                    if (handAngle >= 360f)
                        handAngle -= 360f;
                    else if (handAngle < 0f)
                        handAngle += 360f;
                    handLengthAngle += handLengthAngleModifier;
                    if (handLengthAngle > 360f)
                        handLengthAngle -= 360f;
                    else if (handLengthAngle < 0f)
                        handLengthAngle += 360f;
                    scaleAngle += scaleModifier;
                    if (scaleAngle >= 360f)
                        scaleAngle -= 360f;
                    else if (scaleAngle < 0f)
                        scaleAngle += 360f;

                    // The square goes to the screen through baseMatrix, with the pause text on top
                    // when enabled.
                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
                    if (isPaused && showPaused)
                        canvas.drawText("P A U S E D", cw >> 1, ch >> 1, paintText);

                    canvas.restore();
                    // Any exception from posting is swallowed, so the frame timing below still
                    // runs.
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }

                    // Example: a 10 ms draw waits 23 ms, a 40 ms draw posts at once, and a
                    // negative measured time leaves the wait at 0.
                    long sleepTime = 0;
                    final long drawTime = SystemClock.elapsedRealtime() - drawStartTime;
                    if (drawTime >= 0) {
                        sleepTime = FRAME_TIME - drawTime;
                        if (sleepTime < 0)
                            sleepTime = 0;
                    }
                    // Only one frame stays queued, even if a touch or visibility change also
                    // posted draw().
                    handler.removeCallbacks(drawAnimation);
                    if (!isPaused)
                        handler.postDelayed(drawAnimation, sleepTime);
                }
            }
        }


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The holder and settings are ready before the first frame is posted.
            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            super.onVisibilityChanged(v);
            visible = v;
            // Becoming visible restarts the keep-alive period and the loop; hiding cancels pending
            // frames.
            if (v) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }
            else
                handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Reconfigures for the new surface and draws at once; draw() does nothing while
            // hidden.
            this.holder = holder;
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch restarts the keep-alive period and, if the loop had paused, the frames.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // userKeepAliveTime must be a valid index into KEEP_ALIVE_TIME, including the forever
            // value used in preview.
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        private float easeInOut(float t) {
            float ts = t * t;
            return  ts / ( 2.0f * (ts - t) + 1.0f);
        }
    }

    void d(String message) {
        Log.d(Constants.APP_TAG, "[FRSCO] " + message);
    }
}

/*
 * Live wallpaper that draws a background into a square off-screen bitmap, drops spinning rose
 * sprites across it, and scales that square onto the screen about 30 times a second. A fixed pool
 * of Rose objects is reused: draw() sometimes takes a free one and gives it a random size, spin
 * and speed, moves every busy rose each frame, and frees a rose once it leaves the square.
 * setConfiguration() reads the settings from shared preferences on creation, on surface change,
 * and from draw() whenever the global settings-changed time differs from the one last seen. Each
 * frame reposts itself on a Handler until the keep-alive period runs out, and a touch or becoming
 * visible restarts it.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniFallingRoses extends WallpaperService {
    /**
     * Default for the rose-count preference; through the formula in setConfiguration it gives a
     * 1-in-30 chance per frame that a rose starts.
     */
    static final int FALLING_ROSES_COUNT_DEFAULT = 2;


    @Override
    public Engine onCreateEngine() {
        return new FallingRosesEngine();
    }


    private class FallingRosesEngine extends Engine{
        static final int FRAME_TIME = 33; // 33 ms == 30 FPS
        /**
         * Size of the rose pool, so at most this many roses are falling at once; when all are
         * busy, no new rose starts.
         */
        static final int ROSE_MAX_COUNT = 30;
        /**
         * Fall speeds in base-bitmap pixels per frame at high resolution: a new rose moves 2 +
         * nextInt(8), i.e. 2 to 9 pixels; at low resolution both are halved, giving 1 +
         * nextInt(4), i.e. 1 to 4.
         */
        static final int ROSE_FALL_SPEED_MIN = 2;
        static final int ROSE_FALL_SPEED_RANDOM = 8;

        private SurfaceHolder holder;
        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        /**
         * Side of the square off-screen bitmap; all rose positions and speeds are measured in its
         * pixels.
         */
        private int baseLength;
        /**
         * Width of the horizontal band of the base square that shows on screen, where new roses
         * may start; draw() recomputes it when the canvas size changes.
         */
        private int roseFallWidth;
        private int roseFallStartX;
        /**
         * -1 forces draw() to build the base matrix and the band on the first frame and after each
         * reconfiguration.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private boolean visible;
        private boolean showPaused;
        /**
         * Index into Constants.KEEP_ALIVE_TIME, or the forever value, which turns pausing off.
         */
        private int userKeepAliveTime;
        /**
         * elapsedRealtime after which draw() stops posting new frames.
         */
        private long nextPauseTime;
        private long lastTimeSettingsUpdate;
        private Bitmap bitmapRose;
        private Bitmap bitmapBackground;
        private Bitmap bitmapBase;
        /**
         * Bound for random.nextInt in draw(); a rose starts only on frames where that call returns
         * 0.
         */
        private int roseFallProbability;
        private int roseLength;
        private int roseFallSpeedMin;
        private int roseFallSpeedRandom;
        private int roseHalfLength;
        private Canvas canvasBase;
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrix = new Matrix();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintRose = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Base length the pool was last scaled for; it starts at 0.
         */
        private int oldBaseLength;
        private final Rose[] roses = new Rose[ROSE_MAX_COUNT];
        /**
         * A single Runnable instance, so removeCallbacks finds and drops every pending frame.
         */
        private final Runnable drawAnimation = FallingRosesEngine.this::draw;
        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref = getApplicationContext().
                getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);

        /**
         * Marks every pooled rose free, makes decoded bitmaps mutable, and sets up the white,
         * centered pause text.
         */
        private FallingRosesEngine() {
            super();
            opt.inMutable = true;
            for (int i = 0; i < ROSE_MAX_COUNT; i++) {
                roses[i] = new Rose();
                roses[i].isAvailable = true;
            }
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }


        /**
         * Reloads all preference-dependent state; it allocates a new base bitmap and decodes both
         * images again, so it runs only on creation, surface change and a detected settings
         * change.
         */
        private void setConfiguration() {
            int resolution = pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT);
            final float scaleFactor;
            if (resolution == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
                opt.inSampleSize = 1;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
                scaleFactor = 1f;
            }
            else {
                // Sample size 2 decodes the images at half their side length, and scaleFactor
                // halves the fall speeds to go with it.
                opt.inSampleSize = 2;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
                scaleFactor = 0.5f;
            }

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapRose = BitmapFactory.decodeResource(resources, R.drawable.ani_falling_roses_rose, opt);
            roseLength = bitmapRose.getWidth();
            roseHalfLength = roseLength / 2;
            roseFallSpeedRandom = (int) (ROSE_FALL_SPEED_RANDOM * scaleFactor);
            roseFallSpeedMin = (int) (ROSE_FALL_SPEED_MIN * scaleFactor);
            roseFallWidth = baseLength;
            roseFallStartX = 0;

            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_falling_roses_background, opt);

            // Clearing the last canvas size makes the next draw() rebuild baseMatrix and the band
            // for the new baseLength.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
            paintBase.setFilterBitmap(smoothEdges);
            paintRose.setFilterBitmap(smoothEdges);

            int howManyRoses = pref.getInt("ani_falling_roses_count",
                    FALLING_ROSES_COUNT_DEFAULT);
            // With the default count 2 this is 50 - 20 = 30, so each frame has a 1-in-30 chance of
            // starting a rose; a count of 3 gives 20 and thus more roses.
            roseFallProbability = 50 - howManyRoses * 10;
            // rescale falling roses to the new base resolution
            final float ratio = (float) baseLength / oldBaseLength;
            // On the first call oldBaseLength is 0 and the ratio is infinite, but every rose is
            // still free then, so nothing is scaled. Later, a base twice the old one moves a rose
            // at (100, 40) to (200, 80), and the int fields truncate the products.
            for (int i = 0; i < ROSE_MAX_COUNT; i++)
                if (!roses[i].isAvailable) {
                    roses[i].posX *= ratio;
                    roses[i].posY *= ratio;
                    roses[i].fallSpeed *= ratio;
                    // A rose that now lies outside the new square goes back to the pool.
                    if (outOfCanvas(roses[i]))
                        roses[i].isAvailable = true;
                }
            oldBaseLength = baseLength;

            // The preview never pauses; otherwise the stored keep-alive index is used.
            userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER
                    : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
            showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED);
            // Must come after userKeepAliveTime is set, since getNextPauseTime indexes the table
            // with it.
            nextPauseTime = getNextPauseTime();

            // Records the settings timestamp, so draw() reloads only after a later change.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }


        /**
         * Renders one frame and posts itself again for the rest of the 33 ms slot, unless the
         * engine is hidden, the canvas cannot be locked or the keep-alive time has passed.
         */
        private void draw() {
            if (visible) {
                final long drawStartTime = SystemClock.elapsedRealtime();

                if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                    setConfiguration();

                // A paused frame is still drawn, with the pause text if enabled, but no next frame
                // is posted.
                boolean isPaused = userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER &&
                        SystemClock.elapsedRealtime() > nextPauseTime;

                final Canvas canvas;
                // Hardware-accelerated canvas on API 26 and later, software canvas before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    canvas = holder.lockHardwareCanvas();
                else
                    canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.save();

                    final int cw = canvas.getWidth();
                    final int ch = canvas.getHeight();
                    // Example: a 1080x1920 canvas and base side B give scale 1920/B, so the square
                    // covers 1920x1920 centered with its sides cropped; the visible band is
                    // 1080/1920 = 0.5625 B wide and starts at 0.21875 B.
                    if (cw != oldCanvasWidth || ch != oldCanvasHeight) {
                        final float scale = (float) Math.max(cw, ch) / baseLength;
                        roseFallWidth = cw < ch ? (int) ((float) cw / ch * baseLength) :
                                baseLength;
                        roseFallStartX = (baseLength - roseFallWidth) / 2;
                        oldCanvasWidth = cw;
                        oldCanvasHeight = ch;
                        // Moves the square's center to the origin, scales it, then moves it to the
                        // canvas center.
                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(scale, scale);
                        baseMatrix.postTranslate(cw >> 1, ch >> 1);

                        final int length = Math.max(cw, ch);
                        // Text size and shadow follow the larger canvas side, e.g. 38.4 px text on
                        // a 1920 px side.
                        paintText.setTextSize(0.02f * length);
                        paintText.setShadowLayer(0.002f * length, 0.0f, 0.0f, Color.BLACK);
                    }

                    // Each frame first redraws the background into the base bitmap, then the roses
                    // go on top.
                    canvasBase.drawBitmap(bitmapBackground, 0f, 0f, null);

                    // At most one rose starts per frame: the first free one in the pool, and none
                    // if all are busy.
                    if (random.nextInt(roseFallProbability) == 0)
                        for (Rose r : roses)
                            if (r.isAvailable) {
                                // Scale 0.25 to 0.75, x inside the visible band, y one rose length
                                // above the top so the rose enters from outside the square.
                                r.scale = random.nextFloat() * 0.5f + 0.25f;
                                r.posX = random.nextInt(roseFallWidth) + roseFallStartX;
                                r.posY = -roseLength;
                                r.rotation = random.nextInt(360);
                                // Retries until the spin is nonzero, giving -9..-1 or 1..9 degrees
                                // per frame.
                                do {
                                    r.rotationSpeed = random.nextInt(10) * plusMinus();
                                } while (r.rotationSpeed == 0);
                                r.fallSpeed = roseFallSpeedMin + random.nextInt(roseFallSpeedRandom);
                                r.isAvailable = false;
                                break;
                            }
                    for (Rose r : roses)
                        if (!r.isAvailable) {
                            // Centering the sprite on the origin makes rotation and scale act
                            // around its middle, so posX/posY is the rose's center in base pixels.
                            matrix.reset();
                            matrix.postTranslate(-roseHalfLength, -roseHalfLength);
                            matrix.postRotate(r.rotation);
                            matrix.postScale(r.scale, r.scale);
                            matrix.postTranslate(r.posX, r.posY);
                            canvasBase.drawBitmap(bitmapRose, matrix, paintRose);
                            r.rotation += r.rotationSpeed;
                            // The spin is under 10 degrees, so one correction keeps rotation in
                            // 0..359.
                            if (r.rotation < 0)
                                r.rotation += 360;
                            else if (r.rotation >= 360)
                                r.rotation -= 360;
                            r.posY += r.fallSpeed;
                            // Once the rose is half a rose length past the bottom edge, or outside
                            // sideways, it is freed for reuse.
                            if (outOfCanvas(r))
                                r.isAvailable = true;
                        }

                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
                    if (isPaused && showPaused)
                        canvas.drawText("P A U S E D", cw >> 1, ch >> 1, paintText);

                    canvas.restore();
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }

                    // Example: a draw taking 10 ms waits 23 ms, one taking 40 ms posts at once,
                    // and a negative measured time leaves the wait at 0.
                    long sleepTime = 0;
                    final long drawTime = SystemClock.elapsedRealtime() - drawStartTime;
                    if (drawTime >= 0) {
                        sleepTime = FRAME_TIME - drawTime;
                        if (sleepTime < 0)
                            sleepTime = 0;
                    }
                    // Dropping pending posts first keeps only one frame queued when draw() was
                    // also posted by a touch or visibility change.
                    handler.removeCallbacks(drawAnimation);
                    if (!isPaused)
                        handler.postDelayed(drawAnimation, sleepTime);
                }
            }
        }


        /**
         * A rose is inside while x lies in [-roseLength, baseLength] and y in [-roseLength,
         * baseLength + roseHalfLength]; a new rose at y = -roseLength therefore counts as inside.
         */
        private boolean outOfCanvas(Rose r) {
            return !(r.posX >= -roseLength && r.posX <= baseLength && r.posY >= -roseLength &&
                    r.posY <= baseLength + roseHalfLength);
        }


        private int plusMinus() {
            return random.nextBoolean() ? 1 : -1;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The holder and settings are ready before any frame is posted.
            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            super.onVisibilityChanged(v);
            visible = v;
            // Becoming visible restarts the keep-alive period and the frame loop; hiding cancels
            // pending frames.
            if (v) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }
            else
                handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Reconfiguring allocates new bitmaps and clears the saved canvas size, so the next
            // frame rebuilds the matrix for this surface; draw() does nothing while hidden.
            holder = surfaceHolder;
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            handler.removeCallbacks(drawAnimation);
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

        /**
         * Pooled sprite state in base-bitmap pixels; isAvailable true means free, and the other
         * fields are set when a rose is taken from the pool.
         */
        private class Rose {
            boolean isAvailable;
            float scale;
            int posX;
            int posY;
            int rotation;
            int rotationSpeed;
            int fallSpeed;
        }
    }
}

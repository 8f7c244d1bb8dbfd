/*
 * Renders an animated live wallpaper of a picture behind a fogged pane. Each frame, a blurred copy
 * of the picture is shown only where a white mask stays opaque: random mist dots fill the mask
 * back in, and sliding droplets clear lines through it, so the sharp picture shows along their
 * trails. setConfiguration reads the preferences and builds every bitmap, canvas and the droplet
 * pool, and must run before draw. draw reruns setConfiguration when the settings-changed timestamp
 * moves, then posts itself to the handler about every 33 ms. Visibility, touch and surface events
 * restart the loop and the keep-alive timer, and once that timer expires draw renders one last
 * frame and stops posting.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/** Animation - Rainy Day */
public class AniRainyDay extends WallpaperService {

	final static int RAINY_DAY_MIST_DEFAULT = 1;
	final static int RAINY_DAY_DROPLETS_DEFAULT = 1;

	@Override
	public Engine onCreateEngine() {
		return new RainyDayEngine();
	}

	private class RainyDayEngine extends Engine {

		final static int FRAME_TIME = 33;
		final static int FOG_RADIUS = 6;
		final static int DROPLET_MULTIPLIER = 10;
		final static int MIST_COUNT_MULTIPLIER = 100;
		final static int DROPLET_WIDTH_MIN = 12;
		final static int DROPLET_WIDTH_RANDOM = 12;
		final static int DROPLET_HEIGHT_SEED = 20;
		final static int DROPLET_STROKE_WIDTH = 20;
		final static int DROPLET_IDLE_MIN = 25;
		final static int DROPLET_IDLE_RANDOM_INIT = 100;
		final static int DROPLET_IDLE_DECREASER = 20;
		final static int DROPLET_STROKE_WIDTH_JITTER = 4;
		final static int DROPLET_JITTER_MAX = 5;

		private final Matrix matrix = new Matrix();
		private final Matrix baseMatrix = new Matrix();

		private boolean visible;
		private final Handler handler = new Handler();
		private final Resources resources = getResources();

		private int baseLength;

		private int oldCanvasWidth = -1;
		private int oldCanvasHeight = -1;

		/**
		 * Shared by every decode, so the inSampleSize chosen in setConfiguration shrinks all three
		 * drawables alike; inMutable is set in the constructor.
		 */
		private final BitmapFactory.Options opt = new BitmapFactory.Options();

		private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintWaterDrop = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintDroplet = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		PorterDuffXfermode cropMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

		private final Random random = new Random();

		int dropletStrokeWidth;

		private int dropletCount;

		private Canvas canvasBase, canvasMask, canvasTemp;

		private int dropWidth;
		private int dropStartX;

		private Bitmap bitmapDroplet, bitmapRose, bitmapRoseBlur;
		private Bitmap bitmapBase, bitmapTemp, bitmapMask, bitmapMaskEraser;

		private int mistCount;

		/**
		 * A fixed pool: a droplet with isAvailable true is free to be spawned again, and any other
		 * one is live and being drawn and moved.
		 */
		private Droplet[] droplets;

		private final Rect rectDropSource = new Rect();
		private final Rect rectDropTarget = new Rect();

		private int dropletJitterMax;
		private int dropletStrokeWidthJitter;
		private int mistRadius;
		private int dropletWidthMin;
		private int dropletWidthRandom;
		private int dropletHeightSeed;

		/**
		 * One Runnable instance is needed so that removeCallbacks can find and cancel earlier
		 * posts of the loop.
		 */
		private final Runnable drawAnimation = this::draw;

		private SurfaceHolder holder;

		private long lastTimeSettingsUpdate;

		private boolean showPaused;
		private int userKeepAliveTime;
		private long nextPauseTime;
		private final SharedPreferences pref;

		private RainyDayEngine() {
			pref = getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

			opt.inMutable = true;

			paintWaterDrop.setColor(Color.WHITE);
			paintWaterDrop.setStyle(Paint.Style.FILL);
			// DST_ATOP onto the empty eraser bitmap leaves the source alpha and colour, so the
			// circle drawn in setConfiguration comes out as an opaque white disc.
			paintWaterDrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			paintWaterDrop.setAlpha(255);

			paintDroplet.setStrokeCap(Paint.Cap.ROUND);
			paintDroplet.setStyle(Paint.Style.FILL);
			// CLEAR makes each droplet stroke wipe the mask to transparent, which lets the sharp
			// picture show through there.
			paintDroplet.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(220);
			paintText.setTextAlign(Paint.Align.CENTER);

			paintCrop.setXfermode(cropMode);
		}

		/**
		 * Low resolution decodes at half size and halves every pixel size: stroke 20 becomes 10,
		 * jitter 5 becomes 2 and mist radius 6 becomes 3.
		 */
		private void setConfiguration() {
			float resolution;
			if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
				resolution = 1.0f;
				opt.inSampleSize = 1;
				baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
			} else {
				resolution = 0.5f;
				opt.inSampleSize = 2;
				baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
			}

			// Resetting these to -1 makes the next draw rebuild baseMatrix, dropWidth and the text
			// size for the new baseLength.
			oldCanvasWidth = -1;
			oldCanvasHeight = -1;

			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);

			bitmapTemp = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasTemp = new Canvas(bitmapTemp);

			bitmapRoseBlur = BitmapFactory.decodeResource(resources, R.drawable.ani_rainy_day_background_blur, opt);
			bitmapRose = BitmapFactory.decodeResource(resources, R.drawable.ani_rainy_day_background, opt);

			bitmapMask = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			// Starts fully opaque, so the first frame is entirely fogged.
			bitmapMask.eraseColor(Color.WHITE);
			canvasMask = new Canvas(bitmapMask);

			bitmapDroplet = BitmapFactory.decodeResource(resources, R.drawable.ani_rainy_day_droplet, opt);
			rectDropSource.set(0, 0, bitmapDroplet.getWidth(), bitmapDroplet.getHeight());

			dropletStrokeWidth = (int) (DROPLET_STROKE_WIDTH * resolution);
			paintDroplet.setStrokeWidth(dropletStrokeWidth);

			final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
			paintBase.setFilterBitmap(smoothEdges);
			paintWaterDrop.setFilterBitmap(smoothEdges);
			paintDroplet.setFilterBitmap(smoothEdges);

			dropWidth = baseLength;
			dropStartX = 0;

			dropletWidthMin = (int) (DROPLET_WIDTH_MIN * resolution);
			dropletWidthRandom = (int) (DROPLET_WIDTH_RANDOM * resolution);
			dropletHeightSeed = (int) (DROPLET_HEIGHT_SEED * resolution);
			dropletStrokeWidthJitter = (int) (DROPLET_STROKE_WIDTH_JITTER * resolution);
			dropletJitterMax = (int) (DROPLET_JITTER_MAX * resolution);
			mistRadius = (int) (FOG_RADIUS * resolution);

			// The stored setting is offset by one, so a setting of 1 gives (1 + 1) * 10 = 20
			// droplets.
			dropletCount = (pref.getInt("ani_rainy_day_droplets", RAINY_DAY_DROPLETS_DEFAULT) + 1)
					* DROPLET_MULTIPLIER;
			droplets = new Droplet[dropletCount];
			for (int i = 0; i < dropletCount; i ++)
				droplets[i] = new Droplet();

			bitmapMaskEraser = Bitmap.createBitmap(mistRadius * 2, mistRadius * 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapMaskEraser);
			canvas.drawCircle(mistRadius, mistRadius, mistRadius, paintWaterDrop);

			// A setting of 0 gives no mist, so cleared trails then never fog over again.
			mistCount = pref.getInt("ani_rainy_day_mist", RAINY_DAY_MIST_DEFAULT)
					* MIST_COUNT_MULTIPLIER;

			userKeepAliveTime = isPreview() ?
					Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);

			showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED);
			// Must follow the userKeepAliveTime assignment, since getNextPauseTime indexes
			// KEEP_ALIVE_TIME with it.
			nextPauseTime = getNextPauseTime();

			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
		}

		private void draw() {
			if (!visible) return;

			final long timeStart = SystemClock.elapsedRealtime();

			if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
				setConfiguration();

			// Decided before drawing, so the frame that reaches the pause time is still painted,
			// possibly with the paused label, and only the repost is skipped.
			boolean doPause = (userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER)
					&& (SystemClock.elapsedRealtime() > nextPauseTime);

			final Canvas canvas = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
					holder.lockHardwareCanvas() : holder.lockCanvas();
			// Returning here schedules no further frame; the loop resumes on the next visibility,
			// touch or surface event.
			if (canvas == null) return;


			canvas.save();

			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();

			// For example, with a baseLength of 1000 and a 1080×1920 canvas, the scale is 1.92 and
			// the centred square covers 1920×1920. dropWidth is then 562 and dropStartX is 219, so
			// droplets spawn only inside the horizontal band that stays on screen.
			if ((canvasWidth != oldCanvasWidth) || (canvasHeight != oldCanvasHeight)) {
				float baseResize = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
				oldCanvasWidth = canvasWidth;
				oldCanvasHeight = canvasHeight;
				dropWidth = (int) ((float) canvasWidth / canvasHeight * baseLength);
				dropStartX = (baseLength - dropWidth) >> 1;
				baseMatrix.reset();
				baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
				baseMatrix.postScale(baseResize, baseResize);
				baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);

				int longest = Math.max(canvasWidth, canvasHeight);
				paintText.setTextSize(0.02f * longest);
				paintText.setShadowLayer(0.002f * longest, 0, 0, Color.BLACK);
			}


			canvasBase.drawBitmap(bitmapRose, 0, 0, null);

			// Each dot pastes the opaque eraser disc back onto the mask, re-fogging a random spot,
			// centred by the -mistRadius offset.
			for (int i = 0; i < mistCount; i++) {
				matrix.reset();
				matrix.postTranslate(-mistRadius + random.nextInt(baseLength), -mistRadius + random.nextInt(baseLength));
				canvasMask.drawBitmap(bitmapMaskEraser, matrix, paintBase);
			}

			// The break spawns at most one droplet per frame, at a random spot in the visible band
			// with a height of at least its width.
			for (Droplet droplet: droplets)
				if (droplet.isAvailable) {
					droplet.X = dropStartX + random.nextInt(dropWidth);
					droplet.Y = random.nextInt(baseLength);
					droplet.width = dropletWidthMin + random.nextInt(dropletWidthRandom);
					droplet.height = droplet.width + random.nextInt(dropletHeightSeed);
					droplet.idleCountdown = 0;
					droplet.idleRandomSeed = DROPLET_IDLE_RANDOM_INIT;
					droplet.isAvailable = false;
					break;
				}

			for (Droplet droplet: droplets)
				if (!droplet.isAvailable) {
					if (droplet.idleCountdown != 0)
						droplet.idleCountdown--;
					else {
						// Moves down 1 to height/2 pixels. One time in five there is no sideways
						// step, and otherwise it shifts by up to dropletJitterMax - 1 pixels
						// either way.
						int slideDownStep = random.nextInt(droplet.height / 2) + 1;
						int slideSideStep = (random.nextInt(5) == 0) ? 0 :
								random.nextInt(dropletJitterMax) * plusMinus();

						paintDroplet.setStrokeWidth(droplet.width +
								(random.nextInt(dropletStrokeWidthJitter) * plusMinus()));
						canvasMask.drawLine(droplet.X, droplet.Y,
								droplet.X + slideSideStep, droplet.Y + slideDownStep, paintDroplet);

						droplet.X += slideSideStep;
						droplet.Y += slideDownStep;

						// The bounds check uses baseLength inclusively, and a droplet past it
						// returns to the pool.
						if (outOfCanvas(droplet.X, droplet.Y))
							droplet.isAvailable = true;

						// One frame in eight, the droplet halts for 1 to idleRandomSeed frames.
						if (random.nextInt(8) == 0)
							droplet.idleCountdown = random.nextInt(droplet.idleRandomSeed) + 1;
					}
				}

			// Compares every pair of live droplets once by their bounding boxes. The one whose
			// bottom edge is lower survives, and ties go to j. The survivor grows by one pixel if
			// it has the larger area, or else takes the absorbed droplet's width and height.
			for (int i = 0; i < dropletCount; i++)
				for (int j = i + 1; j < dropletCount; j++)
					if (!droplets[i].isAvailable && !droplets[j].isAvailable) {
						int a_left = droplets[i].X;
						int a_top = droplets[i].Y;
						int a_right = droplets[i].X + droplets[i].width;
						int a_bottom = droplets[i].Y + droplets[i].height;
						int b_left = droplets[j].X;
						int b_top = droplets[j].Y;
						int b_right = droplets[j].X + droplets[j].width;
						int b_bottom = droplets[j].Y + droplets[j].height;

						rectCheckA.set(a_left, a_top, a_right, a_bottom);
						rectCheckB.set(b_left, b_top, b_right, b_bottom);
						if (rectCheckA.intersect(rectCheckB)) {
							final int areaA = droplets[i].width * droplets[i].height;
							final int areaB = droplets[j].width * droplets[j].height;

							if (droplets[i].Y + droplets[i].height > droplets[j].Y + droplets[j].height) {
								droplets[j].isAvailable = true;
								if (random.nextBoolean())
									droplets[i].idleCountdown = 0;
								if (areaA > areaB) {
									droplets[i].width++;
									droplets[i].height++;
								} else {
									droplets[i].width = droplets[j].width++;
									droplets[i].height = droplets[j].height++;
								}

								// Each merge shortens later pauses: a seed of 100 goes to 80, 60,
								// 40 and then 20, where it stops because 20 is not above 25.
								if (droplets[i].idleRandomSeed > DROPLET_IDLE_MIN)
									droplets[i].idleRandomSeed -= DROPLET_IDLE_DECREASER;
							} else {
								droplets[i].isAvailable = true;
								if (random.nextBoolean())
									droplets[j].idleCountdown = 0;
								if (areaB > areaA) {
									droplets[j].width++;
									droplets[j].height++;
								} else {
									droplets[j].width = droplets[i].width++;
									droplets[j].height = droplets[i].height++;
								}

								if (droplets[j].idleRandomSeed > DROPLET_IDLE_MIN)
									droplets[j].idleRandomSeed -= DROPLET_IDLE_DECREASER;
							}
						}
					}

			// DST_IN keeps the blurred picture only where the mask is opaque, and the result is
			// laid over the sharp picture already in bitmapBase.
			canvasTemp.drawBitmap(bitmapRoseBlur, 0, 0, null);
			canvasTemp.drawBitmap(bitmapMask, 0, 0, paintCrop);
			canvasBase.drawBitmap(bitmapTemp, 0, 0, null);

			for (Droplet d: droplets)
				if (!d.isAvailable) {
					int a = d.X, b = d.Y, w = d.width, h = d.height;
					// The sprite spans from half a width left of X to a full width right of it,
					// and from Y down to Y + height.
					rectDropTarget.set(a - (w >> 1), b, a + w, b + h);
					canvasBase.drawBitmap(bitmapDroplet, rectDropSource, rectDropTarget, null);
				}

			canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

			if (doPause && showPaused)
				canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);


			canvas.restore();
			try {
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception ignored) { }


			// Frame re-cycling
			long frameTime = SystemClock.elapsedRealtime() - timeStart;
			// The delay is 33 ms minus the time this frame took: 12 ms of work gives a 21 ms wait,
			// and 40 ms gives 0.
			if (frameTime >= 0)
				frameTime = FRAME_TIME - frameTime;
			frameTime = (frameTime < 0) ? 0 : frameTime;

			// Clears pending posts first, so a direct call from onSurfaceChanged or an extra post
			// from a touch cannot start a second loop.
			handler.removeCallbacks(drawAnimation);
			if (!doPause)
				handler.postDelayed(drawAnimation, frameTime);
		}

		private boolean outOfCanvas(int x, int y) {
			return ((x < 0) || (x > baseLength)) || ((y < 0) || (y > baseLength));
		}

		private int plusMinus() {
			return random.nextBoolean() ? 1 : -1;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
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
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			if (visible) {
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			} else
				handler.removeCallbacks(drawAnimation);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The holder must be stored before draw, because draw locks its canvas.
			this.holder = holder;
			setConfiguration();
			draw();
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// A touch restarts the keep-alive timer and resumes a paused loop.
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
		}

		private long getNextPauseTime() {
			return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
		}

		private final Rect rectCheckA = new Rect();
		private final Rect rectCheckB = new Rect();

		private class Droplet {

			int X;
			int Y;
			boolean isAvailable;
			int idleCountdown;
			int width;
			int height;
			int idleRandomSeed;

			Droplet() {
				isAvailable = true;
			}
		}
	}
}

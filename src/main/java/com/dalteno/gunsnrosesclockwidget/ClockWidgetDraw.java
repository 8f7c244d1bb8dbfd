package com.dalteno.gunsnrosesclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Class, that provides functionality for clock widget drawing
class ClockWidgetDraw extends BitmapFactory {

    // ----------------------------------------------------------- Variables

    // define RenderScript and ScriptIntrinsicBlur to make fast gaussian blur for shadows
    private final RenderScript renderScript;
    /**
     * Created once for U8_4 elements, which match the ARGB_8888 bitmaps handed to bitmapBlur; the
     * same instance blurs both the face shadow and the hands shadow in each draw() call.
     */
    private final ScriptIntrinsicBlur scriptIntrinsicBlur;

    // Matrix for hand rotation, calculated according to current time
    private final Matrix matrix;

    // BitmapFactory.Options for applying to all bitmaps from resources
    // (allows to edit bitmaps, that have been loaded by decodeResource)
    private final BitmapFactory.Options opt;

    // resources for getting bitmaps, strings etc.
    private final Resources resources;

    // shared preferences storage
    private final SharedPreferences pref;

    // calendar instance, set to current date and time
    private final Calendar calendar;

    // bitmap for widget itself
    private Bitmap bitmapResult = null;
    // bitmaps for hour and minute hands
    private Bitmap bitmapHandHour = null, bitmapHandMinute = null;
    // bitmap for hands only
    private Bitmap bitmapHands = null;

    // canvases for hour and minute hand bitmaps
    private Canvas canvasHandHour, canvasHandMinute;

    // locale for SimpleDateFormat
    private final Locale locale;

    // Paint for hands
    private final Paint paintHand = new Paint(Paint.ANTI_ALIAS_FLAG),
            // Paint for date
            paintDate = new Paint(Paint.ANTI_ALIAS_FLAG),
            // paint for shadow
            paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Regions for 'bitmapHandHour' and 'bitmapHandMinute' position on canvas
    private final Rect rectSource = new Rect(), rectTarget = new Rect();

    // ----------------------------------------------------------- Constructor

    // constructor
    ClockWidgetDraw(Context ctx) {
        // get resources
        resources = ctx.getResources();
        // get shared preferences
        pref = ctx.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // create calendar instance
        calendar = Calendar.getInstance();
        // get current locale
        Configuration conf = resources.getConfiguration();
        // get API version
        int sdkVersion = Build.VERSION.SDK_INT;
        // check API version
        if (sdkVersion >= Build.VERSION_CODES.N) {
            // for API >= 24 get current locale from 'locales'
            locale = conf.getLocales().get(0);
        } else {
            // for API < 24 get current locale from 'locale', which is deprecated
            locale = conf.locale;
        }
        // set date font
        paintDate.setTypeface(ResourcesCompat.getFont(ctx, R.font.corvinus_skyline_icg));
        // set Paint for filtering Bitmap
        paintDate.setFilterBitmap(true);
        // set Paint for date text align
        paintDate.setTextAlign(Paint.Align.CENTER);
        // create RenderScript
        renderScript = RenderScript.create(ctx);
        // create ScriptIntrinsicBlur
        scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // create matrix
        matrix = new Matrix();
        // create BitmapFactory.Options
        opt = new BitmapFactory.Options();
        // set mutable bitmaps to flag (to allow bitmap editing)
        opt.inMutable = true;
        // set Paint for filtering Bitmap
        paintHand.setFilterBitmap(true);
        // set transparency for shadow
        paintShadow.setAlpha(128);
    }

    // ----------------------------------------------------------- Bitmap create methods

    // drawing of clock
    // returns bitmap, that contains whole widget with hands, face, shadow and date
    Bitmap draw() {
        // get if need to draw shadow
        boolean useShadow = pref.getBoolean("clock_shadow", Constants.CLOCK_SHADOW_DEFAULT);
        // get need to show date
        boolean showDate = pref.getBoolean("clock_date_show", Constants.CLOCK_DATE_SHOW_DEFAULT);
        // set calendar to current date and time
        calendar.setTime(new Date());
        // get current hour
        final int hour = calendar.get(Calendar.HOUR);
        // get current minute
        final int minute = calendar.get(Calendar.MINUTE);
        // clock face style
        int face = pref.getInt("clock_face", Constants.CLOCK_FACE_DEFAULT);
        // get glass color for 'Face Glass' type
        int faceGlassColor = pref.getInt("clock_face_glass_color", Constants.CLOCK_FACE_GLASS_COLOR_DEFAULT);
        // get hands style
        int hands = pref.getInt("clock_hands", Constants.CLOCK_HANDS_DEFAULT);
        // get hands color
        int handsColor = pref.getInt("clock_hands_color", Constants.CLOCK_HANDS_COLOR_DEFAULT);
        // get date order
        int dateOrder = pref.getInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DEFAULT);
        // get day of week (List 0, 1, 2)
        int dayOfWeek = pref.getInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_DEFAULT);
        // get month (List 0, 1)
        int month = pref.getInt("clock_date_month", Constants.CLOCK_DATE_MONTH_DEFAULT);
        // get year (List 0, 1, 2)
        int year = pref.getInt("clock_date_year", Constants.CLOCK_DATE_YEAR_DEFAULT);
        // get font scale (List 0, 1, 2, 3, 4)
        int fontScale = pref.getInt("clock_date_font_scale", Constants.CLOCK_DATE_FONT_SCALE_DEFAULT);
        // get date color
        int fontColor = pref.getInt("clock_date_color", Constants.CLOCK_DATE_COLOR_DEFAULT);
        // get Clock size, from source
        final int width = 600, height = 600;
        // left, top - space for shadow, only if 'useShadow is on
        final int left = 0, top = useShadow ? 8 : 0;
        // get height of date view
        final int dateHeight = showDate ? 100 : 0;
        // create bitmap for widget
        bitmapResult = Bitmap.createBitmap(width + left, height + top + dateHeight, Bitmap.Config.ARGB_8888);
        // create canvas for widget bitmapResult
        Canvas canvasResult = new Canvas(bitmapResult);
        // check if bitmapHands created already
        if (bitmapHands == null) {
            // create bitmapHands
            bitmapHands = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // create canvas for widget bitmapHands
        Canvas canvasHands = new Canvas(bitmapHands);
        // create face bitmap
        Bitmap bitmapFace = BitmapFactory.decodeResource(resources, getFaceResource(face), opt);
        // check face style
        if (face == 11) {
            // set face glass color
            bitmapFace = bitmapToColor(bitmapFace, faceGlassColor);
        }
        // check if need to add shadow
        if (useShadow) {
            // get blurred shadow
            Bitmap shadow = bitmapBlur(bitmapToColor(bitmapFace, Color.BLACK));
            // create face bitmap with shadow
            Bitmap faceShadow = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_8888);
            // create canvas for face bitmap
            Canvas canvasFace = new Canvas(faceShadow);
            // add blurred shadow
            canvasFace.drawBitmap(shadow, left, top, paintShadow);
            // add face
            canvasFace.drawBitmap(bitmapFace, 0, 0, null);
            // set face bitmap
            bitmapFace = faceShadow;
        }
        // create source bitmap (to separate hour and minute hands)
        Bitmap bitmap = BitmapFactory.decodeResource(resources, getHandsResource(hands), opt);
        // color the hands bitmap
        bitmap = bitmapToColor(bitmap, handsColor);
        // check if bitmapHandHour created already or need to recreate
        if (bitmapHandHour == null) {
            // create bitmapHandHour. each hand image on hands_N_M has height 360 and width 60
            bitmapHandHour = Bitmap.createBitmap(60, 360, Bitmap.Config.ARGB_8888);
            // create canvas for hour hand
            canvasHandHour = new Canvas(bitmapHandHour);
        }
        // check if bitmapHandMinute created already or need to recreate
        if (bitmapHandMinute == null) {
            // create bitmapHandMinute. each hand image on hands_N_M has height 360 and width 60
            bitmapHandMinute = Bitmap.createBitmap(60, 360, Bitmap.Config.ARGB_8888);
            // create canvas for minute hand
            canvasHandMinute = new Canvas(bitmapHandMinute);
        }
        // clear hour hand bitmap
        bitmapHandHour.eraseColor(Color.TRANSPARENT);
        // set source rectangle for hour hand
        // image hands_N_M has height 360 and width 120, so hour hand located in 0,0 - 60,360
        rectSource.set(0, 0, 60, 360);
        // set target rectangle for hour hand
        rectTarget.set(0, 0, bitmapHandHour.getWidth(), bitmapHandHour.getHeight());
        // draw hour hand on bitmap
        canvasHandHour.drawBitmap(bitmap, rectSource, rectTarget, null);
        // clear minute hand bitmap
        bitmapHandMinute.eraseColor(Color.TRANSPARENT);
        // set source rectangle for minute hand
        // image hands_N_M has height 360 and width 120, so minute hand located in 60,0 - 120,360
        rectSource.set(60, 0, 120, 360);
        // set target rectangle for minute hand
        rectTarget.set(0, 0, bitmapHandMinute.getWidth(), bitmapHandMinute.getHeight());
        // draw minute hand on bitmap
        canvasHandMinute.drawBitmap(bitmap, rectSource, rectTarget, null);
        // clear bitmap
        bitmapResult.eraseColor(Color.TRANSPARENT);
        // add face to canvas
        canvasResult.drawBitmap(bitmapFace, 0, 0, null);
        // clear bitmap for hands only
        bitmapHands.eraseColor(Color.TRANSPARENT);
        // reset matrix before positioning hour hand
        matrix.reset();
        // move pivot point of hand to origin before rotating
        matrix.postTranslate(-(float) bitmapHandHour.getWidth() / 2, -(float) height / 2);
        // set rotation angles to bitmap according to current time
        // hour hand has 12 positions in one circle, so (30 * 12 = 360)
        matrix.postRotate(hour * (360 / 12) + ((float) minute / 60) * (360 / 12));
        // move bitmap to center at canvas
        matrix.postTranslate((float) width / 2, (float) height / 2);
        // and finally drawing hour hand
        canvasHands.drawBitmap(bitmapHandHour, matrix, paintHand);
        // reset matrix before positioning minute hand
        matrix.reset();
        // move pivot point of hand to origin before rotating
        matrix.postTranslate(-(float) bitmapHandMinute.getWidth() / 2, -(float) height / 2);
        // set rotation angles to bitmap according to current time
        // minute hand has 60 positions in one circle, so (360 / 60 = 6)
        matrix.postRotate(minute * (360 / 60));
        // move bitmap to center at canvas
        matrix.postTranslate((float) width / 2, (float) height / 2);
        // and finally drawing minute hand
        canvasHands.drawBitmap(bitmapHandMinute, matrix, paintHand);
        // check if need to add shadow
        if (useShadow) {
            // get blurred shadow
            Bitmap shadow = bitmapToColor(bitmapBlur(bitmapHands), Color.BLACK);
            // draw blurred shadow on clock
            canvasResult.drawBitmap(shadow, left, top, paintShadow);
        }
        // add hands to canvas
        canvasResult.drawBitmap(bitmapHands, 0, 0, null);
        // check needs to show date
        if (showDate) {
            // create empty string for year and month format
            String strYear = "", strMonth;
            // check year format
            if (year == Constants.CLOCK_DATE_YEAR_OFF) {
                // year format is off
                strYear = "";
            } else if (year == Constants.CLOCK_DATE_YEAR_SHORT) {
                // year format is 'short'
                strYear = "''yy";
            } else {
                // year format is 'long'
                strYear = "yyyy";
            }
            // check month format
            if (month == Constants.CLOCK_DATE_MONTH_SHORT) {
                // month format is 'short'
                strMonth = "MMM";
            } else {
                // month format is 'long'
                strMonth = "MMMM";
            }
            // create empty string for day of week format
            String strDayOfWeek = "";
            // check day of week format
            if (dayOfWeek == Constants.CLOCK_DATE_DAY_OF_WEEK_OFF) {
                // day of week format is off
                strDayOfWeek = "";
            } else if (dayOfWeek == Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT) {
                // day of week format is 'short'
                strDayOfWeek = "EEE";
            } else {
                // day of week format is 'long'
                strDayOfWeek = "EEEE";
            }
            // date string
            String dateFormat;
            // check date order
            if (dateOrder == Constants.CLOCK_DATE_ORDER_MDY) {
                // month, day, year
                dateFormat = strDayOfWeek + (strDayOfWeek.isEmpty() ? "" : ", ") + strMonth + " " + "d" + (strYear.isEmpty() ? "" : ", ") + strYear;
                // Commas are added only next to parts that are present, e.g. "EEEE, MMM d, ''yy",
                // or "MMM d" with the week day and year off.
                dateFormat = dateFormat.trim();
            } else if (dateOrder == Constants.CLOCK_DATE_ORDER_YMD) {
                // year, month, day
                dateFormat = strDayOfWeek + (strDayOfWeek.isEmpty() ? "" : ", ") + strYear + " " + strMonth + " " + "d";
                // With both the week day and the year off, the pattern starts with a space, e.g. "
                // MMM d", and trim removes it.
                dateFormat = dateFormat.trim();
            } else {
                // day, month, year
                dateFormat = strDayOfWeek + (strDayOfWeek.isEmpty() ? "" : ", ") + "d" + " " + strMonth + " " + strYear;
                // This is the default order. With the defaults (long week day, short month, short
                // year) the pattern is "EEEE, d MMM ''yy". In SimpleDateFormat, '' prints a
                // literal apostrophe before the two-digit year. With the year off, trim drops the
                // trailing space.
                dateFormat = dateFormat.trim();
            }
            // get formatted date string
            String date = new SimpleDateFormat(dateFormat, locale).format(new Date());
            // get maximum width for a date text (30 px margin at each side)
            int maxWidth = bitmapResult.getWidth() - 30 * 2;
            // get font scale
            float scale = 1f - (4 - fontScale) * 0.1f;
            // rectangle for date text bounds
            Rect rect = new Rect();
            // run cycle while date string bounds less than maximum width
            int n = 4;
            // Size grows one pixel at a time from 4 until the text is at least maxWidth wide, or n
            // reaches 100. maxWidth is 600 - 2 * 30 = 540, since the result bitmap is 600 wide. On
            // exit n is one above the last measured size. For example, if the text first reaches
            // 540 at size 40, then n is 41, and fontScale 2 gives a final size of 41 * 0.8 = 32.8.
            do {
                // increase n, limited to break the cycle if text won't fit maxWidth
                n++;
                // set (n - 1) to text size
                paintDate.setTextSize(n - 1);
                // get bounds
                paintDate.getTextBounds(date, 0, date.length(), rect);
            } while (rect.width() < maxWidth && n < 100);
            // set final text size
            paintDate.setTextSize(n * scale);
            // set color
            paintDate.setColor(fontColor);
            // check if need to show shadow
            if (useShadow) {
                // set shadow
                paintDate.setShadowLayer(10, 5, 5, Color.BLACK);
            } else {
                // remove shadow
                paintDate.setShadowLayer(0, 0, 0, 0);
            }
            // and finally draw date, 30 px above the bottom
            canvasResult.drawText(date, (float) bitmapResult.getWidth() / 2, bitmapResult.getHeight() - 30, paintDate);
        }
        // return clock with ready to use bitmap
        return bitmapResult;
    }

    // add color to bitmap
    private Bitmap bitmapToColor(Bitmap src, int color) {
        // create result bitmap
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // prepare canvas for drawing
        Canvas canvas = new Canvas(result);
        // fill image with color
        result.eraseColor(color);
        // new antialised Paint with mode DST_IN
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the color fill only where src has alpha, scaled by that alpha, so the
        // result has src's shape in one flat color. The fill must come before this draw. With
        // Color.BLACK this turns the face or hands into a silhouette for the shadow.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // keep the color only where the source is opaque
        canvas.drawBitmap(src, 0, 0, paint);
        // return colored image
        return result;
    }

    // blur bitmap
    private Bitmap bitmapBlur(Bitmap src) {
        // create new bitmap using createBitmap(source bitmap)
        Bitmap result = Bitmap.createBitmap(src);
        // create allocations for both bitmaps
        Allocation input = Allocation.createFromBitmap(renderScript, src);
        // Input and output are separate allocations, so the blur reads the original pixels while
        // it writes. The radius set below is 50 * 0.4 = 20, which is inside the 0 to 25 range
        // ScriptIntrinsicBlur accepts. The output keeps the source size, so blur that spreads past
        // the edges is cut off.
        Allocation output = Allocation.createFromBitmap(renderScript, result);
        // set radius for blur
        scriptIntrinsicBlur.setRadius(50 * 0.4f);
        // set input
        scriptIntrinsicBlur.setInput(input);
        // blur bitmap
        scriptIntrinsicBlur.forEach(output);
        // copy blurred bitmap to output
        output.copyTo(result);
        // release the native memory of both allocations
        input.destroy();
        output.destroy();
        // return blurred bitmap
        return result;
    }

    // ----------------------------------------------------------- selected item to resource methods

    // get drawable resource for face by set preference value
    private int getFaceResource(int src) {
        // Values are two-digit codes: the first digit is the style, the second the position inside
        // it. Any code not listed falls back to face_glass. draw() tints only when face == 11, so
        // an unknown code shows the glass face without its glass color.
        switch (src) {
            case 12:
                return R.drawable.face_flat;
            case 13:
                return R.drawable.face_gold;
            case 14:
                return R.drawable.face_silver;
            case 21:
                return R.drawable.face_skull;
            case 22:
                return R.drawable.face_vinyl;
            case 23:
                return R.drawable.face_illusion;
            case 11:
            default:
                return R.drawable.face_glass;
        }
    }

    // get drawable resource for hands by set preference value
    // hand style has 2 numbers: first number is style, second is position inside style
    private int getHandsResource(int src) {
        // Each hands resource is one 120x360 strip. draw() takes the hour hand from the left 60 px
        // and the minute hand from the right 60 px, so every image here must keep that layout.
        // Unknown codes fall back to hands_1_1.
        switch (src) {
            case 12:
                return R.drawable.hands_1_2;
            case 13:
                return R.drawable.hands_1_3;
            case 14:
                return R.drawable.hands_1_4;
            case 21:
                return R.drawable.hands_2_1;
            case 22:
                return R.drawable.hands_2_2;
            case 23:
                return R.drawable.hands_2_3;
            case 24:
                return R.drawable.hands_2_4;
            case 11:
            default:
                return R.drawable.hands_1_1;
        }
    }

}

package com.dalteno.gunsnrosesclockwidget;

// Constants used in all app classes
public class Constants {

    // ----------------------------------------------------------- Advertising

    // show ad
    static final boolean AD_SHOW = true;

    // try to show ad after delay
    static final int AD_LOAD_ATTEMPT_DELAY = 45000; // milliseconds

    // number of attempts to show ad
    static final int AD_LOAD_ATTEMPT_LIMIT = 10;

    // AdMob INTERSTITIAL ID
    static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    // show ad on splash screen
    static final boolean AD_SHOW_SPLASH = true;

    // AdMob NATIVE ID
    static final String NATIVE_ID = "YOUR_NATIVE_AD_UNIT_ID";

    // test devices
    static final String TEST_DEVICE_LGG3 = "YOUR_TEST_DEVICE_ID_1";
    static final String TEST_DEVICE_SGJ7PRO = "YOUR_TEST_DEVICE_ID_2";

    // ----------------------------------------------------------- App

    // Tag for logs
    static final String APP_TAG = "GCW";

    // app preferences
    static final String PREFERENCES_NAME = "gunsnrosesclockwidget_v3.5";

    // ----------------------------------------------------------- Live wallpaper

    // request code for setting live wallpaper
    static final int REQUEST_CODE_SET_LIVE_WALLPAPER = 202;

    // ----------------------------------------------------------- Access

    // uniq code for permission request
    static final int PERMISSION_REQUEST_READ_WALLPAPER = 12345;

    // uniq code for pending intent to open activity
    static final int REQUEST_CODE_INTENT_OPEN_ACTIVITY = 101010;

    // uniq code for pending intent to activate alarm
    static final int REQUEST_CODE_INTENT_ALARM = 123123;

    // ----------------------------------------------------------- Clock Widget

    // clock face and hands values are numbers xy, where x is style and y is position inside style

    // default clock face
    static final int CLOCK_FACE_DEFAULT = 12;


    // default glass color for 'Face Glass' type
    static final int CLOCK_FACE_GLASS_COLOR_DEFAULT = -1;


    // default clock hands
    static final int CLOCK_HANDS_DEFAULT = 11;


    // default color for clock hands
    static final int CLOCK_HANDS_COLOR_DEFAULT = -1;


    // add shadow to clock face and hands
    static final boolean CLOCK_SHADOW_DEFAULT = true;


    // show date (boolean)
    static final boolean CLOCK_DATE_SHOW_DEFAULT = true;


    // date font scaling (List)
    static final int CLOCK_DATE_FONT_SCALE_DEFAULT = 4;


    // default date color
    static final int CLOCK_DATE_COLOR_DEFAULT = -1;


    // date order (List)
    static final int CLOCK_DATE_ORDER_DMY = 0;
    /**
     * These are stored as preference ints. draw() treats any value other than MDY and YMD as DMY.
     */
    static final int CLOCK_DATE_ORDER_MDY = 1;
    static final int CLOCK_DATE_ORDER_YMD = 2;
    static final int CLOCK_DATE_ORDER_DEFAULT = CLOCK_DATE_ORDER_DMY;


    // date day of week (List)
    static final int CLOCK_DATE_DAY_OF_WEEK_OFF = 0;
    /**
     * draw() gives the full week day name for any value other than OFF and SHORT.
     */
    static final int CLOCK_DATE_DAY_OF_WEEK_SHORT = 1;
    static final int CLOCK_DATE_DAY_OF_WEEK_LONG = 2;
    static final int CLOCK_DATE_DAY_OF_WEEK_DEFAULT = CLOCK_DATE_DAY_OF_WEEK_LONG;


    // date month (List)
    static final int CLOCK_DATE_MONTH_SHORT = 0;
    /**
     * draw() gives the full month name for any value other than SHORT.
     */
    static final int CLOCK_DATE_MONTH_LONG = 1;
    static final int CLOCK_DATE_MONTH_DEFAULT = CLOCK_DATE_MONTH_SHORT;


    // date year (List)
    static final int CLOCK_DATE_YEAR_OFF = 0;
    /**
     * draw() gives the four-digit year for any value other than OFF and SHORT.
     */
    static final int CLOCK_DATE_YEAR_SHORT = 1;
    static final int CLOCK_DATE_YEAR_LONG = 2;
    /**
     * SHORT maps to the pattern ''yy, which prints an apostrophe followed by two digits.
     */
    static final int CLOCK_DATE_YEAR_DEFAULT = CLOCK_DATE_YEAR_SHORT;


    // tap action (List) shared with Clock Widget
    static final int CLOCK_TAP_ACTION_NONE = 0;
    /**
     * ClockWidgetReceiver treats any value other than NONE and APP the same as ALARM.
     */
    static final int CLOCK_TAP_ACTION_APP = 1;
    static final int CLOCK_TAP_ACTION_ALARM = 2;
    static final int CLOCK_TAP_ACTION_DEFAULT = CLOCK_TAP_ACTION_APP;


    // ----------------------------------------------------------- Animated Wallpaper

    // animated wallpaper keep alive interval VALUES
    static final int ANI_KEEP_ALIVE_10_SECONDS = 0;
    /**
     * These are indexes into KEEP_ALIVE_TIME, so their order must match the array's.
     */
    static final int ANI_KEEP_ALIVE_30_SECONDS = 1;
    static final int ANI_KEEP_ALIVE_1_MINUTE = 2;
    static final int ANI_KEEP_ALIVE_5_MINUTES = 3;
    /**
     * Values are in milliseconds, e.g. index 3 is 5 * 60 * 1000 = 300,000. Index 4 is
     * ANI_GLOBAL_KEEP_ALIVE_FOREVER and holds 0.
     */
    static final int[] KEEP_ALIVE_TIME =
            {10 * 1000,
                    30 * 1000,
                    60 * 1000,
                    5 * 60 * 1000,
                    0
            };
    // animated wallpaper keep alive interval default value
    static final int ANI_GLOBAL_KEEP_ALIVE_DEFAULT = ANI_KEEP_ALIVE_1_MINUTE;
    // animated wallpaper keep alive interval Forever value
    static final int ANI_GLOBAL_KEEP_ALIVE_FOREVER = 4;


    // smooth edges default
    static final boolean ANI_GLOBAL_SMOOTH_EDGES_DEFAULT = true;


    // time, when live wallpaper settings changed
    // get
    static long getTimeLiveWallpaperSettingsChanged() {
        // Returns -1 until LiveWallpaperSettingsChanged has run; after that, the value is epoch
        // time in seconds.
        return timeLiveWallpaperSettingsChanged;
    }

    // variable, in seconds
    private static long timeLiveWallpaperSettingsChanged = -1;

    // set time when live wallpaper settings have been changed
    static void LiveWallpaperSettingsChanged() {
        // Stored in whole seconds, e.g. 12,345 ms becomes 12, so callers comparing it must use
        // seconds too.
        timeLiveWallpaperSettingsChanged = System.currentTimeMillis() / 1000;
    }

    // animated wallpaper settings
    // check if need to show when paused
    static final boolean ANI_GLOBAL_SHOW_PAUSED = true;

    // resolution values (List)
    static final int ANI_GLOBAL_RESOLUTION_0 = 640;
    static final int ANI_GLOBAL_RESOLUTION_1 = 1280;

    // resolution low and high value
    static final int ANI_GLOBAL_RESOLUTION_LOW = 0;
    static final int ANI_GLOBAL_RESOLUTION_HIGH = 1;

    // resolution default
    static final int ANI_GLOBAL_RESOLUTION_DEFAULT = ANI_GLOBAL_RESOLUTION_LOW;

    // ----------------------------------------------------------- Display

    // display width
    static int displayWidth = 0;
    // display height
    static int displayHeight = 0;

}

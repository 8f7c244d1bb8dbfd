/*
 * Settings screen for the clock home-screen widget. Each control writes one key to the app's
 * shared preferences. It then either redraws every control from the stored values through
 * updateUI, or only asks the host activity to refresh its preview and sets a "clock_update_now"
 * flag through updateClocks. onAttach must run first, because it supplies the context and
 * preferences that onCreateView and the listeners use. onCreateView wires the controls, loads a
 * native ad into a template view and sets inflatedUI. onViewCreated then starts a check that
 * repeats every few seconds and shows a banner while no widget instance is placed.
 */
package com.dalteno.gunsnrosesclockwidget;

import static android.os.Build.VERSION.SDK_INT;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * The activity keeps this fragment as its listener, so when a colour is picked it can call
 * remotelyUpdateColorSwatches.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockColorPickerDoneListener {

    /**
     * Assigned in onAttach and used for preferences, drawables, toasts and the widget
     * ComponentName, so no listener may run before attach.
     */
    private Context context;
    private PackageManager packageManager;
    private AppWidgetManager appWidgetManager;
    /**
     * Every control stores its setting here under a fixed string key such as "clock_face", and
     * updateUI reads those same keys back with defaults from Constants.
     */
    private SharedPreferences pref;
    private final Handler handlerAppWidgetCheck = new Handler();  // Checks whether the widget was already added to home screen.
    /**
     * Shown only while widgetExist finds no placed widget. On Android O and later, tapping it asks
     * the launcher to pin one.
     */
    private LinearLayout containerNoAppWidget;
    private ActivityMain activityMain;
    private NativeAd nativeAd;  // The native ad shown on this view, destroyed with the view.

    private CheckableImageView checkableFace11;
    private CheckableImageView checkableFace12;
    private CheckableImageView checkableFace13;
    private CheckableImageView checkableFace14;
    private CheckableImageView checkableFace21;
    private CheckableImageView checkableFace22;
    private CheckableImageView checkableFace23;
    private TextView textViewFaceGlassColor;

    private CheckableImageView checkableHands11;
    private CheckableImageView checkableHands12;
    private CheckableImageView checkableHands13;
    private CheckableImageView checkableHands14;
    private CheckableImageView checkableHands21;
    private CheckableImageView checkableHands22;
    private CheckableImageView checkableHands23;
    private CheckableImageView checkableHands24;
    private TextView textViewHandsColor;

    private SwitchCompat switchDate;
    private LinearLayout containerDate;
    private TextView textViewDateColor;
    private RadioButton radioButtonDateOrderDMY;
    private RadioButton radioButtonDateOrderMDY;
    private RadioButton radioButtonDateOrderYMD;
    private RadioButton radioButtonDateDayOfWeekShort;
    private RadioButton radioButtonDateDayOfWeekLong;
    private RadioButton radioButtonDateDayOfWeekOff;
    private RadioButton radioButtonDateMonthLong;
    private RadioButton radioButtonDateMonthShort;
    private RadioButton radioButtonDateYearShort;
    private RadioButton radioButtonDateYearLong;
    private RadioButton radioButtonDateYearOff;
    private SeekBar seekBarDateFontScale;

    private SwitchCompat switchShadow;

    private RadioButton radioButtonTapNone;
    private RadioButton radioButtonTapApp;
    private RadioButton radioButtonTapAlarm;
    /**
     * Set in onCreateView to whether any activity answers AlarmClock.ACTION_SHOW_ALARMS. It stays
     * false before KitKat, and updateUI uses it to reset a stored alarm tap action.
     */
    private boolean isAbleOpenAlarms = false;

    /**
     * updateUI dereferences every view field, so it does nothing until this flag is set at the
     * very end of onCreateView.
     */
    private boolean inflatedUI = false;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
        // Obtained here because onAttach precedes onCreateView, where the alarm query needs it.
        packageManager = context.getPackageManager();
        pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the widget check at once instead of after the first delay. It relies on
        // containerNoAppWidget, which onCreateView assigned just before this callback.
        runnableAppWidgetCheck.run();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onViewCreated starts the check again, and onCreateView loads another ad.
        handlerAppWidgetCheck.removeCallbacks(runnableAppWidgetCheck);
        // Destroys the ad that the loader callback stored for this view, releasing it together
        // with the view.
        if (nativeAd != null) nativeAd.destroy();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock, container, false);
        // Null when the fragment is not attached to an activity. In that case the ad load, colour
        // pickers, listener registration and preview refresh are all skipped.
        activityMain = (ActivityMain) getActivity();
        appWidgetManager = AppWidgetManager.getInstance(context);

        // Native ads
        if (activityMain != null) {
            // The loader is built against the activity, and the ad arrives later in the
            // forNativeAd callback, possibly after the view has gone.
            AdLoader adLoader = new AdLoader.Builder(activityMain, "ca-app-pub-0000000000000000/0000000000")
                    .forNativeAd(nativeAd -> {
                        d("Native ad is loaded.");

                        // If this callback occurs after the activityMain is destroyed, you must call
                        // Destroy and return or you may get a memory leak.
                        if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activityMain.isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().build();

                        // The view captured by the lambda is the one inflated in this onCreateView
                        // call. The template becomes visible only once an ad has loaded.
                        TemplateView template = view.findViewById(R.id.my_template_1);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        template.setVisibility(View.VISIBLE);
                        // Kept in the field so that onDestroyView can destroy it.
                        this.nativeAd = nativeAd;
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // A failed load is only logged, and the template is left untouched.
                            d("Native ad load error: " + adError.getMessage());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder()
                    .build());
        }

        // Clock face
        containerNoAppWidget = view.findViewById(R.id.containerNoAppWidget);

        // requestPinAppWidget exists only from Android O (API 26). Older versions get an
        // explanatory text instead and no click handler on the container.
        if (SDK_INT < Build.VERSION_CODES.O) {
            ((TextView)view.findViewById(R.id.textViewNoAppWidget)).setText(R.string.no_app_widget_found_old_androids);
        } else {
            // Asks the launcher to pin the widget; ClockWidgetPinnedReceiver is called once it is placed.
            containerNoAppWidget.setOnClickListener(view1 -> appWidgetManager.requestPinAppWidget(
                    new ComponentName(context, ClockWidgetProvider.class), null,
                    PendingIntent.getBroadcast(context, 0, new Intent(context, ClockWidgetPinnedReceiver.class), PendingIntent.FLAG_IMMUTABLE)));
        }

        // Face choices are stored as the integers 11–14 and 21–23. For example, tapping
        // checkableFace13 stores 13, and updateUI then checks only that view and hides the glass
        // colour row, because the value is not 11.
        checkableFace11 = view.findViewById(R.id.checkableFace11);
        checkableFace11.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 11).apply();
            updateUI();
        });
        checkableFace12 = view.findViewById(R.id.checkableFace12);
        checkableFace12.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 12).apply();
            updateUI();
        });
        checkableFace13 = view.findViewById(R.id.checkableFace13);
        checkableFace13.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 13).apply();
            updateUI();
        });
        checkableFace14 = view.findViewById(R.id.checkableFace14);
        checkableFace14.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 14).apply();
            updateUI();
        });
        checkableFace21 = view.findViewById(R.id.checkableFace21);
        checkableFace21.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 21).apply();
            updateUI();
        });
        checkableFace22 = view.findViewById(R.id.checkableFace22);
        checkableFace22.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 22).apply();
            updateUI();
        });
        checkableFace23 = view.findViewById(R.id.checkableFace23);
        checkableFace23.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_face", 23).apply();
            updateUI();
        });
        textViewFaceGlassColor = view.findViewById(R.id.textViewFaceGlassColor);
        // The picker receives the preference key, a white default and a label, and hands them to
        // the activity. The row itself is visible only for face 11.
        textViewFaceGlassColor.setOnClickListener(view1 -> popUpColorPicker("clock_face_glass_color", Color.WHITE, R.string.picker_face_glass_color));


        // Hands
        checkableHands11 = view.findViewById(R.id.checkableHands11);
        // Hands use the same scheme as faces, with the values 11–14 and 21–24 stored under
        // "clock_hands".
        checkableHands11.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 11).apply();
            updateUI();
        });
        checkableHands12 = view.findViewById(R.id.checkableHands12);
        checkableHands12.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 12).apply();
            updateUI();
        });
        checkableHands13 = view.findViewById(R.id.checkableHands13);
        checkableHands13.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 13).apply();
            updateUI();
        });
        checkableHands14 = view.findViewById(R.id.checkableHands14);
        checkableHands14.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 14).apply();
            updateUI();
        });
        checkableHands21 = view.findViewById(R.id.checkableHands21);
        checkableHands21.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 21).apply();
            updateUI();
        });
        checkableHands22 = view.findViewById(R.id.checkableHands22);
        checkableHands22.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 22).apply();
            updateUI();
        });
        checkableHands23 = view.findViewById(R.id.checkableHands23);
        checkableHands23.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 23).apply();
            updateUI();
        });
        checkableHands24 = view.findViewById(R.id.checkableHands24);
        checkableHands24.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_hands", 24).apply();
            updateUI();
        });
        textViewHandsColor = view.findViewById(R.id.textViewHandsColor);
        textViewHandsColor.setOnClickListener(view1 -> popUpColorPicker("clock_hands_color", Color.WHITE, R.string.picker_hands_color));


        // Date
        switchDate = view.findViewById(R.id.switchDate);
        // Calls updateUI rather than updateClocks, because the switch also decides whether
        // containerDate is shown.
        switchDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("clock_date_show", isChecked).apply();
            updateUI();
        });

        containerDate = view.findViewById(R.id.containerDate);

        textViewDateColor = view.findViewById(R.id.textViewDateColor);
        // The colour is chosen through the activity. The swatch is redrawn from preferences each
        // time updateColorSwatches runs.
        textViewDateColor.setOnClickListener(view1 -> {
            popUpColorPicker("clock_date_color", Color.WHITE, R.string.picker_date_color);
            updateUI();
        });

        radioButtonDateOrderDMY = view.findViewById(R.id.radioButtonDateOrderDMY);
        radioButtonDateOrderDMY.setOnClickListener(view1 -> {
            // A click listener runs after the button has changed state. The isChecked guard
            // therefore writes only when this button ends up selected. Radio buttons call only
            // updateClocks, because their own checked state already shows the choice.
            if (radioButtonDateOrderDMY.isChecked()) {
                pref.edit().putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DMY).apply();
                updateClocks();
            }
        });
        radioButtonDateOrderMDY = view.findViewById(R.id.radioButtonDateOrderMDY);
        radioButtonDateOrderMDY.setOnClickListener(view1 -> {
            if (radioButtonDateOrderMDY.isChecked()) {
                pref.edit().putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_MDY).apply();
                updateClocks();
            }
        });
        radioButtonDateOrderYMD = view.findViewById(R.id.radioButtonDateOrderYMD);
        radioButtonDateOrderYMD.setOnClickListener(view1 -> {
            if (radioButtonDateOrderYMD.isChecked()) {
                pref.edit().putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_YMD).apply();
                updateClocks();
            }
        });

        // Day-of-week, month and year buttons follow the same pattern, each group with its own key
        // and the option values from Constants.
        radioButtonDateDayOfWeekLong = view.findViewById(R.id.radioButtonDateDayOfWeekLong);
        radioButtonDateDayOfWeekLong.setOnClickListener(view1 -> {
            if (radioButtonDateDayOfWeekLong.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_LONG).apply();
                updateClocks();
            }
        });
        radioButtonDateDayOfWeekShort = view.findViewById(R.id.radioButtonDateDayOfWeekShort);
        radioButtonDateDayOfWeekShort.setOnClickListener(view1 -> {
            if (radioButtonDateDayOfWeekShort.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT).apply();
                updateClocks();
            }
        });
        radioButtonDateDayOfWeekOff = view.findViewById(R.id.radioButtonDateDayOfWeekOff);
        radioButtonDateDayOfWeekOff.setOnClickListener(view1 -> {
            if (radioButtonDateDayOfWeekOff.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_OFF).apply();
                updateClocks();
            }
        });

        radioButtonDateMonthLong = view.findViewById(R.id.radioButtonDateMonthLong);
        radioButtonDateMonthLong.setOnClickListener(view1 -> {
            if (radioButtonDateMonthLong.isChecked()) {
                pref.edit().putInt("clock_date_month", Constants.CLOCK_DATE_MONTH_LONG).apply();
                updateClocks();
            }
        });
        radioButtonDateMonthShort = view.findViewById(R.id.radioButtonDateMonthShort);
        radioButtonDateMonthShort.setOnClickListener(view1 -> {
            if (radioButtonDateMonthShort.isChecked()) {
                pref.edit().putInt("clock_date_month", Constants.CLOCK_DATE_MONTH_SHORT).apply();
                updateClocks();
            }
        });

        radioButtonDateYearLong = view.findViewById(R.id.radioButtonDateYearLong);
        radioButtonDateYearLong.setOnClickListener(view1 -> {
            if (radioButtonDateYearLong.isChecked()) {
                pref.edit().putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_LONG).apply();
                updateClocks();
            }
        });
        radioButtonDateYearShort = view.findViewById(R.id.radioButtonDateYearShort);
        radioButtonDateYearShort.setOnClickListener(view1 -> {
            if (radioButtonDateYearShort.isChecked()) {
                pref.edit().putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_SHORT).apply();
                updateClocks();
            }
        });
        radioButtonDateYearOff = view.findViewById(R.id.radioButtonDateYearOff);
        radioButtonDateYearOff.setOnClickListener(view1 -> {
            if (radioButtonDateYearOff.isChecked()) {
                pref.edit().putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_OFF).apply();
                updateClocks();
            }
        });

        seekBarDateFontScale = view.findViewById(R.id.seekBarDateFontScale);
        // Only onStopTrackingTouch saves anything, so a drag writes one value when the finger
        // lifts rather than one per progress step.
        seekBarDateFontScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Do nothing
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress integer is stored. For example, releasing the thumb at 7 stores
                // 7 under "clock_date_font_scale".
                pref.edit().putInt("clock_date_font_scale", seekBar.getProgress()).apply();
                updateClocks();
            }
        });


        // Shadow
        switchShadow = view.findViewById(R.id.switchShadow);
        switchShadow.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("clock_shadow", isChecked).apply();
            updateUI();
        });


        if (activityMain != null) {
            // Registers this fragment so the activity can call remotelyUpdateColorSwatches once a
            // picked colour is ready.
            activityMain.setFragmentClockListener(this);
            Log.d("robin", "listener attached");
        }


        // Tap Action
        radioButtonTapNone = view.findViewById(R.id.radioButtonTapNone);
        // Unlike the date buttons, the tap-action buttons have no isChecked guard and write on
        // every click.
        radioButtonTapNone.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_NONE).apply();
            updateClocks();
        });
        radioButtonTapApp = view.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_APP).apply();
            updateClocks();
        });
        radioButtonTapAlarm = view.findViewById(R.id.radioButtonTapAlarm);
        radioButtonTapAlarm.setOnClickListener(view1 -> {
            pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_ALARM).apply();
            updateClocks();
            // The toast is shown only when the alarm action is chosen, after the new value is
            // stored.
            Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
        });
        // Android 4.4 (API 19) is required to access the alarm app
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the alarm option is hidden. updateUI also turns any stored alarm
            // action into none on such devices.
            radioButtonTapAlarm.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.setAction(AlarmClock.ACTION_SHOW_ALARMS);
            // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT,
            // which are the ones an implicit startActivity could reach. Any match counts as able.
            isAbleOpenAlarms = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            if (!isAbleOpenAlarms) {
                radioButtonTapAlarm.setVisibility(View.GONE);
            }
        }

        // Set only after every field above is assigned, so the updateUI call that follows can fill
        // all controls from the stored settings.
        inflatedUI = true;
        updateUI();
        return view;
    }


    /**
     * Refreshes the activity's widget preview and sets "clock_update_now" to true in the same
     * preferences file. Both steps are skipped without an activity.
     */
    private void updateClocks() {
        if (activityMain != null) {
            activityMain.updateWidgetPreview();
            pref.edit().putBoolean("clock_update_now", true).apply();
        }
    }


    /**
     * Each colour is read with white as its default and shown as a tinted swatch in the end
     * (right) compound drawable slot of its text view.
     */
    private void updateColorSwatches() {
        // Face Glass color
        int color = pref.getInt("clock_face_glass_color", Color.WHITE);
        textViewFaceGlassColor.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getTintedDrawable(color),
                null
        );

        // Hands color
        color = pref.getInt("clock_hands_color", Color.WHITE);
        textViewHandsColor.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getTintedDrawable(color),
                null
        );

        // Date color
        color = pref.getInt("clock_date_color", Color.WHITE);
        textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getTintedDrawable(color),
                null
        );
    }


    /**
     * MULTIPLY multiplies each channel of the swatch by the colour. A white swatch pixel times
     * 0xFF0000 gives pure red, and black pixels stay black.
     */
    private Drawable getTintedDrawable(int color) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        if (drawable != null) {
            // BlendModeColorFilter exists only from API 29 (Q), so older versions use the
            // PorterDuff filter with the same multiply mode.
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
            } else {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            }
            return drawable;
        }
        // Returned when the resource cannot be loaded. setCompoundDrawablesWithIntrinsicBounds
        // then shows no drawable in that slot.
        return null;
    }


    /**
     * Reads every setting with its Constants default and sets each group so that only the matching
     * control is checked. For example, "clock_hands" = 24 checks only checkableHands24, and a
     * stored value matching no control leaves the whole group unchecked.
     */
    private void updateUI() {
        if (pref != null && inflatedUI) {
            // Clock face
            int value = pref.getInt("clock_face", Constants.CLOCK_FACE_DEFAULT);
            // The glass colour row appears only for face 11.
            textViewFaceGlassColor.setVisibility(value == 11 ? View.VISIBLE : View.GONE);
            checkableFace11.setChecked(value == 11);
            checkableFace12.setChecked(value == 12);
            checkableFace13.setChecked(value == 13);
            checkableFace14.setChecked(value == 14);
            checkableFace21.setChecked(value == 21);
            checkableFace22.setChecked(value == 22);
            checkableFace23.setChecked(value == 23);

            // Clock hands
            value = pref.getInt("clock_hands", Constants.CLOCK_HANDS_DEFAULT);
            checkableHands11.setChecked(value == 11);
            checkableHands12.setChecked(value == 12);
            checkableHands13.setChecked(value == 13);
            checkableHands14.setChecked(value == 14);
            checkableHands21.setChecked(value == 21);
            checkableHands22.setChecked(value == 22);
            checkableHands23.setChecked(value == 23);
            checkableHands24.setChecked(value == 24);

            // Clock date
            boolean switchState = pref.getBoolean("clock_date_show", Constants.CLOCK_DATE_SHOW_DEFAULT);
            switchDate.setChecked(switchState);
            // With the date off, all date options are hidden together with their container.
            containerDate.setVisibility(switchState ? View.VISIBLE : View.GONE);

            value = pref.getInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DEFAULT);
            radioButtonDateOrderDMY.setChecked(value == Constants.CLOCK_DATE_ORDER_DMY);
            radioButtonDateOrderMDY.setChecked(value == Constants.CLOCK_DATE_ORDER_MDY);
            radioButtonDateOrderYMD.setChecked(value == Constants.CLOCK_DATE_ORDER_YMD);

            value = pref.getInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_DEFAULT);
            radioButtonDateDayOfWeekLong.setChecked(value == Constants.CLOCK_DATE_DAY_OF_WEEK_LONG);
            radioButtonDateDayOfWeekShort.setChecked(value == Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT);
            radioButtonDateDayOfWeekOff.setChecked(value == Constants.CLOCK_DATE_DAY_OF_WEEK_OFF);

            value = pref.getInt("clock_date_month", Constants.CLOCK_DATE_MONTH_DEFAULT);
            radioButtonDateMonthLong.setChecked(value == Constants.CLOCK_DATE_MONTH_LONG);
            radioButtonDateMonthShort.setChecked(value == Constants.CLOCK_DATE_MONTH_SHORT);

            value = pref.getInt("clock_date_year", Constants.CLOCK_DATE_YEAR_DEFAULT);
            radioButtonDateYearLong.setChecked(value == Constants.CLOCK_DATE_YEAR_LONG);
            radioButtonDateYearShort.setChecked(value == Constants.CLOCK_DATE_YEAR_SHORT);
            radioButtonDateYearOff.setChecked(value == Constants.CLOCK_DATE_YEAR_OFF);

            value = pref.getInt("clock_date_font_scale", Constants.CLOCK_DATE_FONT_SCALE_DEFAULT);
            // SeekBar clamps the progress to its range, so an out-of-range stored value shows at
            // the nearest end without the preference changing.
            seekBarDateFontScale.setProgress(value);

            // Shadow
            switchState = pref.getBoolean("clock_shadow", Constants.CLOCK_SHADOW_DEFAULT);
            switchShadow.setChecked(switchState);

            // Tap action
            value = pref.getInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_DEFAULT);
            // An alarm action that this device cannot open is rewritten as none in preferences, so
            // the stored value matches the radio buttons shown.
            if (value == Constants.CLOCK_TAP_ACTION_ALARM && (SDK_INT < Build.VERSION_CODES.KITKAT || !isAbleOpenAlarms)) {
                pref.edit().putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_NONE).apply();
                value = Constants.CLOCK_TAP_ACTION_NONE;
            }
            radioButtonTapNone.setChecked(value == Constants.CLOCK_TAP_ACTION_NONE);
            radioButtonTapApp.setChecked(value == Constants.CLOCK_TAP_ACTION_APP);
            radioButtonTapAlarm.setChecked(value == Constants.CLOCK_TAP_ACTION_ALARM);

            // Every full redraw also refreshes the preview and all three swatches.
            updateClocks();
            updateColorSwatches();
        }
    }


    /**
     * The parameter pref is a preference key name and hides the field of the same name. Nothing
     * happens without an activity.
     */
    private void popUpColorPicker(String pref, int defaultValue, @StringRes int label) {
        if (activityMain != null) {
            activityMain.getColorFromPopupColorPicker(pref, defaultValue, label);
        }
    }


    /*
     * AppWidget checker
     * */
    Runnable runnableAppWidgetCheck = new Runnable() {
        @Override
        public void run() {
            // Skips the visibility update until onCreateView has obtained the manager, yet still
            // schedules the next check.
            if (appWidgetManager != null) {
                containerNoAppWidget.setVisibility(
                        widgetExist() ? View.GONE : View.VISIBLE
                );
            }
            // Removing pending copies before posting keeps at most one check queued, even when
            // run() is called directly, as onViewCreated does.
            handlerAppWidgetCheck.removeCallbacks(runnableAppWidgetCheck);
            // The runnable re-posts itself, so the widget check repeats every 3000 ms until
            // onDestroyView removes it from this handler.
            handlerAppWidgetCheck.postDelayed(runnableAppWidgetCheck, 3000);
        }
    };
    /**
     * Counts the widget as placed when the provider has at least one app widget id. It returns
     * false while the manager is still null.
     */
    private boolean widgetExist() {
        if (appWidgetManager == null) {
            return false;
        }
        ComponentName componentName = new ComponentName(context, ClockWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        return ids.length > 0;
    }


    @Override
    public void remotelyUpdateColorSwatches() {
        updateClocks();
        updateColorSwatches();
    }


    /**
     * Debug logging helper that adds a fragment prefix to the message under the app's log tag.
     */
    void d(String message) {
        Log.d(Constants.APP_TAG, "[FCLOCK] " + message);
    }
}

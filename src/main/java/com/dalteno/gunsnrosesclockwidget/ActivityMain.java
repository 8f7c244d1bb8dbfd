package com.dalteno.gunsnrosesclockwidget;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;

// Main screen: clock preview over the device wallpaper, and the pages of SectionsPagerAdapter
public class ActivityMain extends AppCompatActivity {

    // FragmentClock is told through this when a colour has been picked
    interface FragmentClockColorPickerDoneListener {
        void remotelyUpdateColorSwatches();
    }

    // wallpapers 1..10 for setWallpaper
    private static final int[] WALLPAPERS = {R.drawable.wallpaper_01, R.drawable.wallpaper_02,
            R.drawable.wallpaper_03, R.drawable.wallpaper_04, R.drawable.wallpaper_05, R.drawable.wallpaper_06,
            R.drawable.wallpaper_07, R.drawable.wallpaper_08, R.drawable.wallpaper_09, R.drawable.wallpaper_10};

    // shared preferences storage
    private SharedPreferences pref;
    // clock preview and the wallpaper behind it
    private ImageView imageViewPreview;
    private ImageView imageViewWallpaperPreview;
    // listener of the colour picker
    private FragmentClockColorPickerDoneListener fragmentClockListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
        imageViewPreview = findViewById(R.id.imageViewPreview);
        imageViewWallpaperPreview = findViewById(R.id.imageViewWallpaperPreview);
        // pages: clock, wallpapers, live wallpapers, help; a tab button opens its page
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        int[] tabs = {R.id.tabClock, R.id.tabWallpaper, R.id.tabWallpaperLive, R.id.tabHelp};
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            findViewById(tabs[i]).setOnClickListener(v -> viewPager.setCurrentItem(page));
        }
        updateWidgetPreview();
        updateWallpaperPreview();
    }

    void setFragmentClockListener(FragmentClockColorPickerDoneListener listener) {
        fragmentClockListener = listener;
    }

    // show the clock as the widget draws it now
    void updateWidgetPreview() {
        imageViewPreview.setImageBitmap(new ClockWidgetDraw(this).draw());
    }

    // let the user pick a colour from a list, store it under the key and tell FragmentClock
    void getColorFromPopupColorPicker(String key, int defaultValue, @StringRes int label) {
        final int[] colors = getResources().getIntArray(R.array.picker_colors);
        int current = pref.getInt(key, defaultValue), checked = -1;
        for (int i = 0; i < colors.length; i++)
            if (colors[i] == current) checked = i;
        new AlertDialog.Builder(this)
                .setTitle(label)
                .setSingleChoiceItems(R.array.picker_color_names, checked, (dialog, which) -> {
                    pref.edit().putInt(key, colors[which]).apply();
                    if (fragmentClockListener != null) fragmentClockListener.remotelyUpdateColorSwatches();
                    dialog.dismiss();
                })
                .show();
    }

    // set wallpaper 1..10 as the device wallpaper; shouldAllow is the backup allow flag
    void setWallpaper(int number, boolean shouldAllow) {
        try {
            WallpaperManager.getInstance(this).setBitmap(BitmapFactory.decodeResource(getResources(),
                    WALLPAPERS[number - 1]), null, shouldAllow, WallpaperManager.FLAG_SYSTEM);
        } catch (IOException e) {
            Log.d(Constants.APP_TAG, "[MAIN] wallpaper not set: " + e.getMessage());
        }
        updateWallpaperPreview();
    }

    // show the device wallpaper behind the clock preview, once reading it is allowed
    void updateWallpaperPreview() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.PERMISSION_REQUEST_READ_WALLPAPER);
            return;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        Drawable wallpaper = null;
        // the built-in wallpaper has no file
        try (ParcelFileDescriptor file = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
            wallpaper = file != null ? new BitmapDrawable(getResources(), BitmapFactory.decodeFileDescriptor(file.getFileDescriptor()))
                    : wallpaperManager.getDrawable();
        } catch (IOException e) {
            Log.d(Constants.APP_TAG, "[MAIN] wallpaper not read: " + e.getMessage());
        }
        imageViewWallpaperPreview.setImageDrawable(wallpaper);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSION_REQUEST_READ_WALLPAPER && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            updateWallpaperPreview();
    }

}

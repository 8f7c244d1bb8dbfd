/*
 * Runs the live wallpaper settings page: three images open the system live-wallpaper chooser for
 * one animation each, and the controls write settings to shared preferences, then announce them
 * through Constants.LiveWallpaperSettingsChanged. onAttach opens the preferences, onCreateView
 * binds views and listeners and starts loading a native ad and an interstitial ad, and
 * onViewCreated then copies stored values into the controls, so updateUI depends on both earlier
 * steps. When the chooser returns RESULT_OK, the activity's preview is refreshed and a loaded
 * interstitial is shown. Interstitial loads retry on a delayed handler up to a limit, and
 * onDestroyView cancels pending retries and destroys the native ad.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class FragmentWallpaperLive extends Fragment
{
	
	/**
	 * Interstitial ready to show, or null while loading, after it has been shown, or once retries
	 * are exhausted; the result callback shows it only when it is non-null.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Registered in a field initializer, so registration happens while the fragment is
	 * constructed, which the AndroidX result API requires before the fragment is created. Only
	 * RESULT_OK refreshes the activity's preview and shows a loaded interstitial; a cancelled
	 * chooser does nothing.
	 */
	private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> 
			{
				if(result.getResultCode() == Activity.RESULT_OK)
				{
					if(this.activityMain != null)
					{
						this.activityMain.updateWallpaperPreview();
						if(mInterstitialAd != null) mInterstitialAd.show(this.activityMain);
					}
					d("live wallpaper set closed OK");
				}
			});
	private Context context;
	private ActivityMain activityMain;
	private SeekBar seekBarIllusionSpeed, seekBarRainyDayDroplets, seekBarRainyDayMist, seekBarFallingRosesCount, seekBarKeepAlive;
	private TextView textViewKeepAlive;
	private RadioButton radioButtonIllusionColor1, radioButtonIllusionColor2;
	private SwitchCompat switchResolutionHigh, switchSmoothEdges;
	private SharedPreferences pref;
	private PackageManager packageManager;
	/**
	 * Labels for the keep-alive positions, indexed directly by seek bar progress, so the array
	 * needs an entry for every position from 0 to the seek bar's maximum.
	 */
	private String[] keepAliveStrings;
    /**
     * Holds delayed interstitial retries; as a single field it lets onDestroyView drop all of them
     * with one call. The no-argument constructor binds it to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler adLoadHandler = new Handler();
    /**
     * Consecutive interstitial load failures, reset by a successful load or a shown ad. As a
     * fragment field, it carries over when the view is recreated.
     */
    private int adLoadFailCounter = 0;
    /**
     * The native ad shown on this view, destroyed with the view.
     */
    private NativeAd nativeAd;

	/**
	 * Runs before onCreateView, so context and pref are ready when the listeners and updateUI use
	 * them.
	 */
	@Override public void onAttach(@NonNull Context c)
	{
		super.onAttach(c);
		context = c;
		pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		packageManager = context.getPackageManager();
	}
	
	/**
	 * Called after onCreateView has returned, so every control field that updateUI reads is
	 * already bound.
	 */
	@Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		updateUI();
	}
	
	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// Pending interstitial retries and the native ad end with the view; onCreateView loads
		// both again.
		adLoadHandler.removeCallbacksAndMessages(null);
		if(nativeAd != null) nativeAd.destroy();
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_wallpaper_live, container, false);
		activityMain = (ActivityMain) getActivity();
        // Each new view starts a fresh interstitial load, which replaces any ad still held.
        initializeInterstitialAd();
		
		if(activityMain != null)
		{
			// The native ad is requested only when there is a host activity, because the loader is
			// built on it.
			AdLoader adLoader = new AdLoader.Builder(activityMain, "ca-app-pub-0000000000000000/1111111111").forNativeAd(nativeAd -> 
			{
				d("Native ad is loaded.");
				// The ad can arrive after the activity is gone. isDestroyed exists only from API
				// 17, so older versions skip this check. A late ad is destroyed at once and never
				// stored.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activityMain.isDestroyed()) 
				{
					nativeAd.destroy();
					return;
				}
				NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
				TemplateView template = rootView.findViewById(R.id.my_template_2);
				template.setStyles(styles);
				template.setNativeAd(nativeAd);
				template.setVisibility(View.VISIBLE);
				// Kept so onDestroyView can release it together with the view.
				this.nativeAd = nativeAd;
			}).withAdListener(new AdListener() 
			{
				// A failure is only logged, and the template keeps the visibility the layout gave
				// it.
				@Override public void onAdFailedToLoad(LoadAdError load_error) 
				{
					d("Native ad load error: " + load_error.getMessage());
				}
			}).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
			adLoader.loadAd(new AdRequest.Builder().build());
		}
		
		ImageView imageViewIllusion = rootView.findViewById(R.id.imageViewIllusion);
		// Each image passes a class name with a leading dot, which setLiveWallpaper appends to the
		// package name.
		imageViewIllusion.setOnClickListener(v -> setLiveWallpaper(".AniIllusion"));
		
		seekBarIllusionSpeed = rootView.findViewById(R.id.seekbarIllusionSpeed);
		seekBarIllusionSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean b) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			// Saving on release rather than in onProgressChanged writes the preference and sends
			// the notice once per drag.
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{
				pref.edit().putInt("ani_illusion_speed",seekBar.getProgress()).apply();
				notifySettingsChange();
			}
		});
		radioButtonIllusionColor1 = rootView.findViewById(R.id.radioButtonIllusionColor1);
		// The two radio buttons store 1 and 2. updateUI checks for exactly these values, so any
		// other stored number leaves both unchecked.
		radioButtonIllusionColor1.setOnClickListener(v -> {
			pref.edit().putInt("ani_illusion_color",1).apply();
			notifySettingsChange();
		});
		radioButtonIllusionColor2 = rootView.findViewById(R.id.radioButtonIllusionColor2);
		radioButtonIllusionColor2.setOnClickListener(v -> {
			pref.edit().putInt("ani_illusion_color",2).apply();
			notifySettingsChange();
		});

		ImageView imageViewRainyDay = rootView.findViewById(R.id.imageViewRainyDay);
		imageViewRainyDay.setOnClickListener(v -> setLiveWallpaper(".AniRainyDay"));

		seekBarRainyDayDroplets = rootView.findViewById(R.id.seekbarRainyDayDroplets);
		seekBarRainyDayDroplets.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean b) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				pref.edit().putInt("ani_rainy_day_droplets", seekBar.getProgress()).apply();
				notifySettingsChange();
			}
		});
		seekBarRainyDayMist = rootView.findViewById(R.id.seekbarRainyDayMist);
		seekBarRainyDayMist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean b) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				pref.edit().putInt("ani_rainy_day_mist", seekBar.getProgress()).apply();
				notifySettingsChange();
			}
		});

		ImageView imageViewFallingRoses = rootView.findViewById(R.id.imageViewFallingRoses);
		imageViewFallingRoses.setOnClickListener(v -> setLiveWallpaper(".AniFallingRoses"));

		seekBarFallingRosesCount = rootView.findViewById(R.id.seekbarFallingRosesCount);
		seekBarFallingRosesCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean b) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				pref.edit().putInt("ani_falling_roses_count", seekBar.getProgress()).apply();
				notifySettingsChange();
			}
		});
		
		switchResolutionHigh = rootView.findViewById(R.id.switchResolutionHigh);
		// Stores one of two int constants rather than a boolean; updateUI treats only the high
		// constant as checked.
		switchResolutionHigh.setOnCheckedChangeListener((buttonView, isChecked) -> {
			pref.edit().putInt("ani_global_resolution",isChecked?Constants.ANI_GLOBAL_RESOLUTION_HIGH:Constants.ANI_GLOBAL_RESOLUTION_LOW).apply();
			notifySettingsChange();
        });
		
		switchSmoothEdges = rootView.findViewById(R.id.switchSmoothEdges);
		switchSmoothEdges.setOnCheckedChangeListener((buttonView, isChecked) -> {
			pref.edit().putBoolean("ani_global_smooth_edges", isChecked).apply();
			notifySettingsChange();
		});
		
		keepAliveStrings = getResources().getStringArray(R.array.ani_settings_keep_alive_strings);
		textViewKeepAlive = rootView.findViewById(R.id.textViewKeepAlive);
		seekBarKeepAlive = rootView.findViewById(R.id.seekBarKeepAlive);
		seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only moves made by the user relabel here. setProgress from updateUI reports fromUser
			// as false, which is why updateUI sets the label itself.
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean b)
			{ 
				if(b) textViewKeepAlive.setText(keepAliveStrings[progress]);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{
				pref.edit().putInt("ani_global_keep_alive",seekBar.getProgress()).apply();
				notifySettingsChange();
			}
		});
		
		return rootView;
	}
	
	/**
	 * Copies stored preferences into the controls, falling back to the class defaults for absent
	 * keys. When setChecked changes a switch, it fires the listener attached in onCreateView,
	 * which writes the same value back and sends one more notice. setProgress never reaches the
	 * seek bars' save path, because that runs only on stop tracking.
	 */
	private void updateUI()
	{
		if(pref != null)
		{
			seekBarIllusionSpeed.setProgress(pref.getInt("ani_illusion_speed",AniIllusion.SPEED_DEFAULT));
			radioButtonIllusionColor1.setChecked(pref.getInt("ani_illusion_color",AniIllusion.COLOR_DEFAULT) == 1);
			radioButtonIllusionColor2.setChecked(pref.getInt("ani_illusion_color",AniIllusion.COLOR_DEFAULT) == 2);
			seekBarRainyDayDroplets.setProgress(pref.getInt("ani_rainy_day_droplets", AniRainyDay.RAINY_DAY_DROPLETS_DEFAULT));
			seekBarRainyDayMist.setProgress(pref.getInt("ani_rainy_day_mist", AniRainyDay.RAINY_DAY_MIST_DEFAULT));
			seekBarFallingRosesCount.setProgress(pref.getInt("ani_falling_roses_count", AniFallingRoses.FALLING_ROSES_COUNT_DEFAULT));
			switchResolutionHigh.setChecked(pref.getInt("ani_global_resolution",Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH);
			switchSmoothEdges.setChecked(pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT));
			// One stored index drives both the seek bar and its label, so the label matches even
			// though the listener ignores programmatic changes.
			int i = pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
			seekBarKeepAlive.setProgress(i);
			textViewKeepAlive.setText(keepAliveStrings[i]);
		}
	}
	
	/**
	 * Every caller runs this after apply(), which updates the in-memory preferences at once, so
	 * the new value is already readable when the notice goes out.
	 */
	private void notifySettingsChange()
	{
		Constants.LiveWallpaperSettingsChanged();
	}
	
	/**
	 * Builds an explicit component from this app's package and the given suffix (package p plus
	 * ".AniIllusion" gives p.AniIllusion) and asks the system chooser to preview it. Launching
	 * through launcher sends the outcome to the result callback. A launch failure, such as no
	 * activity handling the action, shows a toast instead.
	 */
	private void setLiveWallpaper(String className)
	{
		Intent intent = new Intent();
		String packageName = context.getPackageName();
		ComponentName componentName = new ComponentName(packageName, packageName + className);
		intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
		if(activityMain != null)
		{
			try
			{
				launcher.launch(intent);
			}
			catch(Exception e)
			{
				Toast.makeText(context, R.string.ani_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Drops any held ad and starts an asynchronous load. The callbacks form a cycle: a dismissed
     * ad, or one that fails to show, starts the next load, and onAdShowedFullScreenContent clears
     * the reference so the same ad is never shown twice.
     */
    private void initializeInterstitialAd() 
    {
        d("Initializing interstitial Ad object..");
        mInterstitialAd = null;
        InterstitialAd.load(activityMain,"ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() 
               {
                   @Override public void onAdLoaded(@NonNull InterstitialAd interstitialAd) 
                   {
                       mInterstitialAd = interstitialAd;
                       adLoadFailCounter = 0;
                       d("Interstitial Ad is loaded");
                       mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() 
                       {
                           @Override public void onAdDismissedFullScreenContent() 
                           {
                               d("Full screen interstitial Ad dismissed.");
                               initializeInterstitialAd();		
                           }

                           @Override public void onAdFailedToShowFullScreenContent(AdError adError) 
                           {
                               d("Interstitial Ad failed to show full screen. Reason: " + adError.getMessage()); 
                               initializeInterstitialAd();		
                           }
                           @Override public void onAdShowedFullScreenContent() 
                           {
                               mInterstitialAd = null;		
                               adLoadFailCounter = 0;
                               d("Showing full screen interstitial Ad. Load fail counter reset to 0");
                           }
                       });
                   }

                   // Example with a limit of 3: the first three failures each schedule a retry and
                   // the fourth gives up, so at most four loads run in a row before a success
                   // resets the counter.
                   @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) 
                   {
                       d("Interstitial Ad failed to load. Reason: " + loadAdError.getMessage());
                       adLoadFailCounter++;
                       if(adLoadFailCounter <= Constants.AD_LOAD_ATTEMPT_LIMIT) 
                       {
                           d("..reloading interstitial Ad, attempt no. " + adLoadFailCounter + " of " + Constants.AD_LOAD_ATTEMPT_LIMIT);
                           reloadAd();
                       }
                       else 
                       {
                           d("Maximum interstitial ad reload attempt limit reached. Not trying to load this interstitial Ad anymore.");
                           mInterstitialAd = null;
                       }
                   }
               }); 
    }
    
    /**
     * Retries after Constants.AD_LOAD_ATTEMPT_DELAY through adLoadHandler rather than at once, so
     * attempts are spaced out and onDestroyView can cancel them.
     */
    void reloadAd() 
    {
        adLoadHandler.postDelayed(this::initializeInterstitialAd, Constants.AD_LOAD_ATTEMPT_DELAY);
    }
	
	/**
	 * Debug logging under the app tag, with a prefix that marks lines from this page.
	 */
	private void d(String text) 
    {
        Log.d(Constants.APP_TAG, "[FLIVE] " +  text);        
    }

}

/*
 * Builds the static wallpaper page: ten image views in the inflated layout each pass a fixed
 * number from 1 to 10 to the host activity's setWallpaper, sending false as the second argument on
 * a tap and true on a long press. The host activity is cast and cached when the view is created.
 * Every request then goes through one forwarding method, which does nothing when there is no host.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class FragmentWallpaper extends Fragment
{
	/**
	 * Cached host activity, set in onCreateView; while it is null, taps and long presses have no
	 * effect.
	 */
	ActivityMain activityMain;
	
	/**
	 * Each listener captures its number as a literal, so image view N always requests wallpaper N.
	 * Returning true from a long-click listener consumes the press, so the plain click listener
	 * does not fire as well.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activityMain = (ActivityMain) getActivity();
		View rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);
		ImageView imageButton1 = rootView.findViewById(R.id.ImageViewWallpaper01);
		imageButton1.setOnClickListener(v -> setWallpaper(1));
		imageButton1.setOnLongClickListener(v -> {
			setWallpaper(1,true);
			return true;
		});
		ImageView imageButton2 = rootView.findViewById(R.id.ImageViewWallpaper02);
		imageButton2.setOnClickListener(v -> setWallpaper(2));
		imageButton2.setOnLongClickListener(v -> {
			setWallpaper(2,true);
			return true;
		});
		ImageView imageButton3 = rootView.findViewById(R.id.ImageViewWallpaper03);
		imageButton3.setOnClickListener(v -> setWallpaper(3));
		imageButton3.setOnLongClickListener(v -> {
			setWallpaper(3,true);
			return true;
		});
		ImageView imageButton4 = rootView.findViewById(R.id.ImageViewWallpaper04);
		imageButton4.setOnClickListener(v -> setWallpaper(4));
		imageButton4.setOnLongClickListener(v -> {
			setWallpaper(4,true);
			return true;
		});
		ImageView imageButton5 = rootView.findViewById(R.id.ImageViewWallpaper05);
		imageButton5.setOnClickListener(v -> setWallpaper(5));
		imageButton5.setOnLongClickListener(v -> {
			setWallpaper(5,true);
			return true;
		});
		ImageView imageButton6 = rootView.findViewById(R.id.ImageViewWallpaper06);
		imageButton6.setOnClickListener(v -> setWallpaper(6));
		imageButton6.setOnLongClickListener(v -> {
			setWallpaper(6,true);
			return true;
		});
		ImageView imageButton7 = rootView.findViewById(R.id.ImageViewWallpaper07);
		imageButton7.setOnClickListener(v -> setWallpaper(7));
		imageButton7.setOnLongClickListener(v -> {
			setWallpaper(7,true);
			return true;
		});
		ImageView imageButton8 = rootView.findViewById(R.id.ImageViewWallpaper08);
		imageButton8.setOnClickListener(v -> setWallpaper(8));
		imageButton8.setOnLongClickListener(v -> {
			setWallpaper(8,true);
			return true;
		});
		ImageView imageButton9 = rootView.findViewById(R.id.ImageViewWallpaper09);
		imageButton9.setOnClickListener(v -> setWallpaper(9));
		imageButton9.setOnLongClickListener(v -> {
			setWallpaper(9,true);
			return true;
		});
		ImageView imageButton10 = rootView.findViewById(R.id.ImageViewWallpaper10);
		imageButton10.setOnClickListener(v -> setWallpaper(10));
		imageButton10.setOnLongClickListener(v -> {
			setWallpaper(10,true);
			return true;
		});
		return rootView;
	}

	/**
	 * Tap path: the same request as a long press, but with the flag false.
	 */
	private void setWallpaper(final int number) { setWallpaper(number,false); }
	
	/**
	 * Single path to the activity for both taps and long presses; the null check turns a request
	 * without a host into a no-op.
	 */
	void setWallpaper(final int number, final boolean shouldAllow)
	{
		if(activityMain != null) activityMain.setWallpaper(number, shouldAllow);
	}
	
}

/*
 * Supplies the four pages of a pager: index 1 is wallpapers, 2 is live wallpapers, 3 is help, and
 * 0 or any other index is the clock page. Only the visible page is resumed.
 */
package com.dalteno.gunsnrosesclockwidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class SectionsPagerAdapter extends FragmentPagerAdapter
{
	public SectionsPagerAdapter(FragmentManager fm) { super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }

	@Override public Fragment getItem(int index)
	{
		switch(index)
		{
			case 1: return new FragmentWallpaper();
			case 2: return new FragmentWallpaperLive();
			case 3: return new FragmentHelp();
			default: return new FragmentClock();
		}
	}

	@Override public int getCount() { return 4; }
}

/*
 * Help page of the pager: inflates fragment_help against the pager's container for its layout
 * parameters, passing false so the pager itself adds the view.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Page with the app's help text.
 */
public class FragmentHelp extends Fragment
{
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_help, container, false);
	}
}

/*
 * Inflates the intro layout with the app typeface. Once the activity exists, it puts focus on Next
 * and hides Back when ConfiguratorActivity.canShowIntroFragment() returns false.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

/**
 * Last configurator screen, after the internet check. Focus starts on Next.
 */
public class IntroFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_setup_intro, container, false);
		TypefaceTools.setAppDefaultTypeface(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because onCreateView has already returned the layout.
		getView().findViewById(R.id.b_next).requestFocus();
		// The cast requires the host activity to be a ConfiguratorActivity, or it throws.
		if (((ConfiguratorActivity) getActivity()).canShowIntroFragment() == false)
		{
			getView().findViewById(R.id.b_back).setVisibility(View.GONE);
		}
	}
}

/*
 * Configurator screen whose setup button opens ScreenSettingsActivity. The view gets the app
 * typeface, focus starts on Next, and Back is always hidden.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ScreenSettingsActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class ScreenSetupFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_setup_screen, container, false);
		TypefaceTools.setAppDefaultTypeface(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.b_setup).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ScreenSetupFragment.this is needed because inside the anonymous listener, this
				// refers to the listener.
				startActivity(new Intent(ScreenSetupFragment.this.getActivity(), ScreenSettingsActivity.class));
			}
		});

		getView().findViewById(R.id.b_next).requestFocus();
		// Back is hidden on every visit, unlike the other configurator screens, where the activity
		// decides.
		getView().findViewById(R.id.b_back).setVisibility(View.GONE);
	}
}

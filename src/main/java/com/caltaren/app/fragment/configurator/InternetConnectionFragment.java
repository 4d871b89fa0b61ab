/*
 * Runs a background internet check on a configurator screen and shows the result through an
 * animated status image, a status text and the Next button's focusability. onActivityCreated finds
 * the views and makes the setup button open the system settings. onStart puts the screen back in
 * its waiting state and starts a new check task, so coming back from the settings runs the check
 * again. The task polls ResolveService until it gets a result that is not a network error or runs
 * out of tries. It reports through publishProgress, and onProgressUpdate turns the code into the
 * success or failure view on the main thread.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.api.json.ResolveService;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class InternetConnectionFragment extends Fragment
{
	private ImageView connectingImage;
	private InternetCheckTask internetCheckTask;
	private AnimationDrawable connectingAnimation;
	private Button nextButton;

	private TextView statusText;
	private View backButton;
	private View setupButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_setup_connection, container, false);
		TypefaceTools.setAppDefaultTypeface(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		connectingImage = getView().findViewById(R.id.iv_connecting);
		// The image's background must be an AnimationDrawable in the layout, or this cast throws.
		// The drawable is kept in a field because a finished check replaces it, and onStart
		// restores it from here.
		connectingAnimation = (AnimationDrawable) connectingImage.getBackground();
		statusText = getView().findViewById(R.id.tv_connection_status);
		backButton = getView().findViewById(R.id.b_back);
		nextButton = getView().findViewById(R.id.b_next);
		setupButton = getView().findViewById(R.id.b_setup);
		setupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});
		// The cast requires the host to be ConfiguratorActivity. Back is removed when the activity
		// says the display settings screen cannot be shown.
		if (((ConfiguratorActivity) getActivity()).canShowDisplaySettingsFragment() == false)
		{
			backButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart()
	{
		if (connectingAnimation != null)
		{
			// Resets to the waiting state. Next stays unfocusable and greyed until a check
			// succeeds, and focus goes to the setup button.
			statusText.setText(getResources().getString(R.string.connection_setup_explanation));
			nextButton.setFocusable(false);
			nextButton.setTextColor(getResources().getColor(R.color.text_color_inactive));
			setupButton.requestFocus();
			// Clears the ok/fail image left by an earlier result, so the restored animated
			// background is visible again.
			connectingImage.setImageBitmap(null);
			connectingImage.setBackground(connectingAnimation);
			connectingAnimation.start();
		}
		// A new task is created on each start because an AsyncTask instance can be executed only
		// once. The one from an earlier start stops, so the new one does not wait behind it.
		if (internetCheckTask != null)
		{
			internetCheckTask.cancel(true);
		}
		internetCheckTask = new InternetCheckTask();
		internetCheckTask.execute();
		super.onStart();
	}

	private class InternetCheckTask extends AsyncTask<Void, Integer, Boolean>
	{
		public InternetCheckTask()
		{
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			int tries = 0;
			// The loop stops when onStart cancels this task. A cancelled task returns false
			// without publishing, so the screen is left as it is.
			while (isCancelled() == false)
			{
				int checkResult = ResolveService.Init.create().checkInternetConnection();
				// No internet is retried; STATE_OK means connected
				if (checkResult != ResolveService.Init.STATE_INTERNET_ERROR)
				{
					// Progress codes: 1 means connected; 2 means any other result (a server error);
					// 3 means retries ran out. onProgressUpdate treats anything other than 1 as
					// failure.
					publishProgress((checkResult == ResolveService.Init.STATE_OK) ? 1 : 2);
					return true;
				}
				else
				{
					tries++;
					// Up to 10 attempts with a 2000 ms sleep after each of the first 9, so about
					// 18 seconds of sleeping plus check time pass before code 3 is published.
					if (tries < 10)
					{
						SystemClock.sleep(2000);
						continue;
					}
					publishProgress(3);
					return false;
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// The task can finish after the fragment is detached; views and resources are then
			// left alone.
			if (getActivity() != null)
			{
				// Stops the animation before its background is replaced by a static ok or fail
				// image.
				connectingAnimation.stop();
				if (values[0] != 1)
				{
					connectingImage.setBackground(null);
					connectingImage.setImageResource(R.drawable.connection_animation_fail);
					statusText.setText(getResources().getString(R.string.connection_err));
					// On failure, focus returns to the setup button so the user can open the
					// settings and try again.
					setupButton.requestFocus();
				}
				else
				{
					connectingImage.setBackground(null);
					connectingImage.setImageResource(R.drawable.connection_animation_ok);
					statusText.setText(getResources().getString(R.string.connection_ok));
					nextButton.setFocusable(true);
					nextButton.setTextColor(getResources().getColor(R.color.text_color_active));
					// Next becomes usable only here, and focus moves onto it so the user can
					// continue.
					nextButton.requestFocusFromTouch();
				}
			}
		}
	}
}

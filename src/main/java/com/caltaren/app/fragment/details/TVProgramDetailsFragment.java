/*
 * Shows the details of an aired TV program: its channel name, its air date, its duration, a
 * favourite toggle and a Watch button. The rate button and the user rating are hidden.
 * onActivityCreated reads the fullscreen flag and the image types from the arguments and looks up
 * the channel name in the local database. It then finds the date and duration views, and only
 * after that calls fillInfo, which needs those views and the date format. Watch is routed to the
 * hosting TvGuideActivity when there is one, and otherwise to a DVR playback. When the fullscreen
 * flag is set, the focus links are pointed back onto the buttons themselves instead of the guide
 * list.
 */
package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TVProgramDetailsFragment extends BaseDetailsFragment
{

	private TextView channelNameView;
	private TextView programDateView;
	private TextView programDurationView;
	private DateFormat dateFormat;
	/**
	 * This flag comes from the arguments. It decides whether Left focus from the edge views leads
	 * to the guide list or stays in place.
	 */
	private boolean fullscreenOptimized;


	public static TVProgramDetailsFragment create(ContentService.OnDemandItem programGuideItem, boolean fullscreenOptimized)
	{
		TVProgramDetailsFragment details = new TVProgramDetailsFragment();

		Bundle args = new Bundle();
		args.putString(KEY_PROGRAM_KEY, programGuideItem.toString());
		args.putInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_GUIDE_COVER);
		args.putInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_GUIDE_FULL_SCREENSHOT);
		// The flag is stored so that onActivityCreated can restore it from the arguments.
		args.putBoolean(KEY_FULLSCREEN_OPTIMIZED, fullscreenOptimized);
		details.setArguments(args);

		return details;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_program_details, container, false);
        TypefaceTools.setAppDefaultTypeface(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		fullscreenOptimized = getArguments().getBoolean(KEY_FULLSCREEN_OPTIMIZED);

		// The defaults apply only when the arguments lack the keys.
		mPreviewType = getArguments().getInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_GUIDE_COVER);
		mScreenshotType = getArguments().getInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_GUIDE_FULL_SCREENSHOT);

		// The pattern gives the day, the full month name and a 24-hour time, formatted in the
		// default locale.
		dateFormat = new SimpleDateFormat("d MMMM, HH:mm");

		channelNameView = getView().findViewById(R.id.tv_channel_name);
		// The channel name is looked up by the channel ID of the most recent airing, treated as
		// live TV.
		String channelName = DatabaseHelper.getInstance().getChannelName(mItem.recentAirTime.channelID,
				JsonService.ContentType.LiveTV);
		channelNameView.setText(channelName);

		programDateView = getView().findViewById(R.id.tv_program_date);
		programDurationView = getView().findViewById(R.id.tv_program_duration);

		getView().findViewById(R.id.rb_user_rating).setVisibility(View.GONE);

		// The favourite button removes or adds the item as DVR content, depending on
		// mItem.bookmarked.
		mOnFavButtonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mItem.bookmarked)
				{
					TaskDeleteFavorites deleteTask = new TaskDeleteFavorites(TVProgramDetailsFragment.this,
							JsonService.ContentType.DVR, mItem);
					deleteTask.execute();
				}
				else
				{
					TaskAddToFavorite addTask = new TaskAddToFavorite(TVProgramDetailsFragment.this, JsonService.ContentType.DVR,
							mItem);
					addTask.execute();
				}
			}
		};
		fillInfo();

		// These lines run after fillInfo, so the rate button ends up hidden, without text, without
		// a listener and not clickable, whatever fillInfo did to it.
		mBRate.setVisibility(View.GONE);
		mBRate.setText(null);
		mBRate.setOnClickListener(null);
		mBRate.setClickable(false);

		if (fullscreenOptimized)
		{
			optimizeForFullscreen();
		}
	}

	@Override
	protected void initCover()
	{
		TVApp.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_GUIDE_COVER, View.VISIBLE, this);
	}

	@Override
	protected void onPanelMoreInitialized(boolean hasMoreButton)
	{
		super.onPanelMoreInitialized(hasMoreButton);

		if (hasMoreButton)
		{
			// With the more button, Up from it goes to the favourite button, and Down from the
			// favourite button goes to it.
			mIvPanelMore.setNextFocusUpId(R.id.b_fav);

			if (mLlScreenshots.getChildCount() > 0)
			{
				mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);
				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
				{
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);
				}
			}
			else
			{
				mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
			}

			// In fullscreen, Left from the more button stays on it, and otherwise it goes to the
			// guide list.
			mIvPanelMore.setNextFocusLeftId(fullscreenOptimized ? R.id.iv_panel_more : R.id.guidelist);
			mBFav.setNextFocusDownId(R.id.iv_panel_more);
		}
		else
		{
			if (mLlScreenshots.getChildCount() > 0)
			{
				mBFav.setNextFocusDownId(R.id.vg_screenshots);

				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
				{
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.b_fav);
				}
			}
			else
			{
				mBFav.setNextFocusDownId(R.id.b_fav);
			}
		}
		if (mLlScreenshots.getChildCount() > 0)
		{
			// The first screenshot gets a fixed id so that, in fullscreen, its Left focus can
			// point back to itself.
			mLlScreenshots.getChildAt(0).setId(R.id.first_screenshot);
			mLlScreenshots.getChildAt(0).setNextFocusLeftId(fullscreenOptimized ? R.id.first_screenshot : R.id.guidelist);
		}
	}

	@Override
	protected void fillInfo()
	{
		super.fillInfo();
		programDateView.setText(dateFormat.format(mItem.recentAirTime.startTime));

		// Minutes are not folded into hours. For a length of 5430, the label reads 90:30.
		int min = mItem.length / 60;
		int sec = mItem.length % 60;
		programDurationView.setText(String.format("%02d:%02d", min, sec));

		mBWatch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity activity = getActivity();
				if (activity != null)
				{
					// Inside the TV guide, playback is left to the activity's playProgram. Any
					// other host plays the item as DVR content.
					if (activity instanceof TvGuideActivity)
					{
						((TvGuideActivity) getActivity()).playProgram();
					}
					else
					{
						PlayProgramUtil.playTvProgram(activity, mItem, JsonService.ContentType.DVR);
					}
				}
			}
		});

		// Inside the TV guide, Watch is made invisible for programs that are not archived, which
		// keeps its space in the layout.
		if (getActivity() instanceof TvGuideActivity && !mItem.recentAirTime.archived)
		{
			mBWatch.setVisibility(View.INVISIBLE);
		}
	}



	@Override
	protected void onFavUpdated()
	{
		// The bookmark state is written to the local database first, and the result of that update
		// is logged. Then the host is told, if it is a TvGuideActivity or a FavActivity.
		Log.d("FAV_UPD", String.valueOf(DatabaseHelper.getInstance().updateFavStatus(mItem.id, mItem.bookmarked)));
		Activity activity = getActivity();
		if (activity != null)
		{
			if (activity instanceof TvGuideActivity)
			{
				((TvGuideActivity) activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
			}
			else if (activity instanceof FavActivity)
			{
				((FavActivity) activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
			}
		}
	}

	/**
	 * Left from each button stays on the button itself, so that focus cannot move off to the left.
	 */
	public void optimizeForFullscreen()
	{
		mBWatch.setNextFocusLeftId(R.id.b_watch);
		mBFav.setNextFocusLeftId(R.id.b_fav);
		mBRate.setNextFocusLeftId(R.id.b_rate);
	}
}

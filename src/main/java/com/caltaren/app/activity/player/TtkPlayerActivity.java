/*
 * Plays a channel program or series episode, showing the channel number and icon and, when there
 * are several episodes, a series icon. The episode list comes either as JSON in the intent or from
 * an asynchronous TaskGetSeries request whose callback fills it in. Until a list of two or more
 * exists, up and down keys go to the base class. Each episode switch stops the player, rewrites
 * the inherited stream fields (id, start, length, end) and rebuilds the progress labels from them.
 * Only after that does it queue the inherited URL-fetch runnable, so the fetch sees the new stream
 * id.
 */
package com.caltaren.app.activity.player;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.Channels;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TtkPlayerActivity extends BasePlayerActivity implements TaskGetSeries.IGetSeries {
	
	private ImageView channelIconView, seriesIconView;
	private TextView channelNumberText;
	private View channelInfoView;
	private Channels channels;
	private int channelNumber;	
	private List<ContentService.ProgramGuideItem> episodes;
	private int episodeIndex;
	int episodeCount;
	private int channelId;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttk_player);

		channelId = getIntent().getIntExtra(TvPlayerActivity.KEY_CHANNEL_ID, -1);
		mStartTime = getIntent().getLongExtra(KEY_PROGRAM_START_TIME, 0L);		
		// mLength is read as seconds and the end is in epoch milliseconds; the 1000L keeps the
		// product in long arithmetic, so a start of 0 with 1800 s gives 1 800 000.
		mEndTime = mStartTime + mLength * 1000L;
		mLengthInMinutes = mLength / 60;
		
		channelInfoView = findViewById(R.id.vg_channel_info);
		channelNumberText = findViewById(R.id.tv_channel_number);
		channelIconView = findViewById(R.id.iv_channel_icon);				
		episodeCount = getIntent().getIntExtra(KEY_EPISODE_COUNT, 0);
		seriesIconView = findViewById(R.id.iv_series);
		seriesIconView.setVisibility(episodeCount > 1 ? View.VISIBLE : View.GONE);
		String epTxt = getIntent().getStringExtra(KEY_EPISODES);
		// Episodes are only kept for a multi-episode series, and Gson needs the TypeToken to build
		// a list of ProgramGuideItem rather than of raw maps. Without JSON the list stays null
		// until onSeriesLoaded runs.
		if (episodeCount > 1) {
			if (epTxt != null) {
				Gson gson = new Gson();
				episodes = gson.fromJson(epTxt, new TypeToken<List<ContentService.ProgramGuideItem>>(){}.getType());
			}
			else {
				(new TaskGetSeries(this, JsonService.ContentType.ArcPlus, mStreamId, 0, 1)).execute();
			}
		}

		mOptionsMenu = findViewById(R.id.options_menu);
		mOptionsMenu.setOnOptionSelectedListener(this);
		mVOptionsMenuShadow = findViewById(R.id.view_options_menu_shadow);
		Log.d(TAG, "mVOptionsMenuShadow " + mVOptionsMenuShadow);
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		channels = new Channels(DatabaseHelper.getInstance().getAllChannels(JsonService.ContentType.getByInt(mContentType)));
		// A number of -1 or 0 hides the whole channel info group, and the icon is then never
		// requested.
		channelNumber = channels.getChannelNumberById(channelId);
		if (channelNumber != -1 && channelNumber != 0) {
			channelNumberText.setText(String.valueOf(channelNumber));
			AppCache.assignAsync(channelIconView, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
		}
		else
			channelInfoView.setVisibility(View.GONE);

		// Posting defers setupProgress to a later pass of the UI queue, after onPostCreate and the
		// base class setup have finished.
		mProgressBar.post(new Runnable() {
			@Override public void run() { setupProgress(); }
		});
	}
	
	private void setupProgress() {
		resetProgress();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mStartTime);
		int startTimeHour = c.get(Calendar.HOUR_OF_DAY);
		int startTimeMinute = c.get(Calendar.MINUTE);
		mTvStartTime.setText(String.format("%02d:%02d", startTimeHour, startTimeMinute));
		c.setTimeInMillis(mEndTime);
		int endTimeHour = c.get(Calendar.HOUR_OF_DAY);
		int endTimeMinute = c.get(Calendar.MINUTE);
		mTvEndTime.setText(String.format("%02d:%02d", endTimeHour, endTimeMinute));
		// The program length in seconds becomes the bar maximum, so 20:00 to 20:30 yields 1800.
		int difference = (int) (mEndTime - mStartTime) / 1000;
		mProgressBar.setMax(difference);
		mTimePlayed = 0;
		setIndicator();
	}

	/**
	 * A list of one or none turns the view back into a single program: the series icon hides and a
	 * null list lets keys fall through. Otherwise the current stream's position is searched; when
	 * it is absent, episodeIndex keeps its earlier value, 0 at first.
	 */
	@Override public void onSeriesLoaded(@NotNull List<ContentService.ProgramGuideItem> programs) { // list of episodes
		if (programs == null || programs.size() <= 1) { // edge case for single episode serres
			episodeCount = 1;
			seriesIconView.setVisibility(View.GONE);
			episodes = null;
			return;
		}
		
		episodes = programs;
		for (int i = 0; i < episodes.size(); i++) {
			if (episodes.get(i).id == mStreamId) {
				episodeIndex = i;
				Log.d(TAG, "found episode index: " + i);
				break;
			}
		}
	}

	/**
	 * Failures and cancels change nothing, so key cycling stays off unless a list was parsed from
	 * the intent.
	 */
	@Override public void onLoadError(int errorCode) {}
	@Override public void onCanceled() {}

	/**
	 * Both directions wrap: with 3 episodes, down from index 2 goes to 0 and up from 0 goes to 2.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (episodes != null) { // cycle through episodes
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				episodeIndex++;
				if (episodeIndex == episodes.size())
					episodeIndex = 0;
				playEpisode();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				episodeIndex--;
				if (episodeIndex < 0)
					episodeIndex = episodes.size() - 1;
				playEpisode();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void playEpisode() {
		switchToEpisode();
		mVideoPlayer.player.reset();
		// Dropping any queued fetch first means rapid key presses leave only one fetch pending,
		// for the last chosen episode.
		mHandler.removeCallbacks(mGetVideoUrlRunnable);
		mHandler.post(mGetVideoUrlRunnable);
	}

	private void switchToEpisode() {
		stopPlayer();
		applyEpisode();
		showControls();
	}

	/**
	 * Stream fields must be set before setupProgress, which reads mStartTime and mEndTime.
	 * Here program.length is taken as seconds.
	 */
	private void applyEpisode() {
		ContentService.ProgramGuideItem program = episodes.get(episodeIndex);
		mStreamId = program.id;
		// The start comes from the episode's recent air time, in epoch milliseconds.
		mStartTime = program.recentAirTime.startTime.getTime();
		mLength = program.length;						
		mEndTime = mStartTime + mLength * 1000L;
		mLengthInMinutes = mLength / 60;
		setupProgress();
		mProgramName = program.name;
		mTvProgramName.setText(mProgramName);
	}
}

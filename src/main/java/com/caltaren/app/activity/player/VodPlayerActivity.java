package com.caltaren.app.activity.player;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Player for a VOD movie or episode. Times are relative to the start of the movie, and lengths
 * are in seconds. When an episode list is present, DPAD down and up step through it and wrap at
 * both ends.
 */
public class VodPlayerActivity extends BasePlayerActivity implements TaskGetSeries.IGetSeries {

	private ImageView seriesIconView;
	private List<ContentService.ProgramGuideItem> episodes;
	private int episodeIndex;
	int episodeCount;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vod_player);
		findViewById(R.id.iv_video_archived_status).setVisibility(View.GONE);

		// startUpdateTimer does nothing while mStartTime is 0, so the relative timeline starts at
		// 1 ms. mLength is in seconds: 5400 puts mEndTime 5,400,000 ms after mStartTime, with
		// mLengthInMinutes 90.
		mStartTime = 1;
		mEndTime = mStartTime + mLength * 1000L;
		mLengthInMinutes = mLength / 60;

		episodeCount = getIntent().getIntExtra(KEY_EPISODE_COUNT, 0);
		seriesIconView = findViewById(R.id.iv_series);
		String epTxt = getIntent().getStringExtra(KEY_EPISODES);
		seriesIconView.setVisibility(episodeCount > 1 || epTxt != null ? View.VISIBLE : View.GONE);
		// An episode picked from a list brings the list as JSON. A series started as a whole
		// fetches its episodes, which arrive later in onSeriesLoaded. Until then episodes stays
		// null and keys go straight to super.
		if (epTxt != null) {
			Gson gson = new Gson();
			List<ContentService.ProgramGuideItem> passedEpisodes = gson.fromJson(epTxt, new TypeToken<List<ContentService.ProgramGuideItem>>(){}.getType());
			setEpisodes(passedEpisodes);
		}
		else if (episodeCount > 1) {
			(new TaskGetSeries(this, JsonService.ContentType.VOD, mStreamId, 0, 1)).execute();
		}

		mOptionsMenu = findViewById(R.id.options_menu);
		mOptionsMenu.setOnOptionSelectedListener(this);
		mVOptionsMenuShadow = findViewById(R.id.view_options_menu_shadow);
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Posted to the progress bar so the labels and range are set on the UI thread after
		// onPostCreate returns.
		mProgressBar.post(new Runnable() {
			@Override public void run() { setupProgress(); }
		});
	}

	/**
	 * Shows 00:00 and the length, with hours only when there are any, and sets the bar range in
	 * seconds: 5400 shows "1:30:00" with max 5400. Played time restarts at 0.
	 */
	private void setupProgress() {
		resetProgress();
		mTvStartTime.setText(getString(R.string.player_zero_time));
		int hh = mLength / 3600;
		int mm = mLength / 60 % 60;
		int ss = mLength % 60;
		mTvEndTime.setText(formatTime(hh, mm, ss));
		mProgressBar.setMax(mLength);
		mTimePlayed = 0;
		setIndicator();
	}

	@Override public void onSeriesLoaded(@NotNull List<ContentService.ProgramGuideItem> programs) { // list of episodes
		setEpisodes(programs);
	}

	/**
	 * Null or a single program is treated as no series, which turns off cycling in onKeyDown.
	 * Otherwise the current stream's place in the list becomes the episode index; if it is not in
	 * the list, the index keeps its previous value, initially 0.
	 */
	private void setEpisodes(List<ContentService.ProgramGuideItem> programs) {
		if (programs == null || programs.size() <= 1) {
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

	@Override public void onLoadError(int errorCode) {}
	@Override public void onCanceled() {}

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
				// Unlike DOWN, UP also passes the key on to super after switching.
				episodeIndex--;
				if (episodeIndex < 0)
					episodeIndex = episodes.size() - 1;
				playEpisode();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches to episodes[episodeIndex], resets the player and queues one URL fetch. Removing
	 * first keeps a second fetch from being queued.
	 */
	private void playEpisode() {
		stopPlayer();
		applyEpisode();
		showControls();
		mVideoPlayer.player.reset();
		mHandler.removeCallbacks(mGetVideoUrlRunnable);
		mHandler.post(mGetVideoUrlRunnable);
	}

	/**
	 * A new episode plays from its start, so a resume offset left from the previous one is
	 * dropped. Here program.length is taken as seconds.
	 */
	private void applyEpisode() {
		ContentService.ProgramGuideItem program = episodes.get(episodeIndex);
		mStreamId = program.id;
		mStreamOffset = 0;
		mLength = program.length;
		mEndTime = mStartTime + mLength * 1000L;
		mLengthInMinutes = mLength / 60;
		setupProgress();
		mProgramName = program.name;
		mTvProgramName.setText(mProgramName);
	}
}

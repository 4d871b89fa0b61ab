/*
 * Plays a stream from a URL given in the intent, finishing the activity when playback completes or
 * when starting it throws an IOException. The duration is only known once the player is prepared,
 * so onPrepared fills the length and end time and rebuilds the progress labels, which run from
 * zero to the duration. An optional episode list parsed from intent JSON is cycled with up and
 * down. Each switch rewrites the inherited stream fields before queuing the URL fetch.
 */
package com.caltaren.app.activity.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

public class UrlPlayerActivity extends BasePlayerActivity {

    private ImageView seriesIconView;
	private List<ContentService.ProgramGuideItem> episodes;
	private int episodeIndex = 0;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        findViewById(R.id.iv_video_archived_status).setVisibility(View.GONE);
        // Progress is relative to the start of the file, so the start is 0 and the end is just the
        // length in milliseconds.
        mStartTime = 0;
        mEndTime = mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        
		int episodeCount = getIntent().getIntExtra(KEY_EPISODE_COUNT, 0);
		seriesIconView = findViewById(R.id.iv_series);
		seriesIconView.setVisibility(episodeCount > 1 ? View.VISIBLE : View.GONE);		
		String epTxt = getIntent().getStringExtra(KEY_EPISODES);
		// Unlike the channel player, the list is kept whenever JSON is present, even for a count
		// of one.
		if (epTxt != null) {
			Gson gson = new Gson();
			episodes = gson.fromJson(epTxt, new TypeToken<List<ContentService.ProgramGuideItem>>(){}.getType());
		}
		
		mIsAdaptiveStream = true;
		
		mOptionsMenu = findViewById(R.id.options_menu);
		mOptionsMenu.setOnOptionSelectedListener(this);
		mVOptionsMenuShadow = findViewById(R.id.view_options_menu_shadow);
		Log.d(TAG, "mVOptionsMenuShadow " + mVOptionsMenuShadow);
    }


	@Override public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		finish();
	}
		
	
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        
        mProgressBar.post(new Runnable() {
			@Override public void run() { setupProgress(); }
		});
        
		String streamUrl = getIntent().getStringExtra(KEY_STREAM_URL);
		try {
			playVideo(streamUrl);
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override public void onPrepared(MediaPlayer mp) {
        // Player duration is in milliseconds, so 3725000 becomes 3725 seconds and an end of 3 725
        // 000.
        mLength = mVideoPlayer.getDuration() / 1000;
        mStartTime = 1;
        mEndTime = mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        setupProgress();
        // The update timer starts only once a length exists to measure against.
        startUpdateTimer();
		super.onPrepared(mp);
    }

    /**
     * The end label is mm:ss, or h:mm:ss from an hour. For example, 3725 s shows "1:02:05".
     */
    private void setupProgress() {
    	mTvStartTime.setText(getString(R.string.player_zero_time));
    	int hh = mLength / 3600;
    	// Minutes within the hour: 3725 / 60 is 62, and 62 % 60 is 2.
    	int mm = mLength / 60 % 60;
    	int ss = mLength % 60;
    	mTvEndTime.setText(formatTime(hh, mm, ss));
    	mProgressBar.setMax(mLength);
    	mTimePlayed = 0;
		setIndicator();
    }
    
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (episodes != null) { // cycle through episodes
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Down wraps from the last episode to the first and up from the first to the last.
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
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void playEpisode() {
		switchToEpisode();
		mVideoPlayer.player.reset();
		mHandler.removeCallbacks(mGetVideoUrlRunnable);
		mHandler.post(mGetVideoUrlRunnable);
	}
	
	
	private void switchToEpisode() {
		stopPlayer();
		applyEpisode();
		showControls();
	}
	

	private void applyEpisode() {
		ContentService.ProgramGuideItem pgi = episodes.get(episodeIndex);
		mStreamId = pgi.id;
		// Episode length is taken as seconds, with the end measured from zero as for a URL stream.
		mLength = pgi.length; 
		mLengthInMinutes = mLength / 60;
		mEndTime = mLength * 1000L;
		setupProgress();
		mProgramName = pgi.name;
		mTvProgramName.setText(mProgramName);
	}

}

/*
 * Plays a radio channel's audio stream with MediaPlayer: the stream URL is fetched from
 * MediaService on a worker thread, then posted back to the UI thread to set the data source and
 * prepare asynchronously, and playback starts in onPrepared. The intent supplies the channel id,
 * its index and, optionally, the channel list as Gson JSON; with more than one channel, D-pad keys
 * cycle through the list, reset the player and fetch the new channel's URL. The worker and UI
 * threads share channelId and isStopped so that a URL arriving after a switch or stop is dropped.
 * onStop releases the player and onRestart fetches the stream again.
 */
package com.caltaren.app.activity.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

public class RadioPlayerActivity extends Activity implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
{
	// keys
	private static final String TAG = RadioPlayerActivity.class.getSimpleName();

	/**
	 * Filled by PlayProgramUtil.playRadioChannel.
	 */
	public static final String KEY_STREAM_ID = "stream_id";
	public static final String KEY_RADIO_CHANNEL_INDEX = "radio_channel_index";
	public static final String KEY_RADIO_CHANNELS = "radio_channels";
	
	// views
	private ImageView channelIcon;

	/**
	 * Created lazily in playStream, reset on channel switches, and released and set to null in
	 * onStop.
	 */
	private MediaPlayer mediaPlayer;
	
	// fields
	private Handler handler = new Handler();
	/**
	 * Stays null when the intent has no list; onKeyDown then leaves channel switching off.
	 */
	private List<ContentService.Channel> channels;

	private boolean isPlaying;
	private boolean isPrepared;
	private boolean isStopped;

	private int channelId;
	private int channelIndex;
	
	private String streamUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio_player);
		
		// -1 when the extra is missing.
		channelId = getIntent().getIntExtra(KEY_STREAM_ID, -1);
		channelIndex = getIntent().getIntExtra(KEY_RADIO_CHANNEL_INDEX, 0);
		
		channelIcon = findViewById(R.id.iv_radio_channel_icon);
		TVApp.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);

		String channelsJson = getIntent().getStringExtra(KEY_RADIO_CHANNELS);
		if (channelsJson != null)
			channels = new Gson().fromJson(channelsJson, new TypeToken<List<ContentService.Channel>>(){}.getType());
		
		// Posting defers the fetch until after onCreate returns.
		handler.post(mGetAudioUrlRunnable);
	}

	protected Runnable mGetAudioUrlRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				
				public void run() {
					// The id is captured at request time so the UI-thread check can tell whether
					// the channel changed while the request was in flight.
					int requestedChannelId = channelId;

					MediaService.GetClientStreamUri request = MediaService.GetClientStreamUri.create(
							TVApp.getSettings().getSsid(),
							JsonService.ContentType.Radio.getValue(), 
							requestedChannelId,
							0,
							TVApp.getSettings().getClientSettings().streamPreference);

					// A failed request or an empty response ends the thread quietly; no player is
					// created.
					if(!request.sendRequest() || request.response == null)
						return;
					
					streamUrl = request.response.URL;
					Log.i(TAG, streamUrl);
					
					// Same mms-to-http rewrite as PlayProgramUtil.launchPlayerIntent.
					if(streamUrl.startsWith("mms"))
					{
						streamUrl = streamUrl.replace("mms:", "http:");
						Log.i(TAG, streamUrl);
					}
					
					final String url = streamUrl;
					handler.post(new Runnable() {
						@Override
						public void run() {
							try
							{
								// skip the stream if the user switched channels or left meanwhile
								if(requestedChannelId == channelId && !isStopped)
									playStream(url);
							}
							catch(Exception e)
							{
								Log.e(TAG, ">>>error", e);
							}
						}
					});
				};
			}.start();
		};
	};
	
	/**
	 * Runs on the UI thread, posted by the worker. setDataSource needs an idle player, which is why
	 * switchChannel resets it before fetching a new URL.
	 */
	private void playStream(String streamUrl) throws IOException {
		// No buffering listener is registered, so onBufferingUpdate is never called.
		if (mediaPlayer == null) {
			Log.d(TAG, "creating new media player");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnCompletionListener(this);
		}
		Log.d(TAG, "setting data source");
		mediaPlayer.setDataSource(this, Uri.parse(streamUrl));
		// prepareAsync returns at once; playback begins in onPrepared.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, ">>> onBufferingUpdate");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, ">>> onCompletion");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, ">>> onError");
		// Returning false makes MediaPlayer call onCompletion after an error.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, ">>> onInfo");
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, ">>> onPrepared");
		mediaPlayer = mp;
		startMediaPlayer();
		isPrepared = true;
	}
	
	private void startMediaPlayer() {
		mediaPlayer.start();
		isPlaying = true;
		Log.d(TAG, "duration (ms): " + mediaPlayer.getDuration() + ", (min): " + (mediaPlayer.getDuration() / 60000));
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d(TAG, ">>> onSeekComplete");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The player was released in onStop, so the stream is requested again.
		isStopped = false;
		handler.post(mGetAudioUrlRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marking the activity stopped makes any fetch still running discard its URL instead of
		// starting playback.
		isStopped = true;
		isPlaying = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		Log.d(TAG, ">>> onStop");
	}

	/*
	 * Key events
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With zero or one channel there is nothing to switch to, so the keys get default
		// handling.
		if (channels == null || channels.size() <= 1)
			return super.onKeyDown(keyCode, event);
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Down or right moves forward and up or left moves back, both wrapping around the
			// list.
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				nextChannel();
				switchChannel();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				previousChannel();
				switchChannel();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void nextChannel() {
		channelIndex++;
		// With 3 channels, index 2 moves to 0.
		if (channelIndex == channels.size())
			channelIndex = 0;
		channelId = channels.get(channelIndex).id;
	}

	private void previousChannel() {
		channelIndex--;
		// With 3 channels, index 0 moves to 2.
		if (channelIndex < 0)
			channelIndex = channels.size() - 1;
		channelId = channels.get(channelIndex).id;
	}

	private void switchChannel() {
		AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
		stopPlayer();

		if (mediaPlayer != null) {
			// The player is stopped first and then reset to idle, so the next setDataSource can
			// succeed.
			mediaPlayer.reset();
		}
		// This drops a fetch that has not started yet; threads already running are filtered by the
		// channelId check.
		handler.removeCallbacks(mGetAudioUrlRunnable);
		
		Log.d(TAG, "mChannelId: " + channelId);
		// For channel id 0, or when checkAdvisory returns false, the player stays reset and silent
		// and no URL is fetched.
		if (channelId != 0 && channels.get(channelIndex).checkAdvisory()) {
			Log.d(TAG, "advisory checked out, channelId: " + channelId);
			handler.post(mGetAudioUrlRunnable);
		}
	}

	/*
	 * Other stuff
	 */

	protected void stopPlayer() {
		// After onStop, mediaPlayer is null, so only the flags are cleared.
		isPrepared = false;
		isPlaying = false;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
}

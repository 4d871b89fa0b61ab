/*
 * Plays live TV or recorded (DVR) content one channel at a time, with channel numbers and ids from
 * the database's channel list for the content type. Program data comes from the local database
 * through getEnclosingProgram, falling back to a TaskGetGuide request, and applyProgram writes it
 * into the inherited stream fields that drive the progress bar and URL fetch. Up and down change
 * channel on live TV and jump to the next or previous program on DVR, while digit keys build a
 * channel number committed after a pause or by Enter. Progress updates notice when a program ends
 * and load the following one.
 */
package com.caltaren.app.activity.player;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.AppCache;
import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.utils.Channels;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.brtvbox.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TvPlayerActivity extends BasePlayerActivity {

	/**
	 * Intent extra keys; the channel id key is also read by TtkPlayerActivity.
	 */
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_PROGRAM_ARCHIVED_STATUS = "program_archived";
	private int channelId, channelNumber, dialNumber;
	private boolean archived;
	private ImageView channelIconView, archivedIconView;
	private TextView channelNumberText, dialText;
	private View dialView;
	private Channels channels;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_player);
		channelId = getIntent().getIntExtra(KEY_CHANNEL_ID, 0);
		mStartTime = getIntent().getLongExtra(KEY_PROGRAM_START_TIME, 0L);
		// mLength in seconds becomes a millisecond end time.
		mEndTime = mStartTime + mLength * 1000L;
		mLengthInMinutes = mLength / 60;
		Log.d(TAG, "mStartTime in onCreate(): " + mStartTime);
		Log.d(TAG, "mEndTime in onCreate(): " + mEndTime);
		channelIconView = findViewById(R.id.iv_channel_icon);
		AppCache.assignAsync(channelIconView, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
		archived = getIntent().getBooleanExtra(KEY_PROGRAM_ARCHIVED_STATUS, false);
		archivedIconView = findViewById(R.id.iv_video_archived_status);
		archivedIconView.setVisibility(archived ? View.VISIBLE : View.GONE);
		dialView = findViewById(R.id.vg_channel_dial);
		dialText = findViewById(R.id.tv_channel_dial);
		mOptionsMenu = findViewById(R.id.options_menu);
		mOptionsMenu.setOnOptionSelectedListener(this);
		mVOptionsMenuShadow = findViewById(R.id.view_options_menu_shadow);
		Log.d(TAG, "mVOptionsMenuShadow " + mVOptionsMenuShadow);
	}

	/**
	 * Position in milliseconds is the player position for DVR and the time since program start for
	 * live TV; other types stay at 0. Backward jumps and steps over 7000 ms are ignored, so with
	 * 10000 played a reading of 18000 is dropped. Once played time plus the offset in seconds
	 * passes mLength, the program one second after mEndTime is loaded; with mLength 1800 and
	 * offset 0, 1 800 001 ms triggers it. DVR also subtracts the finished length from the offset.
	 */
	@Override protected void onProgressUpdate() {
		long position = 0;
		if (mContentType == JsonService.ContentType.DVR.getValue())
		    position = mVideoPlayer.player.getCurrentPosition();
		if (mContentType == JsonService.ContentType.LiveTV.getValue())
		    position = System.currentTimeMillis() - mStartTime;
		if (position < mTimePlayed || position > mTimePlayed + 7000)
		    return;
		mTimePlayed = position;
		setIndicator();
		if (mTimePlayed + mStreamOffset * 1000 > mLength * 1000) {
		    if (mContentType == JsonService.ContentType.DVR.getValue())
        		mStreamOffset -= mLength;
			loadProgramAt(mEndTime + 1000);
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		channels = new Channels(DatabaseHelper.getInstance().getAllChannels(JsonService.ContentType.getByInt(mContentType)));
		channelNumber = channels.getChannelNumberById(channelId);
		// The starting channel's number is saved at once, -1 included, and -1 shows as empty text.
		TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
		channelNumberText = findViewById(R.id.tv_channel_number);
		channelNumberText.setText(channelNumber == -1 ? null : String.valueOf(channelNumber));
		mProgressBar.post(new Runnable() {
			@Override public void run() { setupProgress(); }
		});
	}

	/**
	 * The database result is applied immediately even when null, clearing the old program; only
	 * then is the guide queried for the window from time to time+1. The callback drops results for
	 * a channel other than the current channelId, so a late answer after a channel change is
	 * ignored. It treats an empty list, an error or a cancel as no program.
	 */
	private void loadProgramAt(long time) { // load program from db or server, udpate stream data
		TaskGetGuide.IGetGuideTask getGuideTask = new TaskGetGuide.IGetGuideTask() {
			@Override public void onGuideLoaded(TaskGetGuide sender, int result, List<ContentService.ProgramGuideItem> programs) {
				if (sender.getChannelId() != channelId)
					return;
				if (programs.size() > 0)
					applyProgram(programs.get(0));
				else
					applyProgram(null);
			}
			@Override public void onLoadError(int errorCode) { applyProgram(null); }
			@Override public void onCanceled() { applyProgram(null); }
		};
		DatabaseHelper dbh = DatabaseHelper.getInstance();
		Log.d(TAG, "asking for program in db, enclosing time: " + time );
		ContentService.ProgramGuideItem program = dbh.getEnclosingProgram(channelId, time);
		Log.d(TAG, "recieved program form db: " + program );
		applyProgram(program);
			
		if (program == null) {
			(new TaskGetGuide(this, getGuideTask, time, time+1, channelId)).execute((Void) null);
		}
	}	
	
	/**
	 * On non-live content a program that is not archived shows a toast and ends the activity.
	 * Guide lengths are taken as minutes here, so 30 becomes 1800 seconds and an end 1 800 000 ms
	 * after the start.
	 */
	private void applyProgram(ContentService.ProgramGuideItem program) {
		boolean isLive = mContentType == JsonService.ContentType.LiveTV.getValue();
		if (program != null) {
			archived = program.recentAirTime.archived;
			Log.d(TAG, "live: "+isLive+" archived: "+archived);
			if (!isLive && !archived) {
	            Toast.makeText(getApplicationContext(), "You've reached the end of recorded programs", Toast.LENGTH_SHORT).show();
	            finish();
	            return;
			}
			
			// Live streams are addressed by channel id, recorded ones by program id.
			mStreamId = isLive ? channelId : program.id;
			mStartTime = program.recentAirTime.startTime.getTime();
			mLength = program.length * 60;
			mLengthInMinutes = mLength / 60;
			mEndTime = mStartTime + mLength * 1000L;
			setupProgress();
			mProgramName = program.name;
			mTvProgramName.setText(mProgramName);
			archivedIconView.setVisibility(archived ? View.VISIBLE : View.GONE);
		} else {
			archived = false;
			// With mStreamId 0 for non-live content, playChannel skips the URL fetch.
			mStreamId = isLive ? channelId : 0;
			mStartTime = 0;
			mLength = 0;
			mLengthInMinutes = mLength / 60;
			mEndTime = 0;
			Log.d(TAG, "RESETTING mEndTime!!!");
			mProgramName = null;
			mTvProgramName.setText("");
			archivedIconView.setVisibility(View.GONE);
			resetProgressBarLimits();
		}
	}
	
	private void setupProgress() {
		// Any zero field means there is no program to show, so only the bar limits are reset.
		if (mStartTime == 0 || mEndTime == 0 || mLength == 0) { resetProgressBarLimits(); return; }
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mStartTime);
		int startTimeHour = c.get(Calendar.HOUR_OF_DAY);
		int startTimeMinute = c.get(Calendar.MINUTE);
		mTvStartTime.setText(String.format("%02d:%02d", startTimeHour, startTimeMinute));
		c.setTimeInMillis(mEndTime);
		int endTimeHour = c.get(Calendar.HOUR_OF_DAY);
		int endTimeMinute = c.get(Calendar.MINUTE);
		mTvEndTime.setText(String.format("%02d:%02d", endTimeHour, endTimeMinute));
		int difference = (int) (mEndTime - mStartTime) / 1000;
		mProgressBar.setMax(difference);
		// Live TV starts the indicator at the time since the program began: for 20:00 to 20:30
		// viewed at 20:10, 600000 ms are played on a bar whose maximum is 1800. DVR starts from
		// zero.
		if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
		    Log.d(TAG, "live tv, mStartTime: "+new Date(mStartTime) + " current time: "+new Date(System.currentTimeMillis()));
			mTimePlayed = System.currentTimeMillis() - mStartTime;
        }
		if (mContentType == JsonService.ContentType.DVR.getValue()) {
		    resetProgress();
		}
		setIndicator();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only key-down actions are handled here; others go straight to the base class.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
				selectNextChannel();
				playChannel();
				return true;
			}
			if (mContentType == JsonService.ContentType.DVR.getValue()) {
				Log.d(TAG, "mEndTime in onKeyDown(): " + mEndTime);
				// Seeking two minutes past the end makes the enclosing lookup return the next
				// program; two minutes before the start gives the previous one.
				seekToTime(mEndTime + 2 * 60000);
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
				selectPreviousChannel();
				playChannel();
				return true;
			}
			if (mContentType == JsonService.ContentType.DVR.getValue()) {
				seekToTime(mStartTime - 2 * 60000);
				Log.d(TAG, "mEndTime in onKeyDown(): " + mEndTime);
				return true;
			}
		}
		else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Digits dial only on live TV, building the number left to right, so 1, 2, 3 gives
			// 123, capped at 9999. Each digit restarts the 2300 ms commit timer. On other content
			// digits are consumed with no effect.
			if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
				dialNumber = dialNumber * 10 + (keyCode - KeyEvent.KEYCODE_0);
				if (dialNumber > 9999)  dialNumber = 9999;
				if (dialNumber > 0) {
					if (dialView.getVisibility() != View.VISIBLE)
						dialView.setVisibility(View.VISIBLE);
					dialText.setText(String.valueOf(dialNumber));
				}
				mHandler.removeCallbacks(clearDialRunnable);
				mHandler.postDelayed(clearDialRunnable, 2300);
				return false;
			}
			return true;
		}
		else if (dialNumber > 0) {
			// With a dial pending, Enter or center commits it now and cancelDial then removes the
			// still-queued commit; any other key drops the dial.
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				clearDialRunnable.run();
				cancelDial();
				return true;
			}
			cancelDial();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			// On live TV these keys are reported unhandled instead of reaching the base class.
			if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * playAt sets mStreamId through loadProgramAt, so the check below sees the new channel's
	 * stream. The fetch is posted directly when the channel passes its advisory check. Otherwise a
	 * PIN dialog compares the entry with the client credentials' UserSystemPassword, posts the
	 * fetch only on a match and closes either way.
	 */
	private void playChannel() {
		showChannelInfo();
		playAt(System.currentTimeMillis());
		mVideoPlayer.player.reset();
		mHandler.removeCallbacks(mGetVideoUrlRunnable);
		
		Log.d(TAG, "mStreamId: " + mStreamId);
		if (mStreamId == 0)
			return;

		if (channels.getChannelById(channelId).checkAdvisory()) {
			Log.d(TAG, "advisory checked out, channelId: " + channelId);
			mHandler.post(mGetVideoUrlRunnable);
		} else {
			final Dialog dialog = DialogBuilder.getPinDialog(this);
			final EditText pinField = dialog.findViewById(R.id.et_pin);
			dialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (pinField.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword)) {
						Log.d(TAG, "posting mGetVideoUrlRunnable");
						mHandler.post(mGetVideoUrlRunnable);
					}
					else
						Toast.makeText(TvPlayerActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Resets the stream offset and stops playback before loading the program around time, so the
	 * new fields replace the old ones.
	 */
	private void playAt(long time) {
		mStreamOffset = 0;
		stopPlayer();
		loadProgramAt(time);
		showControls();
	}
	
	private void selectNextChannel() {
		// These two only move channelId and channelNumber and persist the number. Playback follows
		// in playChannel.
		ContentService.Channel nextChannel = channels.getNextChannel(channelId);
		// accessNum is the number shown and saved, while the id is what lookups and streams use.
		channelNumber = nextChannel.accessNum;
	    TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
		channelId = nextChannel.id;
	}

	private void selectPreviousChannel() {
		ContentService.Channel previousChannel = channels.getPrevChannel(channelId);
		channelNumber = previousChannel.accessNum;
	    TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
		channelId = previousChannel.id;		
	}
	
	private void showChannelInfo() {
		AppCache.assignAsync(channelIconView, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
		channelNumberText.setText(String.valueOf(channelNumber));
	}
	
	/**
	 * The same restart as playChannel but without channel info or the advisory check, used by DVR
	 * jumps.
	 */
	private void seekToTime(long time) {
		playAt(time);
		mVideoPlayer.player.reset();
		mHandler.removeCallbacks(mGetVideoUrlRunnable);
		mHandler.post(mGetVideoUrlRunnable);
	}
	
	/**
	 * Runs 2300 ms after the last digit: hides the overlay, switches to any nonzero number, then
	 * clears the dial.
	 */
	private Runnable clearDialRunnable = new Runnable() {
		public void run() {
			dialText.setText(null);
			dialView.setVisibility(View.GONE);
			if (dialNumber > 0)
				setChannelNumber(dialNumber);
			dialNumber = 0;
		}
	};

	private void setChannelNumber(int number) {
		// Dialling the current number does nothing; otherwise the number is saved, mapped to an id
		// and played.
		if (channelNumber != number) {
			channelNumber = number;
		    TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
			channelId = channels.getChannelIdByNumber(channelNumber);
			playChannel();
		}
	}
	
	/**
	 * Unlike clearDialRunnable, this drops the dialled number without switching channel.
	 */
	private void cancelDial() {
		dialText.setText(null);
		dialView.setVisibility(View.GONE);
		mHandler.removeCallbacks(clearDialRunnable);
		dialNumber = 0;
	}
}

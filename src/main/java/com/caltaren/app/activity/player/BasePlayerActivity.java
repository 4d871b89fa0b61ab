/*
 * Base activity for full-screen video playback. onCreate reads the stream id, content type, length
 * and an optional bookmark offset from the intent. onPostCreate posts mGetVideoUrlRunnable, which
 * fetches a stream URL on a background thread and passes it to playVideo; playVideo waits until
 * the surface exists, then prepares a MediaPlayer. Once prepared, playback starts, a 500 ms timer
 * refreshes the position label and the bookmark, and the control overlay hides after three
 * seconds. Adaptive streams seek inside the player through PlayerSeekController, while other
 * streams change mStreamOffset (seconds) in whole minutes and request the stream again. Any key
 * press restarts an inactivity countdown.
 */
package com.caltaren.app.activity.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.boxspecific.BoxSpecificUtils;
import com.caltaren.app.container.optionsMenu.IPlayerOptionsMenu;
import com.caltaren.app.container.optionsMenu.PlayerOptionsMenu;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own MediaPlayer listener, surface callback, seek data provider and options-menu
 * callback, so player, surface and seek events all arrive at the methods of this instance.
 */
@SuppressLint("Registered")
public class BasePlayerActivity extends BaseActivity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback,
        PlayerSeekController.PlayerSeekDataProvider, IPlayerOptionsMenu {

    /**
     * Intent extra keys. onCreate reads content type, stream id, program name, length and
     * need_seek; the remaining keys are not read in this class.
     */
    public static final String KEY_STREAM_URL = "stream_url";
    public static final String KEY_STREAM_ID = "stream_id";
    public static final String KEY_CONTENT_TYPE = "content_type";
    public static final String KEY_NEED_SEEK = "need_seek";
    public static final String KEY_PROGRAM_NAME = "program_name";
    public static final String KEY_PROGRAM_LENGTH = "program_length";
    public static final String KEY_PROGRAM_START_TIME = "program_start_time";
    public static final String KEY_EPISODES = "episodes";
    public static final String KEY_EPISODE_COUNT = "episode_count";
    public static final String KEY_PROGRAM_FAV_STATUS = "program_fav";
    /**
     * Delay used each time hideControlsRunnable is posted: at playback start, after each key press
     * and after a seek ends.
     */
    private final int hideControlsDelayMillis = 3000;
    protected final String TAG = "MediaPlayer";
    /**
     * Compared with JsonService.ContentType values; stays -1 when the intent has no content type.
     */
    protected int mContentType;
    private final String sampleUrl = "http://devimages.apple.com/iphone/samples/bipbop/gear3/prog_index.m3u8";
    protected VideoPlayer mVideoPlayer;
    protected PlayerOptionsMenu mOptionsMenu;

    /**
     * Starts true and is overwritten from each stream response, where only format id 4 counts as
     * adaptive. It decides whether seeking happens inside the player or by requesting the stream
     * again at a new offset.
     */
    protected boolean mIsAdaptiveStream = true;
    /**
     * Holds the last fetched URL even when playVideo cannot start yet, so surfaceCreated can retry
     * with it.
     */
    private String streamUrl;
    private boolean surfaceReady;
    private boolean isPlaying;
    private MediaService.MediaStream mediaStream;
    protected boolean mIsPrepared;
    /**
     * Index into R.array.aspect; restored from settings in onCreate and saved again in
     * onAspectChanged.
     */
    private int aspectIndex;

    private SurfaceHolder surfaceHolder;

    /**
     * Run on the UI thread by the update timer every 500 ms: first the reset check, then the
     * position update.
     */
    protected Runnable mTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            onProgressUpdate();
        }
    };

    protected Handler mHandler = new Handler();
    private long lastActivityTime;
    private InactivityDialog inactivityDialog;
    private BookmarkItem bookmark;
    private boolean watchedMarked;

    /**
     * Posted on the UI handler, but the server request runs on a new thread so the network call
     * never blocks the UI. Nothing happens while mStreamId is -1, which is its value when the
     * intent has no stream id.
     */
    protected Runnable mGetVideoUrlRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStreamId != -1) {
                new Thread() {
                    @Override
                    public void run() {
                        // Captured so that a response which arrives after mStreamId has changed is
                        // not played.
                        final int requestedStreamId = mStreamId;
                        // Adaptive streams are requested from the start and moved to the offset by
                        // a seek in onPrepared; other streams ask the server to start there. The
                        // server takes minutes, so an offset of 185 s is sent as 3.
                        final int streamOffset = mIsAdaptiveStream ? 0 : mStreamOffset;
                        Log.d(TAG, "mStreamOffset in get stream: " + mStreamOffset);
                        MediaService.GetClientStreamUri request = MediaService.GetClientStreamUri.create(TVApp.getSettings().getSsid(), mContentType, requestedStreamId,
                                streamOffset / 60, TVApp.getSettings().getClientSettings().streamPreference);
                        if (request.sendRequest() && request.response != null) {
                            // The first request assumed an adaptive stream and asked for minute 0.
                            // When the server returns a different format and there is an offset,
                            // the offset is cut to whole minutes and the stream is requested again
                            // from that minute. Example: 185 s becomes 3 * 60 = 180 s, so the last
                            // 5 s are dropped.
                            if (mIsAdaptiveStream && mStreamOffset > 0 && request.response.MediaFormatID != 4) {
                                // round to nearest lower minute
                                mStreamOffset /= 60;
                                mStreamOffset *= 60;
                                // request the stream again, starting from the rounded offset
                                request.mediaRequest.startOffset = mStreamOffset / 60;
                                request.sendRequest();
                                // Closes the player when the repeated request gets no response.
                                if (request.response == null) {
                                    finish();
                                    return;
                                }
                            }
                            mediaStream = request.response;
                            mIsAdaptiveStream = mediaStream.MediaFormatID == 4;
                            Log.d(TAG, "media format id: " + request.response.MediaFormatID + " mLength: " + mLength);
                            streamUrl = request.response.URL;
                            Log.i(TAG, streamUrl);
                            if (streamUrl.startsWith("mms")) {
                                streamUrl = streamUrl.replace("mms:", "http:");
                                Log.i(TAG, streamUrl);
                            }
                            try {
                                // playVideo runs on this background thread, not the UI thread.
                                if (requestedStreamId == mStreamId) {
                                    playVideo(streamUrl);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, ">>>error", e);
                            }
                        }
                    }
                }.start();
            }
        }
    };

    protected TextView mTvProgramName;
    protected TextView mTvStartTime;
    protected TextView mTvEndTime;
    protected ProgressBar mProgressBar;
    private Timer updateTimer;
    /**
     * mStartTime and mEndTime are millisecond times, and their difference is the span the progress
     * bar covers. startUpdateTimer does nothing while either one is zero.
     */
    protected long mEndTime;
    protected long mStartTime;
    /**
     * Milliseconds played, counted from where the current stream began. setIndicator adds
     * mStreamOffset to this value for display.
     */
    protected long mTimePlayed;
    private TextView positionText;
    private View positionView;

    private PlayerSeekController seekController;
    private View controlsTop;
    private View controlsBottom;
    protected int mStreamId;
    protected String mProgramName;
    /**
     * mLength is in seconds, as updateBookmark compares it with seconds played. mLengthInMinutes
     * limits forward seeks and the seek controller's maximum.
     */
    protected int mLength;
    protected int mLengthInMinutes;
    /**
     * Offset in seconds from the program start to where the current stream began.
     */
    protected int mStreamOffset;
    /**
     * Set with the blue key; while true, hideControlsRunnable leaves the overlay visible.
     */
    private boolean controlsPinned;
    /**
     * Hides the overlay only during playback and only when it is not pinned, so a paused player
     * keeps its controls visible.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying && !controlsPinned) {
                hideControls();
            }
        }
    };
    private TextView seekSpeedText;
    /**
     * Replaces any open dialog with a new one, so only one countdown is ever shown.
     */
    private Runnable inactivityRunnable = new Runnable() {
        @Override
        public void run() {
            dismissInactivityDialog();
            inactivityDialog = new InactivityDialog(BasePlayerActivity.this);
            inactivityDialog.showDialog();
        }
    };
    /**
     * Posted by prepareSeek three seconds after the last minute step, so several presses in a row
     * produce a single seek. The adaptive branch seeks in place. The other branch stops and resets
     * the player, then fetches a new URL starting at the updated mStreamOffset. Clearing both
     * pending values ends the accumulation.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVideoPlayer != null) {
                if (mIsAdaptiveStream) {
                    mVideoPlayer.player.seekTo((int) mTimePlayed);
                    mHandler.postDelayed(hideControlsRunnable, hideControlsDelayMillis);
                } else {
                    stopPlayer();
                    Log.d(TAG, "stopping player from mSeekRunnable()");
                    mVideoPlayer.player.reset();
                    mHandler.removeCallbacks(mGetVideoUrlRunnable);
                    mHandler.post(mGetVideoUrlRunnable);
                }
                pendingSeekRemainder = -1;
                pendingSeekMinutes = -1;
            }
        }
    };
    /**
     * -1 means no minute seek is in progress. The first press stores the player's current whole
     * minute, and later presses store 0 because that minute is already part of mStreamOffset by
     * then.
     */
    private int pendingSeekMinutes = -1;
    /**
     * Milliseconds past the last whole minute at the first backward press; it makes the first step
     * land on the start of the current minute.
     */
    private int pendingSeekRemainder = -1;
    protected View mVOptionsMenuShadow;

    private void dismissInactivityDialog() {
        if (inactivityDialog != null) {
            inactivityDialog.dismissDialog();
            inactivityDialog = null;
        }
    }

    /**
     * Sets alpha as well as visibility, because hideControls fades the views out through an
     * animation.
     */
    protected void showControls() {
        controlsBottom.setVisibility(View.VISIBLE);
        controlsBottom.setAlpha(1);
        controlsTop.setVisibility(View.VISIBLE);
        controlsTop.setAlpha(1);
    }

    /**
     * Accepts the player position only if it lies from mTimePlayed up to 7 s ahead of it. Example:
     * with mTimePlayed 60000, a position of 61500 is taken, while 59000 or 70000 is ignored and
     * the indicator stays where it was.
     */
    protected void onProgressUpdate() {
        long currentPosition = mVideoPlayer.player.getCurrentPosition();
        if (currentPosition >= mTimePlayed && currentPosition <= mTimePlayed + 7000) {
            mTimePlayed = currentPosition;
            setIndicator();
        }
    }

    private void hideControls() {
        AnimationTools.animateDisappear(controlsTop);
        AnimationTools.animateDisappear(controlsBottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentType = getIntent().getIntExtra(KEY_CONTENT_TYPE, -1);
        mStreamId = getIntent().getIntExtra(KEY_STREAM_ID, -1);
        mProgramName = getIntent().getStringExtra(KEY_PROGRAM_NAME);
        mLength = getIntent().getIntExtra(KEY_PROGRAM_LENGTH, 0);
        boolean needSeek = getIntent().getBooleanExtra(KEY_NEED_SEEK, false);
        if (needSeek) {
            BookmarkItem bookmark = DatabaseHelper.getInstance().bookmarkGetByMovieId(mStreamId, mContentType);
            if (bookmark != null && bookmark.time > 0) {
                mStreamOffset = bookmark.time;
            }
        }
        seekController = new PlayerSeekController(this);
        aspectIndex = TVApp.getSettings().getLastAspectIndex();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Views are looked up here, after onCreate, so the layout has to be set by then. The
        // surface callback is registered before the URL fetch is posted, so playback can start
        // whether the surface or the URL is ready first.
        super.onPostCreate(savedInstanceState);
        SurfaceView surfaceView = findViewById(R.id.sfv_video);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        mProgressBar = findViewById(R.id.pb_video);
        mTvStartTime = findViewById(R.id.tv_video_start_time);
        mTvEndTime = findViewById(R.id.tv_video_end_time);
        positionView = findViewById(R.id.vg_video_position);
        positionText = findViewById(R.id.tv_video_position);
        seekSpeedText = findViewById(R.id.tv_seek_speed);
        mTvProgramName = findViewById(R.id.tv_video_title);
        controlsTop = findViewById(R.id.vg_controls_top);
        controlsBottom = findViewById(R.id.vg_controls_bottom);

        Log.d(TAG, "info. Name: " + mProgramName + " length: " + mLength);
        mTvProgramName.setText(mProgramName);
        mHandler.post(mGetVideoUrlRunnable);
        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    /**
     * Posted through mHandler so the view changes run on that handler's thread. The position label
     * moves back to the bar start only if its x is not already 0.
     */
    protected void resetProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                positionText.setText(getString(R.string.player_pb_undefined_position));
                mProgressBar.setProgress(0);
                if (positionView.getX() != 0) {
                    positionView.setX(mProgressBar.getX());
                }
            }
        });
    }

    protected void resetProgressBarLimits() {
        resetProgress();
        mTvStartTime.setText(getString(R.string.player_zero_time));
        mTvEndTime.setText(getString(R.string.player_zero_time));
    }

    /**
     * Needs both a ready surface and a URL. Otherwise it stores the URL and returns, and
     * surfaceCreated calls it again. The player and its listeners are created once and reused, so
     * the player must be idle (new or reset) before setDataSource. prepareAsync returns
     * immediately, and playback continues in onPrepared.
     */
    protected void playVideo(String url) throws IOException {

        if (!surfaceReady || url == null) {
            streamUrl = url;
            Log.d(TAG, "returning from playVideo() :(");
            return;
        }
        if (mVideoPlayer == null) {
            Log.d(TAG, "creating new media player");
            mVideoPlayer = new VideoPlayer();
            mVideoPlayer.player.setDisplay(surfaceHolder);
            mVideoPlayer.player.setOnBufferingUpdateListener(this);
            mVideoPlayer.player.setOnPreparedListener(this);
            mVideoPlayer.player.setOnInfoListener(this);
            mVideoPlayer.player.setOnErrorListener(this);
            mVideoPlayer.player.setOnSeekCompleteListener(this);
        }
        mVideoPlayer.player.setOnCompletionListener(this);
        Log.d(TAG, "setting data source");
        mVideoPlayer.player.setDataSource(this, Uri.parse(url));
        mVideoPlayer.player.prepareAsync();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        try {
            playVideo(streamUrl);
        } catch (Exception e) {
            Log.e(TAG, ">>>error", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Resumes only a prepared player that is not playing, attaching the new surface first.
        if (mVideoPlayer != null && mIsPrepared && !mVideoPlayer.player.isPlaying()) {
            // attach the surface again
            mVideoPlayer.player.setDisplay(holder);
            startPlayback();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears surfaceReady so that a later playVideo only stores the URL until a new surface
        // exists.
        surfaceReady = false;
        stopPlayer();
        Log.d(TAG, "stopping player from surfaceDestroyed()");
        Log.v(TAG, ">>>surface destroyed");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Marks the player as prepared only after startPlayback, so canSeek stays false until playback
     * is running.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "in on prepared");
        startUpdateTimer();
        mVideoPlayer.player = mp;
        mVideoPlayer.streamId = mStreamId;
        mVideoPlayer.setMediaInfo(mediaStream);
        mVideoPlayer.setAspectRatio(aspectIndex);
        startPlayback();
        mIsPrepared = true;

        // start time for live tv is handled separately in startPlayback()
        // adaptive streams are moved to the offset by seeking
        if (mIsAdaptiveStream && mStreamOffset > 0) {
            mTimePlayed = mStreamOffset * 1000;
            mVideoPlayer.player.seekTo((int) mTimePlayed);
            // the offset is now part of mTimePlayed
            mStreamOffset = 0;
        }
    }

    /**
     * mTimePlayed depends on the stream. For live TV it is the wall clock minus the program start.
     * For adaptive streams it is the offset in milliseconds. For other streams it is 0, because
     * the server already started the stream at mStreamOffset and setIndicator adds that offset.
     */
    private void startPlayback() {
        mVideoPlayer.player.start();
        isPlaying = true;
        mTimePlayed = mContentType == JsonService.ContentType.LiveTV.getValue() ?
                System.currentTimeMillis() - mStartTime : (mIsAdaptiveStream ? mStreamOffset * 1000 : 0);
        Log.d(TAG, "duration (ms): " + mVideoPlayer.player.getDuration() + ", (min): " + mVideoPlayer.player.getDuration() / 60000);
        mHandler.postDelayed(hideControlsRunnable, hideControlsDelayMillis);
    }

    /**
     * No timer runs without start time, end time and length. An existing timer is cancelled first,
     * so only one ever ticks. TimerTask runs on the timer's own thread, so the work is handed to
     * the UI thread.
     */
    protected void startUpdateTimer() {
        if (mStartTime == 0 || mEndTime == 0 || mLength == 0) {
            return;
        }
        if (updateTimer != null) {
            stopUpdateTimer();
        }
        TimerTask updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(mTimeUpdateRunnable);
            }
        };
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(updateTimerTask, 500, 500);
    }

    /**
     * Only clears progress when there is no player or it is not playing. Progress during playback
     * is set by setIndicator through onProgressUpdate.
     */
    protected void updateProgressBar() {
        if (mVideoPlayer == null || !isPlaying) {
            mTimePlayed = 0;
            mProgressBar.setProgress(0);
        }
    }

    /**
     * Example: mTimePlayed 125000 and mStreamOffset 3600 give 3725000 ms, which is 1 h 2 min 5 s
     * and shows as "1:02:05". The label is centred over the progress point and clamped to the bar.
     * With the bar at x 100, width 1000, label width 80 and percent 0.5, x is 100 + 500 - 40 =
     * 560.
     */
    protected void setIndicator() {
        int displayTime = (int) (mTimePlayed + (mStreamOffset * 1000));
        Log.d(TAG, "time displayed: " + displayTime);
        int secondsPlayed = (displayTime / 1000) % 60;
        // returns minutes, trims hour info
        int minutesPlayed = (displayTime / 60000) % 60;
        int hoursPlayed = displayTime / 60000 / 60;

        float percent = (float) displayTime / (mEndTime - mStartTime);
        // A zero span with a zero display time gives 0/0, which is NaN; that case becomes 0.
        if (Float.isNaN(percent)) percent = 0;
        int value = (int) (mProgressBar.getMax() * percent);
        mProgressBar.setProgress(value);
        updateBookmark();

        int barWidth = mProgressBar.getWidth();
        int textWidth = positionText.getWidth();
        float barLeft = mProgressBar.getX();
        float barRight = barWidth + barLeft;
        float positionCenter = percent * barWidth + barLeft - textWidth / 2;
        if (positionCenter < barLeft) {
            positionCenter = barLeft;
        } else if (textWidth + positionCenter > barRight) {
            positionCenter = barRight - textWidth;
        }
        positionView.setX(positionCenter);

        positionText.setText(formatTime(hoursPlayed, minutesPlayed, secondsPlayed));
    }

    /** mm:ss, or h:mm:ss from an hour: 3725 s is "1:02:05". */
    protected static String formatTime(int hours, int minutes, int seconds) {
        return hours == 0 ?
                String.format("%02d:%02d", minutes, seconds) :
                String.format("%1d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * reset puts the player back into the idle state, which playVideo needs. Returning false makes
     * MediaPlayer call onCompletion as well, so an adaptive stream closes the activity after an
     * error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopUpdateTimer();
        mp.reset();
        isPlaying = false;
        Log.e(TAG, ">>>on error");
        return false;
    }

    /**
     * Returning false leaves every info event unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, ">>>on info");
        return false;
    }

    /**
     * Only adaptive streams close the activity when they end. isFinishing prevents a second finish
     * call, for example after an error has already triggered one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopUpdateTimer();
        isPlaying = false;
        Log.d(TAG, ">>>on completion");
        if (mIsAdaptiveStream && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopUpdateTimer();
        isPlaying = false;
        if (mVideoPlayer != null) {
            mVideoPlayer.onStop();
            mVideoPlayer.player.release();
            mVideoPlayer = null;
        }
        Log.d(TAG, ">>>on stop");
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startUpdateTimer
     * creates a new one.
     */
    protected void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        resetInactivityTimer();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        resetInactivityTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(inactivityRunnable);
        super.onPause();
    }

    /**
     * A delay of 0 turns the inactivity dialog off. Otherwise the countdown starts again from now.
     */
    private void resetInactivityTimer() {
        if (TVApp.getSettings().getInactivityDelay() != 0) {
            lastActivityTime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(inactivityRunnable);
            mHandler.postDelayed(inactivityRunnable, TVApp.getSettings().getInactivityDelay());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "keyCode: " + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                seekController.onKeyDown(keyCode);
                return super.onKeyDown(keyCode, event);
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (BoxSpecificUtils.hasAspectSetting()) {
                    if (mOptionsMenu.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else {
                        mOptionsMenu.setVisibility(View.VISIBLE);
                        mVOptionsMenuShadow.setVisibility(View.VISIBLE);
                        mOptionsMenu.requestFocus();
                    }
                }
                return true;
            }
            if (mOptionsMenu.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (controlsBottom.getVisibility() != View.VISIBLE) {
                showControls();
            }
            mHandler.removeCallbacks(hideControlsRunnable);
            mHandler.postDelayed(hideControlsRunnable, hideControlsDelayMillis);
            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) && canSeek()) {
                seekForward();
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) && canSeek()) {
                seekBackward();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (seekController.onKeyDown(keyCode)) {
                    return true;
                } else if (mVideoPlayer != null) {
                    if (mVideoPlayer.player.isPlaying()) {
                        BookmarkUtils.sendBookmarksAsync(this);
                        mVideoPlayer.player.pause();
                    } else {
                        mVideoPlayer.player.start();
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                if (controlsPinned) {
                    hideControls();
                    controlsPinned = false;
                } else {
                    showControls();
                    controlsPinned = true;
                }
                return true;
            }
            // stop key exits playback unless a seek is in progress
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                if (!seekController.isSeeking()) {
                    finish();
                } else {
                    seekController.onKeyDown(keyCode);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears mIsPrepared first, so canSeek and surfaceChanged treat the player as unusable until
     * onPrepared runs again.
     */
    protected void stopPlayer() {
        mIsPrepared = false;
        stopUpdateTimer();
        isPlaying = false;
        if (mVideoPlayer != null && mVideoPlayer.player != null) {
            mVideoPlayer.player.stop();
        }
    }

    /**
     * Only DVR, VOD and ArcPlus content can seek, and only after preparation; updateBookmark uses
     * the same check.
     */
    protected boolean canSeek() {
        return mVideoPlayer != null && mIsPrepared && (
                mContentType == JsonService.ContentType.DVR.getValue() ||
                        mContentType == JsonService.ContentType.VOD.getValue() ||
                        mContentType == JsonService.ContentType.ArcPlus.getValue());
    }

    /**
     * mTimePlayed is set to 0 so the label shows only the new mStreamOffset. Each press pushes
     * seekRunnable 3 s further, so the stream is requested once, after the presses stop.
     */
    private void prepareSeek() {
        mVideoPlayer.player.pause();
        stopUpdateTimer();
        mTimePlayed = 0;
        setIndicator();
        mHandler.removeCallbacks(seekRunnable);
        mHandler.postDelayed(seekRunnable, 3000);
    }

    /**
     * Example for a non-adaptive stream with mStreamOffset 600 s and the player at 130000 ms. The
     * first press sets pending to 2, giving 10 + 2 + 1 = 13 minutes, so the offset becomes 780. A
     * second press within 3 s gives 13 + 0 + 1 = 14 minutes, or 840. A target of mLengthInMinutes
     * or more is ignored.
     */
    private void seekForward() {
        mHandler.removeCallbacks(hideControlsRunnable);
        if (mIsAdaptiveStream) {
            seekController.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else {
            pendingSeekMinutes = pendingSeekMinutes == -1 ? mVideoPlayer.player.getCurrentPosition() / 60000 : 0;
            int seekMinutes = mStreamOffset / 60 + pendingSeekMinutes + 1;
            Log.d(TAG, "seekToMinutes: " + seekMinutes);
            if (seekMinutes < mLengthInMinutes) {
                mStreamOffset = seekMinutes * 60;
                prepareSeek();
            }
        }
    }

    /**
     * Nothing happens at the very start. Example with mStreamOffset 600 s and the player at 130000
     * ms: the remainder is 10000, so pending is 2 + 1 = 3 and the target is 10 + 3 - 1 = 12
     * minutes, the start of the current minute. The next press goes to minute 11. A position
     * exactly on a minute steps back a whole minute.
     */
    private void seekBackward() {
        if (mTimePlayed + mStreamOffset == 0) return;
        mHandler.removeCallbacks(hideControlsRunnable);
        pendingSeekRemainder = pendingSeekRemainder == -1 ? mVideoPlayer.player.getCurrentPosition() % 60000 : 0;
        if (mIsAdaptiveStream) {
            seekController.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        } else {
            pendingSeekMinutes = pendingSeekMinutes == -1 ? mVideoPlayer.player.getCurrentPosition() / 60000 : 0;
            if (pendingSeekRemainder > 0)
                ++pendingSeekMinutes;
            int seekMinutes = mStreamOffset / 60 + pendingSeekMinutes - 1;
            if (seekMinutes >= 0) {
                mStreamOffset = seekMinutes * 60;
                prepareSeek();
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mp.start();
        startUpdateTimer();
        Log.d(TAG, "on seek complete");
    }

    /**
     * Seek positions follow mTimePlayed, which leaves out mStreamOffset, so the program start is
     * at minus the offset. Example: an offset of 120 s gives -120000. With a length of 90 minutes
     * the maximum is -120000 + 5400000 = 5280000.
     */
    @Override
    public int plcGetMinSeekPosition() {
        return -mStreamOffset * 1000;
    }

    @Override
    public int plcGetMaxSeekPosition() {
        return -mStreamOffset * 1000 + mLengthInMinutes * 60000;
    }

    @Override
    public int plcGetCurrentPosition() {
        return (int) mTimePlayed;
    }

    @Override
    public void plcSeekStop(boolean seek) {
        seekSpeedText.setVisibility(View.GONE);
        plcSeekUpdated();
        mVideoPlayer.player.seekTo((int) mTimePlayed);
        mHandler.postDelayed(hideControlsRunnable, hideControlsDelayMillis);
    }

    @Override
    public void plcSeekStart() {
        seekSpeedText.setVisibility(View.VISIBLE);
        seekSpeedText.setText("x" + seekController.getMultiplier());
        mHandler.removeCallbacks(hideControlsRunnable);
        mVideoPlayer.player.pause();
        stopUpdateTimer();
    }

    @Override
    public void plcSeekUpdated() {
        seekSpeedText.setText("x" + seekController.getMultiplier());
        mTimePlayed = seekController.getSeekPosition();
        setIndicator();
    }

    /**
     * Runs a command on the root shell.
     *
     * @param command the command to run on the root shell
     * @return true once the shell has run the command, false if an error occurred
     */
    public static boolean runRootCommand(String command) {
        // The command and an exit line go to the su process's input, and waitFor blocks until that
        // shell ends. The result is true whenever no exception is thrown, whatever the exit value.
        // The finally block closes the stream and destroys the process, and it ignores any error
        // while doing so.
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("/system/xbin/su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.exitValue();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAspectChanged(int index) {
        if (aspectIndex != index) {
            aspectIndex = index;
            TVApp.getSettings().saveInt(Settings.KEY_LAST_ASPECT_INDEX, index);
            if (mVideoPlayer != null) {
                mVideoPlayer.setAspectRatio(index);
            }
            if (mOptionsMenu.getVisibility() == View.VISIBLE) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!mOptionsMenu.isAnySpinnerOpen() && mOptionsMenu.getVisibility() == View.VISIBLE) {
            mOptionsMenu.setVisibility(View.INVISIBLE);
            mVOptionsMenuShadow.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mOptionsMenu.closeSpinners();
        }
    }

    @Override
    protected void aspectPressed() {
        if (BoxSpecificUtils.hasAspectSetting()) {
            int aspectCount = getResources().getStringArray(R.array.aspect).length;
            onAspectChanged((aspectIndex + 1) % aspectCount);
        }
    }

    /**
     * Called from setIndicator on every timer tick. A new item, created for each new stream id,
     * starts at -1. The time saved is in seconds, counting the stream offset. The stream is marked
     * as watched past 85% of mLength, using integer division: 5400 s gives 54 * 85 = 4590 s. The
     * flag is set once per activity.
     */
    private void updateBookmark() {
        if (canSeek() && mVideoPlayer.player.isPlaying()) {
            if (bookmark == null || bookmark.protoId != mStreamId) {
                bookmark = new BookmarkItem();
                bookmark.protoId = mStreamId;
                bookmark.protoType = mContentType;
                bookmark.synced = false;
                bookmark.time = -1;
            }
            // seconds
            int actualPlayTime = mVideoPlayer.player.getCurrentPosition() / 1000 + mStreamOffset;
            if (actualPlayTime > mLength / 100 * 85 && !watchedMarked) {
                watchedMarked = true;
                markAsWatched(bookmark);
            }
            // -4 marks the last minute, -5 the first minute
            if (mLength - actualPlayTime <= 60) {
                actualPlayTime = -4;
            } else if (actualPlayTime < 60) {
                actualPlayTime = -5;
            }
            // a time of -1 marks a newly created item
            if (bookmark.time != actualPlayTime && (bookmark.time != -1 || actualPlayTime > 0 || actualPlayTime == -4)) {
                bookmark.time = actualPlayTime;
                DatabaseHelper.getInstance().bookmarkAdd(bookmark);
            }
        }
    }

    /**
     * Sent on its own thread because it is a network request; its result is not read.
     */
    private void markAsWatched(final BookmarkItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentService.MarkAsWatched markAsWatched = new ContentService.MarkAsWatched();
                markAsWatched.sessionID = TVApp.getSettings().getSsid();
                markAsWatched.request = new JsonService.ProtoItem();
                markAsWatched.request.id = item.protoId;
                markAsWatched.request.contentType = item.protoType;
                markAsWatched.sendRequest();
            }
        }).start();
    }

    /**
     * Shows a non-cancelable alert that counts down from 60 once per second. OK dismisses it. When
     * the count passes zero, it backs out of the activity. Its handler belongs to the thread that
     * creates the dialog, which here is the UI thread, via inactivityRunnable.
     */
    public static class InactivityDialog {

        private Handler handler = new Handler();
        private Activity activity;
        private AlertDialog dialog;
        private int secondsLeft;

        public InactivityDialog(Activity activity) {
            this.activity = activity;
        }

        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // Shows nothing for an activity that is already finishing.
                if (activity.isFinishing())
                    return;
                secondsLeft = 60;
                String message = activity.getString(R.string.dialog_message_video_will_be_stopped_automatically, secondsLeft);
                dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog();
                            }
                        }).create();
                dialog.show();
                scheduleCountdown();
            }
        };

        private void scheduleCountdown() {
            handler.postDelayed(tickRunnable, 1000);
        }

        private Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                // dismissDialog clears the dialog field, so a tick that is still pending does
                // nothing once the user presses OK.
                if (dialog != null && dialog.isShowing()) {
                    --secondsLeft;
                    // The message counts 59 down to 0; the tick after that, about 61 s after the
                    // dialog appeared, closes it.
                    if (secondsLeft >= 0) {
                        dialog.setMessage(activity.getString(R.string.dialog_message_video_will_be_stopped_automatically, secondsLeft));
                        scheduleCountdown();
                    } else {
                        dismissDialog();
                        // Back is called twice because, in BasePlayerActivity, the first call may
                        // only close the options menu.
                        activity.onBackPressed();
                        activity.onBackPressed();
                    }
                }
            }
        };

        /**
         * Runs on the caller's thread at once, so it has to be called from the UI thread.
         */
        public void showDialog() {
            showRunnable.run();
        }

        /**
         * Safe to call repeatedly: after the first call the field is null and later calls do
         * nothing.
         */
        public void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}

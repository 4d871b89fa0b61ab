/*
 * Holds a MediaPlayer and a box-specific aspect helper, feeding the helper the stream's display
 * aspect ratio and passing aspect and stop calls through to it.
 */
package com.caltaren.app.activity.player;

import android.media.MediaPlayer;

import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.boxspecific.BoxSpecificAspectSetting;

/**
 * Wraps a MediaPlayer and sets the aspect mode according to the stream's DAR.
 */
public class VideoPlayer {
	private MediaService.MediaStream mediaStream;
	private Integer arNumerator, arDenominator;
	private int aspectMode = -1;
	MediaPlayer player = new MediaPlayer();
	BoxSpecificAspectSetting aspectSetting = new BoxSpecificAspectSetting();
	int streamId;
	
	/**
	 * The screen size is refreshed before the ratio is parsed. "16:9" gives 16 and 9, while a null
	 * stream, a null DAR or text without two integers lands in the catch and passes 0 and 0.
	 */
	public void setMediaInfo(MediaService.MediaStream mediaStream) {
		aspectSetting.setupScreenSize();

		this.mediaStream = mediaStream;
		try {
			String[] ar = this.mediaStream.DAR.split(":");
			arNumerator = Integer.valueOf(ar[0]);
			arDenominator = Integer.valueOf(ar[1]);
		}
		catch (Exception ex) {
			arNumerator = 0;
			arDenominator = 0;
			if (this.mediaStream != null && this.mediaStream.DAR != null) {
				if (this.mediaStream.DAR.equals("4:3")) {
					arNumerator = 4;
					arDenominator = 3;
				} else if (this.mediaStream.DAR.equals("16:9")) {
					arNumerator = 16;
					arDenominator = 9;
				}
			}
		}

		aspectSetting.setVideoAr(arNumerator, arDenominator);
	}

	public void setAspectRatio(int newMode) {
		aspectSetting.setAspectRatio(newMode);
	}
	
	public void onStop() {
		aspectSetting.onStop();
	}
	
	/**
	 * MediaPlayer reports the duration in milliseconds.
	 */
	public int getDuration() {
		return player.getDuration();
	}

}

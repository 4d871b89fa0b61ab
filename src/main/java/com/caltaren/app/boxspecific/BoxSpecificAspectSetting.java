/*
 * Turns a chosen aspect mode and an optional source aspect ratio into a video window rectangle,
 * then passes it to VideoHandler. Call setupScreenSize before setAspectRatio, because every
 * rectangle except the default preset is built from the screen size it reads; until then width and
 * height are 0. setVideoAr stores the source ratio that setAspectRatio uses to pick either a fixed
 * preset or a fitted rectangle. applyVideoRect runs chown and chmod on the video axis file before
 * positioning, and onStop runs another chmod on it.
 */
package com.caltaren.app.boxspecific;

import android.os.SystemProperties;
import android.util.Log;

import com.caltaren.app.activity.player.BasePlayerActivity;
import com.tellato.Video.VideoHandler;
import com.tellato.Video.VideoRect;

public class BoxSpecificAspectSetting {
	final String tag = BoxSpecificAspectSetting.class.getSimpleName();

	public static final int ASPECT_LETTERBOX = 0;
	public static final int ASPECT_WIDE_CROP = 1;
	public static final int ASPECT_WIDE = 2;

	private int screenWidth;
	private int screenHeight;
	private int aspectRatio;
	private Integer videoAspectWidth;
	private Integer videoAspectHeight;

	/**
	 * The contains tests run in order, so 1080 is checked first; a value matching none of them,
	 * including the 720p default, gives 1280x720.
	 */
	public void setupScreenSize() {
        String outputMode = SystemProperties.get("ubootenv.var.outputmode",
                "720p");
        System.out.println(outputMode);

        if (outputMode.contains("1080")) {
            screenWidth = 1920;
            screenHeight = 1080;
        } else if (outputMode.contains("480")) {
            screenWidth = 720;
            screenHeight = 480;
        } else if (outputMode.contains("576")) {
            screenWidth = 720;
            screenHeight = 576;
        } else {
            screenWidth = 1280;
            screenHeight = 720;
        }
    }

	public void setVideoAr(Integer videoAspectWidth, Integer videoAspectHeight) {
		this.videoAspectWidth = videoAspectWidth;
		this.videoAspectHeight = videoAspectHeight;
	}

	/**
	 * Example for the fitted branch on a 1280x720 screen with 4:3 video: letterbox fits by height
	 * to 960x720 at left 160, and wide crop fits by width to 1280x960 at top -120.
	 */
	public void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;

		// keep aspect ratio: aspectRatio == -1 will keep ar
		if (aspectRatio == -1) {
			return;
		}

		// A missing part takes the fixed-mode path. Otherwise each side is tested on its own, a
		// zero part passing as 16 or 9, so 16 with a zero height also takes it.
		if (videoAspectWidth == null || videoAspectHeight == null
				|| ((videoAspectWidth == 0 || videoAspectWidth == 16)
				&& (videoAspectHeight == 0 || videoAspectHeight == 9))) {
			switch (aspectRatio) {
			case ASPECT_LETTERBOX:
				applyVideoRect(new VideoRect(0, 0, screenWidth, screenHeight));
				Log.d(tag, "setting aspect ratio: " + aspectRatio);
				break;
			case ASPECT_WIDE_CROP:
				// The padding is half of the extra 0.32 scale, so the enlarged picture stays
				// centred; on 1280x720 it spans -204.8 to 1484.8 across.
				float wcPadding = 0.16f;
				float wcScale = 1.32f;
				applyVideoRect(new VideoRect(screenWidth * -wcPadding,
						screenHeight * -wcPadding, screenWidth * wcScale, screenHeight
								* wcScale));
				Log.d(tag, "setting aspect ratio: " + aspectRatio);
				break;
			case ASPECT_WIDE:
				float wiPadding = 0.16f;
				float wiScale = 1.32f;
				applyVideoRect(new VideoRect(screenWidth * -wiPadding, 0f, screenWidth
						* wiScale, screenHeight));
				Log.d(tag, "setting aspect ratio: " + aspectRatio);
				break;
			default:
				// This preset ignores the screen size, and 176 + 544 puts its bottom edge at 720.
				applyVideoRect(new VideoRect(0, 176, 1280, 544));
				Log.d(tag, "setting aspect ratio: default");
				break;
			}
		} else {
			float xScale = (float) videoAspectWidth / videoAspectHeight;
			boolean isAspectWide = xScale > 1.7777778f;
			boolean isAspectLetterbox = (this.aspectRatio == ASPECT_LETTERBOX);
			boolean isAspectStretch = (this.aspectRatio == ASPECT_WIDE);

			float width = 0;
			float height = 0;
			if (isAspectStretch) {
				width = screenWidth;
				height = screenHeight;
			} else {
				// Fits by height when exactly one of two things holds, letterbox mode or a source
				// wider than 16:9; otherwise it fits by width. The other side follows the source
				// ratio.
				if ((isAspectLetterbox ^ isAspectWide)) {
					height = screenHeight;
					width = videoAspectWidth * height / videoAspectHeight;
				} else {
					width = screenWidth;
					height = videoAspectHeight * width / videoAspectWidth;
				}
			}

			// Centres the rectangle; a side larger than the screen gives a negative offset, which
			// crops both edges equally.
			float left = (screenWidth - width) / 2f;
			float top = (screenHeight - height) / 2f;

			applyVideoRect(new VideoRect(left, top, width, height));
			Log.d(tag, "setting aspect ratio: fill screen");
		}
	}

	private void applyVideoRect(VideoRect rect) {
		BasePlayerActivity.runRootCommand("chown root:root /sys/class/video/axis");
		BasePlayerActivity.runRootCommand("chmod 644 /sys/class/video/axis");
		new VideoHandler().SetPosition(rect);
	}

	public void onStop() {
		BasePlayerActivity.runRootCommand("chmod 666 /sys/class/video/axis");
	}
}

/*
 * Starts playback of programs, episodes, channels and plain URLs by building an Intent for the
 * matching player activity and packing the program's metadata into its extras. Each entry point
 * except playUrl first checks the external-player setting; when it is on, launchExternalPlayer
 * fetches a stream URL from MediaService on a background thread and hands it to any app that can
 * view video through launchPlayerIntent. The program paths, except playTtkEpisode, go through
 * startWithResumeCheck, which looks up a stored bookmark and may ask whether to resume before the
 * player starts. Episode and radio channel lists travel as Gson JSON strings in the extras.
 */
package com.caltaren.app.activity.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.ContentService.ProgramGuideItem;
import com.caltaren.app.api.json.JsonService.ContentType;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;

import java.util.List;

public class PlayProgramUtil {
	public static final String TOUR_URL = "http://203.0.113.10:8088/demo/menu.ism/menu.m3u8";
	
	/**
	 * Plays the url in UrlPlayerActivity.
	 */
	public static void playUrl(Context context, String url) {
		// Unlike the other entry points, this ignores the external-player setting and needs only a
		// Context, not an Activity.
		Intent intent = new Intent(context, UrlPlayerActivity.class);
		intent.putExtra(BasePlayerActivity.KEY_STREAM_URL, url);
		context.startActivity(intent);
	}
	
	/**
	 * A null item is ignored; otherwise item.recentAirTime and its startTime are read, so an item
	 * without air-time data throws NullPointerException here.
	 */
	public static void playTtkProgram(Activity activity, ContentService.ProgramGuideItem item) {
		if (item == null)
			return;

		// In external mode only the id and content type reach the server request; none of the
		// metadata below is used.
		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, item.id, ContentType.ArcPlus.getValue());
			return;
		}
		
		Intent intent = new Intent(activity, TtkPlayerActivity.class);

		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, item.id);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, ContentType.ArcPlus.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, item.name);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, item.bookmarked);
		intent.putExtra(TvPlayerActivity.KEY_CHANNEL_ID, item.recentAirTime.channelID);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_START_TIME, item.recentAirTime.startTime.getTime());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, item.length);
		intent.putExtra(BasePlayerActivity.KEY_EPISODE_COUNT, item.episodesCount);
		
		// The bookmark lookup uses item.contentType as the item already holds it, unlike
		// playTvProgram, which overwrites it first.
		startWithResumeCheck(activity, item, intent);
	}

	/**
	 * VOD items carry no air time, so no channel id or start time is put into the extras.
	 */
	public static void playVodProgram(Activity activity, ContentService.ProgramGuideItem item) {
		if (item == null)
			return;

		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, item.id, ContentType.VOD.getValue());
			return;
		}

		Intent intent = new Intent(activity, VodPlayerActivity.class);

		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, item.id);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, ContentType.VOD.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, item.name);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, item.bookmarked);
		intent.putExtra(BasePlayerActivity.KEY_EPISODE_COUNT, item.episodesCount);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, item.length);
		
		startWithResumeCheck(activity, item, intent);
	}
	
	/**
	 * Same extras as playVodProgram, plus the episode list under KEY_EPISODES; a null list is
	 * serialized by Gson as the string "null".
	 */
	public static void playVodEpisode(Activity activity, ContentService.ProgramGuideItem item, List<ProgramGuideItem> episodes) {
		if (item == null)
			return;

		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, item.id, ContentType.VOD.getValue());
			return;
		}

		Intent intent = new Intent(activity, VodPlayerActivity.class);

		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, item.id);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, ContentType.VOD.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, item.name);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, item.bookmarked);
		intent.putExtra(BasePlayerActivity.KEY_EPISODE_COUNT, item.episodesCount);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, item.length);
		intent.putExtra(BasePlayerActivity.KEY_EPISODES, new Gson().toJson(episodes));
		
		startWithResumeCheck(activity, item, intent);
	}

	/**
	 * Same extras as playTtkProgram plus the episode list, but the player starts directly, with no
	 * bookmark resume prompt.
	 */
	public static void playTtkEpisode(Activity activity, ContentService.ProgramGuideItem item, List<ProgramGuideItem> episodes) {
		if (item == null)
			return;

		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, item.id, ContentType.ArcPlus.getValue());
			return;
		}
		
		Intent intent = new Intent(activity, TtkPlayerActivity.class);
		
		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, item.id);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, ContentType.ArcPlus.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, item.name);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, item.bookmarked);
		intent.putExtra(TvPlayerActivity.KEY_CHANNEL_ID, item.recentAirTime.channelID);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_START_TIME, item.recentAirTime.startTime.getTime());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, item.length);
		intent.putExtra(BasePlayerActivity.KEY_EPISODE_COUNT, item.episodesCount);
		intent.putExtra(BasePlayerActivity.KEY_EPISODES, new Gson().toJson(episodes));
		
		activity.startActivity(intent);
	}

	/**
	 * For LiveTV the stream id is the channel id; for any other type it is the program id. With
	 * channelID 12 and id 500, LiveTV streams 12 and DVR streams 500.
	 */
	public static void playTvProgram(Activity activity, ContentService.ProgramGuideItem item, ContentType contentType) {
		if (item == null)
			return;

		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity,
					ContentType.LiveTV == contentType ? item.recentAirTime.channelID : item.id,
					contentType.getValue());
			return;
		}

		Intent intent = new Intent(activity, TvPlayerActivity.class);
		
		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, ContentType.LiveTV == contentType ? item.recentAirTime.channelID : item.id);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, contentType.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, item.name);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, item.bookmarked);
		intent.putExtra(TvPlayerActivity.KEY_PROGRAM_ARCHIVED_STATUS, item.recentAirTime.archived);
		intent.putExtra(TvPlayerActivity.KEY_CHANNEL_ID, item.recentAirTime.channelID);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_START_TIME, item.recentAirTime.startTime.getTime());
		// Only this path multiplies the length by 60, so a length of 45 is sent as 2700.
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, item.length * 60);

		// This changes the caller's item: its contentType becomes DVR before the lookup, so the
		// resume check always searches DVR bookmarks, whatever contentType was passed.
		item.contentType = ContentType.DVR.getValue();
		startWithResumeCheck(activity, item, intent);
	}

	/**
	 * A bare channel has no program data, so the name is empty, the flags are false and the start
	 * time and length are 0. There is no resume check.
	 */
	public static void playTvChannel(Activity activity, int channelId) {
		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, channelId, ContentType.LiveTV.getValue());
			return;
		}

		Intent intent = new Intent(activity, TvPlayerActivity.class);

		intent.putExtra(BasePlayerActivity.KEY_STREAM_ID, channelId);
		intent.putExtra(BasePlayerActivity.KEY_CONTENT_TYPE, ContentType.LiveTV.getValue());
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_NAME, "");
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_FAV_STATUS, false);
		intent.putExtra(TvPlayerActivity.KEY_PROGRAM_ARCHIVED_STATUS, false);
		intent.putExtra(TvPlayerActivity.KEY_CHANNEL_ID, channelId);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_START_TIME, 0);
		intent.putExtra(BasePlayerActivity.KEY_PROGRAM_LENGTH, 0);

		activity.startActivity(intent);
	}

	/**
	 * The index and the full list let RadioPlayerActivity step through the channels with the
	 * D-pad.
	 */
	public static void playRadioChannel(Activity activity, int channelId,
			int currentIndex, List<ContentService.Channel> radioChannels) {
		if (TVApp.getSettings().isExternalPlayer()) {
			launchExternalPlayer(activity, channelId, ContentType.Radio.getValue());
			return;
		}

		Intent intent = new Intent(activity, RadioPlayerActivity.class);
		
		intent.putExtra(RadioPlayerActivity.KEY_STREAM_ID, channelId);
		intent.putExtra(RadioPlayerActivity.KEY_RADIO_CHANNEL_INDEX, currentIndex);
		intent.putExtra(RadioPlayerActivity.KEY_RADIO_CHANNELS, new Gson().toJson(radioChannels));

		activity.startActivity(intent);
	}
	
	// Offers to resume from a stored bookmark before starting the player
	private static void startWithResumeCheck(final Activity activity, ProgramGuideItem item, final Intent intent) {
		// Bookmarks are keyed by program id plus content type, so the same id under another type
		// finds nothing.
		BookmarkItem bookmarkItem = DatabaseHelper.getInstance().bookmarkGetByMovieId(item.id, item.contentType);
		
		// Only a stored time above zero prompts; a missing bookmark or a time of 0 starts the
		// player at once.
		if(bookmarkItem != null && bookmarkItem.time > 0) {
			final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button is labeled Resume, so only it sets KEY_NEED_SEEK; "watch
					// from the beginning" starts without it. Cancelling the dialog with Back
					// starts nothing, since only button clicks reach this listener.
					if(which == DialogInterface.BUTTON_NEGATIVE) {
						intent.putExtra(BasePlayerActivity.KEY_NEED_SEEK, true);
					}
					
					dialog.dismiss();
					activity.startActivity(intent);
				}
			};
			
			// formatElapsedTime takes seconds, so a stored time of 3725 is shown as 1:02:05.
			String bookmarkText = activity.getString(R.string.do_you_want_to_resume_at_1s_, DateUtils.formatElapsedTime(bookmarkItem.time));
			
			new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
			.setTitle(item.name)
			.setMessage(bookmarkText)
			.setPositiveButton(activity.getString(R.string.watch_from_the_beginning), clickListener)
			.setNegativeButton(activity.getString(R.string.resume), clickListener)
			.create().show();
		}
		else {
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The request runs on a new thread, with 0 passed as the fourth argument; if sendRequest
	 * returns false, nothing is launched.
	 */
	private static void launchExternalPlayer(final Activity activity,
			final int streamId, final int contentType) {
		new Thread() {
			@Override
			public void run() {
				MediaService.GetClientStreamUri request = MediaService.GetClientStreamUri.create(
						TVApp.getSettings().getSsid(),
						contentType,
						streamId,
						0,
						TVApp.getSettings().getClientSettings().streamPreference);
				
				if(request.sendRequest()) {
					String url = request.response.URL;
					// This runs on the worker thread, which is why launchPlayerIntent posts its
					// toast through runOnUiThread.
					launchPlayerIntent(activity, url);
				}
			};
		}.start();
	}
	public static void launchPlayerIntent(final Activity activity, String url) {
		try {
			Uri uri = Uri.parse(url.startsWith("mms") ? url.replace("mms:", "http:") : url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setData(uri);
			intent.setDataAndType(uri, "video/*");
			activity.startActivity(intent);
		} catch (Exception e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.no_player_found), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}

/*
 * Loads TV guide data on a low-priority background thread. Queued single requests are served
 * first, then the thread prefetches every date for the current channel, then every channel for
 * each date. Each LoadThread takes at most one queued request when it is created, and it posts
 * results and lifecycle events through the Handler to the thread that created the loader. There
 * the callbacks clear or restart loadThread. The prefetch indexes live on the loader, so a
 * replacement thread resumes where the previous one stopped, and stopped keeps the callbacks from
 * restarting a loader that stopLoad ended.
 */
package com.caltaren.app.task.tvload;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService.Channel;
import com.caltaren.app.api.json.ContentService.GetClientProgramGuide;
import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.api.json.ContentService.ProgramGuideItem;
import com.caltaren.app.api.json.JsonService.ContentType;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class GuideLoader implements GuideLoaderListener{

	private class LoadThread extends Thread{
		private GuideRequest request;
		private boolean loading;
		private DatabaseHelper database;
		private List<ProgramGuideItem> items;

		public boolean isLoading() {
			return loading;
		}

		/**
		 * Interrupts the thread itself while requests are waiting, so it ends and onInterrupted
		 * starts a thread that serves the queue. The check runs only between loads, so a fetch
		 * already in progress completes first.
		 */
		private boolean handleInterrupt() {
			boolean interrupted = false;
			if (!requestQueue.isEmpty()) {
				interrupt();
			}
			if (isInterrupted()) {
				notifyInterrupted();
				interrupted = true;
			}
			return interrupted;
		}

		public LoadThread(GuideRequest request, Context context) {
			this.request = request;
			database = DatabaseHelper.getInstance();
		}

		public void run() {
			// A null request means the queue was empty when the thread was created, so the thread
			// goes straight to prefetching.
			if (request == null) {
				loading = false;
			} else {
				loading = true;
				// Reset so that items still being null after fetchGuide means the fetch failed.
				items = null;
				
				Log.i("CURRENT_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", request.startTime).toString() +
									" channel: " + DatabaseHelper.getInstance().getChannelName(request.channelId, ContentType.DVR));
				
				long updateDiffTime = TVApp.getSettings().getGuideUpdateDiffTime();
				// Refetches when the cached day is older than the update interval, and reads the
				// database if that fetch fails. Otherwise it reads the database and fetches only if
				// that yields nothing.
				if (System.currentTimeMillis() - database.getProgramsLastCacheTime(request.channelId, request.startTime) > updateDiffTime) {
					notifyLoadStart();
					fetchGuide(request.channelId, request.startTime, request.endTime);
					if (items == null) {
						items = database.getPrograms(request.channelId, request.startTime, request.endTime);
					}
				} else {
					items = database.getPrograms(request.channelId, request.startTime, request.endTime);
					if (items.size() == 0) {
						notifyLoadStart();
						fetchGuide(request.channelId, request.startTime, request.endTime);
					}
				}
				// Items are empty if the fetch failed and the cache had nothing, and the listener
				// receives them so.
				notifyLoaded(items);
			}
			loading = false;
			// loading is cleared before prefetching, so requestLoadData treats the thread as idle
			// and interrupts it.
			if (handleInterrupt()) {
				return;
			} 
			// dateIndex is shared with setCurChannelId, which resets it to 0 so prefetching
			// restarts for a newly selected channel.
			while (dateIndex < dates.size()) {					
				Log.i("CHANNEL_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", dates.get(dateIndex)).toString() +
											" channel: " + DatabaseHelper.getInstance().getChannelName(curChannelId, ContentType.DVR));

				loadGuideForDate(dateIndex, curChannelId);
				if (handleInterrupt()) {
					return;
				} 
				dateIndex++;
			}
			while (allChannelsDateIndex < dates.size()) {
				// Read once per pass, so a list that setChannels swaps in meanwhile is taken up by
				// the next pass.
				List<Channel> passChannels = channels;
				// Restarts the channel scan for each date. For example, with 3 channels,
				// channelIndex is 3 after date 0 and goes back to 0 for date 1; a list that has
				// shrunk is handled the same way.
				if (channelIndex >= passChannels.size()) {				
					channelIndex = 0;
				}
				while (channelIndex < passChannels.size()) {
					
					Log.i("ALL_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", dates.get(allChannelsDateIndex)).toString() +
												" channel: " + passChannels.get(channelIndex).name);


					loadGuideForDate(allChannelsDateIndex, passChannels.get(channelIndex).id);
					if (handleInterrupt()) {
						return;
					}
					channelIndex++;
				}
				allChannelsDateIndex++;
			}
			// Runs only when the whole prefetch completes without an interrupt.
			TVApp.getSettings().saveLong(Settings.KEY_LAST_GUIDE_DATA_CLEAR, System.currentTimeMillis());
			notifyFinished();
		}

		/**
		 * Fetches a day only when its cache is older than the update interval. A date index out of
		 * range is caught and printed, and that step is skipped.
		 */
		private void loadGuideForDate(int dateIdx, int channelId) {
			try {
                long dateFrom = dates.get(dateIdx);
                long updateDiffTime = TVApp.getSettings().getGuideUpdateDiffTime();
                if (System.currentTimeMillis() - database.getProgramsLastCacheTime(channelId, dateFrom) > updateDiffTime) {
                    fetchGuide(channelId, dateFrom, DateUtils.getToTime(dateFrom));
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
		}

		/**
		 * Sets items and stores them in the database only when the request succeeds; on failure
		 * items keeps its previous value.
		 */
		private void fetchGuide(int channelId, long dateFrom, long dateTill) {
			String watchZone = TVApp.getSettings().getWatchZone();
			String streamZone = TVApp.getSettings().getShiftTimeZoneName();
			GetClientProgramGuide getGuide = GetClientProgramGuide.create(TVApp.getSettings().getSsid(),
					ContentType.LiveTV.getValue(), channelId, dateFrom, dateTill, watchZone, streamZone);
			getGuide.apiVersion = BaseRequestObject.VERSION_2;
			if (getGuide.sendRequest()){
				ProgramGuide pg = getGuide.response;
				items = pg.items;
				database.putProgramsInDb(items, channelId, dateFrom, dateTill);
			}
		}

		private void notifyLoadStart() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoadStart();
				}
			});
		}

		private void notifyLoaded(final List<ProgramGuideItem> items) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoaded(items, request);
					// Cleared on the handler thread, after the listener has received the request.
					request = null;
				}
			});
		}

		private void notifyInterrupted() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onInterrupted();
				}
			});
		}

		private void notifyFinished() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onFinished();
				}
			});
		}

	}


	private final ITVLoader tvLoader;
	private final Context context;

	/**
	 * Holds at most 100 entries, and add throws IllegalStateException once the queue is full.
	 */
	private Queue<GuideRequest> requestQueue = new ArrayBlockingQueue<GuideRequest>(100);
	private List<Channel> channels;
	private int curChannelId;
	private List<Long> dates;
	private int channelIndex = 0;
	private int dateIndex = 0;
	private int allChannelsDateIndex = 0;
	private LoadThread loadThread;
	private boolean stopped;
	private Handler handler = new Handler();

	/**
	 * channels must not be empty, because the first channel becomes the current one; a load thread
	 * starts at once.
	 */
	public GuideLoader(Context context, ITVLoader listener, List<Channel> channels, List<Long> dates) {
		tvLoader = listener;
		this.context = context;
		this.channels = channels;
		this.curChannelId = channels.get(0).id;
		this.dates = dates;
		startLoadThread();
	}

	public void setCurChannelId(int curChannelId) {
		this.curChannelId = curChannelId;
		dateIndex = 0;
	}

	public void setChannels(List<Channel> channels) {
		// Copies the list, so later changes by the caller do not reach a running prefetch.
		this.channels = new ArrayList<Channel>(channels);
	}
	
	private void startLoadThread() {
		// A running thread is interrupted rather than replaced; its onInterrupted callback then
		// starts the next thread.
		if (loadThread != null) {
			loadThread.interrupt();
		} else {
			stopped = false;
			loadThread = new LoadThread(requestQueue.poll(), context);
			loadThread.setPriority(Thread.NORM_PRIORITY - 2);
			loadThread.start();
		}
	}

	/**
	 * Sets stopped so the interrupted thread's callbacks do not start a new one.
	 */
	public void stopLoad() {
		if (loadThread != null) {
			loadThread.interrupt();
			stopped = true;
			loadThread = null;
		}
	}

	public void startLoad() {
		if (loadThread == null) {
			startLoadThread();
		}
	}

	public void requestLoadData(int channelId, long dateFrom, long dateTill) {
		// A thread serving a request is not interrupted here, but its next handleInterrupt sees
		// the queue is not empty and ends the thread anyway.
		if (loadThread != null && !loadThread.isLoading()) {
			loadThread.interrupt();
		}
		GuideRequest guideRequest = new GuideRequest();
		guideRequest.channelId = channelId;
		guideRequest.startTime = dateFrom;
		guideRequest.endTime = dateTill;
		requestQueue.add(guideRequest);
		// loadThread is null after stopLoad or onFinished, and starting a thread clears stopped
		// again.
		if (loadThread == null) {
			startLoadThread();
		}
	}

	@Override
	public void onLoadStart() {
		if (null != tvLoader) {
			tvLoader.onLoadStart();
		}
	}

	@Override
	public void onLoaded(List<ProgramGuideItem> guide, GuideRequest request) {
		if (null != request && tvLoader != null) {
			tvLoader.onGuideLoaded(guide, request.channelId, request.startTime);
		}
		// Interrupts the finished request's thread so its prefetch stops, and onInterrupted starts
		// a thread for the next queued request. A loader that stopLoad stopped stays stopped.
		if (!stopped) {
			startLoadThread();
		}
	}

	@Override
	public void onInterrupted() {
		loadThread = null;
		if (!stopped) {
			startLoadThread();
		}
	}

	@Override
	public void onFinished() {
		// After a full prefetch the indexes sit at the end, so a later thread only serves queued
		// requests.
		loadThread = null;
	}

}

/*
 * Loads one page of archive programs, for either a genre or a search string, on a background task
 * and hands the status and guide to a listener. doInBackground builds a search request when a
 * search string was given; otherwise buildRequest decodes genreId. Non-negative ids go straight to
 * createArcPlus. Negative ids are split by TaskGetTtkGenres into a channel part and a second part:
 * when the channel part is 0 the second part is a request type, otherwise it is a packed date
 * range. The built request stays in a field so getRequest can return it after the run.
 */
package com.caltaren.app.task.genres;

import android.util.Pair;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService.ContentFilter;
import com.caltaren.app.api.json.ContentService.GetClientProgramGuide;
import com.caltaren.app.api.json.ContentService.ItemPaging;
import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.api.json.ContentService.ProgramGuideRequest;
import com.caltaren.app.api.json.JsonService.ContentType;
import com.caltaren.app.api.json.JsonService.OnDemandRequestType;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.utils.TextUtils;

import java.util.Date;

import org.joda.time.DateTime;

public class TaskGetTtkPrograms extends BaseTask {

	/**
	 * onTeletekaLoaded receives RESULT_OK, RESULT_NO_INTERNET or RESULT_ERROR together with
	 * whatever response the request held, even after a failure.
	 */
	public interface OnTeletekaLoadedListener {
		public void onTeletekaLoaded(TaskGetTtkPrograms task, int requestStatus, ProgramGuide programGuide);
		public void onCancelled(TaskGetTtkPrograms task);
	}
	
	private ProgramGuide programGuide;
	private long genreId;
	private String genreName;
	private OnTeletekaLoadedListener listener;
	private String searchString;
	private GetClientProgramGuide request;
	/**
	 * Twenty items per page, used by createArcPlus, by the hand-built paging below and by the search.
	 */
	private final int pageSize = 20;
	private int pageNumber = 1;

	
	/**
	 * Leaves searchString null, so doInBackground builds the request from genreId.
	 */
	public TaskGetTtkPrograms(OnTeletekaLoadedListener listener, long genreId, String genreName, int pageNumber) {
		this.listener = listener;
		this.genreId = genreId;
		this.genreName = genreName;
		this.pageNumber = pageNumber;
	}
	
	/**
	 * genreId stays 0 here and the search path never reads it, so getGenreId returns 0 for a
	 * search task.
	 */
	public TaskGetTtkPrograms(OnTeletekaLoadedListener listener, String searchString, String genreName, int pageNumber) {
		this.listener = listener;
		this.searchString = searchString;
		this.genreName = genreName;
		this.pageNumber = pageNumber;
	}
	
	public long getGenreId() {
		return genreId;
	}

	@Override
	protected void doInBackground() {
		boolean requestSuccess = true;
		request = null;
		if (searchString == null) {
			request = buildRequest();			
		} else {
			request = GetClientProgramGuide.createTtkSearch(TVApp.getSettings().getSsid(), 0, 0L, System.currentTimeMillis(), pageSize, pageNumber, searchString);
		}
		requestSuccess = request.sendRequest();
		// The response is stored before success is checked, so on failure the listener gets
		// whatever the request left in it.
		programGuide = request.response;
		if (!requestSuccess) {
			// A recorded request exception is reported as no connection; any other failure is
			// reported as a generic error.
			if (request.requestException != null) {
				mRequestStatus = RESULT_NO_INTERNET;
			} else {
				mRequestStatus = RESULT_ERROR;
			}
		} else {
			mRequestStatus = RESULT_OK;
		}
	}
	
	private GetClientProgramGuide buildRequest() {
		GetClientProgramGuide request = null;

		if (genreId >= 0) {

			int requestType = TextUtils.getRequestType((int)genreId);
			request = GetClientProgramGuide.createArcPlus(TVApp.getSettings().getSsid(), pageSize, pageNumber, (int)genreId, requestType);
			
		} else {
			
			// Only negative ids reach this branch, and they carry two packed parts that
			// TaskGetTtkGenres extracts.
			int channelId = TaskGetTtkGenres.get1stPartVirtualId(genreId);
			
			// A channel part of 0 means the second part is a request type rather than a date
			// range.
			if (channelId == 0) {
				
				int requestType = TaskGetTtkGenres.get2ndPartVirtualId(genreId);
				request = GetClientProgramGuide.createArcPlus(TVApp.getSettings().getSsid(), pageSize, pageNumber, 0, requestType);
				
			} else {
				
				long dateFromUtc = 0;
				long dateTillUtc = 0;
				int dateInterval = TaskGetTtkGenres.get2ndPartVirtualId(genreId);
				Pair<DateTime, DateTime> dateRange = TaskGetTtkGenres.unpackDateRange(dateInterval);
				// Widens the range to whole days, from 00:00:00.000 on the first day to
				// 23:59:59.999 on the last, in each DateTime's own zone.
				dateFromUtc = dateRange.first.withTime(0, 0, 0, 0).getMillis();
				dateTillUtc = dateRange.second.withTime(23, 59, 59, 999).getMillis();
				
				request = new GetClientProgramGuide();
				request.sessionID = TVApp.getSettings().getSsid();
				request.type = ContentType.ArcPlus.getValue();

				request.request = new ProgramGuideRequest();
				request.request.type = ContentType.ArcPlus.getValue();
				request.request.requestType = OnDemandRequestType.AllItems.getValue();
				request.request.filter = new ContentFilter();
				request.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
				request.request.watchingZone = TVApp.getSettings().getWatchZone();
				
				// channelId is non-zero in this branch, so this test passes only for channel parts
				// of 1 or more. Negative channel parts keep AllItems with an empty filter and no
				// channel.
				if (channelId > -1) {
					request.request.channelID = channelId;
					request.request.filter.date = dateFromUtc > 0 ? new Date(dateFromUtc) : null;
					request.request.filter.dateTill = dateTillUtc > 0 ? new Date(dateTillUtc) : null;
					
					// The request switches to a date-range search only when both bounds are
					// positive; otherwise it keeps AllItems for the channel.
					if (dateFromUtc > 0 && dateTillUtc > 0) {
						request.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
					}										
				}
				
				// Paging is set by hand here, with the same page size and number that
				// createArcPlus receives in the other branches.
				request.request.paging = new ItemPaging();
				request.request.paging.itemsOnPage = pageSize;
				request.request.paging.pageNumber = pageNumber;

			}
		}
		return request;
	}

	@Override
	protected void onPostExecute() {
		if (listener != null) {
			listener.onTeletekaLoaded(this, mRequestStatus, programGuide);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onCancelled(this);
		}
	}

	/**
	 * Returns null until doInBackground has run.
	 */
	public GetClientProgramGuide getRequest() {
		return request;
	}
}

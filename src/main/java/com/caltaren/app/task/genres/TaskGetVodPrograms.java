/*
 * Loads one page of on-demand content in the background, either by search string and VOD type or
 * by genre and sort order. Items from a successful load are written to the local database cache,
 * and the response is handed to the listener after the run. The listener receives no status, so a
 * failed load shows only through the response the request left behind.
 */
package com.caltaren.app.task.genres;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService.GetClientOnDemandContent;
import com.caltaren.app.api.json.ContentService.OnDemandContent;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.utils.TextUtils;

public class TaskGetVodPrograms extends BaseTask {

	public static interface OnVodLoadedListener {
		public void onVodLoaded(TaskGetVodPrograms task, OnDemandContent response);
	}
	
	private OnDemandContent content;
	private int genreId;
	private String orderBy;
	private OnVodLoadedListener listener;
	private int pageNumber = 1;
	private String searchString;

	private GetClientOnDemandContent request;

	private int vodType;

	
	public TaskGetVodPrograms(OnVodLoadedListener listener, int genreId, String orderBy, int pageNumber) {
		this.listener = listener;
		this.genreId = genreId;
		this.orderBy = orderBy;
		this.pageNumber = pageNumber;
	}
	
	/**
	 * This constructor leaves genreId at 0; the search path uses vodType instead.
	 */
	public TaskGetVodPrograms(OnVodLoadedListener listener, String searchString, String orderBy, int pageNumber, int vodType) {
		this.listener = listener;
		this.searchString = searchString;
		this.orderBy = orderBy;
		this.pageNumber = pageNumber;
		this.vodType = vodType;
	}
	
	public String getSearchString() {
		return searchString;
	}

	public int getGenreId() {
		return genreId;
	}

	@Override
	protected void doInBackground() {
		boolean requestSuccess = true;
		request = null;
		if (searchString != null) {
			// The search request and buildRequest both pass the same literal 18 together with the
			// page number.
			request = GetClientOnDemandContent.create(TVApp.getSettings().getSsid(), 18, pageNumber, searchString, vodType);						
		} else {
			request = buildRequest();			
		}
		requestSuccess = request.sendRequest();
		content = request.response;
		if (requestSuccess) {
			// Only a successful response is cached, and its items are stored before the status is
			// set.
			DatabaseHelper.getInstance().addVodToCache(content.items);
			mRequestStatus = RESULT_OK;
		} else {
			// A recorded request exception means no connection; any other failure is a generic
			// error.
			if (request.requestException != null) {
				mRequestStatus = RESULT_NO_INTERNET;
			} else {
				mRequestStatus = RESULT_ERROR;
			}
		}
	}
	
	private GetClientOnDemandContent buildRequest() {
		GetClientOnDemandContent request = null;
		// The request type is derived from the genre id in the same way as in TaskGetTtkPrograms.
		int requestType = TextUtils.getRequestType(genreId);
		request = GetClientOnDemandContent.create(TVApp.getSettings().getSsid(), requestType, orderBy, 18, pageNumber, genreId);					
		return request;
	}

	@Override
	protected void onPostExecute() {
		if (listener != null) {
			listener.onVodLoaded(this, content);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			
		}
	}

	public GetClientOnDemandContent getRequest() {
		return request;
	}

}

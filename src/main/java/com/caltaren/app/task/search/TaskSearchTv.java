/*
 * Searches the program guide for one content type, 20 items per page, and limits the search to the
 * channels of the genre filter from settings when that filter is set. For DVR and live TV results,
 * a second request fetches the favourite and archived properties of the returned item ids, and
 * updateItems writes them onto the items. The status comes only from the first request, so a
 * failed property request leaves the items as the search returned them. The outcome goes to
 * onSearchComplete on RESULT_OK and to onLoadError otherwise.
 */
package com.caltaren.app.task.search;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService.GetClientProgramGuide;
import com.caltaren.app.api.json.ContentService.ItemProperties;
import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.api.json.ContentService.ProgramGuideItem;
import com.caltaren.app.api.json.ContentService.RequestItemProperties;
import com.caltaren.app.api.json.JsonService.ContentType;
import com.caltaren.app.api.json.JsonService.KeyIValue;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;

public class TaskSearchTv extends BaseTask{

	private ITaskProgramSearch listener;
	
	private int status;
	private int contentType;
	private String query;
	private ProgramGuide result;
	private int pageNumber;
	private Context context;
	
	public void setListener(ITaskProgramSearch listener){
		this.listener = listener;
	}
	
	public TaskSearchTv(Context context, String query, int contentType, int pageNumber){
		this.query = query;
		this.pageNumber = pageNumber;
		this.contentType = contentType;
		this.context = context;
	}

	@Override
	protected void doInBackground() {
		boolean statusOk = true;
		
		GetClientProgramGuide request = GetClientProgramGuide.create(contentType, TVApp.getSettings().getSsid(), 20, pageNumber, 0, 0, query);
		// The request uses VERSION_2 of the API.
		request.apiVersion = BaseRequestObject.VERSION_2;
		int genreId = TVApp.getSettings().getGenreFilterId();
		// A filter id of 0 means no genre filter; otherwise the channel set for that genre is
		// loaded from the database.
		if (genreId != 0){
			ArrayList<Integer> channelSet = DatabaseHelper.getInstance().getChannelSet(genreId);
			request.request.channelFilter = channelSet;
		}
		statusOk = request.sendRequest();
		if (statusOk){
			result = request.response;
			if (contentType == ContentType.DVR.getValue() || contentType == ContentType.LiveTV.getValue()) {
				RequestItemProperties requestItemProperties = new RequestItemProperties();
				requestItemProperties.sessionID = TVApp.getSettings().getSsid();
				requestItemProperties.items = result.getItemIds();
				// The property request uses the DVR content type for both DVR and live TV
				// searches.
				requestItemProperties.ct = ContentType.DVR.getValue();
				requestItemProperties.props = new ArrayList<String>();
				// The property names come from string resources, and updateItems matches the
				// response keys against the same strings.
				requestItemProperties.props.add(context.getString(R.string.property_fav));
				requestItemProperties.props.add(context.getString(R.string.property_archived));
				if (requestItemProperties.sendRequest()){
					updateItems(requestItemProperties.response);
				}
			}	
		}

		if (!statusOk){
			if (request.requestException != null) {
				status = RESULT_NO_INTERNET;
			}else{
				status = RESULT_ERROR;
			}
		}else{
			status = RESULT_OK;
		}
	}

	@Override
	protected void onPostExecute() {
		if (listener != null){
			if (status == RESULT_OK){
				listener.onSearchComplete(query, status, result);
			}else{
				listener.onLoadError(status);
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null)
			listener.onCanceled();
	}
	
	/**
	 * Needs result to be set. For each item it finds the first properties entry with the same id
	 * and sets bookmarked or archived from value == 1, so 1 gives true and 0 gives false; other
	 * keys are ignored. Returns true if at least one item was matched.
	 */
	public boolean updateItems(ItemProperties [] itemsProperties) {
		boolean success = false;
		for (ProgramGuideItem item : result.items) {
			for (int i = 0; i < itemsProperties.length; ++i) {
				if (item.id == itemsProperties[i].id) {
					for (KeyIValue property : itemsProperties[i].properties) {
						if (property.key.equals(context.getString(R.string.property_fav))) {
							item.bookmarked = property.value == 1;
						} else if (property.key.equals(context.getString(R.string.property_archived))) {
							item.recentAirTime.archived = property.value == 1;
						}
					}
					success = true;
					// Stops at the first matching entry, so a later entry with the same id is
					// never applied to that item.
					break;
				}
			}
		}
		return success;
	}
}

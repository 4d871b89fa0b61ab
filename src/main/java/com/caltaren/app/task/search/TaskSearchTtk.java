/*
 * Sends one archive search request off the main thread and reports the outcome to the listener set
 * through setListener. Only RESULT_OK leads to onSearchComplete; any other status goes to
 * onLoadError.
 */
package com.caltaren.app.task.search;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService.GetClientProgramGuide;
import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.task.BaseTask;

/**
 * Searches archive programs for a query, one page of results at a time, and reports to an
 * ITaskProgramSearch.
 */
public class TaskSearchTtk extends BaseTask{

	private ITaskProgramSearch listener;
	
	private int status;
	private String query;
	private ProgramGuide result;
	private int pageNumber;
	
	/**
	 * The listener is read only at completion, so a task that finishes before one is set drops its
	 * result.
	 */
	public void setListener(ITaskProgramSearch listener){
		this.listener = listener;
	}
	
	public TaskSearchTtk(String query, int pageNumber){
		this.query = query;
		this.pageNumber = pageNumber;
	}

	@Override
	protected void doInBackground() {
		boolean statusOk = true;

		// Requests 20 items per page, the same page size the search path in TaskGetTtkPrograms
		// uses.
		GetClientProgramGuide request = 
		GetClientProgramGuide.createTtkSearch(TVApp.getSettings().getSsid(), 0, 0L, System.currentTimeMillis(), 20, pageNumber, query);
		
		statusOk = request.sendRequest();	
		// result stays null after a failed request, and it is never passed on in that case.
		if (statusOk)
			result = request.response;

		if (!statusOk){
			// A recorded request exception is reported as no connection; any other failure is a
			// generic error.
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

}

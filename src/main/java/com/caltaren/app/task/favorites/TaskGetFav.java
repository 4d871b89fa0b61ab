/*
 * Fetches one page of the user's favorite programs for a single content type in the background and
 * hands the result to a listener. doInBackground builds the request from the stored session ID and
 * sends it, then records a status code in the inherited mRequestStatus. onPostExecute reads that
 * code and calls either onFavLoaded or onLoadError.
 */
package com.caltaren.app.task.favorites;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.OnTaskResult;

public class TaskGetFav extends BaseTask
{
    private JsonService.ContentType contentType;
    private ContentService.ProgramGuide programGuide;
    private final int pageSize = 15;
    private ITaskGetFav listener;

    /**
     * Public so the listener, which receives this task as self, can tell which page a result
     * belongs to.
     */
    public int pageNumber;

    public interface ITaskGetFav extends OnTaskResult {
        void onFavLoaded(TaskGetFav self, ContentService.ProgramGuide programGuide,
                         JsonService.ContentType contentType);
    }

    public TaskGetFav(ITaskGetFav listener, JsonService.ContentType contentType, int pageNumber) {
        super();
        this.listener = listener;
        this.contentType = contentType;
        this.pageNumber = pageNumber;
    }

    @Override
    protected void doInBackground() {
        ContentService.GetFavPrograms request = ContentService.GetFavPrograms.create(
                TVApp.getSettings().getSsid(), contentType.getValue(), pageSize, pageNumber);

        boolean requestSuccess = request.sendRequest();
        if (requestSuccess) {
            // Left null when the request fails, and onPostExecute passes it on only for RESULT_OK.
            programGuide = request.response;
        }

        // 0: success, 3: request threw an exception, 1: request failed
        mRequestStatus = requestSuccess
                ? RESULT_OK
                : request.requestException != null
                ? RESULT_NO_INTERNET
                : RESULT_ERROR;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (mRequestStatus == RESULT_OK) {
                listener.onFavLoaded(this, programGuide, contentType);
            } else {
                listener.onLoadError(mRequestStatus);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }
}

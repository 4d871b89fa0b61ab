/*
 * Fetches one page of the user's favorite on-demand items in the background and reports it to a
 * listener. The request body is filled in field by field: session ID, content type VOD, VOD type
 * SVOD and a paging block of 15 items at pageNumber. The outcome code is kept in the inherited
 * mRequestStatus between doInBackground and onPostExecute, which uses it to choose between
 * onFavVodLoaded and onLoadError.
 */
package com.caltaren.app.task.favorites;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.OnTaskResult;

public class TaskGetFavVod extends BaseTask
{
    private ContentService.OnDemandContent content;
    private final int pageSize = 15;
    private ITaskGetFavVod listener;

    /**
     * Public so the listener, which is given this task as self, can match a result to its page.
     */
    public int pageNumber;

    public interface ITaskGetFavVod extends OnTaskResult {
        void onFavVodLoaded(TaskGetFavVod self, ContentService.OnDemandContent content);
    }

    public TaskGetFavVod(ITaskGetFavVod listener, int pageNumber) {
        super();
        this.listener = listener;
        this.pageNumber = pageNumber;
    }

    @Override
    protected void doInBackground() {
        // The VOD type is fixed here, so this task only ever requests SVOD favorites.
        final JsonService.VodType vodType = JsonService.VodType.SVOD;
        ContentService.GetFavOnDemandContentFilter request = new ContentService.GetFavOnDemandContentFilter();
        request.sessionID = TVApp.getSettings().getSsid();
        request.vodRequest = new ContentService.OnDemandRequest();
        // The paging object must exist before itemsOnPage and pageNumber are set below, or those
        // assignments would throw a NullPointerException.
        request.vodRequest.paging = new ContentService.ItemPaging();
        request.vodRequest.type = JsonService.ContentType.VOD.getValue();
        request.vodRequest.vodType = vodType.getValue();
        request.vodRequest.paging.itemsOnPage = pageSize;
        request.vodRequest.paging.pageNumber = pageNumber;

        boolean requestSuccess = request.sendRequest();
        if (requestSuccess) {
            content = request.response;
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
                listener.onFavVodLoaded(this, content);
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

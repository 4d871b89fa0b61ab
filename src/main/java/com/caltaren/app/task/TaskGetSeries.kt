/*
 * Loads the child items of one parent, for either ArcPlus or VOD content, through a paged request
 * and passes them to an optional listener. doInBackground builds the request with the session id
 * from settings, sends it, and stores the items and a result code in fields. onPostExecute then
 * reads those fields. When no page size is given, 50 items per page are requested, and further
 * pages are fetched by resending the same request object, up to a page cap for each type. Only VOD
 * results are also written to the database cache.
 */
package com.caltaren.app.task

import com.caltaren.app.TVApp
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.api.json.JsonService
import com.caltaren.app.sqlite.DatabaseHelper

/**
 * An mItemsOnPage of zero turns on multi-page collection; mPageNumber only sets the first
 * request's page.
 */
class TaskGetSeries(private val mListener: IGetSeries?, private val mContentType: JsonService.ContentType, private val mParentItemId: Int, private val mItemsOnPage: Int, private val mPageNumber: Int): BaseTask() {

    /**
     * Stays null until a request succeeds; in the multi-page case it is a new list that collects
     * every page in order.
     */
    private var items: MutableList<ContentService.ProgramGuideItem>? = null
    /**
     * Overwritten on any request failure; onPostExecute picks the error or success callback from
     * it.
     */
    private var errorCode = RESULT_OK

    override fun doInBackground() {

        when (mContentType) {
            JsonService.ContentType.ArcPlus -> {

                val maxPagesToLoad = 20
                // Zero means all pages, but the request still needs a page size, so 50 is used.
                val itemsOnPage = if (mItemsOnPage == 0) 50 else mItemsOnPage
                val programsRequest = ContentService.GetClientRelatedProgramGuide.createArcPlusSeries(
                    TVApp.getSettings().ssid,
                    mParentItemId,
                    itemsOnPage,
                    mPageNumber)


                if (programsRequest.sendRequest()) {

                    // Without a page size, collect the remaining pages as well
                    if (mItemsOnPage == 0 && programsRequest.response.paging.totalPages > 1) {

                        items = mutableListOf()
                        items!!.addAll(programsRequest.response.items)
                        var currPage = 2

                        // totalPages is read again from each response, because the same request
                        // object is reused for every page.
                        while (currPage <= programsRequest.response.paging.totalPages) {

                            // With maxPagesToLoad 20 the loop stops when currPage reaches 20, so
                            // at most pages 1 to 19 are fetched, which is up to 950 items at 50
                            // per page.
                            if (currPage >= maxPagesToLoad)
                                break

                            programsRequest.request.paging.pageNumber = currPage
                            // A failed page ends the task at once; the listener gets the error
                            // code, not the items collected so far.
                            if (!programsRequest.sendRequest()) {
                                errorCode = if (programsRequest.requestException != null) RESULT_NO_INTERNET else RESULT_ERROR
                                return
                            }
                            items!!.addAll(programsRequest.response.items)
                            currPage++
                        }
                    } else {
                        // With one page or an explicit page size, the response list is stored as
                        // it is.
                        items = programsRequest.response.items
                    }
                    errorCode = RESULT_OK
                } else {
                    // A non-null requestException is reported as RESULT_NO_INTERNET; any other
                    // failure is reported as RESULT_ERROR.
                    errorCode = if (programsRequest.requestException != null) RESULT_NO_INTERNET else RESULT_ERROR
                }
            }
            JsonService.ContentType.VOD -> {

                // The loop stops at currPage 10, so at most 9 pages (450 items at 50 per page) are
                // loaded.
                val maxPagesToLoad = 10
                val itemsOnPage = if (mItemsOnPage == 0) 50 else mItemsOnPage
                val vodRequest = ContentService.GetClientRelatedOnDemandContent.createVODSeries(TVApp.getSettings().ssid, mParentItemId, itemsOnPage, mPageNumber)

                if (vodRequest.sendRequest()) {

                    // Without a page size, collect the remaining pages as well
                    if (mItemsOnPage == 0 && vodRequest.response.paging.totalPages > 1) {

                        items = mutableListOf()
                        items!!.addAll(vodRequest.response.items)
                        var currPage = 2

                        while (currPage <= vodRequest.response.paging.totalPages) {

                            if (currPage >= maxPagesToLoad)
                                break

                            vodRequest.request.paging.pageNumber = currPage
                            if (!vodRequest.sendRequest()) {
                                errorCode = if (vodRequest.requestException != null) RESULT_NO_INTERNET else RESULT_ERROR
                                return
                            }
                            items!!.addAll(vodRequest.response.items)
                            currPage++
                        }
                    } else {
                        items = vodRequest.response.items
                    }
                    // The cache is written only after every page has loaded.
                    DatabaseHelper.getInstance().addVodToCache(items)
                    errorCode = RESULT_OK
                } else {
                    errorCode = if (vodRequest.requestException != null) RESULT_NO_INTERNET else RESULT_ERROR
                }
            }
            else -> {
            }
        }
    }

    override fun onPostExecute() {

        // With no listener, the result is dropped.
        if (mListener != null) {

            if (errorCode != RESULT_OK)
                mListener.onLoadError(errorCode)
            else
                mListener.onSeriesLoaded(items!!)
        }
    }

    override fun onCancelled() {
        mListener?.onCanceled()
    }

    /**
     * onLoadError and onCanceled, called above, come from OnTaskResult.
     */
    interface IGetSeries: OnTaskResult {
        /**
         * Keeps the Java signature as List<ProgramGuideItem> rather than a wildcard type.
         */
        @JvmSuppressWildcards
        fun onSeriesLoaded(items: List<ContentService.ProgramGuideItem>)
    }
}

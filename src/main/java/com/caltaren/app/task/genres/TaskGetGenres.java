/*
 * Loads the content genre list for one genre type on an AsyncTask and delivers it to an optional
 * listener. For TV genres, doInBackground first tries the database copy if it was cached within
 * the last day; otherwise it asks the server using the stored session ID. A successful VOD result
 * is saved to settings and gets virtual genres inserted: New, Top 100, and By week with one child
 * per day. A TV result replaces the database copy. Every successful network result then passes
 * through the addGenres hook, which subclasses override. onPostExecute turns the integer result
 * into onGenresLoaded or onLoadError.
 */
package com.caltaren.app.task.genres;

import android.content.Context;
import android.os.AsyncTask;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.brtvbox.R;

import java.util.Arrays;
import java.util.List;

public class TaskGetGenres extends AsyncTask<Void, ContentService.ContentGenres, Integer> {
    protected Context mContext;
    protected JsonService.ContentGenreType mContentGenreType;
    /**
     * Written on the background thread and read in onPostExecute; it is handed to the listener
     * only on RESULT_OK.
     */
    protected List<ContentService.ContentGenre> mGenres;

    protected ILoadGenresTask mListener;

    public TaskGetGenres(Context context, JsonService.ContentGenreType contentGenreType){
        mContext = context;
        mContentGenreType = contentGenreType;
    }

    /**
     * Optional; with no listener set, the result is computed and then dropped.
     */
    public void setOnGenresLoadedListener(ILoadGenresTask listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // TV genres are served from the database cache for one day
        if (mContentGenreType == JsonService.ContentGenreType.TVGenreType) {
            long prevCache = TVApp.getSettings().getLong(Settings.KEY_LAST_TV_GENRES_CACHE);
            long diff = System.currentTimeMillis() - prevCache;

            // 24*60*60*1000 = 86,400,000 ms; every factor is an int, and the product still fits in
            // int range.
            final long day = 24*60*60*1000;

            // The cached list is used only when it is under a day old and not empty; an empty
            // table falls through to the network request.
            if (diff < day) {
                mGenres = DatabaseHelper.getInstance().getTvGenres();
                if (mGenres.size() != 0) {
                    return BaseTask.RESULT_OK;
                }
            }
        }

        ContentService.GetClientContentGenres request = ContentService.GetClientContentGenres.create(
                TVApp.getSettings().getSsid(), mContentGenreType.getValue());

        boolean requestSuccess = request.sendRequest();
        if (requestSuccess) {
            mGenres = request.response.genres;
            if (mContentGenreType == JsonService.ContentGenreType.VodGenreType) {
                // Saved before the virtual genres below are inserted into mGenres.
                TVApp.getSettings().saveVodGenres(request.response);
                // Each helper below inserts its top-level genre at index 0, so the final order
                // starts with New, Top 100 and Week. The server genres follow, and then the eight
                // day subgenres that addWeekGenres appends at the end.
                addWeekGenres();
                addTop100Genre();
                addNewGenre();
            } else if (mContentGenreType == JsonService.ContentGenreType.TVGenreType) {
                DatabaseHelper.getInstance().refreshTvGenres(mGenres);
            }
            // Runs for every genre type after a successful request, but not for TV genres served
            // from the cache, which return earlier.
            addGenres();

        }
        // 0: success, 3: request threw an exception, 1: request failed
        return requestSuccess 
                ? BaseTask.RESULT_OK
                : request.requestException != null
                ? BaseTask.RESULT_NO_INTERNET
                : BaseTask.RESULT_ERROR;
    }

    /**
     * Hook for subclasses to extend mGenres on the background thread after a successful download;
     * the base class adds nothing.
     */
    protected void addGenres(){}

    private void addNewGenre(){
        ContentService.ContentGenre newGenre = new ContentService.ContentGenre();
        newGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_NEWEST;
        newGenre.parentID = 0;
        newGenre.name = mContext.getString(R.string.genre_new);
        mGenres.add(0, newGenre);
    }

    private void addTop100Genre(){
        ContentService.ContentGenre top100Genre = new ContentService.ContentGenre();
        top100Genre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_TOP100;
        top100Genre.parentID = 0;
        top100Genre.name = mContext.getString(R.string.genre_top_100);
        mGenres.add(0, top100Genre);
    }

    private void addWeekGenres(){
        ContentService.ContentGenre weekGenre = new ContentService.ContentGenre();
        weekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        weekGenre.parentID = 0;
        weekGenre.name = mContext.getString(R.string.genre_week);
        // Eight literal child IDs, the same count as the day subgenres (today through 7 days ago)
        // appended at the end of the list below.
        weekGenre.childrenIDs = Arrays.asList(
                new Long[]{-5L, -6L, -7L, -8L, -9L, -10L, -11L, -12L});
        mGenres.add(0, weekGenre);

        ContentService.ContentGenre g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_TODAY;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_today);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_YESTERDAY;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_yesterday);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_2_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_2_days_ago);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_3_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_3_days_ago);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_4_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_4_days_ago);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_5_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_5_days_ago);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_6_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_6_days_ago);
        mGenres.add(g);

        g = new ContentService.ContentGenre();
        g.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_7_DAYS_AGO;
        g.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
        g.name = mContext.getString(R.string.genre_7_days_ago);
        mGenres.add(g);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == BaseTask.RESULT_OK) {
            if (mListener != null) mListener.onGenresLoaded(mGenres);
        } else {
            if (mListener != null) mListener.onLoadError(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
        // listener then gets neither genres nor an error.
        if (mListener != null) mListener.onCanceled();
    }
}

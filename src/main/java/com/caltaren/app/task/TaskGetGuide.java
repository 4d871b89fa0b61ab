/*
 * Fetches the live-TV program guide for one channel and time range, reading the database first and
 * asking the server only when no stored programs fall in that range. The outcome code is kept in
 * loadResult. onPostExecute passes either the programs or the error code to the listener given at
 * construction. The task itself is handed to the listener, and its getters expose the channel and
 * range that were requested.
 */
package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.Date;
import java.util.List;

/**
 * Получаем телепрограмму канала
 */

public class TaskGetGuide extends BaseTask {

    public interface IGetGuideTask extends OnTaskResult {
        void onGuideLoaded(TaskGetGuide task, int result, List<ContentService.ProgramGuideItem> programs);
    }

    private IGetGuideTask listener;
    private final Context context;
    private long fromTime;
    private long toTime;
    private int channelId;
    private List<ContentService.ProgramGuideItem> programs;
    private int loadResult;

    public int getChannelId() {
        return channelId;
    }

    public Date getDate() {
        return new Date(fromTime);
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public TaskGetGuide(Context context, IGetGuideTask listener, long fromTime, long toTime, int channelId) {
        this.context = context;
        this.listener = listener;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.channelId = channelId;
    }

    @Override
    protected void doInBackground() {
        List<ContentService.ProgramGuideItem> programsItems = DatabaseHelper.getInstance().getPrograms(channelId, fromTime, toTime);

        // Any non-empty database result is returned as is, without contacting the server.
        if (programsItems.size() != 0) {
            programs = programsItems;
            loadResult = BaseTask.RESULT_OK;
        } else {
            // The watch zone and shift time zone name from settings are sent along with the
            // session id, channel and range.
            String watchZone = TVApp.getSettings().getWatchZone();
            String shiftTimeZoneName = TVApp.getSettings().getShiftTimeZoneName();

            ContentService.GetClientProgramGuide programGuide =
                    ContentService.GetClientProgramGuide.create(
                            TVApp.getSettings().getSsid(),
                            JsonService.ContentType.LiveTV.getValue(),
                            channelId,
                            fromTime,
                            toTime,
                            watchZone,
                            shiftTimeZoneName
                    );

            programGuide.apiVersion = BaseRequestObject.VERSION_2;

            boolean gotGuide = programGuide.sendRequest();
            if (gotGuide) {
                // programs stays null when the request fails; onPostExecute then reports only the
                // error code.
                programs = programGuide.response.items;
            }

            // An exception during the request means RESULT_NO_INTERNET; any other failure means
            // RESULT_ERROR.
            loadResult = gotGuide
                    ? BaseTask.RESULT_OK
                    : programGuide.requestException != null
                        ? BaseTask.RESULT_NO_INTERNET
                        : BaseTask.RESULT_ERROR;
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (loadResult != BaseTask.RESULT_OK) {
                listener.onLoadError(loadResult);
            } else {
                listener.onGuideLoaded(this, loadResult, programs);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the listener hears only
     * onCanceled.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }

}

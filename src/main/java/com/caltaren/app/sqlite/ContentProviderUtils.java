/*
 * Turns server program and channel objects into ContentValues rows whose keys are the column names
 * defined in TvProgram and the sqlite data Channel class. Every method builds a fresh
 * ContentValues and keeps no state.
 */
package com.caltaren.app.sqlite;

import android.content.ContentValues;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.sqlite.data.TvProgram;

public class ContentProviderUtils {
    public static ContentValues createProgramValues(ContentService.ProgramGuideItem program){
        // Start time is stored as epoch milliseconds taken from the Date.
        long startTime = program.recentAirTime.startTime.getTime();

        ContentValues values = new ContentValues();
        values.put(TvProgram.COLUMN_ID, program.id);
        values.put(TvProgram.COLUMN_NAME, program.name);
        values.put(TvProgram.COLUMN_START_TIME, startTime);
        // length is treated as minutes here. The L suffix keeps the multiplication in long
        // arithmetic: for example, 90 minutes adds 5,400,000 ms to the start time.
        values.put(TvProgram.COLUMN_END_TIME, startTime + program.length * 60000L);
        values.put(TvProgram.COLUMN_CHANNEL_ID, program.recentAirTime.channelID);
        values.put(TvProgram.COLUMN_LENGTH, program.length);
        // The three booleans are stored as 1 or 0 integers.
        values.put(TvProgram.COLUMN_PLAYING_NOW, program.recentAirTime.playingNow ? 1 : 0);
        values.put(TvProgram.COLUMN_ARCHIVED, program.recentAirTime.archived ? 1 : 0);
        values.put(TvProgram.COLUMN_FAVORITE, program.bookmarked ? 1 : 0);
        values.put(TvProgram.COLUMN_DESCRIPTION, program.description);
        values.put(TvProgram.COLUMN_IMAGE_COUNT, program.imageCount);
        values.put(TvProgram.COLUMN_ADVISORY, program.advisory);
        return values;
    }
    /**
     * Builds a row keyed by channel and start time, stamped with the current wall-clock time in
     * the TvProgram cache-time column.
     */
    public static ContentValues createLastProgramsCacheValues(int channelId, long startTime){

        ContentValues keyValues = new ContentValues();
        keyValues.put(TvProgram.COLUMN_CHANNEL_ID, channelId);
        keyValues.put(TvProgram.COLUMN_START_TIME, startTime);
        keyValues.put(TvProgram.COLUMN_CACHE_TIME, System.currentTimeMillis());
        return keyValues;
    }
    public static ContentValues createChannelValues(ContentService.Channel channel){
        ContentValues values = new ContentValues();
        // The data Channel class is written with its full name because the parameter's type is
        // also called Channel.
        values.put(com.caltaren.app.sqlite.data.Channel.COLUMN_ID, channel.id);
        values.put(com.caltaren.app.sqlite.data.Channel.COLUMN_NAME, channel.name);
        values.put(com.caltaren.app.sqlite.data.Channel.COLUMN_ACCESS_NUMBER, channel.accessNum);
        values.put(com.caltaren.app.sqlite.data.Channel.COLUMN_ADVISORY, channel.advisory);
        return values;
    }
}

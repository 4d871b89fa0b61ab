/*
 * Column names for the programs table, plus a plain holder filled from a server ProgramGuideItem.
 * The holder's fields match the values ContentProviderUtils.createProgramValues writes, including
 * the end time derived from the length.
 */
package com.caltaren.app.sqlite.data;

import com.caltaren.app.api.json.ContentService;

public class TvProgram {
    public static final String COLUMN_ID = "_id";
    //the program name column
    public static final String COLUMN_NAME = "programName";
    //the start time of the program
    public static final String COLUMN_START_TIME = "startTime";

    public static final String COLUMN_END_TIME = "endTime";
    //the channel id column
    public static final String COLUMN_CHANNEL_ID = "channelId";
    //the length of the program
    public static final String COLUMN_LENGTH = "length";
    //a boolean value
    public static final String COLUMN_PLAYING_NOW = "playingNow";
    //a boolean value
    public static final String COLUMN_ARCHIVED = "archived";
    //boolean value
    public static final String COLUMN_FAVORITE = "favorite";
    //the description of the program
    public static final String COLUMN_DESCRIPTION = "description";
    //the number of images of the program
    public static final String COLUMN_IMAGE_COUNT = "imageCount";
    public static final String COLUMN_ADVISORY = "advisory";

    /**
     * ORDER BY startTime with no direction sorts in ascending order, earliest first.
     */
    public static final String DEFAULT_SORT_ORDER = COLUMN_START_TIME;

    public TvProgram(){

    }
    public TvProgram(ContentService.ProgramGuideItem program){
        _id = program.id;
        programName = program.name;
        startTime = program.recentAirTime.startTime.getTime();
        // As in createProgramValues, length counts minutes and is widened to long: a length of 45
        // gives an end time 2,700,000 ms after the start.
        endTime = program.recentAirTime.startTime.getTime() + program.length * 60000L;
        channelId = program.recentAirTime.channelID;
        archived = program.recentAirTime.archived;
        playingNow = program.recentAirTime.playingNow;
        description = program.description;
        imageCount = program.imageCount;
        favorite = program.bookmarked;
        advisory = program.advisory;
        length = program.length;
    }
    public int _id;
    public String programName;
    public long startTime;
    public long endTime;
    public int channelId;
    public int length;
    public boolean playingNow;
    public boolean archived;
    public String description;
    public int imageCount;
    public boolean favorite;
    public int advisory;

    /**
     * Cache-time column used by ContentProviderUtils.createLastProgramsCacheValues; its name in
     * the database is "archiveTime".
     */
    public static final String COLUMN_CACHE_TIME = "archiveTime";
}

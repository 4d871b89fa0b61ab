/*
 * Column names for the table that links channel sets to channel ids.
 */
package com.caltaren.app.sqlite.data;

public class ChannelSet {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CHANNEL_SET = "channelSet";
    public static final String COLUMN_CHANNEL_ID = "channelId";

    /**
     * Set id 0 is the one that covers all genres.
     */
    public static final int ALL_GENRES_ID = 0;
}

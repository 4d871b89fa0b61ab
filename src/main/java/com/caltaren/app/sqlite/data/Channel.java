/*
 * Column names for the channels table, read by ContentProviderUtils.createChannelValues.
 */
package com.caltaren.app.sqlite.data;

public class Channel {
    public static final String COLUMN_ID = "_id";
    //the channel name column
    public static final String COLUMN_NAME = "channelName";
    public static final String COLUMN_ACCESS_NUMBER = "accessNum";
    public static final String COLUMN_ADVISORY = "advisory";
}

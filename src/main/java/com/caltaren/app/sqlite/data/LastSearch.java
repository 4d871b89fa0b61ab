/*
 * Column names for stored searches: the text, how many times it was searched and when.
 */
package com.caltaren.app.sqlite.data;

public class LastSearch {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SEARCH_STRING = "searchString";
    public static final String COLUMN_SEARCH_COUNT = "searchCount";
    public static final String COLUMN_SEARCH_TIME = "searchTime";
}

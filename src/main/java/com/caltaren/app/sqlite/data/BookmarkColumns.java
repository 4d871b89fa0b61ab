/*
 * Schema for the bookmarks table, holding its name, column names and create and drop statements.
 * UNIQUE on the proto id and proto type pair allows only one row per pair, so inserting that pair
 * a second time fails unless a conflict strategy is used.
 */
package com.caltaren.app.sqlite.data;

public interface BookmarkColumns {

    public static final String _TABLE_NAME = "bookmarks";
    /**
     * Null sort order leaves the row order to SQLite.
     */
    public static final String DEFAULT_SORT_ORDER = null;

    public static final String _ID = "_id";
    public static final String PROTO_ID = "protoid";
    public static final String PROTO_TYPE = "prototype";
    public static final String BOOKMARK_TIME = "time";
    public static final String SYNCED = "sync";

    public static final String _CREATE_TABLE = String.format(
            "CREATE TABLE %s (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, " +
                    "UNIQUE(%s, %s));",

            _TABLE_NAME,
            PROTO_ID, PROTO_TYPE, BOOKMARK_TIME, SYNCED,
            PROTO_ID, PROTO_TYPE);

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String _DROP_TABLE = String.format("DROP TABLE IF EXISTS %s ", _TABLE_NAME);


}

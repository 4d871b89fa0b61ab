/*
 * Maps one bookmarks row to and from ContentValues and Cursor, using the column names in
 * BookmarkColumns. The synced flag is kept as 1 or 0 in the database.
 */
package com.caltaren.app.sqlite.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItem {

    public int id;

    public int protoId;
    public int protoType;
    public int time;
    public boolean synced;

    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        // An id of 0 is left out, so on insert the AUTOINCREMENT key assigns the id; any other
        // value is written and targets that row.
        if(id != 0)
            values.put(BookmarkColumns._ID, id);
        values.put(BookmarkColumns.PROTO_ID, protoId);
        values.put(BookmarkColumns.PROTO_TYPE, protoType);
        values.put(BookmarkColumns.BOOKMARK_TIME, time);
        values.put(BookmarkColumns.SYNCED, synced ? 1 : 0);
        return values;
    }
    /**
     * Reads by column index, so callers that loop over many rows look up the indexes once and pass
     * them in, as listFromCursor does.
     */
    public static BookmarkItem itemFromCursor(Cursor cursor, int cId, int cProtoId, int cProtoType, int cTime, int cSync){
        BookmarkItem item = new BookmarkItem();
        item.id = cursor.getInt(cId);
        item.time = cursor.getInt(cTime);
        // Any stored value other than 1, including 0, reads as false.
        item.synced = cursor.getInt(cSync)  == 1; //database uses integer values for boolean
        item.protoId = cursor.getInt(cProtoId);
        item.protoType = cursor.getInt(cProtoType);
        return item;
    }
    public static BookmarkItem itemFromCursor(Cursor cursor){
        return itemFromCursor(
                cursor,
                cursor.getColumnIndex(BookmarkColumns._ID),
                cursor.getColumnIndex(BookmarkColumns.PROTO_ID),
                cursor.getColumnIndex(BookmarkColumns.PROTO_TYPE),
                cursor.getColumnIndex(BookmarkColumns.BOOKMARK_TIME),
                cursor.getColumnIndex(BookmarkColumns.SYNCED));
    }

    /**
     * Reads every row from the first and then moves the cursor back to where the caller left it.
     * An empty cursor gives an empty list.
     */
    public static List<BookmarkItem> listFromCursor(Cursor cursor){
        int currPosition = cursor.getPosition();
        int cId = cursor.getColumnIndex(BookmarkColumns._ID);
        int cProtoId = cursor.getColumnIndex(BookmarkColumns.PROTO_ID);
        int cProtoType = cursor.getColumnIndex(BookmarkColumns.PROTO_TYPE);
        int cTime = cursor.getColumnIndex(BookmarkColumns.BOOKMARK_TIME);
        int cSync = cursor.getColumnIndex(BookmarkColumns.SYNCED);

        List<BookmarkItem> items = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                items.add(itemFromCursor(cursor, cId, cProtoId, cProtoType, cTime, cSync));
            }while (cursor.moveToNext());
        }
        cursor.moveToPosition(currPosition);
        return items;
    }
}

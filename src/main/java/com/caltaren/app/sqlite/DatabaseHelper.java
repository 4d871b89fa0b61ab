/*
 * Keeps one SQLite database for a TV app. It holds the program guide, three channel lists, genres,
 * channel sets, recent searches, apps, bookmarks and a JSON cache of on-demand items. Callers
 * share one lazily built instance from getInstance. On first open every table is created, and on
 * any version change all of them are dropped and rebuilt. Guide writes go through putProgramsInDb,
 * which replaces one channel's time window and records that window in the update-info table;
 * getProgramsLastCacheTime reads that record back. Rows are mapped to objects by column position,
 * so the column order in the CREATE statements must match the cursor readers.
 */
package com.caltaren.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.data.BookmarkColumns;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.sqlite.data.TvGenre;
import com.caltaren.app.sqlite.data.VodColumns;
import com.caltaren.app.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implements BaseColumns so that _ID resolves to the standard "_id" column, which is the primary
 * key of every table defined in this class.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {

    /**
     * Same value as the -1 that getChannelNumber and getChannelId return when no row matches.
     */
    public static final int INVALID_RESPONSE = -1;

    /**
     * Set on the first call to getInstance and reused after that.
     */
    private static DatabaseHelper instance;
    private final String logTag = "DbHelper";

    public static final String TABLE_TV_GENRES = "tvGenres";
    public static final String TABLE_TV_PROGRAMS = "guide";
    public static final String TABLE_TV_PROGRAMS_UPDATE_INFO = "guideUpdates";
    public static final String TABLE_TV_CHANNELS = "tvChannels";
    public static final String TABLE_TTK_CHANNELS = "ttkChannels";
    public static final String TABLE_RADIO_CHANNELS = "radioChannels";
    public static final String TABLE_CHANNEL_SETS = "channelSets";
    public static final String TABLE_LAST_SEARCH = "lastSearch";
    public static final String TABLE_APPS = "apps";
    /**
     * _id is filled with the server's genre id rather than generated, so refreshTvGenres can
     * insert server ids directly.
     */
    private final String createTvGenresSql = "create table " + TABLE_TV_GENRES + " (" + _ID + " integer primary key, " + "genre" + " text not null);";
    /**
     * cursorToProgram reads these columns by index 0–11 in this order, and skips endTime at index
     * 2. SQLite gives the declared types LONG and STRING numeric affinity, so text that looks like
     * a number is stored as a number.
     */
    private final String createGuideSql = "CREATE TABLE " + TABLE_TV_PROGRAMS + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "startTime" + " LONG, " + "endTime" + " LONG, " +
            "channelId" + " INTEGER, " + "playingNow" + " INTEGER, " +
            "archived" + " INTEGER, " + "favorite" + " INTEGER, " +
            "description" + " STRING, " + "length" +
            " INTEGER, " + "imageCount" + " INTEGER, " + "advisory" +
            " INTEGER, " + "programName" + " STRING" + ");";

    /**
     * Matches one channel over a half-open window on startTime, from inclusive and to exclusive.
     * getPrograms and deletePrograms both use it.
     */
    private final String programRangeWhere = "channelId = ? AND startTime >= ? AND startTime < ?";
    private final String startTimeBeforeWhere = "startTime < ?";
    /**
     * Both ends are strict, so only programs that lie fully inside the window match. With a window
     * of 100–200, a program running 120–180 matches and one running 90–150 does not.
     */
    private final String programWithinWhere = "startTime > ? AND endTime < ?";
    /**
     * Matches the program on air at one instant, using strict bounds. For a program running
     * 100–200, time 150 matches but time 100 does not.
     */
    private final String enclosingProgramWhere = "channelId = ? AND startTime < ? AND endTime > ?";
    /**
     * Used on the update-info table, where it keys one row by channel and window start.
     */
    private final String programStartWhere = "channelId = ? AND startTime = ?";

    /**
     * putProgramsInDb deletes and then inserts here, which keeps one row per channel and window
     * start.
     */
    private final String createGuideUpdatesSql = "CREATE TABLE " + TABLE_TV_PROGRAMS_UPDATE_INFO + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "channelId" + " INTEGER, " + "startTime" + " LONG, " +
            "archiveTime LONG);";

    /**
     * The three channel tables share one layout, so getAllChannels reads every one of them by the
     * same column indexes.
     */
    private final String createTtkChannelsSql = "CREATE TABLE " + TABLE_TTK_CHANNELS + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "channelName" + " STRING, " + "accessNum" + " INTEGER, " +
            "advisory" + " INTEGER" + ");";

    private final String createTvChannelsSql = "CREATE TABLE " + TABLE_TV_CHANNELS + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "channelName" + " STRING, " + "accessNum" + " INTEGER, " +
            "advisory" + " INTEGER" + ");";

    private final String createRadioChannelsSql = "CREATE TABLE " + TABLE_RADIO_CHANNELS + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "channelName" + " STRING, " + "accessNum" + " INTEGER, " +
            "advisory" + " INTEGER" + ");";

    private final String idWhere = _ID + " = ?";
    private final String accessNumWhere = "accessNum = ?";

    /**
     * Each row ties one channel to one set, so a set spans as many rows as it has channels.
     */
    private final String createChannelSetsSql = "CREATE TABLE " + TABLE_CHANNEL_SETS + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "channelId" + " INTEGER, " + "channelSet" + " INTEGER" + ");";

    private final String channelSetWhere = "channelSet = ?";

    /**
     * saveSearch and getLastSearches read searchString at index 1, searchTime at 2 and searchCount
     * at 3.
     */
    private final String createLastSearchSql = "CREATE TABLE " + TABLE_LAST_SEARCH + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "searchString STRING, searchTime LONG, searchCount INTEGER" + ");";
    private final String searchTimeBeforeWhere = "searchTime < ?";
    private final String idOnlyWhere = _ID + " = ?";


    /**
     * cursorToApps reads indexes 1–13 and 16 (path) in this order; last_launch (14) and updated
     * (15) are not read back. saveApps uses updated as a mark for its sweep.
     */
    private final String createAppsSql = "CREATE TABLE " + TABLE_APPS + " (" +
            _ID + " INTEGER PRIMARY KEY, " +
            "serv_id INTEGER, " + "category INTEGER, " + "name TEXT, desc TEXT, icon TEXT, package TEXT, forbidden INTEGER, " +
            "hidden INTEGER, keyb INTEGER, ver TEXT, fav INTEGER, " + "from_serv INTEGER, launch_count INTEGER, last_launch LONG, " +
            "updated INTEGER, path TEXT" + ");";
    private final String packageWhere = "package = ?";
    private final String lastLaunchAfterWhere = "last_launch > ?";

    /**
     * Built lazily with the application context from TVApp, so the helper is not tied to any
     * single activity.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(TVApp.getInstance());
        }
        return  instance;
    }

    private DatabaseHelper(Context context) {
        // Raising the version number here makes onUpgrade run, which discards all stored data.
        super(context, "brtvBox.db", null, 39);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(createTvGenresSql);
        db.execSQL(createGuideSql);
        db.execSQL(createGuideUpdatesSql);
        db.execSQL(createTvChannelsSql);
        db.execSQL(createTtkChannelsSql);
        db.execSQL(createRadioChannelsSql);
        db.execSQL(createLastSearchSql);
        db.execSQL(createChannelSetsSql);

        // The bookmark and VOD schemas come from their own column classes.
        db.execSQL(BookmarkColumns._CREATE_TABLE);
        db.execSQL(createAppsSql);
        db.execSQL(VodColumns.INSTANCE.getCreateTableCommand());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // oldVersion is ignored. Any version change drops bookmarks, searches and app launch
        // statistics along with the cached guide data.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_GENRES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_PROGRAMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_PROGRAMS_UPDATE_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TTK_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RADIO_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SEARCH);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL_SETS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
        db.execSQL("DROP TABLE IF EXISTS " + BookmarkColumns._TABLE_NAME);
        db.execSQL(VodColumns.INSTANCE.getDropTableCommand());


        onCreate(db);
    }

    public void clearDb() {
        clearAllTables(getWritableDatabase());
    }

    /**
     * Runs all deletes in one transaction so they commit together.
     */
    private void clearAllTables(SQLiteDatabase db) {
        db.beginTransaction();
        db.delete(TABLE_TV_GENRES, null, null);
        db.delete(TABLE_TV_PROGRAMS, null, null);
        db.delete(TABLE_TV_PROGRAMS_UPDATE_INFO, null, null);
        db.delete(TABLE_TV_CHANNELS, null, null);
        db.delete(TABLE_TTK_CHANNELS, null, null);
        db.delete(TABLE_RADIO_CHANNELS, null, null);
        db.delete(TABLE_LAST_SEARCH, null, null);
        db.delete(TABLE_CHANNEL_SETS, null, null);
        db.delete(TABLE_APPS, null, null);
        db.delete(BookmarkColumns._TABLE_NAME, null, null);
        // Without this mark, endTransaction rolls back every delete above.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes every row of the given table and logs how many went.
     */
    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        int deleted = db.delete(table, null, null);
        Log.d(logTag , deleted + " rows deleted from " + table);
    }

    /**
     * The old genres are removed first, so an empty list empties the table, and the cache
     * timestamp is still saved.
     */
    public void refreshTvGenres(List<ContentService.ContentGenre> genres) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TV_GENRES, null, null);

        for (ContentService.ContentGenre genre : genres) {
            ContentValues values = new ContentValues();
            values.put(_ID, genre.id);
            values.put("genre", genre.name);
            // Because _id is the server id, a duplicate id in the list makes insert fail and
            // return -1, and the first row with that id is kept.
            db.insert(TABLE_TV_GENRES, null, values);
        }
        TVApp.getSettings().saveLong(Settings.KEY_LAST_TV_GENRES_CACHE, System.currentTimeMillis());
    }

    /**
     * Returns null when the id has no row. Column 0 is read as text and then parsed as an int.
     */
    public TvGenre getGenre(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_TV_GENRES, null, _ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        TvGenre genre = null;
        if (cursor.moveToFirst()) {
            genre = new TvGenre(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
        }
        cursor.close();
        return genre;
    }

    /**
     * Returns an empty list when the table is empty.
     */
    public List<ContentService.ContentGenre> getTvGenres() {
        List<ContentService.ContentGenre> genreList = new ArrayList<ContentService.ContentGenre>();
        String selectQuery = "SELECT  * FROM " + TABLE_TV_GENRES;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContentService.ContentGenre genre = new ContentService.ContentGenre();
                genre.id = Integer.parseInt(cursor.getString(0));
                genre.name = cursor.getString(1);
                genreList.add(genre);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return genreList;
    }

    public int getGenresCount() {
        // Counts by loading every row and taking the cursor's size.
        String countQuery = "SELECT  * FROM " + TABLE_TV_GENRES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the number of rows changed, which is 0 when no genre has that id.
     */
    public int updateGenre(TvGenre genre) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("genre", genre.genreName);

        return db.update(TABLE_TV_GENRES, values, idWhere, new String[]{String.valueOf(genre._id)} );
    }

    public void deleteGenre(TvGenre genre) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TV_GENRES, idWhere, new String[] {String.valueOf(genre._id)} );
    }

    /**
     * cursorToPrograms closes the cursor after reading it.
     */
    public List<ContentService.ProgramGuideItem> getAllPrograms() {
        String selectQuery = "SELECT * FROM " + TABLE_TV_PROGRAMS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursorToPrograms(cursor);
    }

    public List<ContentService.ProgramGuideItem> getPrograms(int channelId, long dateFrom, long dateTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Rows are distinct and sorted by startTime in ascending order.
        Cursor cursor = db.query(true,TABLE_TV_PROGRAMS, null, programRangeWhere,
                new String[]{String.valueOf(channelId), String.valueOf(dateFrom), String.valueOf(dateTo)}, null, null, "startTime", null);

        return cursorToPrograms(cursor);
    }

    /**
     * Closes the cursor it is given, so a caller must not use that cursor afterwards.
     */
    private List<ContentService.ProgramGuideItem> cursorToPrograms(Cursor cursor) {
        List<ContentService.ProgramGuideItem> programsList = new ArrayList<ContentService.ProgramGuideItem>();

        if (cursor.moveToFirst()) {
            do {
                programsList.add(cursorToProgram(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return programsList;
    }

    /**
     * Maps the row by column position. The 0/1 integers become booleans, and favorite maps to
     * bookmarked.
     */
    private ContentService.ProgramGuideItem cursorToProgram(Cursor cursor) {
        ContentService.ProgramGuideItem program = new ContentService.ProgramGuideItem();

        program.id = cursor.getInt(0);

        program.recentAirTime = new ContentService.Schedule();
        program.recentAirTime.startTime = new Date(cursor.getLong(1));
        program.recentAirTime.channelID = cursor.getInt(3);
        program.recentAirTime.playingNow = cursor.getInt(4) == 1;
        program.recentAirTime.archived = cursor.getInt(5) == 1;
        program.bookmarked = cursor.getInt(6) == 1;

        program.description = cursor.getString(7);

        program.length = cursor.getInt(8);
        program.imageCount = cursor.getInt(9);
        program.advisory = cursor.getInt(10);
        program.name = cursor.getString(11);
        return program;
    }

    public ContentService.ProgramGuideItem getEnclosingProgram(int channelId, long time) {
        SQLiteDatabase db = this.getReadableDatabase();
        // If more than one row covers the instant, the one with the earliest start is returned.
        // With no match the method returns null after finally has closed the cursor.
        Cursor cursor = db.query(true, TABLE_TV_PROGRAMS, null, enclosingProgramWhere,
                new String[]{String.valueOf(channelId), String.valueOf(time), String.valueOf(time)}, null, null, "startTime", null);
        try {
            if (cursor.moveToFirst()) {
                return cursorToProgram(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public List<Integer> getChannelIdsByDate(long timeFrom, long timeTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Distinct channel ids that have at least one program fully inside the window.
        Cursor cursor = db.query(true,TABLE_TV_PROGRAMS, new String[] {"channelId"}, programWithinWhere,
                new String[]{String.valueOf(timeFrom), String.valueOf(timeTo)}, null, null, null, null);

        List<Integer> idsList = new ArrayList<Integer>();

        if (cursor.moveToFirst()) {
            do {
                idsList.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return idsList;
    }

    public void deletePrograms(int channelId, long dateFrom, long dateTo) {
        SQLiteDatabase db = this.getWritableDatabase();

        int deleted = db.delete(TABLE_TV_PROGRAMS, programRangeWhere,
                 new String[] {String.valueOf(channelId), String.valueOf(dateFrom), String.valueOf(dateTo)} );
        Log.d(logTag, "programs deleted: " + deleted);
    }

    /**
     * Filters on start time alone, so a program that began before the given time is removed even
     * if it is still on air.
     */
    public void deleteProgramsBefore(long time) {
        SQLiteDatabase db = this.getWritableDatabase();

        int deleted = db.delete(TABLE_TV_PROGRAMS, startTimeBeforeWhere, new String[] {String.valueOf(time)});
        Log.d(logTag, "old programs deleted: " + deleted);
    }

    public void putProgramsInDb(List<ContentService.ProgramGuideItem> programs, int channelId, long from, long to) {
        // A null or empty list returns at once. It deletes nothing and writes no cache record.
        if (programs == null || programs.size() == 0)
            return;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The helper methods called below get the same open connection from
            // getWritableDatabase, so their deletes and inserts join this transaction.
            db.beginTransaction();

            deletePrograms(channelId, from, to);

            for (ContentService.ProgramGuideItem p : programs) {
                // Both bounds are inclusive here. With from 1000 and to 2000, an item starting at
                // 2000 is inserted although the delete above only removed starts below 2000;
                // CONFLICT_REPLACE then overwrites any row with the same _id.
                if (p.recentAirTime.startTime.getTime() >= from && p.recentAirTime.startTime.getTime() <= to) {
                    db.insertWithOnConflict(TABLE_TV_PROGRAMS, null, ContentProviderUtils.createProgramValues(p), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Removing the old record first leaves exactly one update-info row for this channel
            // and window start.
            deleteLastCacheTime(channelId, from);
            saveLastCacheTime(channelId, from);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns the number of rows changed, which is 0 for an unknown program id.
     */
    public int updateFavStatus(int id, boolean isFav) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("favorite", isFav ? 1 : 0);

        return db.update(TABLE_TV_PROGRAMS, values, idWhere, new String[]{String.valueOf(id)} );
    }

    /**
     * Only the favorite and archived columns are written. Programs that are not stored change
     * nothing, and the total logged counts only real updates.
     */
    public void updateProperties(List<ContentService.ProgramGuideItem> programs) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

            int totalUpd = 0;

            for (ContentService.ProgramGuideItem program : programs) {

                ContentValues values = new ContentValues();
                values.put("favorite", program.bookmarked ? 1 : 0);
                values.put("archived", program.recentAirTime.archived ? 1 : 0);

                int upd = db.update(TABLE_TV_PROGRAMS, values, idWhere, new String[]{String.valueOf(program.id)} );
                totalUpd += upd;
            }

            Log.d(logTag, "properties updated for: " + totalUpd);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns 0 when no record exists for this channel and window start.
     */
    public long getProgramsLastCacheTime(int channelId, long time) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true,TABLE_TV_PROGRAMS_UPDATE_INFO, new String[]{"archiveTime"}, programStartWhere,
                 new String[]{String.valueOf(channelId), String.valueOf(time)}, null, null, null, null);
        long archiveTime = 0;

        if (cursor.moveToFirst()) {
            archiveTime = cursor.getLong(0);
        }
        cursor.close();
        return archiveTime;
    }

    public void deleteLastCacheTime(int channelId, long time) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_TV_PROGRAMS_UPDATE_INFO, programStartWhere,
                new String[]{String.valueOf(channelId), String.valueOf(time)} );
    }

    public void saveLastCacheTime(int channelId, long startTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_TV_PROGRAMS_UPDATE_INFO, null, ContentProviderUtils.createLastProgramsCacheValues(channelId, startTime));
    }


    public ArrayList<ContentService.Channel> getAllChannels(JsonService.ContentType contentType) {
        ArrayList<ContentService.Channel> channelList = new ArrayList<ContentService.Channel>();
        // The table depends on the content type, and rows come back ordered by channel number in
        // ascending order.
        String selectQuery = "SELECT  * FROM " + getChannelTableName(contentType) + " ORDER BY " + "accessNum" + " ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContentService.Channel c = new ContentService.Channel();
                c.id = Integer.parseInt(cursor.getString(0));
                c.name = cursor.getString(1);
                c.accessNum = cursor.getInt(2);
                c.advisory = cursor.getInt(3);
                channelList.add(c);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return channelList;
    }

    /**
     * Inserts without deleting first. An existing id makes insert return -1, so that row keeps its
     * old values.
     */
    public void saveChannels(List<ContentService.Channel> channels, JsonService.ContentType contentType) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (ContentService.Channel c : channels) {
            db.insert(getChannelTableName(contentType), null, ContentProviderUtils.createChannelValues(c));
        }
    }

    public String getChannelName(int channelId, JsonService.ContentType contentType) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true,getChannelTableName(contentType), new String[]{"channelName"}, _ID + " = ?",
                new String[]{String.valueOf(channelId)}, null, null, null, null);
        String res = null;
        try {
            if (cursor.moveToFirst()) {
                res = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return res;
    }

    /**
     * LiveTV and DVR share the TV table. Any other content type yields null.
     */
    public String getChannelTableName(JsonService.ContentType contentType) {
        String channelTable = null;

        switch (contentType) {
            case LiveTV:
            case DVR:
                channelTable = TABLE_TV_CHANNELS;
                break;
            case ArcPlus:
                channelTable = TABLE_TTK_CHANNELS;
                break;
            case Radio:
                channelTable = TABLE_RADIO_CHANNELS;
                break;
        }
        return channelTable;
    }

    public int getChannelNumber(int channelId, JsonService.ContentType contentType) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true,getChannelTableName(contentType), new String[]{"accessNum"}, idWhere,
                new String[]{String.valueOf(channelId)}, null, null, null, null);
        int res = -1;
        try {
            if (cursor.moveToFirst()) {
                res = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Reverse lookup by channel number. If several rows share a number, the first one returned
     * wins.
     */
    public int getChannelId(int accessNum, JsonService.ContentType contentType) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true,getChannelTableName(contentType), new String[]{BaseColumns._ID}, accessNumWhere,
                new String[]{String.valueOf(accessNum)}, null, null, null, null);
        int res = -1;
        try {
            if (cursor.moveToFirst()) {
                res = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return res;
    }

    /**
     * There is no ORDER BY, so ids come back in the order SQLite returns them.
     */
    public ArrayList<Integer> getChannelSet(int setId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_CHANNEL_SETS, new String[]{"channelId"}, channelSetWhere,
                new String[]{String.valueOf(setId)}, null, null, null);

        ArrayList<Integer> channelIds = new ArrayList<Integer>();

        if (cursor.moveToFirst()) {
            do {
                channelIds.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return channelIds;
    }

    public void replaceChannelSet(ContentService.Channel[] channels, int setId) {

        SQLiteDatabase db = this.getWritableDatabase();
        // All rows of this set are removed first, then one row is inserted per channel in array
        // order.
        db.delete(TABLE_CHANNEL_SETS, channelSetWhere, new String[]{String.valueOf(setId)});

        for (ContentService.Channel c : channels) {
            ContentValues values = new ContentValues();
            values.put("channelId", c.id);
            values.put("channelSet", setId);
            db.insert(TABLE_CHANNEL_SETS, null, values);
        }
    }


    public List<String> getLastSearches() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Drops searches older than 30 days before reading: 30 × 24 × 3,600,000 = 2,592,000,000
        // ms. That exceeds the int maximum, which is why the factors are long literals.
        db.delete(TABLE_LAST_SEARCH, searchTimeBeforeWhere,
                new String[] {String.valueOf(System.currentTimeMillis() - 30l * 24l * 3600000l)});

        // At most the 10 most frequent searches, taken from column 1.
        String selectQuery = "SELECT * FROM " + TABLE_LAST_SEARCH + " ORDER BY searchCount DESC LIMIT 10";
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<String> searchesList = new ArrayList<String>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                searchesList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return searchesList;
    }


    /**
     * Compares the lowercased text with every stored search. Equal text raises the count by one
     * and refreshes the time. Stored "star" with new "star wars" deletes "star" and inserts "star
     * wars" with count 1. Stored "star wars" with new "star" saves nothing.
     */
    public void saveSearch(String searchString) {

        searchString = searchString.toLowerCase();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LAST_SEARCH, null);

        boolean replaced = false;
        List<Integer> toDelete = new ArrayList<Integer>();

        try {
            while (cursor.moveToNext()) {
                String cursorString = cursor.getString(1);
                // The equality test comes first because equal strings would also pass both
                // startsWith tests below.
                if (searchString.equals(cursorString)) {
                    ContentValues values = new ContentValues();
                    values.put("searchCount", cursor.getInt(3) + 1);
                    values.put("searchTime", System.currentTimeMillis());

                    db.update(TABLE_LAST_SEARCH, values, idOnlyWhere, new String[]{String.valueOf(cursor.getInt(0))} );
                    // The count and time printed here are the old values still held in the cursor.
                    Log.d(logTag, "updated " + searchString + ", count = " + cursor.getInt(3) + ", time = " + new Date(cursor.getLong(2)).toString());
                    replaced = true;
                    break;
                } else if (searchString.startsWith(cursorString)) {
                    // a stored prefix of the new search is deleted below
                    toDelete.add(cursor.getInt(0));
                } else if (cursorString.startsWith(searchString)) {
                    // a longer stored search already starts with this one, so nothing is saved
                    return;
                }
            }
        } finally {
            cursor.close();
        }

        // Deletes run after the cursor is closed. Prefixes found before an exact match are removed
        // too.
        for (int i = 0; i < toDelete.size(); i++) {
            db.delete(TABLE_LAST_SEARCH, idOnlyWhere, new String[] {String.valueOf(toDelete.get(i))});
        }

        if (!replaced) {
            ContentValues values = new ContentValues();
            values.put("searchString", searchString);
            values.put("searchTime", System.currentTimeMillis());
            values.put("searchCount", 1);

            db.insert(TABLE_LAST_SEARCH, null, values);
        }
    }

    /**
     * Marks rows with updated=0, upserts each item by package (appToContentValues sets updated=1),
     * then deletes rows still marked 0. With fromServer true, only from_serv=0 rows are marked and
     * swept. Otherwise every row is marked and from_serv=1 rows are swept. Example: fromServer
     * true, stored A and B both with from_serv=0, list holds A: B is deleted.
     */
    public void saveApps(List<AppItem> appItems, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("updated", 0);

        int count = db.update(TABLE_APPS, values, fromServer ? "from_serv=0" : null, null);
        Log.d(logTag, count + " apps updated");

        for (AppItem app : appItems) {
            count = db.update(TABLE_APPS, appToContentValues(app), packageWhere,
                    new String[] {app.package_name});
            Log.d(logTag, count + " apps updated");
            // An insert happens only when no row has this package name. insertWithOnConflict
            // returns -1 when the insert is ignored.
            if (count == 0) {
                long rowId = db.insertWithOnConflict(TABLE_APPS, null, appToContentValues(app), SQLiteDatabase.CONFLICT_IGNORE);
                Log.d(logTag, "apps inserted: " + rowId);
            }
        }

        count = db.delete(TABLE_APPS, fromServer ? "from_serv=0 AND updated=0" : "from_serv=1 AND updated=0", null);
        Log.d(logTag, count + " apps deleted");
    }

    public void updateLaunchData(AppItem app) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // last_launch is stored in seconds. getRecentApps and the ordering clause compare it in
        // seconds too.
        values.put("last_launch", System.currentTimeMillis() / 1000);
        // The in-memory count is raised before writing, so the object and the row agree. If no row
        // matches, the object is still incremented.
        values.put("launch_count", ++app.launchCount);

        int count = db.update(TABLE_APPS, values, packageWhere,
                new String[] {app.package_name});
        Log.d(logTag, "launch count updated: " + (count > 0) + " " + app.package_name + " launch count: " + app.launchCount);
    }

    /**
     * fav, launch_count and last_launch are not written, so an update in saveApps keeps the user's
     * favorites and launch statistics.
     */
    private ContentValues appToContentValues(AppItem app) {
        ContentValues values = new ContentValues();
        values.put("serv_id", app.app_id);
        if (app.category != null && app.category.length > 0) {
            for (int cat : app.category) {
                // The last category that is neither 0 nor 4 wins, so [0, 3, 4, 7] stores 7. If
                // none qualifies, an update keeps the stored category and an insert leaves it
                // null.
                if (cat != 0 && cat != 4) {
                    values.put("category", cat);
                }
            }
        }
        values.put("serv_id", app.app_id);
        values.put("name", app.name);
        values.put("desc", app.description);
        values.put("icon", app.icon);
        values.put("package", app.package_name);
        values.put("forbidden", app.forbidden ? 1 : 0);
        values.put("keyb", app.requiresKeyboard ? 1 : 0);
        values.put("ver", app.version);

        values.put("hidden", app.hidden ? 1 : 0);
        values.put("path", app.path);

        // from_serv is only ever set to 1 here. Otherwise an update keeps the stored value and an
        // insert leaves it null.
        if (app.installed) {
            values.put("from_serv", 1);
        }
        values.put("updated", 1);
        return values;
    }

    public List<AppItem> getApps() {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " +
                TABLE_APPS,
                null);

        return cursorToApps(cursor);
    }

    public List<AppItem> getRecentApps() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Apps launched in the last 30 days, at most 5 of them. The cutoff is divided by 1000 to
        // match the seconds in last_launch.
        long thirtyDaysAgo = System.currentTimeMillis() - 30l * 24l * 3600000l;
        Cursor cursor = db.query(TABLE_APPS,
                null, lastLaunchAfterWhere, new String[] {String.valueOf(thirtyDaysAgo/1000)}, null, null, buildRecentAppsOrderClause(),
                String.valueOf(5));
        return cursorToApps(cursor);
    }

    /**
     * The app-store package is pinned first with 99999999. Other apps rank by launch count divided
     * by whole days since last launch, with a minimum of 1, using integer division. 10 launches 3
     * days ago (259200 s) gives 10/3 = 3; 10 launches today gives 10/1 = 10. The current time is
     * fixed when the clause is built.
     */
    private String buildRecentAppsOrderClause() {
        return "CASE package WHEN 'com.android.vending' THEN 99999999 " +
                "ELSE (launch_count ) / max(1, (" + System.currentTimeMillis() / 1000 + " - last_launch)/ 86400)  END DESC" ;
    }

    /**
     * Returns null rather than an empty list when there are no rows, so callers must check for
     * null. Category comes back as a one-element array, and column 12 (from_serv) maps to
     * installed.
     */
    private List<AppItem> cursorToApps(Cursor cursor) {
        List<AppItem> appsList = null;

        if (cursor.moveToFirst()) {
            appsList = new ArrayList<AppItem>(cursor.getCount());
            do {
                AppItem app = new AppItem();
                app.app_id = cursor.getInt(1);
                app.category = new int[] {cursor.getInt(2)};
                app.name = cursor.getString(3);
                app.description = cursor.getString(4);
                app.icon = cursor.getString(5);
                app.package_name = cursor.getString(6);
                app.forbidden = (cursor.getInt(7) > 0);
                app.hidden = (cursor.getInt(8) > 0);
                app.requiresKeyboard = (cursor.getInt(9) > 0);
                app.version = cursor.getString(10);
                app.isFavorite = (cursor.getInt(11) > 0);
                app.installed = (cursor.getInt(12) > 0);
                app.launchCount = cursor.getInt(13);
                app.path = cursor.getString(16);

                appsList.add(app);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return appsList;
    }

    public List<AppItem> findApp(String str) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Substring match using LIKE, which SQLite treats as case-insensitive for ASCII letters. A
        // % or _ inside str acts as a wildcard.
        Cursor cursor = db.query(TABLE_APPS,
                null, "name like ?", new String[] {"%" + str + "%"}, null, null, null);

        return cursorToApps(cursor);
    }

    public void bookmarkAdd(BookmarkItem book) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A row that breaks a constraint of the bookmark table is replaced by the new one.
        db.insertWithOnConflict(BookmarkColumns._TABLE_NAME, null, book.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Returns the first bookmark matching both keys, or null.
     */
    public BookmarkItem bookmarkGetByMovieId(int protoid, int prototype) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(BookmarkColumns._TABLE_NAME, null, "protoid=? AND prototype =?", new String[]{String.valueOf(protoid), String.valueOf(prototype)}, null, null, null);

        BookmarkItem item = null;
        if (cursor.moveToFirst()) {
            item  = BookmarkItem.itemFromCursor(cursor);
        }

        cursor.close();

        return item;
    }

    public List<BookmarkItem> bookmarkGet() {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(BookmarkColumns._TABLE_NAME, null, null, null, null, null, null);

        List<BookmarkItem> bookmarks = BookmarkItem.listFromCursor(cursor);

        cursor.close();

        return bookmarks;
    }

    /**
     * Bookmarks whose sync column is 0.
     */
    public List<BookmarkItem> bookmarkGetUnsync() {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(BookmarkColumns._TABLE_NAME, null, "sync=0", null, null, null, null);

        List<BookmarkItem> bookmarks = BookmarkItem.listFromCursor(cursor);

        cursor.close();

        return bookmarks;
    }


    /**
     * Inserts only ids not yet cached; existing entries are not refreshed. All work runs in one
     * transaction. A null list does nothing and logs no time.
     */
    public void addVodToCache(List<? extends ContentService.OnDemandItem> items) {
        long startTime = System.currentTimeMillis();
        if(items != null) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            for (ContentService.OnDemandItem item : items) {
                // The empty projection is enough here, since only the row count is used.
                Cursor cursor = database.query(VodColumns.INSTANCE.getTable(), new String[]{},
                        VodColumns.INSTANCE.getId() + "=?", new String[]{String.valueOf(item.id)}, null, null, null);
                if(cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put(VodColumns.INSTANCE.getId(), item.id);
                    // getVodFromCache parses this text with Gson, so the string must be
                    // Gson-readable JSON of the item.
                    values.put(VodColumns.INSTANCE.getJson(), item.toString());
                    database.insert(VodColumns.INSTANCE.getTable(), null, values);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            Logger.logTime(startTime);
        }
    }

    /**
     * Returns null for null ids. Ids missing from the cache are left out, and rows come back in
     * table order, not in the order of ids.
     */
    public List<ContentService.OnDemandItem> getVodFromCache(List<Integer> ids) {
        long startTime = System.currentTimeMillis();
        List<ContentService.OnDemandItem> result = null;
        if(ids != null) {
            result = new ArrayList<>();
            SQLiteDatabase database = getWritableDatabase();
            // The ids are joined into the clause text, so [5, 9] gives "in (5,9)".
            String idString = TextUtils.join(",", ids);
            Cursor cursor = database.query(VodColumns.INSTANCE.getTable(), new String[]{VodColumns.INSTANCE.getJson()},
                    VodColumns.INSTANCE.getId() + " in (" + idString + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                // Each row is parsed as the base OnDemandItem type, so Gson ignores JSON fields
                // that type does not declare.
                result.add(JsonApiObject.getGson().fromJson(cursor.getString(0), ContentService.OnDemandItem.class));
            }
            cursor.close();
            Logger.logTime(startTime);
        }
        return result;
    }
}

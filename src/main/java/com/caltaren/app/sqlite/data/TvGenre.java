/*
 * Holds one genre row, with its id and name and the names of its two columns.
 */
package com.caltaren.app.sqlite.data;

public class TvGenre {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GENRE = "genre";
    public TvGenre(){

    }
    public TvGenre(int id, String genre){
        _id = id;
        genreName = genre;
    }
    public int _id;
    public String genreName;
}

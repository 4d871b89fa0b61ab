/*
 * Column names and category numbers for the table of apps. The category constants are plain ints
 * numbered 0 to 9, with 0 for all apps and the rest for menu sections.
 */
package com.caltaren.app.sqlite.data;

public class App {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVER_ID = "serv_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_PACKAGE = "package";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_VER = "ver";
    public static final String COLUMN_FORBIDDEN = "forbidden";
    public static final String COLUMN_UPDATED = "updated";
    /**
     * The installed flag is stored under the column name "from_serv", not "installed".
     */
    public static final String COLUMN_INSTALLED = "from_serv";
    public static final String COLUMN_LAST_LAUNCH = "last_launch";
    public static final String COLUMN_LAUNCH_COUNT = "launch_count";
    public static final String COLUMN_FAV = "fav";
    public static final String COLUMN_KEYB = "keyb";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_DESC = "desc";

    /**
     * Categories are compared as ints, so a new one needs a number that no existing constant uses.
     */
    public static final int CATEGORY_ALL_APPS = 0;
    public static final int CATEGORY_MENU_TV = 1;
    public static final int CATEGORY_MENU_VIDEO = 2;
    public static final int CATEGORY_MENU_MUSIC = 3;
    public static final int CATEGORY_MENU_APPS = 4;
    public static final int CATEGORY_MENU_SEARCH = 5;
    public static final int CATEGORY_MENU_INTERNET = 6;
    public static final int CATEGORY_MENU_SOCIAL = 7;
    public static final int CATEGORY_MENU_SETTINGS = 8;
    public static final int CATEGORY_MENU_PHOTO = 9;
}

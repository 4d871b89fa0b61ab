/*
 * Defines the vod table, holding one JSON text column per row, plus its create and drop SQL.
 */
package com.caltaren.app.sqlite.data

import android.provider.BaseColumns

object VodColumns {

    val id = BaseColumns._ID
    val json = "json"
    val table = "vod"
    val createTableCommand = "CREATE TABLE $table (${id} INTEGER PRIMARY KEY AUTOINCREMENT, ${json} TEXT)"
    val dropTableCommand = "DROP TABLE IF EXISTS $table"
}

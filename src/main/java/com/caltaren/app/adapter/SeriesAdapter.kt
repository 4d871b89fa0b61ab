/*
 * Lists the episodes of a series, dimming those that are started or watched and adding their
 * progress. setPrograms stores a copy of the list, redraws, then starts updateBookmarkData. That
 * task reads saved offsets from the SQLite "bookmarks" table on a background thread, writes them
 * into the episode objects and redraws after each batch. items is lateinit, so setPrograms has to
 * run before the adapter is asked for its count.
 */
package com.caltaren.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.sqlite.DatabaseHelper
import com.caltaren.app.utils.BookmarkUtils
import com.caltaren.app.utils.TypefaceTools
import com.caltaren.brtvbox.R
import kotlin.math.min

class SeriesAdapter(context: Context) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    lateinit var items: List<ContentService.ProgramGuideItem>
        private set

    override fun getCount(): Int = items.size

    override fun getItem(i: Int): ContentService.ProgramGuideItem = items.get(i)

    override fun getItemId(i: Int): Long = items.get(i).id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val retView = convertView ?: inflater.inflate(R.layout.item_serie, parent, false).apply { TypefaceTools.setAppDefaultTypeface(this) }

        val item = getItem(position)

        val seasonEpisodeNumber = retView.findViewById<TextView>(R.id.tv_episode_num)!!

        // The number shown comes from the list position, not from the item's own data.
        seasonEpisodeNumber.text = "${position+1}. "

        retView.findViewById<TextView>(R.id.tv_episode_title)!!.text = item.name

        // начатые и просмотренные серии затемняются
        if(item.startOffset == 0 && !item.watched){
            retView.findViewById<TextView>(R.id.tv_episode_title)!!.alpha = 1.0f
        }else{
            retView.findViewById<TextView>(R.id.tv_episode_title)!!.alpha = 0.20f

            // A watched episode with offset 0 is dimmed without a percentage. A started one, such
            // as offset 300 of length 1200, reads "Name [25%]".
            if(item.startOffset > 0 || item.startOffset == BookmarkUtils.END){
                val percent = ((item.startOffset.toFloat() / item.length.toFloat()) * 100).toInt()
                retView.findViewById<TextView>(R.id.tv_episode_title)!!.text = "${item.name} [${if(item.startOffset == BookmarkUtils.END) 100 else percent}%]"
            }
        }

        return retView
    }

    @SuppressLint("StaticFieldLeak")
    fun updateBookmarkData(){

        // The task works on the list present at call time, so a later setPrograms does not change
        // which objects it fills in.
        val episodes = items

        object : AsyncTask<Any?, Any?, Any?>(){
            override fun doInBackground(vararg p0: Any?): Any? {

                if(episodes.isNotEmpty()) {

                    val sortedEpisodes = episodes.sortedBy { it.id }
                    // Ids are looked up in batches of 100. With 250 episodes, lastIndex is 249,
                    // chunks is 0..2, and the ranges are [0,100), [100,200) and [200,250).
                    val chunks = 0..(sortedEpisodes.lastIndex / 100)

                    for (i in chunks) {

                        var processed = 0

                        val start = i * 100
                        val end = min(start + 100, sortedEpisodes.size)

                        val subList = sortedEpisodes.subList(start, end)

                        val query = StringBuilder().apply {
                            append(
                                subList.map { episode -> episode.id }
                                        .joinToString(prefix = "(", postfix = ")"))
                        }.toString()

                        // Rows are filtered to the first episode's content type and ordered by
                        // protoid, which matches the ascending id order of subList.
                        val cursor = DatabaseHelper.getInstance().writableDatabase.query("bookmarks", null, "protoid in ${query} AND prototype = ?", arrayOf(episodes[0].contentType.toString()), null, null, "protoid")

                        while (cursor.moveToNext()) {

                            val protoId = cursor.getInt(cursor.getColumnIndex("protoid"))

                            // задача в том чтобы перейти на следующий не пройденный объект
                            while(subList[processed].id != protoId ) ++processed

                            // Both sequences ascend, so processed only moves forward to the
                            // episode whose id equals the row's protoid. A repeated protoid
                            // overwrites the same episode's offset.
                            subList[processed].startOffset = cursor.getInt(cursor.getColumnIndex("time"))
                        }
                        cursor.close()

                        // onProgressUpdate runs on the UI thread, so each finished batch refreshes
                        // the list there.
                        publishProgress()
                    }
                }
                return null
            }

            override fun onProgressUpdate(vararg values: Any?) {
                notifyDataSetChanged()
            }
        }.execute()
    }

    fun setPrograms(programs: List<ContentService.ProgramGuideItem>?) {
        // A null list becomes empty rather than leaving items uninitialised.
        items = programs?.toList() ?: listOf()
        notifyDataSetChanged()

        // обновить данные о прогрессе просмотра
        updateBookmarkData()
    }
}

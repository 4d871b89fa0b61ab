/*
 * Shows recently watched on-demand items as rows with a title, viewing progress and an icon.
 * setData swaps in a new list and triggers a redraw, and getView reads that list by position.
 */
package com.caltaren.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.caltaren.app.TVApp
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.utils.BookmarkUtils
import com.caltaren.app.utils.TypefaceTools
import com.caltaren.brtvbox.R

class RecentProgramsAdapter(val ctx: Context) : BaseAdapter(){
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    private var items: List<ContentService.OnDemandItem> = emptyList()

    fun setData(content: List<ContentService.OnDemandItem>){
        items = content
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.item_vod_recent_list_item, parent, false)

        TypefaceTools.setAppDefaultTypeface(view)

        val item = getItem(position)

        // Progress is startOffset as a share of length, truncated. For example, offset 450 of
        // length 1800 gives 25. The BookmarkUtils.END marker always counts as 100.
        val percent = if(item.startOffset != BookmarkUtils.END){
            (item.startOffset.toFloat() / item.length.toFloat() * 100).toInt()
        }else{
            100
        }

        // Episode numbers above 1 get a prefix, so episode 3 reads "3. Name [25%]" while episode 1
        // reads "Name [25%]".
        view.findViewById<TextView>(R.id.text)!!.text = (if(item.episodeNum > 1) item.episodeNum.toString() + ". "  else "")  + item.name + " [" + percent+ "%]"
        if(item.checkAdvisory()){
            TVApp.assignAsync(view.findViewById(R.id.icon), item.id, TVApp.IMAGE_TYPE_VOD)
        }else{
            // Clearing the bitmap keeps a recycled row from showing the icon of an item it
            // displayed before.
            view.findViewById<ImageView>(R.id.icon)!!.setImageBitmap(null)
        }
        return view
    }

    override fun getItem(position: Int): ContentService.OnDemandItem = items[position]

    override fun getItemId(position: Int): Long = items[position].id.toLong()

    override fun getCount(): Int = items.size
}

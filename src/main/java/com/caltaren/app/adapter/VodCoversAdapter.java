/*
 * Shows on-demand covers page by page, with a trailing progress row that asks for the next page
 * when it is drawn. setData replaces the content, taken directly from an OnDemandContent or copied
 * out of a ProgramGuide; addData appends a fetched page, and notifyPageLoaded allows the next
 * request. While fewer items are held than paging.totalItems, getCount adds one extra position
 * that getItemViewType maps to the progress type, which cannot be clicked. coverImageType chooses
 * portrait or landscape layouts for both kinds of row.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService.OnDemandContent;
import com.caltaren.app.api.json.ContentService.OnDemandItem;
import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.container.ItemCover;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;

public class VodCoversAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private OnDemandContent content;
    private int coverImageType;
    private OnNeedNextPageListener nextPageListener;
    private boolean pageRequested;
    private int curGenreId;
    
    public VodCoversAdapter(Context context){
        inflater = LayoutInflater.from(context);
        // portrait covers
        coverImageType = AppCache.IMAGE_TYPE_VOD;
    }

    public void setOnNeedNextPageListener(OnNeedNextPageListener listener){
        nextPageListener = listener;
    }

    public int getCurGenreId() {
        return curGenreId;
    }

    public void setCurGenreId(int curGenreId) {
        this.curGenreId = curGenreId;
    }

    public void setData(OnDemandContent content){
        // The previous item list is cleared first; with a null argument the old holder is kept but
        // left empty.
        if (this.content != null){
            this.content.items.clear();
        }
        if (content != null) {
            this.content = content;
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the current items but keeps the paging data.
     */
    public void resetData(){
        if (content == null || content.items == null){
            return;
        }
        content.items.clear();
        notifyDataSetChanged();
    }

    public void setData(ProgramGuide program) {
        if (content != null){
            content.items.clear();
        }
        if (program != null) {
            content = new OnDemandContent();
            // Copies the program items into a new list, so later appends leave the ProgramGuide's
            // own list unchanged.
            content.items = new ArrayList<OnDemandItem>(program.items);
            content.filter = program.filter;
            content.paging = program.paging;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a fetched page to the current list; setData must have run first, since content is
     * read directly.
     */
    public void addData(OnDemandContent content){
        this.content.items.addAll(content.items);
        notifyDataSetChanged();
    }

    public void addData(ProgramGuide program){
        this.content.items.addAll(program.items);
        notifyDataSetChanged();
    }

    /**
     * Two row types: real covers and the trailing progress row.
     */
    private final int viewTypeCount = 2;
    private final int viewTypeItem = 0;
    private final int viewTypeProgress = 1;

    @Override
    public int getCount() {
        // One extra row is counted while more items remain on the server; e.g. 20 of 45 held gives
        // 21 rows, 45 of 45 gives 45, and an empty list gives 0, so no progress row shows.
        return content != null && content.items != null && content.items.size() != 0 ? (content.items.size() < content.paging.totalItems ? content.items.size() + 1 : content.items.size()) : 0;
    }

    @Override
    public OnDemandItem getItem(int position) {
        return position < content.items.size() ? content.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The progress row has no item, so its position serves as the id.
        return position >= content.items.size() ? position : getItem(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < content.items.size()) ? viewTypeItem : viewTypeProgress;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the progress row cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled;
        switch (getItemViewType(position)){
            case viewTypeItem:
                enabled = true;
                break;
            case viewTypeProgress:
                enabled = false;
                break;
            default:
                enabled = super.isEnabled(position);
        }
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)){
            case viewTypeItem:
                if (convertView == null){
                    // Cover rows are recycled, and the layout matches the portrait or landscape
                    // cover type.
                    convertView = inflater.inflate(coverImageType == AppCache.IMAGE_TYPE_VOD ? R.layout.item_vod_cover_portrait : R.layout.item_vod_cover_landscape, parent, false);
                    TypefaceTools.setAppDefaultTypeface(convertView);
                }

                ItemCover cover = (ItemCover) convertView;
                cover.setItem(getItem(position), coverImageType);

                break;
            case viewTypeProgress:
                // The progress row is inflated fresh each time instead of being recycled.
                convertView = inflater.inflate(coverImageType == AppCache.IMAGE_TYPE_VOD ? R.layout.item_vod_progressbar_portrait : R.layout.item_vod_progressbar_landscape, parent, false);
                TypefaceTools.setAppDefaultTypeface(convertView);
                // pageRequested lets through only one request until notifyPageLoaded runs. The
                // page number is the held count divided by the page size, plus one; e.g. 20 items
                // at 20 per page ask for page 2, and so do 30.
                if (nextPageListener != null && !pageRequested){
                    pageRequested = true;
                    int nextPage = content.items.size()/ content.paging.itemsOnPage + 1;
                    nextPageListener.onNeedNextPage(nextPage);
                }
                break;
        }
        return convertView;
    }

    /**
     * Has to be called once a requested page has been handled, or the progress row never asks
     * again.
     */
    public void notifyPageLoaded(){
        pageRequested = false;
    }

    public OnDemandContent getData() {
        return content;
    }

    public void setCoverImageType(int type){
        coverImageType = type;
    }

    /**
     * The portrait cover type is the default set in the constructor.
     */
    public boolean isPortrait(){
        return coverImageType == AppCache.IMAGE_TYPE_VOD;
    }
}

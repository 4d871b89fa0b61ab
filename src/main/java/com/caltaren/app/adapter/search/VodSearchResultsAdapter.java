/*
 * Paged adapter for on-demand search results that shows each item's title and year. While fewer
 * items are loaded than paging.totalItems, one trailing progress row is added. Drawing that row
 * requests the next page through the listener once, until notifyPageLoaded clears the flag.
 * setVodData replaces the content, addVodData appends a fetched page, and the search string is
 * kept for callers.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.List;

public class VodSearchResultsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ContentService.OnDemandContent onDemandContent;
    private String searchString;
    private OnNeedNextPageListener nextPageListener;
    /**
     * These ids are returned by getItemViewType; the two types get separate recycle pools.
     */
    private final int viewTypeListItem = 0;
    private final int viewTypeProgressbar = 1;
    private final int viewTypeCount = 2;
    /**
     * Set when the progress row requests a page and cleared by notifyPageLoaded; while set,
     * redraws of that row send no new request.
     */
    private boolean newPageLoading;
    
    public void setSearchString(String s) {
        searchString = s;
    }
    
    public String getSearchString() {
        return searchString == null ? "" : searchString;
    }
    
    public void setOnNeedNextPageListener(OnNeedNextPageListener listener) {
        nextPageListener = listener;
    }
    
    
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    
    @Override
    public boolean isEnabled(int position) {
        boolean result = false;
        switch(getItemViewType(position)) {
        // The case labels compile because final fields set from literals are constant expressions.
        case viewTypeListItem:
            result = true;
            break;
        case viewTypeProgressbar:
            // The progress row cannot be selected or clicked.
            result = false;
            break;
        default:
            result = super.isEnabled(position);
        }
        
        return result;
    }
    
    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }
    
    public VodSearchResultsAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        int itemCount = 0;
        if(onDemandContent != null && onDemandContent.items != null) {
            itemCount = onDemandContent.items.size();
            // Example: 30 of 72 items loaded gives 31 rows, the last one the progress row.
            if(itemCount < onDemandContent.paging.totalItems) itemCount += 1;
        }
        return itemCount;
    }
    
    public int getTotalCount() {
        int totalCount = 0;
        if(onDemandContent != null) {
            totalCount = onDemandContent.paging.totalItems;
        }
        return totalCount;
    }
    
    @Override
    public ContentService.OnDemandItem getItem(int position) {
        return onDemandContent.items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        if(position < onDemandContent.items.size()) {
            return getItem(position).id;
        } else {
            // The progress row has no item, so its position serves as its id.
            return position;
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        // Like getItem, this assumes setVodData has already set content; getCount returns 0 before
        // that.
        if(position < onDemandContent.items.size()) {
            return viewTypeListItem;
        } else {
            return viewTypeProgressbar;
        }
    }
    
    public void notifyPageLoaded() {
        newPageLoading = false;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch(getItemViewType(position)) {
        case viewTypeListItem:
            // Only newly inflated views get alpha and typeface.
            if(view == null) {
                view = inflater.inflate(R.layout.item_vod_search_result, parent, false);
                view.setAlpha(1f);
                TypefaceTools.setAppDefaultTypeface(view);
            }
            
            ContentService.OnDemandItem vod = onDemandContent.items.get(position);
            TextView tv = view.findViewById(R.id.tv_title);
            tv.setText(vod.name);
            tv = view.findViewById(R.id.tv_year);
            tv.setText(TextUtils.getYear(vod));
            
            break;
            
        case viewTypeProgressbar:
            // Always inflated fresh; the view passed in is ignored for the progress row.
            view = inflater.inflate(R.layout.item_teleteka_progressbar, parent, false);
            TypefaceTools.setAppDefaultTypeface(view);
            
            if(nextPageListener != null && !newPageLoading) {
                newPageLoading = true;
                // Example: 30 items at 10 per page requests page 4.
                int nextPage = onDemandContent.items.size() / onDemandContent.paging.itemsOnPage + 1;
                nextPageListener.onNeedNextPage(nextPage);
            }
            
            break;
        }
        
        return view;
    }
    
    public void setVodData(ContentService.OnDemandContent content) {
        // The old content's item list is emptied in place. A null argument keeps that emptied
        // content, so the list shows nothing.
        if(onDemandContent != null && onDemandContent.items != null) {
            onDemandContent.items.clear();
        }
        if(content != null) {
            onDemandContent = content;
        }
        notifyDataSetChanged();
    }
    
    public void addVodData(List<ContentService.OnDemandItem> items) {
        // Requires earlier content from setVodData; the page is appended after the loaded items.
        onDemandContent.items.addAll(items);
        notifyDataSetChanged();
    }
}

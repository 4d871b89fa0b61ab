/*
 * Base list adapter for a paged program guide. Each row shows a program's start time, title,
 * channel name and icon, air date and live or recorded markers. While fewer items are loaded than
 * paging.totalItems, getCount adds one trailing progress row. Drawing that row asks the
 * OnNeedNextPageListener for the next page and sets a flag so the request is sent only once. The
 * caller appends the page with addData and then calls notifyPageLoaded to allow the next request;
 * setData replaces the whole guide.
 */
package com.caltaren.app.adapter.programs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class BaseProgramsAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    /**
     * These ids are returned by getItemViewType. getViewTypeCount reports two types so the list
     * keeps separate recycle pools and never hands a progress view to an item row.
     */
    protected final int VIEW_TYPE_LIST_ITEM = 0;
    protected final int VIEW_TYPE_PROGRESSBAR = 1;
    private final int viewTypeCount = 2;
    /**
     * Null until setData receives a non-null guide. getItemViewType, getItem and getItemId read it
     * without a null check and rely on getCount returning 0 until then.
     */
    protected ContentService.ProgramGuide mProgramGuide;
    /**
     * 24-hour hours and minutes, for example 14:05.
     */
    protected DateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
    protected OnNeedNextPageListener mOnNeedNextPageListener;
    /**
     * Set when the progress row requests a page and cleared by notifyPageLoaded; while it is set,
     * redrawing the progress row sends no further request.
     */
    protected boolean mIsNewPageLoading = false;
    
    public void setOnNeedNextPageListener(OnNeedNextPageListener listener) {
        mOnNeedNextPageListener = listener;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    
    @Override
    public boolean isEnabled(int position) {
        // The progress row cannot be selected or clicked.
        boolean result = false;
        switch(getItemViewType(position)) {
        case VIEW_TYPE_LIST_ITEM:
            result = true;
            break;
        case VIEW_TYPE_PROGRESSBAR:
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
    
    @Override
    public int getItemViewType(int position) {
        // Any position past the loaded items can only be the single trailing progress row, because
        // getCount adds at most one.
        if(position < mProgramGuide.items.size()) {
            return VIEW_TYPE_LIST_ITEM;
        } else {
            return VIEW_TYPE_PROGRESSBAR;
        }
    }
    
    public BaseProgramsAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        int itemCount = 0;
        if(mProgramGuide != null && mProgramGuide.items != null) {
            itemCount = mProgramGuide.items.size();
            // Example: with 40 of 95 items loaded there are 41 rows and the last is the progress
            // row; with 95 of 95 there is no extra row.
            if(itemCount < mProgramGuide.paging.totalItems) itemCount += 1;
        }
        return itemCount;
    }
    
    public int getTotalCount() {
        int totalCount = 0;
        if(mProgramGuide != null) {
            totalCount = mProgramGuide.paging.totalItems;
        }
        return totalCount;
    }
    
    @Override
    public ContentService.ProgramGuideItem getItem(int position) {
        return mProgramGuide.items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The progress row has no item, so its position serves as its id.
        if(position < mProgramGuide.items.size()) {
            return getItem(position).id;
        } else {
            return position;
        }
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch(getItemViewType(position)) {
        case VIEW_TYPE_LIST_ITEM:
            // Only newly inflated views get alpha and typeface; recycled views already carry them.
            if(view == null) {
                view = mInflater.inflate(R.layout.item_program, parent, false);
                view.setAlpha(1f);
                TypefaceTools.setAppDefaultTypeface(view);
            }
            
            ContentService.ProgramGuideItem program = getItem(position);
            
            TextView tv = view.findViewById(R.id.tv_program_time);
            tv.setText(mTimeFormat.format(program.recentAirTime.startTime));
            
            setProgramStatus(view, program, false);
            
            tv = view.findViewById(R.id.tv_title);
            tv.setText(program.name);
            
            ImageView iv = view.findViewById(R.id.iv_channel_icon);
            if(iv != null) {
                // The old bitmap is cleared before the async load so a recycled row does not show
                // the previous channel's icon.
                iv.setImageBitmap(null);
                iv.setVisibility(View.VISIBLE);
                // ArcPlus programs load a different icon type for the same channel id.
                int imageType = program.contentType == JsonService.ContentType.ArcPlus.getValue() ? AppCache.IMAGE_TYPE_ARCPLUS_TV_ICON : AppCache.IMAGE_TYPE_CHANNEL;
                AppCache.assignAsync(iv, program.recentAirTime.channelID, imageType);
            }
            
            if(program.recentAirTime.channel != null) {
                tv = view.findViewById(R.id.tv_channel_name);
                tv.setText(program.recentAirTime.channel.name);
            } else {
                ((TextView)view.findViewById(R.id.tv_channel_name)).setText("");
            }
            
            // The date view is optional in the layout; it is filled with day, short month name and
            // four-digit year.
            tv = view.findViewById(R.id.tv_program_date);
            if(tv != null) {
                tv.setText(android.text.format.DateFormat.format("dd MMM yyyy", program.recentAirTime.startTime));
                tv.setVisibility(View.VISIBLE);
            }
            
            break;
            
        case VIEW_TYPE_PROGRESSBAR:
            // The progress row is always inflated fresh and ignores the view passed in.
            view = mInflater.inflate(R.layout.item_teleteka_progressbar, parent, false);
            TypefaceTools.setAppDefaultTypeface(view);
            
            if(mOnNeedNextPageListener != null && !mIsNewPageLoading) {
                mIsNewPageLoading = true;
                // Integer division gives the page after the loaded ones; for example, 40 items at
                // 20 per page requests page 3.
                int nextPage = mProgramGuide.items.size() / mProgramGuide.paging.itemsOnPage + 1;
                mOnNeedNextPageListener.onNeedNextPage(nextPage);
            }
            
            break;
        }
        
        return view;
    }
    
    // make sure program object already has recentAirTime set
    protected void setProgramStatus(View view, ContentService.ProgramGuideItem program, boolean isInfoSelected) {
        ImageView status = null;
        View statusLive = null;
        status = view.findViewById(R.id.iv_status_recorded);
        statusLive = view.findViewById(R.id.iv_status_live);
        
        // Layouts without both status views are left untouched.
        if(status != null && statusLive != null) {
            long curTime = System.currentTimeMillis();
            long startTime = program.recentAirTime.startTime.getTime();
            // length is in minutes. For example, 30 ends 30 minutes after the start.
            long endTime = startTime + program.length * 60000L;
            
            // The live marker is shown only for DVR content whose air window contains the current
            // time; for example, a start at 20:00 with length 30 shows it strictly between 20:00
            // and 20:30.
            statusLive.setVisibility(startTime < curTime && endTime > curTime && program.contentType == JsonService.ContentType.DVR.getValue() ? View.VISIBLE : View.GONE);
            status.setVisibility(program.recentAirTime.archived && program.contentType == JsonService.ContentType.DVR.getValue() ? View.VISIBLE : View.GONE);
        }
    }
    
    public void setItemSelected(View view, int position, boolean selected) {
        // Only loaded item rows are affected; the progress row and an empty adapter are skipped.
        if(view != null && getCount() != 0 && position < mProgramGuide.items.size()) {
            ImageView iv = view.findViewById(R.id.iv_info);
            if(iv != null) {
                iv.setImageResource(selected ? R.drawable.mark_info_more : R.drawable.mark_info);
            }
        }
    }
    
    public void notifyPageLoaded() {
        mIsNewPageLoading = false;
    }
    
    public void setData(ContentService.ProgramGuide programGuide) {
        if(mProgramGuide != null) {
            // The old guide's item list is emptied in place. If programGuide is null, that emptied
            // guide stays in use and the list shows nothing.
            mProgramGuide.items.clear();
        }
        if(programGuide != null) {
            mProgramGuide = programGuide;
        }
        notifyDataSetChanged();
    }
    
    public void addData(List<ContentService.ProgramGuideItem> programs) {
        // Requires an earlier setData with a non-null guide; the new items follow the loaded ones.
        mProgramGuide.items.addAll(programs);
        notifyDataSetChanged();
    }
}

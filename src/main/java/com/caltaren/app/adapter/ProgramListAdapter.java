/*
 * Backs the program column of the TV guide for one channel, loading whole days of programs at
 * either end as the selection nears an edge. setPrograms seeds the list; loadNewPage compares the
 * selected position with GuideList.ITEMS_TO_EDGE and the min/max date bounds, and loadGuide starts
 * a TaskGetGuide for the neighbouring day. onGuideLoaded passes the results to a
 * TaskProgramGuideUpdate, whose onItemPropertiesUpdated merges them, restores the selection
 * through pendingItemId and calls loadNewPage again. The loading flags and the ILoadNextPage
 * listener mark when each round starts and ends, and results for a channel other than curChannelId
 * are discarded.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.task.TaskProgramGuideUpdate;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.MyDateFormat;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgramListAdapter extends BaseAdapter implements GuideList.OnItemViewChangedListener, TaskGetGuide.IGetGuideTask, TaskProgramGuideUpdate.IProgramGuideUpdateTask {
    private LayoutInflater inflater;
    private DateFormat timeFormat;
    private List<ContentService.ProgramGuideItem> programs;
    private int selectedPosition;
    private int curChannelId;
    private long curTime;
    private Context context;
    /**
     * Id of the program that was selected when a page load began, used to find it again after
     * items are inserted in front; -1 means nothing pending.
     */
    private int pendingItemId = -1;
    /**
     * minDate and maxDate are the current paging bounds; the initial pair keeps the values given
     * to setMinDate and setMaxDate so resetMinMaxDates can restore them after a load has narrowed
     * the bounds.
     */
    private Date minDate, initialMinDate;
    private Date maxDate, initialMaxDate;
    private ILoadNextPage pageLoadListener;
    /**
     * The loadingNextPage and loadingPrevPage flags record which side is being fetched, so an
     * empty result can pin the bound on that side.
     */
    private boolean loadingNextPage;
    private boolean loadingPrevPage;
    /**
     * Allows only one guide fetch at a time; loadGuide drops calls made while this is set.
     */
    private boolean loading;
    /**
     * Position of the last row seen airing now, recorded while rows are drawn; -1 when no row has
     * been seen live since setPrograms.
     */
    private int liveItemPosition = -1;
    private OnLiveProgramChangedListener liveProgramListener;

    public ProgramListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        timeFormat = new MyDateFormat("HH:mm");
    }

    public void setSelectedProgramPosition(int selectedPosition){
        this.selectedPosition = selectedPosition;
    }

    public List<ContentService.ProgramGuideItem> getItems(){
        return programs;
    }

    public void setCurChannelId(int id){
        curChannelId = id;
    }
    public int getCurChannelId(){
        return curChannelId;
    }

    public void setCurTime(long curTime){
        this.curTime = curTime;
    }

    public long getCurTime() {
        return curTime;
    }


    public void setMinDate(Date minDate){
        // Stores a copy, so later changes to the caller's Date cannot move the bound.
        this.minDate = this.initialMinDate = new Date(minDate.getTime());
    }
    public void setMaxDate(Date maxDate){
        // one second before the end of the given day
        this.maxDate = this.initialMaxDate = new Date(maxDate.getTime() + 86399000L);
    }

    public void resetMinMaxDates(){
        minDate = initialMinDate;
        maxDate = initialMaxDate;
    }

    public Date getMinDate(){
        return minDate;
    }
    public Date getMaxDate(){
        return maxDate;
    }

    public List<ContentService.ProgramGuideItem> getAllPrograms(){
        return programs;
    }

    public void setOnLiveProgramChangeListener(OnLiveProgramChangedListener listener){
        liveProgramListener = listener;
    }

    public interface OnLiveProgramChangedListener{
        void onLiveProgramChanged();
    }

    public void setOnNextPageLoadListener(ILoadNextPage listener){
        pageLoadListener = listener;
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public ContentService.ProgramGuideItem getItem(int position) {
        return programs.get(position);
    }

    /**
     * Starts from the last row seen live. If that program has ended (start plus length minutes is
     * at or before now), it redraws the list, notifies the listener and scans later rows for one
     * spanning now; e.g. start 20:00 with length 30 ends at 20:30, so at 20:31 the scan moves on.
     * Returns null when no row has been seen live or no later row spans now.
     */
    public ContentService.ProgramGuideItem getLiveProgram(){
        if (liveItemPosition < 0){
            return null;
        }
        ContentService.ProgramGuideItem program = programs.get(liveItemPosition);
        long curTime = System.currentTimeMillis();
        if (program.recentAirTime.startTime.getTime() + program.length * 60000L <= curTime){
            notifyDataSetChanged();
            liveProgramListener.onLiveProgramChanged();
            for (int i=liveItemPosition+1; i < programs.size(); i++){
                program = programs.get(i);
                long timeFrom = program.recentAirTime.startTime.getTime();
                if (timeFrom < curTime && timeFrom + program.length * 60000L > curTime){
                    return  program;
                }
            }
            return null;
        } else {
            return program;
        }
    }

    @Override
    public long getItemId(int position) {
        return programs.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_program, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }

        ContentService.ProgramGuideItem item = getItem(position);

        ((TextView)convertView.findViewById(R.id.tv_program_time)).setText(timeFormat.format(item.recentAirTime.startTime));

        // Besides setting the icons, this records liveItemPosition, so getLiveProgram only knows
        // about rows that have been drawn.
        updateStatusIcons(convertView, item, position);
        ((TextView)convertView.findViewById(R.id.tv_title)).setText(item.name);
        ImageView info = convertView.findViewById(R.id.iv_info);
        // An empty description hides the info mark entirely; GONE also frees its space in the row.
        if (item.description.equals("")){
            info.setVisibility(View.GONE);
        } else {
            info.setImageResource(R.drawable.mark_info);
            info.setVisibility(View.VISIBLE);
        }

        View divider = convertView.findViewById(R.id.v_bottom_divider);
        // A divider appears under the last program of a day, where the next row starts on another
        // date; the final row never shows one.
        if (position < getCount() - 1){
            boolean isSameDay = DateUtils.sameDay(getItem(position).recentAirTime.startTime, getItem(position + 1).recentAirTime.startTime);
            divider.setVisibility(isSameDay ? View.INVISIBLE : View.VISIBLE);
        } else {
            divider.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public boolean hasInfo(int position) {
        return !getItem(position).description.equals("");
    }

    private void updateStatusIcons(View view, ContentService.ProgramGuideItem program, int position) {
        ImageView statusRecorded = view.findViewById(R.id.iv_status_recorded);
        View statusLive = view.findViewById(R.id.iv_status_live);

        boolean isLive = false;
        // Live means the start is strictly before now and the end strictly after, so a program
        // starting at this exact millisecond is not live yet.
        long curTime = System.currentTimeMillis();
        long timeFrom = program.recentAirTime.startTime.getTime();
        if (timeFrom < curTime && timeFrom + program.length * 60000L > curTime){
            isLive = true;
        }
        statusLive.setVisibility(isLive ? View.VISIBLE : View.INVISIBLE);
        statusRecorded.setVisibility(program.recentAirTime.archived ? View.VISIBLE : View.GONE);
        if (isLive){
            // This method only sets the position; a row that ended stays recorded until checkLive
            // or getLiveProgram notice.
            liveItemPosition = position;
        }
    }

    /**
     * Resets the live position, copies the list (an empty list for null) and drops the first item
     * when it starts on a different day than the second. It does not notify the view.
     */
    public void setPrograms(List<ContentService.ProgramGuideItem> programs) {
        liveItemPosition = -1;
        if (programs != null) {
            this.programs = new ArrayList<ContentService.ProgramGuideItem>(programs);
            if (programs.size() > 1) {
                if (programs.size() < 2){
                    return;
                }

                if (!DateUtils.sameDay(programs.get(0).recentAirTime.startTime, programs.get(1).recentAirTime.startTime)) { //Trim hours of previous day
                    this.programs.remove(0);
                }
            }
        } else {
            this.programs = new ArrayList<ContentService.ProgramGuideItem>(0);
        }
    }

    /**
     * Selects the last program starting at or before curTime. When the last program starts after
     * curTime, the loop finds the first i starting after curTime whose predecessor does not; e.g.
     * starts 10:00, 11:00 and 12:00 with curTime 11:30 select 1. If curTime is before the first
     * start, nothing matches and the selection stays 0.
     */
    public void calculateCurItemPosition() {
        selectedPosition = 0;
        int count = getCount();
        if (count == 0){
            return;
        }
        if (getItem(count - 1).recentAirTime.startTime.getTime() > curTime){
            for (int i=1; i < count; i++){
                if (getItem(i).recentAirTime.startTime.getTime() > curTime && getItem(i-1).recentAirTime.startTime.getTime() <= curTime){
                    selectedPosition = i - 1;
                    break;
                }
            }
        } else {
            selectedPosition = count - 1;
        }
    }

    public int getSelectedProgramPosition() {
        return selectedPosition;
    }

    /**
     * A call made while a fetch is running is dropped and also clears pendingItemId. The request
     * range comes from DateUtils.getFromTime and getToTime of the given time.
     */
    private void loadGuide(long time) {
        if (loading){
            pendingItemId = -1;
            return;
        } else {
            loading = true;
        }
        TaskGetGuide task = new TaskGetGuide(context, this, DateUtils.getFromTime(time), DateUtils.getToTime(time), curChannelId);
        task.execute((Void) null);
    }


    @Override
    public void onGuideLoaded(TaskGetGuide task, int errorCode, List<ContentService.ProgramGuideItem> items) {
        // A result for a channel the user has since left is discarded, but the flags are still
        // cleared and completion reported, so later loads are not blocked.
        if (task.getChannelId() != curChannelId){
            loadingNextPage = loadingPrevPage = loading = false;
            pageLoadListener.onLoadComplete();
            return;
        }
        // An error or fewer than two items ends paging on that side: the bound is set to the
        // current edge program's start, so loadNewPage's same-day check stops asking for that
        // side.
        if (errorCode == BaseTask.RESULT_OK && items.size() != 0 && items.size() != 1) {
            if (!DateUtils.sameDay(items.get(0).recentAirTime.startTime, items.get(1).recentAirTime.startTime)){ //Trim hours of previous day
                items.remove(0);
            }
            // The items are merged only in this task's callback, onItemPropertiesUpdated.
            TaskProgramGuideUpdate updateTask = new TaskProgramGuideUpdate(items, context, this, task.getChannelId(), task.getFromTime(), task.getToTime());
            updateTask.execute((Void) null);
        } else {
            if (loadingPrevPage) {
                minDate = new Date(getItem(0).recentAirTime.startTime.getTime());
                loadingPrevPage = false;
            }
            if (loadingNextPage) {
                maxDate = new Date(getItem(getCount() - 1).recentAirTime.startTime.getTime());
                loadingNextPage = false;
            }
            loading = false;
            pageLoadListener.onLoadComplete();
        }
    }

    /**
     * Prepends the batch when it starts before the current first program, otherwise appends; it
     * reads the first element of both lists, so both must be non-empty.
     */
    private void addPrograms(List<ContentService.ProgramGuideItem> items){
        if (items.get(0).recentAirTime.startTime.before(getItem(0).recentAirTime.startTime)){
            programs.addAll(0, items);
        } else {
            programs.addAll(items);
        }
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onLoadError(int error) {
        // Only the no-internet error produces a message; other errors pass silently here.
        if (error == BaseTask.RESULT_NO_INTERNET) {
            Toast.makeText(context, context.getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remembers the selected program's id. Within ITEMS_TO_EDGE of the start, and if the first
     * program is not on minDate's day, it fetches the day 24 hours before the first start; near
     * the end it does the same with maxDate and 24 hours after the last start. In the middle it
     * clears the pending id. The listener hears of the load before loadGuide runs.
     */
    public void loadNewPage(){
        pendingItemId = (int) getItem(selectedPosition).id;
        if (selectedPosition <= GuideList.ITEMS_TO_EDGE) {
            if (!DateUtils.sameDay(getItem(0).recentAirTime.startTime, minDate)){
                loadingPrevPage = true;
                pageLoadListener.onLoadPrevPage();
                loadGuide(getItem(0).recentAirTime.startTime.getTime() - 86400000L);
                return;
            }
        } else if (selectedPosition >= getCount() - 1 - GuideList.ITEMS_TO_EDGE) {
            if (!DateUtils.sameDay(getItem(getCount() - 1).recentAirTime.startTime, maxDate)){
                loadingNextPage = true;
                pageLoadListener.onLoadNextPage();
                loadGuide(getItem(getCount() - 1).recentAirTime.startTime.getTime() + 86400000L);
                return;
            }
        } else {
            pendingItemId = -1;
        }
    }

    /**
     * Builds a time span from the start and its length in minutes; e.g. start 20:00 with length 45
     * gives "20:00-20:45".
     */
    public String formProgramSpanText(ContentService.ProgramGuideItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(timeFormat.format(item.recentAirTime.startTime));
        sb.append("-");
        long endTime = item.recentAirTime.startTime.getTime() + item.length * 60000L;
        sb.append(timeFormat.format(new Date(endTime)));
        return  sb.toString();
    }


    @Override
    public void onItemSelectionChange(View view, int position, boolean hasFocus) {
        if (view !=null) {
            ImageView info = view.findViewById(R.id.iv_info);
            // The info icon is swapped only when it is shown, because rows without a description
            // keep it GONE.
            if (info != null && info.getVisibility() == View.VISIBLE) {
                info.setImageResource(hasFocus ? R.drawable.mark_info_more : R.drawable.mark_info);
            }

            view.findViewById(R.id.iv_status_live).setBackgroundResource(hasFocus ? R.color.live_mark_selected : R.color.live_mark);
        }
    }

    /**
     * Replaces the list and keeps the same program selected by matching its id; if that id is no
     * longer present, selectedPosition keeps its old index. The old selectedPosition must be valid
     * in the old list.
     */
    public void updateItems(List<ContentService.ProgramGuideItem> items) {
        int selItemId = (int) getItemId(selectedPosition);
        programs = new ArrayList<ContentService.ProgramGuideItem>(items);
        int count = programs.size();
        for (int i=0; i<count; i++){
            if (getItem(i).id == selItemId){
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onItemPropertiesUpdated(int channelId, long requestId, boolean isInternetError, List<ContentService.ProgramGuideItem> items) {
        if (curChannelId != channelId){
            loadingPrevPage = loadingNextPage = loading = false;
            pageLoadListener.onLoadComplete();
            return;
        }
        addPrograms(items);

        // After a prepend the old index points at a different program, so the selection is found
        // again through pendingItemId, falling back to the program airing at curTime.
        selectedPosition = -1;
        if (pendingItemId != -1){
            int count = getCount();
            for (int i=0; i<count; i++){
                if (getItem(i).id == pendingItemId){
                    selectedPosition = i;
                    pendingItemId = -1;
                    break;
                }
            }
        }
        if (selectedPosition == -1){
            calculateCurItemPosition();
        }
        notifyDataSetChanged();

        loadingPrevPage  = loadingNextPage = loading = false;
        pageLoadListener.onLoadComplete();
        // Calling loadNewPage again keeps loading days while the selection is still near an edge
        // and the bound there has not been reached.
        loadNewPage();
    }

    /**
     * Reports whether the row spans now; when the answer disagrees with liveItemPosition (another
     * row became live, or the recorded live row ended), it redraws the list and notifies the
     * listener.
     */
    public boolean checkLive(int position) {
        ContentService.ProgramGuideItem program = programs.get(position);
        long curTime = System.currentTimeMillis();
        long timeFrom = program.recentAirTime.startTime.getTime();
        if (timeFrom < curTime && timeFrom + program.length * 60000L > curTime){
            if (position != liveItemPosition){
                notifyDataSetChanged();
                liveProgramListener.onLiveProgramChanged();
            }
            return true;
        } else {
            if (position == liveItemPosition){
                notifyDataSetChanged();
                liveProgramListener.onLiveProgramChanged();
            }
            return false;
        }
    }

    /**
     * onLoadPrevPage and onLoadNextPage fire when a fetch for that side begins; onLoadComplete
     * fires when a round ends, including results for another channel and results that bring no new
     * items.
     */
    public interface ILoadNextPage{
        void onLoadPrevPage();
        void onLoadNextPage();
        void onLoadComplete();
    }
}

/*
 * Shows one row per date in the guide's date column and reacts to focus changes reported by
 * GuideList. Each row shows the date with weekday and month abbreviated, a live marker when the
 * date is today's calendar day, and a bottom divider under future Sundays so weeks are visually
 * separated. onItemSelectionChange recolours the live marker of the focused row. setDateList has
 * to be called before the list asks for its count, because getCount reads the list directly.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class DateListAdapter extends BaseAdapter implements GuideList.OnItemViewChangedListener {
    private List<Date> dates;
    private LayoutInflater inflater;

    public void setDateList(List<Date> dates){
        this.dates = dates;
    }

    public DateListAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Date getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Dates carry no id of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_guide_date, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }
        // The pattern "E, MMM dd" gives an abbreviated weekday, an abbreviated month and a
        // two-digit day.
        StringBuilder sb = new StringBuilder(DateUtils.formatDate("E, MMM dd", getItem(position)));
        ((TextView)convertView.findViewById(R.id.tv_date)).setText(sb);

        // INVISIBLE rather than GONE keeps the marker's space, so date text lines up in every row.
        convertView.findViewById(R.id.iv_status_live).setVisibility(isToday(position)? View.VISIBLE : View.INVISIBLE);
        DateTime thisDay = new DateTime(getItem(position).getTime());
        // The divider goes only under a Sunday whose timestamp is after the current moment; a date
        // stored as midnight of today's Sunday is already past and gets none.
        boolean isEndOfWeek = thisDay.getDayOfWeek() == DateTimeConstants.SUNDAY && thisDay.isAfterNow();
        convertView.findViewById(R.id.v_bottom_divider).setVisibility(isEndOfWeek ?  View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Compares year and day-of-year in the default time zone, so any time on today's date counts
     * as today.
     */
    private boolean isToday(int position) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(getItem(position));

        return today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public void onItemSelectionChange(View view, int position, boolean hasFocus) {
        // Swaps the live marker colour to its selected variant while the row has focus.
        view.findViewById(R.id.iv_status_live).setBackgroundResource(hasFocus ? R.color.live_mark_selected : R.color.live_mark);
    }
}
